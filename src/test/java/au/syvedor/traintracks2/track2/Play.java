/*
 * Shared helpers for the track2 tests. They open a map by name, find a piece or the locomotive
 * among the stage actors on the GL thread, and feed input the way the player would: a tap, a held
 * touch, or a dialog button. Every lookup throws AssertionError when nothing matches. Each input
 * helper steps a few frames after acting, so the game has handled the input before the caller
 * asserts.
 */
package au.syvedor.traintracks2.track2;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.GameHarness.Heard;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.editor.PlayMap;
import au.syvedor.traintracks2.entities.Locomotive;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

/** Opens a test map of src/test/resources/track2 on the play screen and touches its pieces. */
final class Play {
	/**
	 * There are no instances; everything here is static.
	 */
	private Play() {}

	/**
	 * For example, open("points") loads "track2/points.tmx" and passes "t2_points" as the second
	 * argument.
	 */
	static GameScreen open(String map) {
		return GameHarness.openMap("track2/" + map + ".tmx", "t2_" + map);
	}

	/** The piece of the map with this oid. */
	static <T extends TrackPiece> T piece(GameScreen gs, int id) {
		// Returns the first piece whose getTrackId matches. The cast is unchecked, so a wrong T
		// only fails at the caller's assignment with a ClassCastException.
		return GameHarness.onGl(() -> {
			for (Actor a : gs.getActors()) {
				if (a instanceof TrackPiece && ((TrackPiece) a).getTrackId() == id) {
					@SuppressWarnings("unchecked")
					T t = (T) a;
					return t;
				}
			}
			throw new AssertionError("no piece " + id);
		});
	}

	static Locomotive loco(GameScreen gs) {
		return GameHarness.onGl(() -> {
			for (Actor a : gs.getActors()) {
				if (a instanceof Locomotive) return (Locomotive) a;
			}
			throw new AssertionError("no locomotive");
		});
	}

	/** Selects the locomotive with a tap, as the player does, and sets the throttle. */
	static void drive(GameScreen gs, Locomotive lo, float throttle) {
		// The tap selects the locomotive first, so the throttle set next reaches this locomotive.
		GameHarness.tap(gs, lo);
		GameHarness.run(() -> gs.updateSelected(throttle));
	}

	/** Presses the button of the HUD dialog that shows this text, as a click does; false if none shows it. */
	static boolean answer(String text, String button) {
		boolean found = GameHarness.onGl(() -> {
			for (Actor a : PlayMap.hud().getActors()) {
				// A dialog matches when the text is a substring of its content table's children
				// rendered by toString.
				if (a instanceof Dialog && ((Dialog) a).getContentTable().getChildren().toString().contains(text)) {
					for (Actor b : ((Dialog) a).getButtonTable().getChildren()) {
						// Every button whose label equals the text exactly is toggled. The method
						// still returns true when the dialog matches but no button does.
						if (((TextButton) b).getText().toString().equals(button)) ((TextButton) b).toggle();
					}
					return true;
				}
			}
			return false;
		});
		// Two frames let the dialog's response run before the caller checks the result.
		GameHarness.frames(2);
		return found;
	}

	/** Holds a finger on (lx, ly) of the actor until the message is heard, then lifts it. */
	static void hold(GameScreen gs, Actor a, float lx, float ly, Heard heard, String msg) {
		Vector2 p = GameHarness.screenPoint(gs, a, lx, ly);
		// The touch stays down while until polls, so the hold lasts exactly as long as the message
		// takes; if until gives up, got is false.
		GameHarness.run(() -> gs.touchDown((int) p.x, (int) p.y, 0, 0));
		boolean got = GameHarness.until(() -> heard.got.contains(msg));
		// The finger is lifted even when the message never came, so no pointer stays down before
		// the failure is thrown.
		GameHarness.run(() -> gs.touchUp((int) p.x, (int) p.y, 0, 0));
		GameHarness.frames(2);
		if (!got) throw new AssertionError("no " + msg + " in " + heard.got);
	}
}
