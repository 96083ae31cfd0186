package au.syvedor.traintracks2.track;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;

import com.badlogic.gdx.scenes.scene2d.Actor;

/** Opens a test map of src/test/resources/roads on the play screen and finds its actors. */
public final class Roads {
	private Roads() {}

	public static GameScreen open(String map) {
		return GameHarness.openMap("roads/" + map + ".tmx", "rd_" + map);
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
}
