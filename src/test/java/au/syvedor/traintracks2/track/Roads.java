package au.syvedor.traintracks2.track;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

/** Opens a test map of src/test/resources/roads on the play screen and finds its actors. */
public final class Roads {
	private Roads() {}

	public static GameScreen open(String map) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The game starts on its splash screens, which switch on by themselves.
		while (GameHarness.onGl(() -> GameHarness.game().getScreen()).getClass().getSimpleName().startsWith("Splash")
				&& System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		byte[] data = Roads.class.getResourceAsStream("/roads/" + map + ".tmx").readAllBytes();
		GameHarness.run(() -> Gdx.files.local("rd_" + map + ".tmx").writeBytes(data, false));
		return (GameScreen) GameHarness.open(ScreenType.PLAY, "rd_" + map);
	}

	/** The first actor of the stage of this class, or the road piece with this id when id >= 0. */
	public static <T> T find(GameScreen gs, Class<T> type, int id) {
		return GameHarness.onGl(() -> {
			for (Actor a : gs.getActors()) {
				if (type.isInstance(a) && (id < 0 || !(a instanceof TrackPiece) || ((TrackPiece) a).getId() == id)) {
					return type.cast(a);
				}
			}
			throw new AssertionError("no " + type.getSimpleName() + " " + id);
		});
	}

	/** A tap as scene2d delivers it: touch down and up at the screen position of (lx, ly) on the actor. */
	public static void tap(GameScreen gs, Actor a, float lx, float ly) {
		GameHarness.run(() -> {
			Vector2 p = gs.stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(lx, ly)));
			gs.touchDown((int) p.x, (int) p.y, 0, 0);
			gs.touchUp((int) p.x, (int) p.y, 0, 0);
		});
	}
}
