/*
 * Drives the map editor's vegetation tab through the shared editor helpers (open, pick, touch, n,
 * ed) and checks each area tool by reading back tiles and editor fields. Each test opens an empty
 * map, picks a tool by its cell index and drags with touch. For paint, the ground or tree that
 * fills the dragged area is picked only after the drag. The tab's checked state is read on the GL
 * thread through anyChecked.
 */
package au.syvedor.traintracks2.editor;

import static au.syvedor.traintracks2.GameHarness.field;
import static au.syvedor.traintracks2.editor.Ed.*;
import static au.syvedor.traintracks2.editor.MapEditorJobsTest.tile;
import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.sprites.TrackButton;

import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The vegetation tab's area tools (message 15): paint (area fill), dig, fill (raise) and mountain. */
class VegetationJobsTest {
	// cells of the tab: paint, dig, fill, mountain, ground1..ground10, then the trees
	static final int PAINT = 0, DIG = 1, FILL = 2, MOUNTAIN = 3, GROUND1 = 4, GROUND10 = 13, TREE1 = 14;

	@Test
	void paintFillsTheDraggedAreaWithGroundOrTreesButNotHills() {
		open("");
		pick("vegetationTool", PAINT);
		touch(400, 300, 450, 350, 500, 400); // cells 12..14 x 9..11
		// Picking the hill tile after the drag must leave the tile at 432,320 at background 2 and
		// the editor not busy.
		pick("vegetationTool", GROUND10);
		assertEquals(2, tile("background", 432, 320), "hill tiles do not fill an area");
		assertFalse((boolean) field(ed, "busy"));
		pick("vegetationTool", PAINT);
		touch(400, 300, 450, 350, 500, 400);
		pick("vegetationTool", GROUND1);
		assertEquals(1, tile("background", 400, 300));
		assertEquals(1, tile("background", 470, 370));
		// 470,370 lies inside the dragged cells and takes ground 1, while 500,300 lies east of
		// them and keeps the default tile 2.
		assertEquals(2, tile("background", 500, 300));
		// A finished fill clears the command slot to index -1, and the tab shows no checked
		// button.
		assertEquals(-1, ((Slot) field(ed, "command")).index);
		assertFalse(GameHarness.onGl(() -> anyChecked()), "the tab is reset after a fill");
		pick("vegetationTool", PAINT);
		touch(600, 300, 650, 350, 700, 400);
		pick("vegetationTool", TREE1);
		// A drag of the same size with tree 1 picked gives nine vegetation objects, one for each
		// cell of a 3 by 3 area.
		assertEquals(9, n("vegetation"));
	}

	@Test
	void digRevealsTheDraggedCells() {
		open("");
		pick("vegetationTool", DIG);
		// Three points 32 px apart on one row touch three neighbouring cells, and shadowMap keys
		// read column:row, so x 600, 632 and 664 at y 300 give 18:9, 19:9 and 20:9.
		touch(600, 300, 632, 300, 664, 300);
		Map<?, ?> flags = (Map<?, ?>) field(ed, "shadowMap");
		assertTrue(flags.keySet().containsAll(java.util.List.of("18:9", "19:9", "20:9")), flags.toString());
		for (int x = 600; x <= 664; x += 32) {
			int s = tile("shadow", x, 300);
			// Shadow tiles 27 and 30 must not remain on any dug cell.
			assertTrue(s != 27 && s != 30, "dug edge at " + x + ": " + s);
		}
	}

	@Test
	void fillRaisesEachTouchedCellThroughTheHillTiles() {
		open("");
		pick("vegetationTool", FILL);
		// 432,400 is touched twice in a row but is raised only once by this drag, from 2 to 9.
		touch(400, 400, 432, 400, 432, 400, 464, 400); // each cell once per drag
		assertEquals(9, tile("background", 432, 400));
		// Each later single touch raises 432,400 one step: from 9 to 46, then to 31, and a further
		// touch leaves it at 31.
		int[] next = {46, 31, 31};
		for (int id : next) {
			touch(432, 400);
			assertEquals(id, tile("background", 432, 400));
		}
		// 464,400 was touched only in the first drag, so it stays at 9.
		assertEquals(9, tile("background", 464, 400));
		assertNotEquals(27, tile("shadow", 432, 432), "the hill's edge shadow is drawn");
	}

	@Test
	void mountainRaisesHillsInsideTheDraggedRectangle() {
		open("");
		pick("vegetationTool", MOUNTAIN);
		touch(500, 250, 550, 300, 640, 420); // widened by a cell: cells 14..20 x 6..13
		int hills = 0;
		for (int x = 14; x <= 20; x++)
			for (int y = 6; y <= 13; y++) {
				int id = tile("background", x * 32, y * 32);
				// Tiles 9, 46 and 31 are the steps that fill produces, and they count as hills
				// here.
				if (id == 9 || id == 46 || id == 31) hills++;
			}
		assertTrue(hills > 0);
		// Columns 13 and 21 lie just outside the widened rectangle and keep tile 2.
		assertEquals(2, tile("background", 13 * 32, 10 * 32));
		assertEquals(2, tile("background", 21 * 32, 10 * 32));
		assertEquals(-1, ((Slot) field(ed, "command")).index, "the next touch starts no other mountain");
		assertFalse(GameHarness.onGl(() -> anyChecked()));
	}

	/**
	 * Scans every cell of the vegetation tool's table and reports whether any TrackButton is
	 * checked. It reads scene2d state, so callers run it through GameHarness.onGl.
	 */
	static boolean anyChecked() {
		for (Cell<?> c : ((Table) field(field(hud(), "vegetationTool"), "table")).getCells())
			if (((TrackButton) c.getActor()).isChecked()) return true;
		return false;
	}
}
