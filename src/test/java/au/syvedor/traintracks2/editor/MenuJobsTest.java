/*
 * Drives each main-menu job end to end through the running game: start-up splashes, What's new,
 * build, play, export and import, delete, settings, tips, help, power, logo and the toast drawing.
 * Every test opens a menu with MenuKit.menu(), taps actors between frames, waits for dialogs by
 * title, and then checks the current screen, files in local storage or the tt2_properties
 * preferences. The Fresh extension snapshots the preferences before each test and restores them
 * afterwards, so writes to cols, rows or version do not carry over. Files a test creates are
 * deleted in that test's own finally block.
 */
package au.syvedor.traintracks2.editor;

import static au.syvedor.traintracks2.GameHarness.until;
import static au.syvedor.traintracks2.editor.MenuKit.*;
import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.sprites.TiledWorld;
import au.syvedor.traintracks2.ui.BaseStage;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.utils.ScreenUtils;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** Each main-menu job, driven by touches and keys through the running game. */
@ExtendWith(MenuKit.Fresh.class)
class MenuJobsTest {

	/** The menu's button: 0 build, 1 play, 2 export, 3 import, 4 delete, 5 settings, 6 help, 7 power, 8 logo. */
	static Actor button(MenuScreen s, int i) {
		// Reads the stage's actors on the GL thread; index i + 1 skips the first actor, so button
		// 0 is actor 1, power (7) is actor 8 and the logo (8) is actor 9.
		return GameHarness.onGl(() -> s.getActors().get(i + 1));
	}

	@Test
	void startUpRunsBothSplashesThenTheMenuWithFirstRunPreferencesAndTheSampleMap() {
		GameHarness.run(() -> {
			// Clearing the preferences and deleting the sample map and its tileset make start-up
			// behave as a first run.
			prefs().clear();
			prefs().flush();
			Gdx.files.local("Sample Map.tmx").delete();
			Gdx.files.local("map32x32.png").delete();
			// POPPY_GAMES starts the splash chain, which then moves through SplashScreen2 to the
			// menu without further input.
			GameManager.getInstance().switchScreen(ScreenType.POPPY_GAMES);
		});
		// The first splash is already current as soon as the switch returns, before any frames
		// pass.
		assertTrue(screen() instanceof SplashScreen);
		until(() -> screen() instanceof SplashScreen2);
		assertTrue(screen() instanceof SplashScreen2);
		until(() -> screen() instanceof MenuScreen);
		MenuScreen s = (MenuScreen) screen();
		// The first-run size is 40 by 25, which is one cell per 32 px on the 1280 x 800 harness
		// screen (1280 / 32 = 40, 800 / 32 = 25).
		assertEquals(40, (int) GameHarness.onGl(() -> prefs().getInteger("cols")));
		assertEquals(25, (int) GameHarness.onGl(() -> prefs().getInteger("rows")));
		assertEquals(2.49f, GameHarness.onGl(() -> prefs().getFloat("version")));
		// Start-up must have written the sample map and its tileset back to local storage.
		assertTrue(GameHarness.onGl(() -> Gdx.files.local("Sample Map.tmx").exists() && Gdx.files.local("map32x32.png").exists()));
		assertNull(dialog(overlay(s), "What's new?"), "same version: no What's new");
	}

	@Test
	void whatsNewShowsWhenTheStoredVersionDiffersOrIsMissingAndCloses() {
		// A stored 2.0 differs from the current 2.49, so opening the menu must show What's new and
		// overwrite the stored version.
		GameHarness.run(() -> prefs().putFloat("version", 2.0f).flush());
		MenuScreen s = menu();
		Dialog d = waitDialog(overlay(s), "What's new?");
		assertNotNull(d);
		assertEquals(2.49f, GameHarness.onGl(() -> prefs().getFloat("version")));
		tapOnGl(find(d, "Ok"));
		assertTrue(closed(overlay(s), "What's new?"));

		// The upgrade branch (no stored version) writes ai_day_night as the int its readers expect.
		GameHarness.run(() -> {
			prefs().remove("version");
			prefs().putInteger("ai_day_night", 2).flush();
		});
		s = menu();
		assertNotNull(waitDialog(overlay(s), "What's new?"));
		// The value 2 stored before the upgrade reads back as 0, so the branch replaced it instead
		// of keeping it.
		assertEquals(0, (int) GameHarness.onGl(() -> prefs().getInteger("ai_day_night")));
	}

	@Test
	void buildOpensTheEditorOnANewMapOfTheStoredSize() {
		// Tips are switched off so no tips dialog covers the editor, and 50 x 30 differs from the
		// 40 x 25 defaults, so the size check proves that the stored values were read.
		GameHarness.run(() -> prefs().putInteger("cols", 50).putInteger("rows", 30).putBoolean("show_build_tips", false).flush());
		MenuScreen s = menu();
		tapOnGl(button(s, 0));
		Screen ed = screen();
		assertTrue(ed instanceof MapEditor);
		until(() -> board((MapEditor) ed) != null);
		TiledWorld board = GameHarness.onGl(() -> board((MapEditor) ed));
		assertEquals(50, board.getCols());
		assertEquals(30, board.getRows());
	}

	/**
	 * Returns the first TiledWorld among the editor's actors, or null while none has been added;
	 * callers run it on the GL thread.
	 */
	static TiledWorld board(MapEditor ed) {
		for (Actor a : ed.getActors()) if (a instanceof TiledWorld) return (TiledWorld) a;
		return null;
	}

	@Test
	void playListsTheLocalMapsAndOpensThePlayScreenOnTheChosenOne() {
		GameHarness.run(() -> {
			// Each file holds a single character; the test checks only which names the play list
			// shows.
			Gdx.files.local("user_hidden.tmx").writeString("x", false);
			Gdx.files.local("alpha.tmx").writeString("x", false);
		});
		try {
			MenuScreen s = menu();
			tapOnGl(button(s, 1));
			Dialog d = waitDialog(overlay(s), "Select a Map to play");
			// A name starting with user_ is left out of the list, while a plain name such as alpha
			// is shown without its .tmx ending.
			assertNull(find(d, "user_hidden"));
			assertNotNull(find(d, "alpha"));
			// The sample map is the one picked, so the play screen opens on a full map; three
			// frames then let it run.
			tapOnGl(find(d, "Sample Map"));
			Screen play = screen();
			assertTrue(play instanceof GameScreen);
			GameHarness.frames(3);
		} finally {
			GameHarness.run(() -> {
				Gdx.files.local("user_hidden.tmx").delete();
				Gdx.files.local("alpha.tmx").delete();
			});
		}
	}

	@Test
	void exportCopiesTheMapToTheClipboardAndImportSavesItUnderTheTypedName() {
		MenuScreen s = menu();
		BaseStage o = overlay(s);
		tapOnGl(button(s, 2));
		tapOnGl(find(waitDialog(o, "Select a Map to export"), "Sample Map"));
		// The toast text is read straight after the tap, so the export happens within the tap's
		// frame.
		assertEquals("Map exported to device clipboard.", toast(o));
		String code = GameHarness.onGl(() -> Gdx.app.getClipboard().getContents());
		// Only the opening characters of the clipboard text are checked, not the whole encoded
		// map.
		assertTrue(code.startsWith("H4sIAA"));
		assertTrue(closed(o, "Select a Map to export"));

		tapOnGl(button(s, 3));
		Dialog d = waitDialog(o, "Import Map");
		GameHarness.run(() -> {
			// Characters go one at a time through the current input processor, as a keyboard sends
			// them; the hyphen is dropped, so the saved file is Copy1.tmx.
			for (char c : "Copy-1".toCharArray()) Gdx.input.getInputProcessor().keyTyped(c);
		});
		try {
			tapOnGl(find(d, "Ok"));
			assertEquals("Map saved", toast(o));
			assertTrue(GameHarness.onGl(() -> Gdx.files.local("Copy1.tmx").exists()));
		} finally {
			GameHarness.run(() -> Gdx.files.local("Copy1.tmx").delete());
		}
	}

	@Test
	void deleteRemovesTheCheckedMapsOnly() {
		GameHarness.run(() -> {
			Gdx.files.local("user_gone.tmx").writeString("x", false);
			Gdx.files.local("kept.tmx").writeString("x", false);
		});
		try {
			MenuScreen s = menu();
			tapOnGl(button(s, 4));
			Dialog d = waitDialog(overlay(s), "Select Map(s) to delete");
			// Only user_gone is checked; its check box is found by actor name, which is the map
			// name without .tmx.
			GameHarness.run(() -> ((CheckBox) d.findActor("user_gone")).setChecked(true));
			tapOnGl(find(d, "Ok"));
			assertFalse(GameHarness.onGl(() -> Gdx.files.local("user_gone.tmx").exists()));
			assertTrue(GameHarness.onGl(() -> Gdx.files.local("kept.tmx").exists()));
			assertEquals("Deleted selected map(s).", toast(overlay(s)));
		} finally {
			// Only kept.tmx is removed here, because the dialog has already deleted user_gone.tmx.
			GameHarness.run(() -> Gdx.files.local("kept.tmx").delete());
		}
	}

	/** The settings check boxes with their preference keys. */
	static Map<String, CheckBox> boxes(SettingsDialog d) {
		// Pairs each preference key with the dialog field that edits it, so the settings tests can
		// flip every box and check each key in one loop.
		return Map.ofEntries(Map.entry("sound", d.soundBox), Map.entry("collision_detection", d.collisionBox),
				Map.entry("show_clouds", d.cloudsBox), Map.entry("auto_boomgates", d.boomgatesBox),
				Map.entry("show_build_tips", d.buildTipsBox), Map.entry("show_play_tips", d.playTipsBox),
				Map.entry("train_sound", d.trainSoundBox), Map.entry("ai_people", d.aiPeopleBox),
				Map.entry("ai_car_horn", d.carHornBox), Map.entry("ai_trains", d.aiTrainsBox),
				Map.entry("ai_event_mgr", d.eventManagerBox), Map.entry("ai_physics", d.physicsBox));
	}

	/** Opens Settings from the menu and changes every control from its stored value. */
	static SettingsDialog settingsChanged(MenuScreen s) {
		tapOnGl(button(s, 5));
		SettingsDialog d = (SettingsDialog) waitDialog(overlay(s), "Game Settings");
		GameHarness.run(() -> {
			// Each control is set to a value that the Ok test reads back under its key.
			d.colsField.setText("60");
			d.rowsField.setText("45");
			d.holdTimeSlider.setValue(150);
			d.effectsVolumeSlider.setValue(33);
			d.coupleSpeedSlider.setValue(20);
			d.peopleRateSlider.setValue(4.5f);
			d.dayNightTimeSlider.setValue(7);
			d.dayNightTransitionSlider.setValue(99);
			d.trafficLightsSlider.setValue(12);
			d.autosaveSlider.setValue(120);
			// The night radio is stored as ai_day_night 2 and the 150 scale radio as device_scale
			// 1.5, as settingsOkStoresEveryControlUnderItsKey checks.
			d.nightRadio.setChecked(true);
			d.scale150Radio.setChecked(true);
			// Each box is inverted rather than set, so every one changes whatever value was
			// stored.
			for (CheckBox b : boxes(d).values()) b.setChecked(!b.isChecked());
		});
		return d;
	}

	@Test
	void settingsOkStoresEveryControlUnderItsKey() {
		MenuScreen s = menu();
		SettingsDialog d = settingsChanged(s);
		tapOnGl(find(d, "Ok"));
		assertTrue(closed(overlay(s), "Game Settings"));
		GameHarness.run(() -> {
			// The default given to getBoolean is the opposite of the box, so a key that was never
			// written fails the assertion instead of passing by chance.
			boxes(d).forEach((key, box) -> assertEquals(box.isChecked(), prefs().getBoolean(key, !box.isChecked()), key));
			assertEquals(60, prefs().getInteger("cols"));
			assertEquals(45, prefs().getInteger("rows"));
			assertEquals(150f, prefs().getFloat("hold_time"));
			assertEquals(33, prefs().getInteger("effects_volume"));
			assertEquals(20f, prefs().getFloat("couple_speed"));
			assertEquals(4.5f, prefs().getFloat("ai_people_rate"));
			assertEquals(7, prefs().getInteger("ai_day_night_time"));
			assertEquals(99, prefs().getInteger("ai_day_night_transition_time"));
			assertEquals(12f, prefs().getFloat("ai_traffic_lights"));
			assertEquals(120, prefs().getInteger("autosave_timer"));
			assertEquals(2, prefs().getInteger("ai_day_night"));
			assertEquals(1.5f, prefs().getFloat("device_scale"));
		});
	}

	@Test
	void settingsLinksCloseWithoutSavingAndOpenTheirAddress() {
		// Each pair is a link's caption and the address that tapping it must open.
		String[][] links = {{"Rate us in Google Play", "market://details?id=YOUR_APP_ID"},
				{"Visit Acme Studio", "https://acme-studio.example/home"}};
		for (String[] link : links) {
			// A fresh menu and a fresh snapshot per link, so the second pass is not affected by
			// the first.
			MenuScreen s = menu();
			Map<String, Object> before = savePrefs();
			SettingsDialog d = settingsChanged(s);
			GameHarness.run(() -> {
				// The links sit at the bottom of the scrolling content; scrolling to 100% and
				// applying it at once brings them into place before the tap lands.
				ScrollPane pane = (ScrollPane) d.getContentTable().getChildren().get(0);
				pane.setScrollPercentY(1);
				pane.updateVisualScroll();
			});
			List<String> opened = withNet(() -> tapOnGl(find(d, link[0])));
			assertEquals(List.of(link[1]), opened);
			assertNull(dialog(overlay(s), "Game Settings"));
			// Every control was changed, so an unchanged snapshot shows that following a link
			// closes the dialog without saving.
			assertEquals(before, savePrefs());
		}
	}

	@Test
	void tipsShowTheNextTipWrapAtTheFirstMissingKeyAndStoreOnClose() {
		// gfx/tips.properties has build_0..build_2; the editor shows build tips on a new map.
		GameHarness.run(() -> prefs().putInteger("build_tip_idx", 2).putBoolean("show_build_tips", true).flush());
		// Index 2 shows build_2 first; Next tip then finds no build_3 and wraps to build_0, and
		// closing stores the following index, 1.
		MenuScreen s = menu();
		tapOnGl(button(s, 0));
		// The editor's tips dialog lives on the overlay of the current screen, reached through its
		// base GameScreen type.
		BaseStage hud = overlay((au.syvedor.traintracks2.ui.GameScreen) screen());
		Dialog d = waitDialog(hud, "Did you know?");
		assertNotNull(find(d, "Save often, or switch on auto save in the settings."));
		tapOnGl(find(d, "Next tip"));
		assertNotNull(find(d, "Pick a piece from the palette, then touch the map to place it."));
		GameHarness.run(() -> {
			// Unchecking the dialog's check box is what makes Close store show_build_tips as
			// false.
			for (Actor a : d.getContentTable().getChildren()) if (a instanceof CheckBox) ((CheckBox) a).setChecked(false);
		});
		tapOnGl(find(d, "Close"));
		assertEquals(1, (int) GameHarness.onGl(() -> prefs().getInteger("build_tip_idx")));
		assertFalse(GameHarness.onGl(() -> prefs().getBoolean("show_build_tips")));
	}

	@Test
	void helpOpensWhatsNewAndBothClose() {
		MenuScreen s = menu();
		BaseStage o = overlay(s);
		tapOnGl(button(s, 6));
		// Choosing What's new inside Help must close Help before the What's new dialog opens.
		tapOnGl(find(waitDialog(o, "Help"), "What's new?"));
		assertTrue(closed(o, "Help"));
		tapOnGl(find(waitDialog(o, "What's new?"), "Ok"));
		assertTrue(closed(o, "What's new?"));
	}

	@Test
	void powerButtonAndEscapeLeaveTheGameAndTheLogoOpensTheWebsite() {
		// Way 0 taps the power button and way 1 sends ESC; each must call Application.exit exactly
		// once.
		for (int way = 0; way < 2; way++) {
			MenuScreen s = menu();
			final int w = way;
			int[] exits = {0};
			GameHarness.run(() -> {
				Application real = Gdx.app;
				// A proxy over the real Application counts exit calls and returns without exiting,
				// passing every other call to the real object; it is put back in finally so later
				// code sees the real Gdx.app.
				Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[] {Application.class},
						(p, m, args) -> {
							if (m.getName().equals("exit")) {
								exits[0]++;
								return null;
							}
							return m.invoke(real, args);
						});
				try {
					// The tap helper for the GL thread is used because this block already runs
					// there.
					if (w == 0) tap(s.getActors().get(8));
					else Gdx.input.getInputProcessor().keyDown(Keys.ESCAPE);
				} finally {
					Gdx.app = real;
				}
				// The exit path disposed the menu; the game goes on with a new one (not disposed twice).
				au.syvedor.traintracks2.ui.GameScreen next = ScreenType.MENU.createScreen();
				next.init();
				GameHarness.game().setScreen(next);
			});
			assertEquals(1, exits[0], way == 0 ? "power button" : "ESC");
		}
		MenuScreen s = menu();
		// The logo opens the studio's site through Gdx.net, which withNet records, and it also
		// shows a toast.
		List<String> opened = withNet(() -> tapOnGl(button(s, 8)));
		assertEquals(List.of("https://maplestudio.example/home"), opened);
		assertEquals("Taking you to Maple Studio...", toast(overlay(s)));
	}

	@Test
	void toastIsDrawnOverTheStage() {
		MenuScreen s = menu();
		int before = GameHarness.onGl(() -> brightPixels(s));
		// Twenty wide letters give far more bright pixels than the 50-pixel margin that the
		// assertion requires.
		GameHarness.run(() -> overlay(s).showToast("WWWWWWWWWWWWWWWWWWWW", 0));
		int after = GameHarness.onGl(() -> brightPixels(s));
		assertTrue(after > before + 50, before + " -> " + after);
	}

	/** Renders the menu once and counts the near-white pixels in the toast band. */
	static int brightPixels(MenuScreen s) {
		// Renders one frame first so the back buffer holds the stage with any toast on it.
		s.render(0.001f);
		int h = Gdx.graphics.getBackBufferHeight(), w = Gdx.graphics.getBackBufferWidth();
		// The band starts a quarter of the way across and 15% up, spans half the width and is 30
		// px tall; on 1280 x 800 that is x 320 to 960 and y 120 to 150, read as RGBA, four bytes a
		// pixel.
		byte[] px = ScreenUtils.getFrameBufferPixels(w / 4, (int) (h * .15f), w / 2, 30, false);
		int n = 0;
		for (int i = 0; i < px.length; i += 4)
			if ((px[i] & 0xff) > 200 && (px[i + 1] & 0xff) > 200 && (px[i + 2] & 0xff) > 200) n++;
		return n;
	}
}
