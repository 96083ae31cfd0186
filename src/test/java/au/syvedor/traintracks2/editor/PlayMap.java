/*
 * Sets up and drives the play screen on the play8 test map for PlayScreenTest. open copies the
 * tileset to local storage, stores the physics and coupling preferences, opens the map through
 * GameHarness, waits two frames and then starts a new listener for toast messages. The static
 * toasts list is replaced on every open, so tests read it only after their own open. The other
 * helpers read actors, the HUD and its dialogs on the GL thread, dispatch messages, and work HUD
 * controls through the events a user's input would raise.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.entities.TrackPiece;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The play test map (src/test/resources/play/play8.tmx, 32x24 cells): a loop with a turnout
 * (trptl2, id 2) and a siding, engine 20 (lo0, steam) on the loop's bottom straight, engine 21
 * (lo1) coupled to wagon 22 (rs1) on its top straight, and a separate line with engine 23 (lo2)
 * 150 px short of wagon 24 (rs2) and engine 25 (lo3) at a buffer stop.
 */
public final class PlayMap {
	/**
	 * Listener from the last open; it is closed before a new one starts, so messages from an
	 * earlier screen do not reach the new list.
	 */
	private static GameHarness.Heard toastsHeard;
	/** Toasts (messages 26 and 28) seen since the last open. */
	public static List<String> toasts = new ArrayList<>();

	private PlayMap() {}

	/** Opens the play screen on the test map (arg: the map name with the screen's prefixes). */
	public static GameScreen open(String arg) {
		GameHarness.run(() -> {
			Gdx.files.internal("gfx/map32x32.png").copyTo(Gdx.files.local("map32x32.png"));
			// couple_speed 50 sets the limit that the coupling tests probe: throttle 50 couples
			// and 51 crashes.
			Gdx.app.getPreferences("tt2_properties").putBoolean("collision_detection", true)
					.putFloat("couple_speed", 50).putBoolean("ai_physics", true).putInteger("ai_day_night", 0).flush();
		});
		GameScreen gs = GameHarness.openMap("play/play8.tmx", "play8", arg);
		// The listener starts after these two frames, so toasts raised while loading are not in
		// the list.
		GameHarness.frames(2);
		if (toastsHeard != null) toastsHeard.close();
		toastsHeard = new GameHarness.Heard(26, 28);
		// toasts is the listener's own list, so it fills as messages 26 and 28 arrive.
		toasts = toastsHeard.extras;
		return gs;
	}

	public static <T> T gl(Callable<T> c) {
		return GameHarness.onGl(c);
	}

	public static void send(int msg, String info) {
		// Dispatched on the GL thread with no delay, so the message manager delivers it before run
		// returns.
		GameHarness.run(() -> MessageManager.getInstance().dispatchMessage(msg, info));
	}

	public static TrackPiece car(GameScreen gs, int id) {
		return gl(() -> {
			// First actor whose type id matches, or null; on this map the vehicle ids run from 20
			// to 25.
			for (Actor a : gs.getActors()) {
				if (a instanceof TrackPiece && ((TrackPiece) a).getTypeId() == id) return (TrackPiece) a;
			}
			return null;
		});
	}

	public static GameHud hud() {
		// Assumes the play screen's multiplexer is the current input processor, with the HUD as
		// processor 0.
		return (GameHud) ((InputMultiplexer) Gdx.input.getInputProcessor()).getProcessors().get(0);
	}

	/** Moves the HUD throttle slider as a drag does (0-100). */
	public static void throttle(float value) {
		GameHarness.run(() -> {
			for (Actor a : hud().getActors()) {
				// The throttle is the Slider held in a Container among the HUD's actors; setValue
				// fires its change event as a drag would.
				if (a instanceof Container && ((Container<?>) a).getActor() instanceof Slider) {
					((Slider) ((Container<?>) a).getActor()).setValue(value);
				}
			}
		});
	}

	/** HUD button i (0 fit, 1 chase, 2 restart, 3 decouple, 4 more, 5 horn, 6 direction, 7 stop, 8 bell, 9 help, 10 back). */
	public static Button button(int i) {
		// Reads the HUD's buttons array through reflection, in the order listed above.
		return GameHarness.<Button[]>field(hud(), "buttons")[i];
	}

	/** The HUD dialog open now, or null. */
	public static Dialog dialog() {
		return gl(() -> {
			for (Actor a : hud().getActors()) {
				if (a instanceof Dialog) return (Dialog) a;
			}
			return null;
		});
	}

	/** Presses the dialog button with this text, as a click does. */
	public static void answer(Dialog d, String text) {
		GameHarness.run(() -> {
			for (Actor b : d.getButtonTable().getChildren()) {
				// The text must match exactly, padding included (for example " Yes "); toggle
				// flips the checked state and fires the change event that a click raises.
				if (b instanceof TextButton && ((TextButton) b).getText().toString().equals(text)) ((Button) b).toggle();
			}
		});
		// Two frames let the screen act on the answer before the caller checks.
		GameHarness.frames(2);
	}
}
