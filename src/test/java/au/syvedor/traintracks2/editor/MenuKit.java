package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.ui.BaseStage;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Menu test steps: touches through the game's input processor, dialogs, toasts, preferences. */
final class MenuKit {
	private MenuKit() {}

	static Preferences prefs() {
		return Gdx.app.getPreferences("tt2_properties");
	}

	/** Waits for the game's own start (splash, second splash, menu), which switches screens on a timer. */
	static void started() {
		waitFor(() -> !(screen() instanceof SplashScreen || screen() instanceof SplashScreen2));
	}

	static com.badlogic.gdx.Screen screen() {
		return GameHarness.onGl(() -> GameHarness.game().getScreen());
	}

	static Map<String, Object> savePrefs() {
		started();
		return GameHarness.onGl(() -> new HashMap<String, Object>(prefs().get()));
	}

	static void restorePrefs(Map<String, Object> saved) {
		GameHarness.run(() -> {
			prefs().clear();
			prefs().put(saved);
			prefs().flush();
		});
	}

	/** A fresh main menu, as the game switches to it. */
	static MenuScreen menu() {
		started();
		return (MenuScreen) GameHarness.open(ScreenType.MENU);
	}

	static BaseStage overlay(au.syvedor.traintracks2.ui.GameScreen s) {
		try {
			Field f = au.syvedor.traintracks2.ui.GameScreen.class.getDeclaredField("overlay");
			f.setAccessible(true);
			return (BaseStage) f.get(s);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Touches the centre of the actor through the game's input processor (on the GL thread). */
	static void tap(Actor a) {
		Vector2 v = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
		a.getStage().stageToScreenCoordinates(v);
		InputProcessor in = Gdx.input.getInputProcessor();
		in.touchDown((int) v.x, (int) v.y, 0, 0);
		in.touchUp((int) v.x, (int) v.y, 0, 0);
	}

	static void tapOnGl(Actor a) {
		GameHarness.run(() -> tap(a));
	}

	/** The shown dialog with this title, or null. */
	static Dialog dialog(Stage stage, String title) {
		return GameHarness.onGl(() -> {
			for (Actor a : stage.getActors())
				if (a instanceof Dialog && ((Dialog) a).getTitleLabel().getText().toString().equals(title)
						&& a.getStage() != null && !a.hasActions())
					return (Dialog) a;
			return null;
		});
	}

	static Dialog waitDialog(Stage stage, String title) {
		waitFor(() -> dialog(stage, title) != null);
		return dialog(stage, title);
	}

	static boolean closed(Stage stage, String title) {
		waitFor(() -> GameHarness.onGl(() -> {
			for (Actor a : stage.getActors())
				if (a instanceof Dialog && ((Dialog) a).getTitleLabel().getText().toString().equals(title)) return false;
			return true;
		}));
		return dialog(stage, title) == null;
	}

	static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) GameHarness.frames(1);
	}

	/** The button or label inside the group whose text (trimmed) is the given one. */
	static Actor find(Group g, String text) {
		return GameHarness.onGl(() -> findIn(g, text));
	}

	private static Actor findIn(Group g, String text) {
		for (Actor a : g.getChildren()) {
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
		return GameHarness.onGl(() -> {
			Field f = BaseStage.class.getDeclaredField("telemetry");
			f.setAccessible(true);
			Object t = f.get(stage);
			Field text = t.getClass().getDeclaredField("text");
			text.setAccessible(true);
			return (String) text.get(t);
		});
	}

	/** Runs the step with a Net stand-in that records the addresses opened; no browser opens. */
	static List<String> withNet(Runnable step) {
		List<String> opened = new ArrayList<>();
		Net real = Gdx.net;
		Gdx.net = (Net) Proxy.newProxyInstance(Net.class.getClassLoader(), new Class<?>[] {Net.class}, (p, m, args) -> {
			if (m.getName().equals("openURI")) {
				opened.add((String) args[0]);
				return true;
			}
			return m.invoke(real, args);
		});
		try {
			step.run();
		} finally {
			Gdx.net = real;
		}
		return opened;
	}
}
