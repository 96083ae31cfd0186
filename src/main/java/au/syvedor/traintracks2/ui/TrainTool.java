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
 * Train tab: a two-column, scrollable grid of locomotives ("loN") and wagons ("rsN"). A click sends
 * the bare piece code as message 11, and the next touch puts that piece on a track.
 */
public class TrainTool extends ToolbarPanel {

	public TrainTool(MapEditorScreen screen) {
		super(screen);
	}

	@Override
	public void onAction(String code) {
		super.onAction(code);
		MessageManager.getInstance().dispatchMessage(11, code);
	}

	/**
	 * Each family is probed from 0 (icons "lo0_Off", "rs0_Off", ...) and stops at the first
	 * missing icon.
	 */
	public ScrollPane buildPane() {
		TextureRegion region, selector = getTexture("selector");
		int index = 0;
		while ((region = getTexture("lo" + index + "_Off")) != null) {
			addButton(region, selector, "lo" + index);
			++index;
		}
		index = 0;
		while ((region = getTexture("rs" + index + "_Off")) != null) {
			addButton(region, selector, "rs" + index);
			++index;
		}

		ScrollPane pane = new ScrollPane(table, game.skin);
		pane.setScrollingDisabled(true, false);
		pane.setFadeScrollBars(false);
		pane.pack();
		pane.layout();
		return pane;
	}

	private void addButton(TextureRegion region, TextureRegion selector, final String code) {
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
				onAction(code);
			}
		});
		table.add(button);
		if (table.getCells().size % 2 == 0) {
			table.row();
		}
	}
}
