package au.syvedor.traintracks2.track2;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.editor.PlayMap;
import au.syvedor.traintracks2.editor.SplashScreen;
import au.syvedor.traintracks2.editor.SplashScreen2;
import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import java.util.ArrayList;
import java.util.List;

/** Opens a test map of src/test/resources/track2 on the play screen and touches its pieces. */
final class Play {
	private Play() {}

	static GameScreen open(String map) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The splash screens switch on by themselves; the menu copies the tileset the maps use.
		while (GameHarness.onGl(() -> {
			Screen sc = GameHarness.game().getScreen();
			return sc == null || sc instanceof SplashScreen || sc instanceof SplashScreen2;
		}) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		byte[] data = Play.class.getResourceAsStream("/track2/" + map + ".tmx").readAllBytes();
		GameHarness.run(() -> Gdx.files.local("t2_" + map + ".tmx").writeBytes(data, false));
		return (GameScreen) GameHarness.open(ScreenType.PLAY, "t2_" + map);
	}

	/** The piece of the map with this oid. */
	static <T extends TrackPiece> T piece(GameScreen gs, int id) {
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
		tap(gs, lo, lo.getWidth() / 2, lo.getHeight() / 2);
		GameHarness.run(() -> gs.updateSelected(throttle));
	}

	/** Lets frames run until the check (run on the GL thread) holds; false after about ten seconds. */
	static boolean until(java.util.function.BooleanSupplier check) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			if (GameHarness.onGl(check::getAsBoolean)) return true;
		}
		return false;
	}

	/** Records the messages with these codes while open. */
	static final class Heard implements Telegraph, AutoCloseable {
		final List<String> got = new ArrayList<>();
		private final int[] codes;

		Heard(int... codes) {
			this.codes = codes;
			GameHarness.run(() -> {
				for (int c : codes) MessageManager.getInstance().addListener(this, c);
			});
		}

		@Override
		public boolean handleMessage(Telegram msg) {
			got.add(msg.message + (msg.extraInfo == null ? "" : " " + msg.extraInfo));
			return false;
		}

		@Override
		public void close() {
			GameHarness.run(() -> {
				for (int c : codes) MessageManager.getInstance().removeListener(this, c);
			});
		}
	}

	/** Presses the button of the HUD dialog that shows this text, as a click does; false if none shows it. */
	static boolean answer(String text, String button) {
		boolean found = GameHarness.onGl(() -> {
			for (Actor a : PlayMap.hud().getActors()) {
				if (a instanceof Dialog && ((Dialog) a).getContentTable().getChildren().toString().contains(text)) {
					for (Actor b : ((Dialog) a).getButtonTable().getChildren()) {
						if (((TextButton) b).getText().toString().equals(button)) ((TextButton) b).toggle();
					}
					return true;
				}
			}
			return false;
		});
		GameHarness.frames(2);
		return found;
	}

	/** Holds a finger on (lx, ly) of the actor until the message is heard, then lifts it. */
	static void hold(GameScreen gs, Actor a, float lx, float ly, Heard heard, String msg) {
		Vector2 p = GameHarness.onGl(() -> gs.stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(lx, ly))));
		GameHarness.run(() -> gs.touchDown((int) p.x, (int) p.y, 0, 0));
		boolean got = until(() -> heard.got.contains(msg));
		GameHarness.run(() -> gs.touchUp((int) p.x, (int) p.y, 0, 0));
		GameHarness.frames(2);
		if (!got) throw new AssertionError("no " + msg + " in " + heard.got);
	}

	/** A tap as scene2d delivers it: touch down and up at the screen position of (lx, ly) on the actor. */
	static void tap(GameScreen gs, Actor a, float lx, float ly) {
		GameHarness.run(() -> {
			Vector2 p = gs.stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(lx, ly)));
			gs.touchDown((int) p.x, (int) p.y, 0, 0);
			gs.touchUp((int) p.x, (int) p.y, 0, 0);
		});
		GameHarness.frames(1);
	}
}
