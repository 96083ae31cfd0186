/*
 * A base for the map editor's toolbar panels. Buttons are added to a two-column Table, and at most
 * one is checked at a time. A click routes the button's action string to onAction, and scrollPane
 * wraps the table for vertical scrolling. Subclasses override onAction, and the base version only
 * clears the HUD selection.
 */
package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;

import au.syvedor.traintracks2.editor.MapEditorScreen;
import au.syvedor.traintracks2.sprites.TrackButton;

public abstract class ToolbarPanel {
	protected MapEditorScreen game;
	protected Table table;


	public ToolbarPanel(MapEditorScreen game) {
		this.game = game;
		table = new Table();
		table.padRight(6);
		table.padLeft(6);
	}

	public void uncheckAll() {
		Array<Cell> cells = table.getCells();
		for (Cell cell : cells) {
			// A cell holding another actor type is skipped via the failed cast.
			try {
				TrackButton button = (TrackButton) cell.getActor();
				if (button != null) {
					button.setChecked(false);
				}
			} catch (ClassCastException e) {
				continue;
			}
		}
	}

	public void clearCells() {
		Array<Cell> cells = table.getCells();
		for (Cell cell : cells) {

			// Unlike uncheckAll, this cast is not caught, so every cell must hold a TrackButton or
			// null.
			TrackButton button = (TrackButton) cell.getActor();
			if (button != null) {
				button.clear();
				button.remove();
			}
		}
	}

	public TextureRegion getTexture(String id) {
		return GameManager.getInstance().getRegion(id);
	}

	public void onAction(String id) {
		if (game != null) {
			game.clearHudSelection();
		}
	}

	/**
	 * Adds a button to the two-column grid; a click checks it alone and hands its action to
	 * onAction.
	 */
	protected void addButton(TextureRegion region, TextureRegion selector, final String action) {
		TrackButton button = new TrackButton(region, selector);
		// The cell count before adding is this button's index, which the listener uses to skip
		// unchecking itself.
		final int cellIndex = table.getCells().size;
		button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				Array<Cell> cells = table.getCells();
				// Every other cell's actor is cast to TrackButton, so the table must hold only
				// these buttons.
				for (int i = 0; i < cells.size; ++i) {
					if (i != cellIndex) {
						((TrackButton) cells.get(i).getActor()).setChecked(false);
					}
				}
				onAction(action);
			}
		});
		table.add(button);
		// A row ends after every second button, giving two columns.
		if (table.getCells().size % 2 == 0) {
			table.row();
		}
	}

	/** The grid in a vertical scroll pane. */
	protected ScrollPane scrollPane() {
		ScrollPane pane = new ScrollPane(table, game.skin);
		// Horizontal scrolling is disabled and vertical scrolling kept, with scroll bars always
		// visible. game must be non-null here for its skin.
		pane.setScrollingDisabled(true, false);
		pane.setFadeScrollBars(false);
		pane.pack();
		pane.layout();
		return pane;
	}
}
