/*
 * Lays out three runs of buttons in order, all with the shared selector overlay: the fixed tools,
 * the ten ground tiles, then every numbered tree found. Each click's tag:scale string is passed on
 * as message 15 after the base class has handled it.
 */
package au.syvedor.traintracks2.ui;

import au.syvedor.traintracks2.editor.MapEditorScreen;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

/**
 * Vegetation tab: the paint (area fill), dig, fill (raise) and mountain tools, the ground tiles and
 * the trees. A click sends "tag:scale" as message 15; for a ground tile the scale is its tile id.
 * MapEditor unchecks this panel through MapEditorScreen.resetVegetationTool after an area fill.
 */
public class VegetationTool extends ToolbarPanel {
	/**
	 * Background tile ids of ground1_Off .. ground10_Off: flat ground (1 water, 2 plain, 3-6, 8),
	 * then the hill tiles 9, 46 and 31 (ground8-10), which an area fill skips.
	 */
	private static final int[] GROUND_TILES = {1, 2, 3, 4, 5, 6, 8, 9, 46, 31};
	/**
	 * The tools and the trees all send scale 0, so the receiver tells them apart from ground tiles
	 * by the tag.
	 */
	private static final String[] TOOLS = {"paint_Off", "dig_Off", "fill_Off", "mountain_Off"};

	public VegetationTool(MapEditorScreen screen) {
		super(screen);
	}

	@Override
	public void onAction(String action) {
		super.onAction(action);
		MessageManager.getInstance().dispatchMessage(15, action);
	}

	/**
	 * Trees ("trN", icons "trN_Off") are probed from 1 and stop at the first missing icon.
	 */
	public ScrollPane buildPane() {
		TextureRegion region, selector = getTexture("selector");
		for (String tool : TOOLS) {
			addButton(getTexture(tool), selector, tool + ":0");
		}
		for (int i = 0; i < GROUND_TILES.length; ++i) {
			// Icon numbers start at 1 while the array starts at 0. The fourth entry therefore
			// sends ground4_Off:4, and the ninth sends ground9_Off:46.
			String tag = "ground" + (i + 1) + "_Off";
			addButton(getTexture(tag), selector, tag + ":" + GROUND_TILES[i]);
		}
		int index = 1;
		// Tree numbering starts at 1, unlike the train tab's 0, so tr0_Off is never looked up.
		while ((region = getTexture("tr" + index + "_Off")) != null) {
			addButton(region, selector, "tr" + index + ":0");
			++index;
		}

		return scrollPane();
	}
}
