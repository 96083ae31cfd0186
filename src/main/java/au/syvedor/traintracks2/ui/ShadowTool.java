package au.syvedor.traintracks2.ui;

import au.syvedor.traintracks2.editor.MapEditorScreen;
import au.syvedor.traintracks2.sprites.TrackButton;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;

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
		MessageManager.getInstance().dispatchMessage(16, action);
	}

	public ScrollPane buildPane() {
		TextureRegion selector = getTexture("selector");
		for (int id : SHADOW_TILES) {
			addButton(getTexture("shadow" + id + "_Off"), selector, "shadow" + id + "_Off:" + id);
		}

		ScrollPane pane = new ScrollPane(table, game.skin);
		pane.setScrollingDisabled(true, false);
		pane.setFadeScrollBars(false);
		pane.pack();
		pane.layout();
		return pane;
	}

	private void addButton(TextureRegion region, TextureRegion selector, final String action) {
		TrackButton button = new TrackButton(region, selector);
		final int cellIndex = table.getCells().size;
		button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				Array<Cell> cells = table.getCells();
				for (int i = 0; i < cells.size; ++i) {
					if (i != cellIndex) {
						((TrackButton) cells.get(i).getActor()).setChecked(false);
					}
				}
				onAction(action);
			}
		});
		table.add(button);
		if (table.getCells().size % 2 == 0) {
			table.row();
		}
	}
}
