/*
 * Builds a scrollable two-column grid of TrackButtons: first one per vehicle_N_Off region, then
 * one per plane_N_Off region. Each run stops at the first index GameManager has no region for.
 * Clicking a button checks it, unchecks every other cell in the table, and passes its key to
 * onAction, which dispatches message 35 for plane keys and 12 for the rest.
 */
package au.syvedor.traintracks2.ui;

import au.syvedor.traintracks2.editor.MapEditorScreen;
import au.syvedor.traintracks2.sprites.TrackButton;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;

public class VehicleSelector extends ToolbarPanel {

	public VehicleSelector(MapEditorScreen screen) {
		super(screen);
	}

	@Override
	public void onAction(String action) {
		super.onAction(action);
		// Only plane buttons make keys that start with pn; vehicle keys start with vh.
		if (action.startsWith("pn")){
			MessageManager.getInstance().dispatchMessage(35,action);
		} else {
			MessageManager.getInstance().dispatchMessage(12,action);
		}
	};

	public ScrollPane buildSelector() {
		int count = 0, index = 0;
		Actor actor;
		TextureRegion region, selector;
		ClickListener listener;
		selector = getTexture("selector");
		// normal vehicles
		while ((region = GameManager.getInstance().getRegion("vehicle_" + index + "_Off")) != null) {
			actor = new TrackButton(region, selector);
			final String key = "vh" + index;
			// count keeps running into the plane loop, so it matches this button's position in
			// table.getCells() and lets the click handler skip it when unchecking.
			final int cellIndex = count;
			listener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					((TrackButton) event.getTarget()).setChecked(true);
					onAction(key);
					Array<Cell> cells = table.getCells();
					for (int i = 0; i < cells.size; ++i) {
						Cell cell = cells.get(i);
						if (i != cellIndex) {
							((TrackButton) cell.getActor()).setChecked(false);
						}
					}
				}
			};
			actor.addListener(listener);
			table.add(actor);
			++count;
			// A new row after every second button gives two columns; with three vehicles, the
			// first plane fills the second slot of row two.
			if (count % 2 == 0) {
				table.row();
			}
			++index;
		}
		// planes
		index =0;
		while ((region = GameManager.getInstance().getRegion("plane_" + index + "_Off")) != null) {
			actor = new TrackButton(region, selector);
			final String key = "pn" + index;
			final int cellIndex = count;
			listener = new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					((TrackButton) event.getTarget()).setChecked(true);
					onAction(key);
					Array<Cell> cells = table.getCells();
					for (int i = 0; i < cells.size; ++i) {
						Cell cell = cells.get(i);
						if (i != cellIndex) {
							((TrackButton) cell.getActor()).setChecked(false);
						}
					}
				}
			};
			actor.addListener(listener);
			table.add(actor);
			++count;
			if (count % 2 == 0) {
				table.row();
			}
			++index;
		}
		
		ScrollPane pane = new ScrollPane(table, game.skin);
		// Scrolls vertically only.
		pane.setScrollingDisabled(true, false);
		pane.setFadeScrollBars(false);
		pane.pack();
		pane.layout();
		return pane;
	}
}
