/*
 * Fills the shared toolbar grid with one button per listed tile id, all sharing the selector
 * overlay. Each click's action string is passed on as message 16 after the base class has handled
 * it.
 */
package au.syvedor.traintracks2.ui;

import au.syvedor.traintracks2.editor.MapEditorScreen;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

/**
 * Shadow tab: one button per shadow tile of the tileset ("shadowN_Off", N the tile id). A click
 * sends "tag:tileId" as message 16; each touch then sets that tile on the shadow layer.
 */
public class ShadowTool extends ToolbarPanel {
	/**
	 * The edge and corner shadow tiles TiledWorld combines. 27 is "no shadow", which the eraser
	 * restores.
	 */
	private static final int[] SHADOW_TILES = {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 28, 29};

	public ShadowTool(MapEditorScreen screen) {
		super(screen);
	}

	@Override
	public void onAction(String action) {
		super.onAction(action);
		// The base handles the click first, then listeners of 16 receive the same string.
		MessageManager.getInstance().dispatchMessage(16, action);
	}

	public ScrollPane buildPane() {
		TextureRegion selector = getTexture("selector");
		for (int id : SHADOW_TILES) {
			// The action is the icon name, a colon and the id, so id 10 sends shadow10_Off:10.
			addButton(getTexture("shadow" + id + "_Off"), selector, "shadow" + id + "_Off:" + id);
		}

		return scrollPane();
	}
}
