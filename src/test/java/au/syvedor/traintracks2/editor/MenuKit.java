/*
 * Shared steps for the menu tests, each of which hops onto the GL thread through GameHarness so
 * that tests can call it from the test thread. prefs() names the tt2_properties store that the
 * game reads, and savePrefs and restorePrefs snapshot it and put it back whole. Fresh wraps every
 * test in that pair and reopens the menu afterwards. dialog, waitDialog and closed track dialogs
 * by title, find searches the actor tree by trimmed text, and withNet swaps Gdx.net to record the
 * addresses opened.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.ui.BaseStage;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/** Menu test steps: taps, dialogs, toasts, preferences. */
final class MenuKit {
	private MenuKit() {}

	static Preferences prefs() {
		// Looks the store up by name on every call; values written through it persist only after
		// flush.
		return Gdx.app.getPreferences("tt2_properties");
	}

	static com.badlogic.gdx.Screen screen() {
		return GameHarness.onGl(() -> GameHarness.game().getScreen());
	}

	static Map<String, Object> savePrefs() {
		// Copies into a new map so that later writes do not change the snapshot; equals then
		// compares the two by key and value.
		return GameHarness.onGl(() -> new HashMap<String, Object>(prefs().get()));
	}

	static void restorePrefs(Map<String, Object> saved) {
		GameHarness.run(() -> {
			// Clearing first drops any keys the test added that the snapshot lacks, and put then
			// restores the rest.
			prefs().clear();
			prefs().put(saved);
			prefs().flush();
		});
	}

	/** Each test keeps the preferences it found and ends on a fresh menu. */
	static final class Fresh implements BeforeEachCallback, AfterEachCallback {
		/**
		 * Set in beforeEach and read in afterEach of the same test.
		 */
		private Map<String, Object> saved;

		@Override
		public void beforeEach(ExtensionContext context) {
			saved = savePrefs();
		}

		@Override
		public void afterEach(ExtensionContext context) {
			restorePrefs(saved);
			// The new menu is opened after the restore, so the next test starts on a menu built
			// with the restored values.
			menu();
		}
	}

	/** A fresh main menu, as the game switches to it. */
	static MenuScreen menu() {
		return (MenuScreen) GameHarness.open(ScreenType.MENU);
	}

	static BaseStage overlay(au.syvedor.traintracks2.ui.GameScreen s) {
		return GameHarness.field(s, "overlay");
	}

	/** Taps the centre of the actor on its stage; call on the GL thread. */
	static void tap(Actor a) {
		// The caller must already be on the GL thread; tapOnGl is the form for callers on the test
		// thread.
		GameHarness.tapOnGlThread(a.getStage(), a, a.getWidth() / 2, a.getHeight() / 2);
	}

	/** Taps the centre of the actor on its stage between frames. */
	static void tapOnGl(Actor a) {
		GameHarness.tap(a.getStage(), a);
	}

	/** The shown dialog with this title, or null. */
	static Dialog dialog(Stage stage, String title) {
		return GameHarness.onGl(() -> {
			// A dialog counts as shown only while it is on a stage and has no actions left, so one
			// still fading in or out is passed over.
			for (Actor a : stage.getActors())
				if (a instanceof Dialog && ((Dialog) a).getTitleLabel().getText().toString().equals(title)
						&& a.getStage() != null && !a.hasActions())
					return (Dialog) a;
			return null;
		});
	}

	static Dialog waitDialog(Stage stage, String title) {
		// Polls until the dialog has settled, then looks it up again to return it.
		GameHarness.until(() -> dialog(stage, title) != null);
		return dialog(stage, title);
	}

	static boolean closed(Stage stage, String title) {
		// Any dialog with the title, even one still running its hide action, counts as open, so
		// this waits until it is gone from the stage.
		GameHarness.until(() -> {
			for (Actor a : stage.getActors())
				if (a instanceof Dialog && ((Dialog) a).getTitleLabel().getText().toString().equals(title)) return false;
			return true;
		});
		return dialog(stage, title) == null;
	}

	/** The button or label inside the group whose text (trimmed) is the given one. */
	static Actor find(Group g, String text) {
		return GameHarness.onGl(() -> findIn(g, text));
	}

	private static Actor findIn(Group g, String text) {
		for (Actor a : g.getChildren()) {
			// Text is trimmed, so padded captions such as " Yes " match plain text; the search is
			// depth-first and the first match in child order wins.
			if (a instanceof TextButton && ((TextButton) a).getText().toString().trim().equals(text)) return a;
			if (a instanceof Label && ((Label) a).getText().toString().trim().equals(text)) return a;
			if (a instanceof Group) {
				Actor r = findIn((Group) a, text);
				if (r != null) return r;
			}
		}
		return null;
	}

	/** The text of the desktop toast (ui.Telemetry) now showing on the stage, or null. */
	static String toast(BaseStage stage) {
		// Reads the overlay's telemetry field and then its text field through reflection.
		return GameHarness.onGl(() -> GameHarness.field(GameHarness.field(stage, "telemetry"), "text"));
	}

	/** Runs the step with a Net stand-in that records the addresses opened; no browser opens. */
	static List<String> withNet(Runnable step) {
		List<String> opened = new ArrayList<>();
		Net real = Gdx.net;
		// Only openURI is intercepted; every other Net call goes through to the real object.
		Gdx.net = (Net) Proxy.newProxyInstance(Net.class.getClassLoader(), new Class<?>[] {Net.class}, (p, m, args) -> {
			if (m.getName().equals("openURI")) {
				opened.add((String) args[0]);
				// Records the address and reports success without opening anything.
				return true;
			}
			return m.invoke(real, args);
		});
		try {
			step.run();
		} finally {
			// Restored in finally, so a failing step still leaves the real Gdx.net in place.
			Gdx.net = real;
		}
		return opened;
	}
}
