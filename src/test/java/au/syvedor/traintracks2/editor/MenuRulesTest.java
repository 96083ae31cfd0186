/*
 * Checks the rules under the menu jobs: each refused import input and its toast, the 500 x 500
 * bound and the screen-based minimum on map size, Cancel keeping the preferences, an export and
 * import round trip, and the naming and listing helpers. The UI tests go through MenuKit and the
 * Fresh extension as MenuJobsTest does, and reuse its button and settingsChanged helpers. The last
 * two tests call TmxMapIo directly, with no dialogs involved.
 */
package au.syvedor.traintracks2.editor;

import static au.syvedor.traintracks2.editor.MenuKit.*;
import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.ui.BaseStage;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.assets.loaders.resolvers.LocalFileHandleResolver;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/** The rules the menu jobs rest on: import refusals, map size bounds, Cancel, export/import, listing. */
@ExtendWith(MenuKit.Fresh.class)
class MenuRulesTest {

	@Test
	void importRefusesEachBadInputWithItsToast() {
		MenuScreen s = menu();
		BaseStage o = overlay(s);
		// name, clipboard text, toast, whether the dialog stays open for a correction
		String[][] cases = {{"", "x", "Name cannot be empty.", "open"},
				{"bad/name", "x", "Name can only contain a-z, 0-9, and space.", "open"},
				{"Fine", "", "Clipboard is empty. Please check the clipboard and try again.", "closed"},
				{"Fine", "not a map", "Unsupported map. Please import maps created by TrainTracks IIR.", "closed"}};
		try {
			// Name errors keep the dialog open for another try, while clipboard errors close it;
			// an open case is closed with Cancel, so each pass starts with no Import Map dialog.
			for (String[] c : cases) {
				tapOnGl(MenuJobsTest.button(s, 3));
				Dialog d = waitDialog(o, "Import Map");
				GameHarness.run(() -> {
					TextField name = field(d);
					name.setTextFieldFilter(null); // typing could not give the bad name: the filter drops '/'
					name.setText(c[0]);
					// The clipboard is set directly, so the empty and malformed cases need no
					// export first.
					Gdx.app.getClipboard().setContents(c[1]);
				});
				tapOnGl(find(d, "Ok"));
				assertEquals(c[2], toast(o), c[0] + "/" + c[1]);
				if (c[3].equals("open")) {
					assertNotNull(dialog(o, "Import Map"), c[2]);
					tapOnGl(find(d, "Cancel"));
				}
				assertTrue(closed(o, "Import Map"), c[2]);
			}
			// None of the refused cases may have written Fine.tmx.
			assertFalse(GameHarness.onGl(() -> Gdx.files.local("Fine.tmx").exists()));
		} finally {
			// The clipboard is emptied afterwards whatever the outcome, so no test text stays on
			// it.
			GameHarness.run(() -> Gdx.app.getClipboard().setContents(""));
		}
	}

	/**
	 * Returns the first TextField found depth-first, or null; a child group that holds one is
	 * searched twice, once to test it and once to return the match.
	 */
	static TextField field(Group g) {
		for (Actor a : g.getChildren()) {
			if (a instanceof TextField) return (TextField) a;
			if (a instanceof Group && field((Group) a) != null) return field((Group) a);
		}
		return null;
	}

	/** The dialog's buttons with this text, in the order they were added (columns before rows). */
	static List<TextButton> buttons(Group g, String text) {
		List<TextButton> out = new ArrayList<>();
		for (Actor a : g.getChildren()) {
			// Matches are collected in tree order, so get(0) and get(1) tell the columns control
			// apart from the rows control.
			if (a instanceof TextButton && ((TextButton) a).getText().toString().trim().equals(text)) out.add((TextButton) a);
			else if (a instanceof Group) out.addAll(buttons((Group) a, text));
		}
		return out;
	}

	/**
	 * Opens Settings, types both sizes and moves the hold-time slider, leaving Ok or Cancel to the
	 * caller.
	 */
	static SettingsDialog settings(MenuScreen s, String cols, String rows) {
		tapOnGl(MenuJobsTest.button(s, 5));
		SettingsDialog d = (SettingsDialog) waitDialog(overlay(s), "Game Settings");
		GameHarness.run(() -> {
			d.colsField.setText(cols);
			d.rowsField.setText(rows);
			d.holdTimeSlider.setValue(5);
		});
		return d;
	}

	@Test
	void mapSizeBeyondAnIntAbortsTheSaveAndOtherSizesAreBounded() {
		MenuScreen s = menu();
		Map<String, Object> before = savePrefs();
		// A value too large for an int aborts the whole save: the toast quotes both texts, the
		// dialog still closes and the snapshot is unchanged.
		tapOnGl(find(settings(s, "99999999999", "25"), "Ok"));
		assertEquals("Unable to set map size to '99999999999' x '25'. Maximum size is 500 x 500.", toast(overlay(s)));
		assertTrue(closed(overlay(s), "Game Settings"));
		assertEquals(before, savePrefs(), "nothing saved");

		// 800 columns are cut to 500, and 3 rows are raised to 25, the minimum on an 800 px tall
		// screen (800 / 32 = 25).
		tapOnGl(find(settings(s, "800", "3"), "Ok"));
		assertEquals("Maximum map size is 500 x 500, limiting columns and rows.", toast(overlay(s)));
		assertEquals(500, (int) GameHarness.onGl(() -> prefs().getInteger("cols")));
		assertEquals(25, (int) GameHarness.onGl(() -> prefs().getInteger("rows")), "at least one row per 32 px of screen");
		assertTrue(closed(overlay(s), "Game Settings"));

		// The - / + / Reset buttons keep to the same bounds: 40 x 25 on this 1280 x 800 screen, 500 at most.
		SettingsDialog d = settings(s, "500", "25");
		// + on 500 columns stays at the 500 maximum, and - on 25 rows stays at the 25 minimum.
		tapOnGl(buttons(d, "+").get(0));
		tapOnGl(buttons(d, "-").get(1));
		assertEquals("500 25", GameHarness.onGl(() -> d.colsField.getText() + " " + d.rowsField.getText()));
		GameHarness.run(() -> d.rowsField.setText("499"));
		// 499 + 1 gives 500 rows, and Reset on the columns puts them back to 40.
		tapOnGl(buttons(d, "+").get(1));
		tapOnGl(buttons(d, "Reset").get(0));
		assertEquals("40 500", GameHarness.onGl(() -> d.colsField.getText() + " " + d.rowsField.getText()));
		// - on 40 columns stays at the 40 minimum, and Reset on the rows gives 25.
		tapOnGl(buttons(d, "-").get(0));
		tapOnGl(buttons(d, "Reset").get(1));
		assertEquals("40 25", GameHarness.onGl(() -> d.colsField.getText() + " " + d.rowsField.getText()));
		tapOnGl(find(d, "Cancel"));
	}

	@Test
	void settingsCancelStoresNothing() {
		MenuScreen s = menu();
		Map<String, Object> before = savePrefs();
		SettingsDialog d = MenuJobsTest.settingsChanged(s);
		tapOnGl(find(d, "Cancel"));
		assertTrue(closed(overlay(s), "Game Settings"));
		assertEquals(before, savePrefs());
	}

	@Test
	void exportThenImportGivesBackTheMapDroppingTextBeforeTheMarker() {
		menu();
		try {
			TiledMap map = GameHarness.onGl(() -> {
				// The exported text gets a line of prose put in front of it, which writeDecodedMap
				// must skip while still decoding the rest.
				String code = TmxMapIo.readCompressedMap("Sample Map");
				assertTrue(TmxMapIo.writeDecodedMap("Round Trip", "Here is my map:\n" + code));
				// The written file must equal the original with its line breaks removed.
				assertEquals(Gdx.files.local("Sample Map.tmx").readString().replace("\n", ""),
						Gdx.files.local("Round Trip.tmx").readString());
				// Loading the file with a local resolver proves it parses as a TMX map, not merely
				// that it was written.
				return new TmxMapLoader(new LocalFileHandleResolver()).load("Round Trip.tmx");
			});
			// The sample map's width property is 24.
			assertEquals(24, (int) map.getProperties().get("width", Integer.class));
			assertNotNull(map.getLayers().get("track"));
			GameHarness.run(map::dispose);
		} finally {
			GameHarness.run(() -> Gdx.files.local("Round Trip.tmx").delete());
		}
	}

	@Test
	void mapListsSortIgnoringCaseAndHideUserMapsOnlyWhenAsked() {
		FileHandle[] fh = {new FileHandle("b.tmx"), new FileHandle("user_x.tmx"), new FileHandle("A.tmx"), new FileHandle("c.tmx")};
		// Sorting ignores case, so A.tmx comes before b.tmx, and true hides only names that start
		// with user_.
		assertEquals(List.of("A.tmx", "b.tmx", "c.tmx"), TmxMapIo.listFileNames(fh, true));
		assertEquals(List.of("A.tmx", "b.tmx", "c.tmx", "user_x.tmx"), TmxMapIo.listFileNames(fh, false));
		assertTrue(TmxMapIo.isAlphanumericName("Map 2"));
		// A path part such as "../" is refused along with any other character outside letters,
		// digits and space.
		assertFalse(TmxMapIo.isAlphanumericName("../Map"));
	}
}
