/*
 * Builds the map editor's piece palette: a two-column table of TrackButtons inside a vertically
 * scrolling pane. Numbered piece families are found by asking GameManager for regions named like
 * platform1_Off, platform2_Off and so on until one is missing, and single pieces are added by
 * fixed names. Each button's listener checks it, sends its short code through onAction, which
 * relays it as message 14, and unchecks every other cell so only one piece stays selected. table
 * and game come from ToolbarPanel, and buttons are matched to cells by the order they are added.
 */
package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import au.syvedor.traintracks2.editor.MapEditorScreen;
import au.syvedor.traintracks2.sprites.TrackButton;

public class PieceSelector extends ToolbarPanel {

	public PieceSelector(final MapEditorScreen game) {
		super(game);
	}

	/**
	 * The parent handling runs first, then the code is dispatched to MessageManager listeners as
	 * the extra info of message 14.
	 */
	@Override
	public void onAction(String name) {
		super.onAction(name);
		MessageManager.getInstance().dispatchMessage(14, name);
	}

	public ScrollPane buildPane() {
		// The same selector region is given to every button.
		TextureRegion sel = GameManager.getInstance().getRegion("selector");

		// idx counts cells added so far across all families and becomes each button's cell
		// position; i is the number inside the region name and restarts for each family.
		int idx = 0;
		int i = 1;
		TextureRegion tr = null;
		// The loop stops at the first missing number, so platform1 to platform3 with no platform4
		// yields three buttons even if platform5 exists.
		while ( (tr = GameManager.getInstance().getRegion("platform" + i + "_Off")) != null) {
			TrackButton tb = new TrackButton(tr, sel);
			final String code = "pl" + i;
			// Captured per button because the listener runs later; it matches the button's place
			// in table.getCells() only while the table starts empty and gets no other cells before
			// these.
			final int index = idx ;
			tb.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					((TrackButton)event.getTarget()).setChecked(true);
					onAction(code);
					com.badlogic.gdx.utils.Array<Cell> allCells = table.getCells();
					// Every cell's actor is cast to TrackButton, so the table must hold nothing
					// else.
					for(int ii=0; ii<allCells.size; ii++) {
						Cell cc = allCells.get(ii);
						if (ii != index) {
							((TrackButton)cc.getActor()).setChecked(false);
						}
					}
				}
			});
			table.add(tb);
			idx++;
			// A row break after every second button gives two columns: idx 1 stays on the row, idx
			// 2 ends it.
			if ((idx) % 2 == 0) {
				table.row();
			}
			i++;
		}

		i = 1;
		// idx is not reset, so station cells continue numbering after the platforms.
		while ( (tr = GameManager.getInstance().getRegion("station" + i + "_Off")) != null) {
			TrackButton tb = new TrackButton(tr, sel);
			final String code = "st" + i;
			final int index = idx ;
			tb.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					((TrackButton)event.getTarget()).setChecked(true);
					onAction(code);
					com.badlogic.gdx.utils.Array<Cell> allCells = table.getCells();
					for(int ii=0; ii<allCells.size; ii++) {
						Cell cc = allCells.get(ii);
						if (ii != index) {
							((TrackButton)cc.getActor()).setChecked(false);
						}
					}
				}
			});
			table.add(tb);
			idx++;
			if ((idx) % 2 == 0) {
				table.row();
			}
			i++;
		}

		// Single pieces are fetched once by fixed name, without the null check the family loops
		// use.
		tr = GameManager.getInstance().getRegion("canopy_Off");
		TrackButton tb = new TrackButton(tr, sel);
		final String code = "cp1";
		// Each listener needs its own final copy of idx, hence the separate names.
		final int indexFinal = idx;
		tb.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton)event.getTarget()).setChecked(true);
				onAction(code);
				com.badlogic.gdx.utils.Array<Cell> allCells = table.getCells();
				for(int ii=0; ii<allCells.size; ii++) {
					Cell cc = allCells.get(ii);
					if (ii != indexFinal) {
						((TrackButton)cc.getActor()).setChecked(false);
					}
				}
			}
		});
		table.add(tb);
		idx++;
		if ((idx) % 2 == 0) {
			table.row();
		}

		tr = GameManager.getInstance().getRegion("canopy2_Off");
		tb = new TrackButton(tr, sel);
		final String code2 = "cp2";
		final int indexFinal2 = idx;
		tb.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton)event.getTarget()).setChecked(true);
				onAction(code2);
				com.badlogic.gdx.utils.Array<Cell> allCells = table.getCells();
				for(int ii=0; ii<allCells.size; ii++) {
					Cell cc = allCells.get(ii);
					if (ii != indexFinal2) {
						((TrackButton)cc.getActor()).setChecked(false);
					}
				}
			}
		});
		table.add(tb);
		idx++;
		if ((idx) % 2 == 0) {
			table.row();
		}

		i = 1;
		while ( (tr = GameManager.getInstance().getRegion("house" + i + "_Off")) != null) {
			tb = new TrackButton(tr, sel);
			final String code3 = "hs" + i;
			final int index = idx ;
			tb.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					((TrackButton)event.getTarget()).setChecked(true);
					onAction(code3);
					com.badlogic.gdx.utils.Array<Cell> allCells = table.getCells();
					for(int ii=0; ii<allCells.size; ii++) {
						Cell cc = allCells.get(ii);
						if (ii != index) {
							((TrackButton)cc.getActor()).setChecked(false);
						}
					}
				}
			});
			table.add(tb);
			idx++;
			if ((idx) % 2 == 0) {
				table.row();
			}
			i++;
			// House numbers jump from 7 to 9, so a missing house8 region does not end the loop and
			// the next button gets code hs9.
			if (i == 8) { // skip 8
				i++;
			}
		}

		i = 1;
		while ( (tr = GameManager.getInstance().getRegion("fence" + i + "_Off")) != null) {
			tb = new TrackButton(tr, sel);
			final String code3 = "fn" + i;
			final int index = idx ;
			tb.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					((TrackButton)event.getTarget()).setChecked(true);
					onAction(code3);
					com.badlogic.gdx.utils.Array<Cell> allCells = table.getCells();
					for(int ii=0; ii<allCells.size; ii++) {
						Cell cc = allCells.get(ii);
						if (ii != index) {
							((TrackButton)cc.getActor()).setChecked(false);
						}
					}
				}
			});
			table.add(tb);
			idx++;
			if ((idx) % 2 == 0) {
				table.row();
			}
			i++;
			// Fences skip number 8 in the same way, giving fn7 followed by fn9.
			if (i == 8) { // skip 8
				i++;
			}
		}

		i = 1;
		// Bridge bottoms get codes bb1, bb2 and so on; the next loop does the same for bridge tops
		// with bt.
		while ( (tr = GameManager.getInstance().getRegion("bridge_bottom" + i + "_Off")) != null) {
			tb = new TrackButton(tr, sel);
			final String code3 = "bb" + i;
			final int index = idx ;
			tb.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					((TrackButton)event.getTarget()).setChecked(true);
					onAction(code3);
					com.badlogic.gdx.utils.Array<Cell> allCells = table.getCells();
					for(int ii=0; ii<allCells.size; ii++) {
						Cell cc = allCells.get(ii);
						if (ii != index) {
							((TrackButton)cc.getActor()).setChecked(false);
						}
					}
				}
			});
			table.add(tb);
			idx++;
			if ((idx) % 2 == 0) {
				table.row();
			}
			i++;
		}

		i = 1;
		while ( (tr = GameManager.getInstance().getRegion("bridge_top" + i + "_Off")) != null) {
			tb = new TrackButton(tr, sel);
			final String code3 = "bt" + i;
			final int index = idx ;
			tb.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					((TrackButton)event.getTarget()).setChecked(true);
					onAction(code3);
					com.badlogic.gdx.utils.Array<Cell> allCells = table.getCells();
					for(int ii=0; ii<allCells.size; ii++) {
						Cell cc = allCells.get(ii);
						if (ii != index) {
							((TrackButton)cc.getActor()).setChecked(false);
						}
					}
				}
			});
			table.add(tb);
			idx++;
			if ((idx) % 2 == 0) {
				table.row();
			}
			i++;
		}

		tr = GameManager.getInstance().getRegion("tunnel_Off");
		tb = new TrackButton(tr, sel);
		final String code4 = "tu1";
		final int indexFinal3 = idx;
		tb.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton)event.getTarget()).setChecked(true);
				onAction(code4);
				com.badlogic.gdx.utils.Array<Cell> allCells = table.getCells();
				for(int ii=0; ii<allCells.size; ii++) {
					Cell cc = allCells.get(ii);
					if (ii != indexFinal3) {
						((TrackButton)cc.getActor()).setChecked(false);
					}
				}
			}
		});
		table.add(tb);
		idx++;
		if ((idx) % 2 == 0) {
			table.row();
		}

		tr = GameManager.getInstance().getRegion("crane1_Off");
		tb = new TrackButton(tr, sel);
		final String code5 = "cr1";
		final int indexFinal4 = idx;
		tb.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton)event.getTarget()).setChecked(true);
				onAction(code5);
				com.badlogic.gdx.utils.Array<Cell> allCells = table.getCells();
				for(int ii=0; ii<allCells.size; ii++) {
					Cell cc = allCells.get(ii);
					if (ii != indexFinal4) {
						((TrackButton)cc.getActor()).setChecked(false);
					}
				}
			}
		});
		table.add(tb);
		idx++;
		if ((idx) % 2 == 0) {
			table.row();
		}

		tr = GameManager.getInstance().getRegion("walkway_Off");
		tb = new TrackButton(tr, sel);
		final String code6 = "ww1";
		final int indexFinal5 = idx;
		tb.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton)event.getTarget()).setChecked(true);
				onAction(code6);
				com.badlogic.gdx.utils.Array<Cell> allCells = table.getCells();
				for(int ii=0; ii<allCells.size; ii++) {
					Cell cc = allCells.get(ii);
					if (ii != indexFinal5) {
						((TrackButton)cc.getActor()).setChecked(false);
					}
				}
			}
		});
		table.add(tb);
		idx++;
		if ((idx) % 2 == 0) {
			table.row();
		}

		tr = GameManager.getInstance().getRegion("streetlight_1_Off");
		tb = new TrackButton(tr, sel);
		final String code7 = "sl1";
		final int indexFinal6 = idx;
		tb.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton)event.getTarget()).setChecked(true);
				onAction(code7);
				com.badlogic.gdx.utils.Array<Cell> allCells = table.getCells();
				for(int ii=0; ii<allCells.size; ii++) {
					Cell cc = allCells.get(ii);
					if (ii != indexFinal6) {
						((TrackButton)cc.getActor()).setChecked(false);
					}
				}
			}
		});
		table.add(tb);
		idx++;
		if ((idx) % 2 == 0) {
			table.row();
		}

		// game.skin styles the pane's scroll bars.
		final ScrollPane pane = new ScrollPane(table, game.skin);
		// Horizontal scrolling is off and vertical is on, and scroll bars stay visible instead of
		// fading.
		pane.setScrollingDisabled(true, false);
		pane.setFadeScrollBars(false);
		// Packing and laying out here gives the pane its size before the caller places it.
		pane.pack();
		pane.layout();
		return pane;
	}

}
