/*
 * Shared helpers for the road tests. open loads roads/<map>.tmx through GameHarness.openMap under
 * the name rd_<map>, and find picks an actor from the stage. longestStandstill drives the screen's
 * render loop frame by frame while timing how long each car stays still. All stage access runs on
 * the GL thread through GameHarness.
 */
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

	/**
	 * Renders the play screen for the given seconds of game time at 60 frames a second, as the
	 * game loop does, and returns the longest time any moving (not static) car stood still.
	 */
	public static float longestStandstill(GameScreen gs, float seconds) {
		java.util.Map<Actor, float[]> still = new java.util.HashMap<>();
		float[] longest = { 0 };
		// Frames run in batches of 600 per GL task, so 30 s is 1800 frames in three batches. A
		// time that is not a multiple of 10 s rounds up to a whole batch: 25 s runs 1800 frames.
		for (int frame = 0; frame < seconds * 60; frame += 600) {
			GameHarness.run(() -> {
				for (int i = 0; i < 600; i++) {
					gs.render(1 / 60f);
					for (Actor a : gs.getActors()) {
						if (a instanceof au.syvedor.traintracks2.decor.TrackPiece && !((au.syvedor.traintracks2.decor.TrackPiece) a).isSelected()) {
							float[] s = still.computeIfAbsent(a, k -> new float[] { a.getX(), a.getY(), 0 });
							// A car's still time grows by 1/60 s for each frame its x and y are
							// unchanged and resets to 0 when it moves.
							s[2] = s[0] == a.getX() && s[1] == a.getY() ? s[2] + 1 / 60f : 0;
							s[0] = a.getX();
							s[1] = a.getY();
							longest[0] = Math.max(longest[0], s[2]);
						}
					}
				}
			});
		}
		return longest[0];
	}

	/** The first actor of the stage of this class, or the road piece with this id when id >= 0. */
	public static <T> T find(GameScreen gs, Class<T> type, int id) {
		return GameHarness.onGl(() -> {
			for (Actor a : gs.getActors()) {
				// A negative id takes the first actor of the class. Actors of the class that are
				// not track TrackPieces match any id.
				if (type.isInstance(a) && (id < 0 || !(a instanceof TrackPiece) || ((TrackPiece) a).getId() == id)) {
					return type.cast(a);
				}
			}
			throw new AssertionError("no " + type.getSimpleName() + " " + id);
		});
	}
}
