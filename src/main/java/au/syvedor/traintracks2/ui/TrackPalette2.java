/*
 * Builds a scrollable palette of buttons for the map editor, one for each track piece, rotation or
 * train action, and sends every choice through the gdx-ai MessageManager. buildPalette adds 43
 * buttons to the inherited table in a fixed order, in rows of two after a first row holding only
 * the draw button. Each click listener checks its own button and unchecks every other cell by a
 * hard-coded position, so a button's index in table.getCells() must equal the number written in
 * its listener. Every selection goes through onAction, which sends strings starting with "a" on
 * message code 300 and all other strings on code 10. The first button is a toggle tracked by
 * selectionActive: a second click clears every button and dispatches message 0 instead of a
 * selection.
 */
package au.syvedor.traintracks2.ui;

import au.syvedor.traintracks2.editor.MapEditorScreen;
import au.syvedor.traintracks2.sprites.TrackButton;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

/**
 * Relies on the inherited table, game and getTexture members; the only state of its own is the
 * draw toggle flag.
 */
public class TrackPalette2 extends ToolbarPanel {
	/**
	 * True only while the draw button in cell 0 is switched on. The draw listener reads it to
	 * choose between turning drawing on and turning it off. Every other button and uncheckAll
	 * reset it to false, so the next draw click turns drawing on again.
	 */
	private boolean selectionActive = false;

	/**
	 * Adds no buttons; buildPalette must be called to fill the table and get the scroll pane.
	 */
	public TrackPalette2(MapEditorScreen screen) {
		super( screen);
	}

	@Override
	public void uncheckAll() {
		super.uncheckAll();
		// Resetting the flag after the superclass clears the buttons keeps the draw toggle in
		// step. Without it, a draw click after uncheckAll would take the "off" branch and clear
		// everything instead of starting drawing.
		selectionActive = false;
	}

	@Override
	public void onAction(String action) {

		// The superclass gets every action before it is routed, including the draw button's
		// "fdraw:0".
		super.onAction(action);

		// actions ("a...") go to a different message channel than track pieces
		if (action.startsWith("a")) {
			// For example "ahorn", "abell" and "adelay10" all start with "a", so each goes out on
			// code 300 with the string as extra info.
			MessageManager.getInstance().dispatchMessage(300, action);
		} else {
			// All other strings, e.g. "trs6:90", "troc:180" or "fdraw:0", go out on code 10. Only
			// the first character is tested, so any piece code that began with "a" would be sent
			// on 300.
			MessageManager.getInstance().dispatchMessage(10, action);
		}
	}

	/**
	 * Fills the inherited table with the palette buttons in a fixed order and wraps it in a
	 * vertically scrolling pane. The listeners' hard-coded indices only match their buttons if the
	 * draw button lands in cell 0, so the table must hold no cells before this runs and the method
	 * must not be called twice on the same table.
	 */
	public ScrollPane buildPalette() {
		TextureRegion region;
		// One selector region is passed as the second argument to every button; the first argument
		// is each button's own off-state texture.
		region = getTexture("selector");
		TrackButton b;

		// Cell 0: the draw toggle, alone on the first row.
		b = new TrackButton(getTexture("draw_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								// Taken on the first click, and on any click after another button
								// or uncheckAll has cleared the flag: turn drawing on.
								if (!selectionActive) {
									((TrackButton) event.getTarget()).setChecked( true);
									// The flag is set before the action is sent, so it is already
									// true while onAction and the message dispatch run.
									selectionActive = true;
									onAction("fdraw:0");
									// Unchecks every cell except index 0, so the draw button is
									// the only checked one. Each actor is cast to TrackButton, so
									// an actor of any other type in the table would throw a
									// ClassCastException.
									com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

									for (int i = 0; i < cells.size; i++) {
										Cell theCell = cells.get(i);
										if (i != 0) {
											((TrackButton) theCell.getActor()).setChecked(false);
										}
									}
								} else {
									// Second click while active: turn drawing off and leave no
									// button checked, including this one.
									selectionActive = false;

									com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

									// Unlike the selection loops, this one skips no index.
									for (int i = 0; i < cells.size; i++) {
										Cell theCell = cells.get(i);
										((TrackButton) theCell.getActor()).setChecked(false);
									}
									// Message 0 is sent with no extra info and bypasses onAction,
									// so the superclass is not told about this deselection.
									MessageManager.getInstance().dispatchMessage( 0);

								}
							}
						});
		table.add(b);
		// Ends the first row, so the draw button sits alone and the paired rows start at cell 1.
		table.row();

		// Cell 1, straight6 at 0 degrees. Its loop skips index 1, the position this button takes
		// when it is added below.
		b = new TrackButton(getTexture("straight6_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trs6:0");
								// Cleared after the action is sent. The draw button in cell 0 is
								// also unchecked by the loop, since 0 is not 1.
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									// Example: with all 43 cells built, cells.size is 43 and this
									// unchecks indices 0 and 2 through 42, leaving only this
									// button checked.
									if (i != 1) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);


		b = new TrackButton(getTexture("straight6_Off"), region);
		// Cell 2: the same straight6 texture turned a quarter turn. setOrigin(34,34) makes it
		// pivot about local point (34,34) instead of the default bottom-left corner, and the 90
		// degrees matches the ":90" suffix sent below.
		b.setOrigin(34,34 );
		b.setRotation(90);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trs6:90");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									// Index 2 must stay in step with the add call below. Inserting
									// a button above this one shifts every later cell and breaks
									// all the following skips.
									if (i != 2) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		// Table layout uses the button's unrotated width and height, so rotation changes only how
		// the button is drawn, not the size of its cell.
		table.add(b);
		table.row();


		// Cell 3, straight4 at 0 degrees. Each button repeats the same steps: texture, optional
		// origin and rotation, a listener that skips its own index, add, and row() after every
		// second button.
		b = new TrackButton(getTexture("straight4_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trs4:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 3) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);


		// Cell 4, straight4 turned 90 degrees about (34,34) to match "trs4:90".
		b = new TrackButton(getTexture("straight4_Off"), region);
		b.setOrigin(34,34 );
		b.setRotation(90);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trs4:90");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 4) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();


		// Cells 5 and 6 are the straight3 pair, unrotated then rotated, sending "trs3:0" and
		// "trs3:90".
		b = new TrackButton(getTexture("straight3_Off" ), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trs3:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 5) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		// Cell 6 shares the row with cell 5 because no row() call separates them.
		b = new TrackButton(getTexture("straight3_Off" ), region);
		b.setOrigin(34,34 );
		b.setRotation(90);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trs3:90");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 6) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();


		// Cells 7 and 8: straight1 at 0 and 90 degrees, following the same pattern as the longer
		// straights.
		b = new TrackButton(getTexture("straight1_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trs1:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 7) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		b = new TrackButton(getTexture("straight1_Off"), region);
		b.setOrigin(34,34 );
		b.setRotation(90);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trs1:90");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 8) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();


		// Cell 9: this outer-curve row puts the 90-degree button before the 0-degree one, so index
		// 9 sends "troc:90" and index 10 sends "troc:0". Keep the index, rotation and angle suffix
		// together when reordering.
		b = new TrackButton( getTexture("outercurve_Off"), region);	// curves
		b.setOrigin(34,34 );
		b.setRotation(90);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("troc:90");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 9) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		// Cell 10 keeps the default rotation of 0, so it needs no origin.
		b = new TrackButton( getTexture("outercurve_Off"), region);	// curves
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("troc:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 10) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();

		// Cells 11 and 12 complete the four outer-curve angles at 180 and 270 degrees, each
		// pivoting about (34,34).
		b = new TrackButton(  getTexture("outercurve_Off"), region);	// curves
		b.setOrigin(34,34 );
		b.setRotation(180);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("troc:180");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 11) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);

		b = new TrackButton( getTexture("outercurve_Off"), region);	// curves
		b.setOrigin(34,34 );
		b.setRotation(270);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("troc:270");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 12) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();

		// Cell 13: the inner curves follow the outer-curve order, 90 then 0 on this row, then 180
		// and 270 on the next.
		b = new TrackButton( getTexture("innercurve_Off"), region);	// curves
		b.setOrigin(34,34 );
		b.setRotation(90);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("tric:90");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 13) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		b = new TrackButton(getTexture("innercurve_Off"), region);	// curves
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("tric:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 14) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		// align(Align.left) keeps this button at the left edge of its cell when the column is
		// wider than the button.
		table.add(b).align(Align.left);
		table.row();

		b = new TrackButton( getTexture("innercurve_Off"), region);	// curves
		b.setOrigin(34,34 );
		b.setRotation(180);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("tric:180");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 15) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		// Cell 15, inner curve at 180 degrees, also aligned left; its partner in cell 16 keeps the
		// default alignment.
		table.add(b).align(Align.left);

		b = new TrackButton( getTexture("innercurve_Off"), region);	// curves
		b.setOrigin(34,34 );
		b.setRotation(270);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("tric:270");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 16) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();

		// Cells 17 and 18 send "trptl:0" and "trptr:0". Only the left one is aligned left in its
		// cell.
		b = new TrackButton( getTexture("pointleft_Off"), region);	// points
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trptl:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 17) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b).align(Align.left);
		b = new TrackButton(getTexture("pointright_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trptr:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 18) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();


		// Cells 19 and 20 send "trptl2:0" and "trptr2:0". Again only the left one is aligned left.
		b = new TrackButton( getTexture("pointleft2_Off"), region);	// double width points
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trptl2:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 19) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b).align(Align.left);

		b = new TrackButton(getTexture("pointright2_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trptr2:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 20) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();

		// Cells 21 and 22 send "dbll:0" and "dblr:0". No button from here to cell 36 is rotated,
		// so every piece string ends in ":0".
		b = new TrackButton( getTexture("dblpointleft_Off"), region);	// double width points
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("dbll:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 21) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);

		b = new TrackButton(getTexture("dblpointright_Off"), region);	// double width points
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("dblr:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 22) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();



		// Cells 23 and 24 send "trcp:0" and "trcp2:0" on code 10.
		b = new TrackButton( getTexture("crosspoints_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trcp:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 23) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		b = new TrackButton(getTexture("crosspoints2_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trcp2:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 24) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();

		// Cells 25 and 26 send "trswl:0" and "trswr:0".
		b = new TrackButton(getTexture("switchleft_Off"), region);	// points
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trswl:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 25) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		b = new TrackButton(getTexture("switchright_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trswr:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 26) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();

		// Cell 27 sends "stp:0". It does not start with "a", so it goes on code 10 like the track
		// pieces.
		b = new TrackButton(getTexture("stop_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("stp:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 27) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		// Cell 28 sends "trrb:0" and completes the row with cell 27.
		b = new TrackButton(getTexture("roadbridge_Off" ), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trrb:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 28) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();

		// Cells 29 and 30 send "trcr:0" and "trcr2:0".
		b = new TrackButton( getTexture("roadcrossing_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trcr:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 29) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		b = new TrackButton(getTexture("roadcrossing2_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trcr2:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 30) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();

		// Cells 31 and 32 send "trsb:0" and "trsb2:0".
		b = new TrackButton(getTexture("straight_bridge_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trsb:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 31) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		b = new TrackButton(getTexture("straight_bridge2_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trsb2:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 32) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();

		// Cell 33. The action string, not the texture name, is what onAction sends: texture
		// "curve_bridge2_Off" is paired with "trsb3:0".
		b = new TrackButton(getTexture("curve_bridge2_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("trsb3:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 33) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);

		// Cell 34, sending "term:0", shares the row with cell 33.
		b = new TrackButton(getTexture("terminator_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("term:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 34) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();

		// Cells 35 and 36 send "tt1b:0" and "tt2b:0", the last strings routed on code 10.
		b = new TrackButton(getTexture("turntable_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("tt1b:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 35) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		b = new TrackButton(getTexture("turntable2_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("tt2b:0");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 36) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();

		// Cell 37, the first action button. Its string has no ":angle" suffix and starts with "a",
		// so onAction routes it to code 300 instead of 10.
		b = new TrackButton(getTexture("action_horn_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("ahorn");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 37) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		// Cell 38 sends "abell", also on code 300.
		b = new TrackButton(getTexture("action_bell_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("abell");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 38) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();

		// Cells 39 and 40 send "aslow" and "afast".
		b = new TrackButton(getTexture("action_slow_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("aslow");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 39) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		b = new TrackButton(getTexture("action_fast_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("afast");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 40) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		table.row();

		// Cells 41 and 42 form the last row; no row() follows because nothing else is added.
		b = new TrackButton(getTexture("action_delay_5_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("adelay5");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									if (i != 41) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);
		b = new TrackButton(getTexture("action_delay_10_Off"), region);
		b.addListener( new ClickListener() {
							@Override
							public void clicked(InputEvent event, float x, float y) {
								((TrackButton) event.getTarget()).setChecked( true);
								onAction("adelay10");
								selectionActive = false;
								com.badlogic.gdx.utils.Array<Cell> cells = table.getCells();

								for (int i = 0; i < cells.size; i++) {
									Cell theCell = cells.get(i);
									// Index 42 is the last cell, so this loop unchecks indices 0
									// through 41.
									if (i != 42) {
										((TrackButton) theCell.getActor()).setChecked(false);
									}
								}

							}
						});
		table.add(b);

		// The pane wraps the filled table and uses the inherited skin for its scroll bar style.
		ScrollPane p = new ScrollPane(table, game.skin);
		// Horizontal scrolling is disabled and vertical scrolling left on, so the palette's 22
		// rows scroll only up and down.
		p.setScrollingDisabled(true, false);
		// Scroll bars stay visible instead of fading out when idle.
		p.setFadeScrollBars(false);

		// pack() sizes the pane to its preferred size and layout() lays out the table inside it,
		// so the returned pane already has a size before it is added to a stage.
		p.pack();
		p.layout();

		return p;
	}
}
