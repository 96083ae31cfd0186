/*
 * Editor tests that start each job through Ed. Each test opens an empty map, picks a palette cell
 * or sends a HUD message, then touches world points. Results are checked through the editor's
 * private lists, the tile board and the command Slot. Several tests save .tmx files into local
 * storage through message 5, with the file name as the info, and delete them at the end; the
 * roundtrip test expects message 7 to empty the lists and message 6 to load a saved map back. The
 * autosave test temporarily changes a shared preference and puts it back in a finally block.
 */
package au.syvedor.traintracks2.editor;

import static au.syvedor.traintracks2.GameHarness.field;
import static au.syvedor.traintracks2.editor.Ed.*;
import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.track2.TrackPiece;

import org.junit.jupiter.api.Test;

/** Each editor job as the HUD and the palettes start it, touches through the input chain. */
class MapEditorJobsTest {

	@Test
	void everyTrackPalettePieceLandsOnTheGrid() {
		open("");
		int cells = cells("trackTool");
		// Starts at cell 1; cell 0 of trackTool puts the editor into a drag mode, as the freehand
		// test shows, and does not place a piece with one touch.
		for (int i = 1; i < cells; i++) {
			// Sending 7 before each pick empties the lists, so the count checked after every touch
			// is exactly 1.
			send(7, null);
			pick("trackTool", i);
			// A command with index 700 places into the actions list instead of tracks, so only
			// track pieces are checked for grid snapping.
			String list = ((Slot) field(ed, "command")).index == 700 ? "actions" : "tracks";
			touch(650, 410);
			assertEquals(1, n(list), "cell " + i + " " + ((Slot) field(ed, "command")).tag);
			if (list.equals("tracks")) {
				TrackPiece t = at("tracks", 0);
				// Both coordinates must be multiples of 32, however far (650, 410) is from the
				// grid.
				assertEquals(0, t.getX() % 32, t.getLabel());
				assertEquals(0, t.getY() % 32, t.getLabel());
			}
		}
	}

	@Test
	void roadsCarryVehiclesAndRunwayThresholdsCarryPlanes() {
		open("");
		choose("roadTool", "rd64:0");
		touch(480, 480);
		// The second road goes 64 units, one piece length, right of the first, so the two do not
		// overlap.
		touch(544, 480);
		choose("roadTool", "rwend:0");
		touch(800, 320);
		choose("roadTool", "rw64:0");
		touch(800, 544);
		assertEquals(2, n("roads"));
		assertEquals(2, n("runways"));
		choose("vehicleTool", "vh0");
		touch(500, 490);
		assertEquals(1, n("vehicles"));
		choose("vehicleTool", "pn0");
		// (810, 560) lies on the rw64 body placed at (800, 544) and is refused; (810, 330) lies on
		// the rwend threshold at (800, 320) and is accepted.
		touch(810, 560);
		assertEquals(0, n("planes"), "not on the runway body");
		touch(810, 330);
		assertEquals(1, n("planes"));
	}

	@Test
	void buildingsTreesGroundAndShadows() {
		open("");
		pick("buildingTool", 0);
		touch(480, 480);
		assertEquals(1, n("structures"));
		choose("vegetationTool", "tr1");
		touch(800, 480);
		assertEquals(1, n("vegetation"));
		choose("vegetationTool", "ground1_Off");
		// Drags across three cells at y 300; the middle one, 432 / 32 = cell 13, must hold ground
		// 1.
		touch(400, 300, 432, 300, 464, 300);
		assertEquals(1, tile("background", 432, 300));
		choose("shadowTool", "shadow10_Off");
		touch(900, 300);
		assertEquals(10, tile("shadow", 900, 300));
	}

	@Test
	void locomotivesGoOnOpenTrackOnly() {
		open("");
		choose("trackTool", "trs6:0");
		touch(480, 416);
		pick("trainTool", 0);
		// (900, 600) is off the track placed at (480, 416), so nothing is placed; (500, 420) lies
		// on that track.
		touch(900, 600);
		assertEquals(0, n("carriages"));
		touch(500, 420);
		assertEquals(1, n("carriages"));
	}

	@Test
	void labelsArePlacedAndErasedOneObjectPerTouch() {
		open("");
		send(30, "Station<BR>North");
		touch(640, 400);
		assertEquals(1, n("labels"));
		// A single touch places the label and the editor returns to mode 0.
		assertEquals(0, (int) GameHarness.onGl(() -> ed.getMode()));
		choose("trackTool", "trs6:0");
		touch(320, 320);
		pick("trainTool", 0);
		touch(340, 330);
		send(2, null); // the HUD eraser
		// Erasing removes one object per touch: the label first, then at (340, 330) the
		// locomotive, and only the next touch there removes the track under it.
		touch(650, 410);
		assertEquals(0, n("labels"));
		touch(340, 330);
		assertEquals(0, n("carriages"), "the locomotive goes first");
		assertEquals(1, n("tracks"));
		touch(340, 330);
		assertEquals(0, n("tracks"));
	}

	@Test
	void overlappingTracksAreTintedAndRefuseSave() {
		open("");
		choose("trackTool", "trs6:0");
		touch(320, 320);
		choose("trackTool", "trs6:90");
		// A vertical trs6 at (416, 224) crosses the horizontal one at (320, 320), so the first
		// piece is marked as overlapping.
		touch(416, 224);
		TrackPiece a = at("tracks", 0);
		assertTrue(a.isOverlapping());
		send(5, "jobs overlap");
		// The save message leaves no file while pieces overlap; the file exists only after the
		// crossing piece is erased.
		assertFalse(GameHarness.onGl(() -> com.badlogic.gdx.Gdx.files.local("jobs overlap.tmx").exists()));
		send(2, null); // the HUD eraser takes the intruder away
		touch(400, 240);
		assertEquals(1, n("tracks"));
		send(5, "jobs overlap");
		assertTrue(GameHarness.onGl(() -> com.badlogic.gdx.Gdx.files.local("jobs overlap.tmx").exists()));
		GameHarness.run(() -> com.badlogic.gdx.Gdx.files.local("jobs overlap.tmx").delete());
	}

	@Test
	void overlappingRunwaysAreMarkedOnPlacingAndRefuseSave() {
		open("");
		choose("roadTool", "rw64:0");
		touch(480, 480);
		// The two rw64 pieces are placed 32 units apart, less than their 64-unit length, so both
		// are marked.
		touch(512, 480);
		assertEquals(2, n("runways"));
		au.syvedor.traintracks2.track3.TrackPiece a = at("runways", 0), b = at("runways", 1);
		assertTrue(a.isOverlapping() && b.isOverlapping());
		send(5, "jobs runways");
		assertFalse(GameHarness.onGl(() -> com.badlogic.gdx.Gdx.files.local("jobs runways.tmx").exists()));
	}

	@Test
	void actionMarkersGoOntoTheTrack() {
		open("");
		choose("trackTool", "trs6:0");
		touch(320, 320);
		TrackPiece t = at("tracks", 0);
		float x = t.getX(), y = t.getY();
		choose("trackTool", "ahorn");
		// The marker is dropped on the track; the track's x must stay the same, so placing a
		// marker does not drag the track.
		touch(x + 70, y + 20);
		assertEquals(x, t.getX(), 0.1f);
		send(5, "jobs marker");
		send(7, null);
		send(6, "jobs marker");
		au.syvedor.traintracks2.signals.SignalPiece m = at("actions", 0);
		assertEquals("ahorn", m.getPieceName());
		// After saving, clearing and loading, the marker is found at the touch point snapped down
		// to the 32 grid: with x 320, (320 + 70) / 32 = 12 and 12 * 32 = 384.
		assertEquals((int) (x + 70) / 32 * 32, m.getX(), 0.1f);
		assertEquals((int) (y + 20) / 32 * 32, m.getY(), 0.1f);
		GameHarness.run(() -> com.badlogic.gdx.Gdx.files.local("jobs marker.tmx").delete());
	}

	@Test
	void savedMapLoadsBackWithTheSameObjects() {
		open("");
		choose("trackTool", "trs6:0");
		touch(320, 320);
		choose("trackTool", "abell");
		touch(700, 600);
		pick("trainTool", 0);
		touch(340, 330);
		choose("roadTool", "rd64:0");
		touch(480, 480);
		pick("buildingTool", 0);
		touch(900, 480);
		choose("vegetationTool", "tr1");
		touch(800, 300);
		choose("shadowTool", "shadow10_Off");
		touch(1000, 300);
		send(30, "Hello");
		touch(640, 640);
		String[] lists = {"tracks", "actions", "carriages", "roads", "structures", "vegetation", "labels"};
		send(5, "jobs roundtrip");
		send(7, null);
		// Every list must be empty after the clear and hold exactly one object after the load, so
		// each kind of object survives the save on its own.
		for (String l : lists) assertEquals(0, n(l), l);
		send(6, "jobs roundtrip");
		for (String l : lists) assertEquals(1, n(l), l);
		assertEquals(10, tile("shadow", 1000, 300));
		GameHarness.run(() -> com.badlogic.gdx.Gdx.files.local("jobs roundtrip.tmx").delete());
	}

	@Test
	void resizeDropsObjectsOutsideTheNewMap() {
		open("");
		choose("trackTool", "trs1:0");
		touch(320, 320);
		touch(1000, 600);
		choose("shadowTool", "shadow10_Off");
		touch(1100, 700);
		// One of the two tracks must remain after the resize, and the shadow touched at (1100,
		// 700), key 1100/32 : 700/32 = "34:21", must be gone.
		send(4, "25_15");
		assertEquals(1, n("tracks"));
		assertFalse(((java.util.Map<?, ?>) field(ed, "shadowMap")).containsKey("34:21"));
	}

	@Test
	void freehandTrackAndRoadFollowTheDrag() {
		open("");
		pick("trackTool", 0);
		assertEquals(9, (int) GameHarness.onGl(() -> ed.getMode()));
		// Cell 0 sets mode 9; the drag from 400 to 528 makes a single track 128 units wide, not
		// one piece per cell.
		touch(400, 400, 432, 400, 464, 400, 496, 400, 528, 400);
		assertEquals(1, n("tracks"));
		assertEquals(128, ((TrackPiece) at("tracks", 0)).getWidth(), 0.1f);
		pick("roadTool", 0);
		assertEquals(8, (int) GameHarness.onGl(() -> ed.getMode()));
		touch(400, 600, 432, 600, 464, 600);
		assertEquals(1, n("roads"));
	}

	@Test
	void piecesDragRotateAndFlip() {
		open("");
		choose("trackTool", "trs1:0");
		touch(320, 320);
		TrackPiece t = at("tracks", 0);
		float x = t.getX() + 10, y = t.getY() + 10;
		// The touch starts 10 units inside the piece and drags 64 units, so the piece must move
		// 64: with getX 320, x is 330 and 330 + 54 = 384.
		touch(x, y, x + 32, y, x + 64, y);
		assertEquals(x + 54, t.getX(), 0.1f);
		// x is moved by 64 so the next press lands on the same spot of the moved piece.
		x += 64;
		// a long press turns the drag into a rotation
		float fx = x, fy = y;
		GameHarness.run(() -> Ed.down(fx, fy));
		GameHarness.frames(2);
		// Sleeps on the test thread while the touch stays down, long enough for the editor to turn
		// the press into rotation, mode 7.
		sleep(1200);
		GameHarness.frames(2);
		assertEquals(7, (int) GameHarness.onGl(() -> ed.getMode()));
		dragUp(x, y, x, y + 100);
		assertEquals(90, t.getRotation(), 0.1f);
		// Lifting the finger ends the rotation; the mode is then 2.
		assertEquals(2, (int) GameHarness.onGl(() -> ed.getMode()));
		choose("trackTool", "trptl:0");
		touch(640, 320);
		au.syvedor.traintracks2.track2.DoubleTurnout d = at("tracks", 1);
		boolean before = d.isDirectional();
		// The turnout is the second track, index 1; a tap without a drag flips its direction flag.
		touch(d.getX() + 10, d.getY() + 10);
		assertNotEquals(before, d.isDirectional(), "a tap flips the points");
	}

	@Test
	void adjacentLocomotivesCoupleOnSave() {
		open("");
		choose("trackTool", "trs6:0");
		touch(320, 320);
		touch(512, 320);
		pick("trainTool", 0);
		touch(340, 330);
		// The locomotives are placed 97 units apart on tracks laid 192 units apart; after saving
		// they must be linked as next or previous of each other.
		touch(437, 330);
		assertEquals(2, n("carriages"));
		send(5, "jobs couple");
		au.syvedor.traintracks2.entities.TrackPiece a = at("carriages", 0), b = at("carriages", 1);
		assertTrue(a.getNext() == b || a.getPrev() == b);
		GameHarness.run(() -> com.badlogic.gdx.Gdx.files.local("jobs couple.tmx").delete());
	}

	@Test
	void backAsksBeforeDiscardingChanges() {
		open("");
		choose("vegetationTool", "tr1");
		touch(800, 480);
		// Open: go on past the warning, then cancel the map list; the changes still count
		hudClick(6);
		reply("Yes");
		reply("Cancel");
		hudClick(2);
		// The first click leaves the map list closed and then the back button, 11, must ask before
		// the changes are dropped; Yes then returns to the menu.
		hudClick(11);
		assertNotNull(GameHarness.onGl(Ed::dialog));
		reply("Yes");
		GameHarness.frames(3);
		assertTrue(GameHarness.onGl(() -> GameHarness.game().getScreen()) instanceof MenuScreen);
	}

	@Test
	void playSavesAndOpensThePlayScreen() {
		open("");
		choose("trackTool", "trs6:0");
		touch(320, 320);
		String name = (String) field(ed, "mapPath");
		send(8, null);
		GameHarness.frames(3);
		assertTrue(GameHarness.onGl(() -> GameHarness.game().getScreen()) instanceof GameScreen);
		String saved = (String) field(ed, "mapPath");
		// The map had no path before; message 8 must give it a name, write its .tmx file and
		// switch to the play screen.
		assertTrue(name.isEmpty() && GameHarness.onGl(() -> com.badlogic.gdx.Gdx.files.local(saved + ".tmx").exists()));
		GameHarness.run(() -> com.badlogic.gdx.Gdx.files.local(saved + ".tmx").delete());
	}

	@Test
	void worldGeneratorPaintsTerrainAndAutosaveNamesTheMap() {
		com.badlogic.gdx.Preferences p = GameHarness.onGl(() -> com.badlogic.gdx.Gdx.app.getPreferences("tt2_properties"));
		int old = GameHarness.onGl(() -> p.getInteger("autosave_timer", 60));
		// A one-second autosave timer makes the autosave happen within the 2.5 s sleep; the old
		// value, 60 by default, is restored in finally.
		GameHarness.run(() -> p.putInteger("autosave_timer", 1));
		try {
			open("");
			send(18, "30_40");
			boolean changed = false;
			// Scans cells from (200, 100) across the board for any background tile other than 2;
			// the outer loop stops once one is found.
			for (int x = 200; x < 1200 && !changed; x += 32) for (int y = 100; y < 780; y += 32) changed |= tile("background", x, y) != 2;
			assertTrue(changed);
			send(19, null);
			// The sleep runs on the test thread, not in frames, so the editor's timer runs on real
			// time before the three frames let it save.
			sleep(2500);
			GameHarness.frames(3);
			String saved = (String) field(ed, "mapPath");
			assertTrue(saved.startsWith("Map ") && GameHarness.onGl(() -> com.badlogic.gdx.Gdx.files.local(saved + ".tmx").exists()), saved);
			GameHarness.run(() -> com.badlogic.gdx.Gdx.files.local(saved + ".tmx").delete());
		} finally {
			GameHarness.run(() -> p.putInteger("autosave_timer", old));
		}
	}

	static void sleep(long ms) {
		// Wraps the checked InterruptedException, so the tests can call it without declaring it.
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new IllegalStateException(e); }
	}

	static int tile(String layer, float x, float y) {
		// Converts world coordinates to cells by dividing by 32 and truncating: 432 becomes cell
		// 13, 1000 becomes cell 31.
		return GameHarness.onGl(() -> ((au.syvedor.traintracks2.sprites.TiledWorld) field(ed, "board")).getTileAt((int) (x / 32), (int) (y / 32), layer).getId());
	}
}
