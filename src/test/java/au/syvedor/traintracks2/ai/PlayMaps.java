package au.syvedor.traintracks2.ai;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.editor.SplashScreen;
import au.syvedor.traintracks2.editor.SplashScreen2;
import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.lang.reflect.Field;

/** Opens the small test maps of src/test/resources/ai on the play screen, and taps as a player does. */
final class PlayMaps {

	private PlayMaps() {}

	/** Copies the map into local storage (after the menu has copied the tileset) and opens it. */
	static GameScreen open(String name) throws Exception {
		ready();
		GameHarness.run(() -> Gdx.files.local(name + ".tmx").writeBytes(
				Gdx.files.classpath("ai/" + name + ".tmx").readBytes(), false));
		GameScreen gs = (GameScreen) GameHarness.open(ScreenType.PLAY, "@" + name);
		GameHarness.frames(3);
		return gs;
	}

	/** Waits until the game has passed its splash screens (the menu writes the first preferences). */
	static void ready() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			Object s = GameHarness.onGl(() -> GameHarness.game().getScreen());
			if (s != null && !(s instanceof SplashScreen) && !(s instanceof SplashScreen2)) return;
			Thread.sleep(100);
		}
	}

	static <T> T field(Object o, String name) throws Exception {
		Class<?> c = o.getClass();
		while (c.getDeclaredFields() != null) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				@SuppressWarnings("unchecked") T t = (T) f.get(o);
				return t;
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		return null;
	}

	static Locomotive loco(Stage stage) {
		for (Actor a : stage.getActors()) if (a instanceof Locomotive) return (Locomotive) a;
		return null;
	}

	/**
	 * A tap through the game's input processor at a world point of the stage. The point is projected
	 * on the GL thread after camera.update(), as each draw starts: the night pass leaves the play
	 * camera's combined matrix scaled by 32 for box2dlights between frames (touches unproject through
	 * invProjectionView and are not affected).
	 */
	static void tapWorld(Stage stage, float x, float y) {
		Vector2 p = GameHarness.onGl(() -> {
			stage.getCamera().update();
			return stage.stageToScreenCoordinates(new Vector2(x, y));
		});
		tapScreen((int) p.x, (int) p.y);
	}

	static void tapScreen(int sx, int sy) {
		GameHarness.run(() -> Gdx.input.getInputProcessor().touchDown(sx, sy, 0, 0));
		GameHarness.run(() -> Gdx.input.getInputProcessor().touchUp(sx, sy, 0, 0));
	}
}
