/*
 * Builds the map editor's scrollable two-column palette of track-piece buttons and turns each
 * click into one selected piece, announced through the libGDX AI MessageManager. buildTrackPalette
 * adds 23 TrackButton actors to the inherited table, each with a ClickListener that checks its own
 * button, unchecks the others by cell index and calls onAction with a "code:rotation" string.
 * onAction hands the string to the parent panel, then dispatches it as message 34 for runway codes
 * or 13 for all others. drawModeActive is shared by the draw button's listener, every piece
 * listener and uncheckAll, and decides whether the next draw click switches the tool on or off.
 */
package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Array;

import au.syvedor.traintracks2.editor.MapEditorScreen;
import au.syvedor.traintracks2.sprites.TrackButton;

public class TrackPalette extends ToolbarPanel {

	/* Whether the freehand draw tool is currently toggled on */
	private boolean drawModeActive = false;

	/**
	 * Builds no buttons; the inherited table is filled only when buildTrackPalette is called.
	 */
	public TrackPalette(MapEditorScreen mes) {
		super(mes);
	}

	@Override
	public void uncheckAll() {
		// The flag is reset after the parent's unchecking, so the next click on the draw button
		// takes its switch-on branch instead of switching the tool off.
		super.uncheckAll();
		drawModeActive = false;
	}

	@Override
	public void onAction(final String track) {
		// The parent handles the selection first; the message goes out only afterwards.
		super.onAction(track);
		// Runway pieces and road pieces are sent as different message types
		if (track.startsWith("rw")) {
			// The whole string, rotation included, is the message's extra info. For example
			// "rw64:90" and "rwend:0" go out as 34, while "rd64:0", "rdcu:180" and the draw tool's
			// "fdraw:0" all go out as 13.
			MessageManager.getInstance().dispatchMessage(34,
					track);
		} else {
			MessageManager.getInstance().dispatchMessage(13,
					track);
		}
	}

	/**
	 * Call once per table: each call appends 23 more cells, while every listener's hard-coded skip
	 * index counts from the first cell of the table.
	 */
	public ScrollPane buildTrackPalette() {
		// One selector region is passed to every button together with that button's own piece
		// image.
		final TextureRegion selectorRegion = getTexture("selector");

		// The freehand draw button is cell 0 and sits alone on the first row.
		final Actor drawOnTracksButton = new TrackButton(getTexture("draw_Off"),
				selectorRegion);
		drawOnTracksButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Switch-on branch: the button checks itself, sets the shared flag and announces
				// the tool like any piece.
				if (!drawModeActive) {
					((TrackButton) event.getTarget()).setChecked(true);
					drawModeActive = true;
					// "fdraw:0" has no "rw" prefix, so onAction dispatches it as message 13.
					onAction("fdraw:0");
					// Every cell except index 0 is unchecked, so only the draw button stays
					// selected.
					Array<Cell> cells = table.getCells();
					for (int i = 0; i < cells.size; i++) {
						final Cell<?> cell = cells.get(i);
						if (i == 0) {
							continue;
						}
						final TrackButton tb = ((TrackButton) cell.getActor());
						tb.setChecked(false);
					}
				} else {
					// Switch-off branch: every cell, the draw button included, is unchecked, so no
					// piece stays selected.
					drawModeActive = false;
					Array<Cell> cells = table.getCells();
					for (int i = 0; i < cells.size; i++) {
						final Cell<?> cell = cells.get(i);
						final TrackButton tb = ((TrackButton) cell.getActor());
						tb.setChecked(false);
					}
					// Message 0 is sent with no extra info and bypasses onAction, so the parent
					// panel is not told about switching off.
					MessageManager.getInstance().dispatchMessage(0);
				}
			}
		});
		table.add(drawOnTracksButton);
		// Ending the row here puts the pieces that follow two per row, from cell 1 onward.
		table.row();

		// Every piece listener below follows the same steps: it checks the clicked button, sends
		// its code, clears drawModeActive so a later draw click switches the tool on, and unchecks
		// every cell but its own. Its own cell is index 1 here.
		final Actor rd64Button = new TrackButton(getTexture("straight64_Off"),
				selectorRegion);
		rd64Button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rd64:0");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					// The skip index must equal the button's position in add order. table.row()
					// adds no cell, so inserting, removing or reordering a button means
					// renumbering the skip index of every listener after it.
					if (i == 1) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rd64Button);

		final Actor rd64Button2 = new TrackButton(getTexture("straight64_Off"),
				selectorRegion);
		// Same image as cell 1, turned 90 degrees about local point (34, 34) instead of the
		// default (0, 0) origin; it sends "rd64:90" and skips index 2.
		rd64Button2.setOrigin(34f, 34f);
		rd64Button2.setRotation(90);
		rd64Button2.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rd64:90");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 2) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rd64Button2);
		// This ends the second row with cells 1 and 2; each later row also holds an unrotated
		// piece and its rotated twin.
		table.row();

		// Cells 3 and 4 hold the 32 straight at 0 and 90 degrees, sending "rd32:0" and "rd32:90".
		final Actor rd32Button = new TrackButton(getTexture("straight_Off"),
				selectorRegion);
		rd32Button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rd32:0");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 3) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rd32Button);

		final Actor rd32Button2 = new TrackButton(getTexture("straight_Off"),
				selectorRegion);
		// The rotation set here must match the angle in the code this button sends, because the
		// drawn image and the placed piece are chosen separately.
		rd32Button2.setOrigin(34f, 34f);
		rd32Button2.setRotation(90);
		rd32Button2.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rd32:90");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 4) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rd32Button2);
		table.row();

		// Cells 5 and 6 hold the crossing straight as "rd32c:0" and "rd32c:90"; the prefix "rd32c"
		// begins like "rd32", but only the whole string is dispatched.
		final Actor rd32cButton = new TrackButton(getTexture("straight_cross_Off"),
				selectorRegion);
		rd32cButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rd32c:0");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 5) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rd32cButton);

		final Actor rd32cButton2 = new TrackButton(getTexture("straight_cross_Off"),
				selectorRegion);
		rd32cButton2.setOrigin(34f, 34f);
		rd32cButton2.setRotation(90);
		rd32cButton2.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rd32c:90");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 6) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rd32cButton2);
		table.row();

		// Cells 7 and 8 hold the race straight as "rd32r:0" and "rd32r:90".
		final Actor rdRace32Button = new TrackButton(getTexture("straight_race_Off"),
				selectorRegion);
		rdRace32Button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rd32r:0");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 7) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rdRace32Button);

		final Actor rdRace32Button2 = new TrackButton(getTexture("straight_race_Off"),
				selectorRegion);
		rdRace32Button2.setOrigin(34f, 34f);
		rdRace32Button2.setRotation(90);
		rdRace32Button2.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rd32r:90");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 8) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rdRace32Button2);
		table.row();

		// The four curves fill cells 9 to 12 in the order 90, 0, 180, 270. Each code's angle
		// follows the button's setRotation value, not its cell, so cell 9 sends "rdcu:90" and cell
		// 10 sends "rdcu:0".
		final Actor rdcurve90Button = new TrackButton(getTexture("curve_Off"),
				selectorRegion);
		rdcurve90Button.setOrigin(34f, 34f);
		rdcurve90Button.setRotation(90);
		rdcurve90Button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rdcu:90");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					// Index 9 is this button's own cell, the first of the four curves.
					if (i == 9) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rdcurve90Button);


		// No origin or rotation is set, so this curve draws as the unrotated image and matches
		// "rdcu:0" in cell 10.
		final Actor rdcurve0Button = new TrackButton(getTexture("curve_Off"),
				selectorRegion);
		rdcurve0Button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rdcu:0");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 10) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rdcurve0Button);
		table.row();

		// Cell 11 is turned 180 degrees about (34, 34) and sends "rdcu:180"; cell 12 below does
		// the same at 270.
		final Actor rdcurve180Button = new TrackButton(getTexture("curve_Off"),
				selectorRegion);
		rdcurve180Button.setOrigin(34f, 34f);
		rdcurve180Button.setRotation(180);
		rdcurve180Button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rdcu:180");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 11) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rdcurve180Button);


		final Actor rdcurve270Button = new TrackButton(getTexture("curve_Off"),
				selectorRegion);
		rdcurve270Button.setOrigin(34f, 34f);
		rdcurve270Button.setRotation(270);
		rdcurve270Button.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rdcu:270");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 12) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rdcurve270Button);
		table.row();

		// Cells 13 and 14 are two different pieces, not a rotated pair: plain crossroads "rdcr:0"
		// and crossroads with lights "rdtl:0", each with its own image.
		final Actor rdcrossroadsButton = new TrackButton(getTexture("crossroads_Off"),
				selectorRegion);
		rdcrossroadsButton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rdcr:0");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 13) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rdcrossroadsButton);

		final Actor rdcrossroadsButtonl = new TrackButton(getTexture("crossroads_lights_Off"),
				selectorRegion);
		rdcrossroadsButtonl.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rdtl:0");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 14) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rdcrossroadsButtonl);
		table.row();

		// Cells 15 to 18 are single pieces shown only at 0 degrees: T intersection, bridge,
		// roundabout and car park.
		final Actor rdtintersectbutton = new TrackButton(getTexture("tintersection_Off"),
				selectorRegion);
		rdtintersectbutton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rdti:0");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 15) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rdtintersectbutton);

		final Actor rdbridgebutton = new TrackButton(getTexture("rdbridge_Off"),
				selectorRegion);
		rdbridgebutton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rdrb:0");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 16) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rdbridgebutton);
		// This ends the row holding cells 15 and 16; the next row holds the roundabout and car
		// park in cells 17 and 18.
		table.row();

		final Actor roundaboutbutton = new TrackButton(getTexture("roundabout_Off"),
				selectorRegion);
		roundaboutbutton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rdra:0");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 17) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(roundaboutbutton);

		final Actor carparkbutton = new TrackButton(getTexture("carpark_Off"),
				selectorRegion);
		carparkbutton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rdcp:0");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 18) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(carparkbutton);
		table.row();

		// Runway codes start with "rw", so onAction sends this button's "rw64:0" as message 34
		// instead of 13.
		final Actor rwbutton = new TrackButton(getTexture("runway64_Off"),
				selectorRegion);
		rwbutton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rw64:0");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 19) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rwbutton);
		// No row() call comes before this button, so the 90 degree runway shares a row with cell
		// 19 and is cell 20.
		final Actor rwbutton90 = new TrackButton(getTexture("runway64_Off"),
				selectorRegion);
		rwbutton90.setOrigin(34f, 34f);
		rwbutton90.setRotation(90);
		rwbutton90.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rw64:90");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 20) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rwbutton90);
		table.row();

		// "rwend" also starts with "rw", so both runway-end buttons, cells 21 and 22, go out as
		// message 34.
		final Actor rwendbutton = new TrackButton(getTexture("runwayEnd_Off"),
				selectorRegion);
		rwendbutton.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rwend:0");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 21) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rwendbutton);
		// Cell 22 is the last button; no row() follows, as none is needed to close the final row.
		final Actor rwendbutton90 = new TrackButton(getTexture("runwayEnd_Off"),
				selectorRegion);
		rwendbutton90.setOrigin(34f, 34f);
		rwendbutton90.setRotation(90);
		rwendbutton90.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((TrackButton) event.getTarget()).setChecked(true);
				onAction("rwend:90");
				Array<Cell> cells = table.getCells();
				drawModeActive = false;
				for (int i = 0; i < cells.size; i++) {
					final Cell<?> cell = cells.get(i);
					if (i == 22) {
						continue;
					}
					final TrackButton tb = ((TrackButton) cell.getActor());
					tb.setChecked(false);
				}
			}
		});
		table.add(rwendbutton90);

		// The ScrollPane wraps the filled table, so the palette can be taller than the space it is
		// given.
		final ScrollPane scroll = new ScrollPane(table);
		// Horizontal scrolling is off and vertical scrolling is on, so the two columns scroll up
		// and down but never sideways.
		scroll.setScrollingDisabled(true, false);
		// pack sizes the pane to the table's preferred size and layout places the table, so the
		// caller gets a pane that already has a size.
		scroll.pack();
		scroll.layout();

		return scroll;
	}
}
