/*
 * Runs the map editor's on-screen controls: a bottom-left row of HUD buttons with a pop-up "more"
 * group, a right-edge column of tag buttons that open tool panes in a sliding side panel, and
 * dialogs for help, resizing, saving, opening, new maps, world generation and text labels. The
 * screen does not edit the map itself; each action is sent as a numbered message through the
 * gdx-ai MessageManager singleton, sometimes carrying a string such as "cols_rows" or a map name.
 * It listens for messages 26, 27 and 17 to show toasts or a world manager dialog. buildUi must run
 * before any other method, because it loads the skin, creates the seven tool panes and fills the
 * button arrays that every click handler reads. The public setters let callers update the map
 * name, size and changed state, which the dialogs then read.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.sprites.CenteredSprite;
import au.syvedor.traintracks2.sprites.DividerLine;
import au.syvedor.traintracks2.ui.BaseStage;
import au.syvedor.traintracks2.ui.ButtonFactory;
import au.syvedor.traintracks2.ui.PieceSelector;
import au.syvedor.traintracks2.ui.TipDialog;
import au.syvedor.traintracks2.ui.ScreenConfig;
import au.syvedor.traintracks2.ui.ShadowTool;
import au.syvedor.traintracks2.ui.TmxMapIo;
import au.syvedor.traintracks2.ui.TrackPalette;
import au.syvedor.traintracks2.ui.TrackPalette2;
import au.syvedor.traintracks2.ui.TrainTool;
import au.syvedor.traintracks2.ui.VegetationTool;
import au.syvedor.traintracks2.ui.VehicleSelector;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextArea;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.File;
import java.util.ArrayList;

/**
 * Map editor screen
 * 
 */
public class MapEditorScreen extends BaseStage implements Telegraph {
	/**
	 * The seven tool panes are created in createTagButtons and stay null until buildUi runs.
	 * selectTag and handleHudClick call uncheckAll on every one, so they depend on buildUi having
	 * run first; dispose checks each for null.
	 */
	private TrackPalette2 trackTool = null;
	private TrainTool trainTool = null;
	private VehicleSelector vehicleTool = null;
	private TrackPalette roadTool = null;
	private PieceSelector buildingTool = null;
	private VegetationTool vegetationTool = null;
	private ShadowTool shadowTool = null;

	/**
	 * Shown only while the side panel is open; selectTag keeps the two in step.
	 */
	private DividerLine panelToggle;
	/**
	 * Holds at most one tool table at a time; selectTag clears it before adding the chosen one.
	 */
	private Table sidePanel;
	/**
	 * Parallel arrays indexed 0 to 6 in the order train, track, vehicle, road, building,
	 * vegetation, shadow; tagButtons[i] opens tagTables[i].
	 */
	private ImageButton[] tagButtons;
	private Table[] tagTables;
	/**
	 * Twelve slots: 0 pan/zoom, 1 eraser, 2 more, 3 help, 4 resize, 5 save, 6 open, 7 new, 8 play,
	 * 9 world generator, 10 text label, 11 back. Slots 3 to 8 and 11 are visible only while slot 2
	 * is checked.
	 */
	private ImageButton[] hudButtons;
	/**
	 * Prefills the save dialog. The save dialog sets it on a valid name, and the new-map action
	 * resets it to an empty string.
	 */
	private String mapName;
	/**
	 * Starting values for the resize dialog; updated by setMapSize and by a confirmed resize.
	 */
	private int mapColumns, mapRows;
	/**
	 * Created by createPanelBackground and disposed in dispose.
	 */
	private Texture backgroundTexture = null;
	/**
	 * setMapChanged(true) adds one and setMapChanged(false) resets it to zero; hasChanges reads
	 * it.
	 */
	private int changeDepth = 0; // the higher this is the more changes in the
									// map

	private CenteredSprite autoSaveSpinner;

	/**
	 * Flipped only by the pan/zoom button's touch handler.
	 */
	private boolean panZoomEnabled = true;
	/**
	 * While true, open, new and back ask for confirmation first, and the world generator dialog
	 * shows a terrain warning.
	 */
	private boolean mapChanged = false;

	public MapEditorScreen(final Viewport viewport, final SpriteBatch batch, final MapEditor mapEditor) {
		super(viewport, batch, mapEditor);
	}

	/**
	 * Keeps the sub-buttons tied to the More button. Slots 3 to 8 are always unchecked and shown
	 * only if More is checked; Back (11) only follows the visibility. It runs after every HUD
	 * click and tag selection, so a sub-button never stays checked once its action has started.
	 */
	private void updateMoreButtons() {
		for (int i = 3; i < 9; i++) {
			hudButtons[i].setChecked(false);
			hudButtons[i].setVisible(hudButtons[2].isChecked());
		}
		hudButtons[11].setVisible(hudButtons[2].isChecked());
	}

	/**
	 * Lays out the bottom row left to right as pan/zoom, eraser, world, text and more, followed by
	 * the auto-save spinner. The sub-buttons start one icon above More. With scale 1, edge is 10
	 * and icon is 69, so the row sits at x = 10, 79, 148, 217 and 286, the spinner at 355, and
	 * Help at (286, 79).
	 */
	private void createHudButtons() {
		final float scale = ScreenConfig.getDeviceScale();
		final float edge = 10f * scale;
		final float icon = 69f * scale;

		hudButtons = new ImageButton[12];

		hudButtons[0] = ButtonFactory.createStateButton(getHudRegion("hudZoom_On"), getHudRegion("hudZoom_Off"), getHudRegion("hudZoom_Off"));
		hudButtons[0].getImage().setScale(scale);
		// This button does not go through handleHudClick. It flips panZoomEnabled, mirrors the
		// flag in the checked state and dispatches 1 when pan/zoom is now off or 0 when it is on.
		// Returning false leaves the touch unclaimed, so this listener gets no touchUp or drag
		// events for it.
		hudButtons[0].addListener(new InputListener() {
			@Override
			public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
				panZoomEnabled = !panZoomEnabled;
				hudButtons[0].setChecked(panZoomEnabled);
				if (hudButtons[0].isChecked() == false) {
					MessageManager.getInstance().dispatchMessage(1);
				} else {
					MessageManager.getInstance().dispatchMessage(0);
				}
				return false;
			}
		});
		hudButtons[0].setPosition(edge, edge);
		addActor(hudButtons[0]);

		// Each bottom-row button sits one scaled icon width to the right of the previous one.
		float x = edge + icon;
		hudButtons[1] = ButtonFactory.createCheckButton(getHudRegion("hudErasor_Off"), getHudRegion("hudErasor_On"));
		hudButtons[1].getImage().setScale(scale);
		hudButtons[1].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				handleHudClick(1);
			}
		});
		hudButtons[1].setPosition(x, edge);
		addActor(hudButtons[1]);

		x += icon;
		hudButtons[9] = ButtonFactory.createCheckButton(getHudRegion("hudWorld_Off"), getHudRegion("hudWorld_On"));
		hudButtons[9].getImage().setScale(scale);
		hudButtons[9].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				handleHudClick(9);
			}
		});
		hudButtons[9].setPosition(x, edge);
		addActor(hudButtons[9]);

		x += icon;
		hudButtons[10] = ButtonFactory.createCheckButton(getHudRegion("hudText_Off"), getHudRegion("hudText_On"));
		hudButtons[10].getImage().setScale(scale);
		hudButtons[10].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				handleHudClick(10);
			}
		});
		hudButtons[10].setPosition(x, edge);
		addActor(hudButtons[10]);

		x += icon;
		hudButtons[2] = ButtonFactory.createCheckButton(getHudRegion("hudMore_Off"), getHudRegion("hudMore_On"));
		hudButtons[2].getImage().setScale(scale);
		hudButtons[2].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				// handleHudClick unchecks every other HUD button, and the following call shows or
				// hides the sub-buttons from More's new checked state.
				handleHudClick(2);
				updateMoreButtons();
			}
		});
		hudButtons[2].setPosition(x, edge);
		addActor(hudButtons[2]);

		// Rotated in act only while visible; setAutoSaveVisible switches it on and off.
		autoSaveSpinner = new CenteredSprite(x + icon, edge, getHudRegion("hudAutoSave"));
		addActor(autoSaveSpinner);

		// The sub-buttons start one icon above the bottom row, directly over More.
		float y = edge + icon;
		hudButtons[3] = ButtonFactory.createCheckButton(getHudRegion("hudHelp_Off"), getHudRegion("hudHelp_On"));
		hudButtons[3].getImage().setScale(scale);
		hudButtons[3].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				handleHudClick(3);
			}
		});
		hudButtons[3].setPosition(x, y);
		hudButtons[3].setVisible(false);
		addActor(hudButtons[3]);

		// small screens lay the sub buttons out in a row, larger ones in a column
		float landscape = ScreenConfig.screenHeight;
		// With a screen height of 480, each next sub-button moves right: 355, 424, and so on at y
		// = 79. With 720, each moves up: y = 148, 217, and so on at x = 286.
		if (landscape <= 480) {
			x += icon;
		} else {
			y += icon;
		}
		hudButtons[4] = ButtonFactory.createCheckButton(getHudRegion("hudGenerate_Off"), getHudRegion("hudGenerate_On"));
		hudButtons[4].getImage().setScale(scale);
		hudButtons[4].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				handleHudClick(4);
			}
		});
		hudButtons[4].setPosition(x, y);
		hudButtons[4].setVisible(false);
		addActor(hudButtons[4]);

		if (landscape <= 480) {
			x += icon;
		} else {
			y += icon;
		}
		hudButtons[5] = ButtonFactory.createCheckButton(getHudRegion("hudSave_Off"), getHudRegion("hudSave_On"));
		hudButtons[5].getImage().setScale(scale);
		hudButtons[5].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				handleHudClick(5);
			}
		});
		hudButtons[5].setPosition(x, y);
		hudButtons[5].setVisible(false);
		addActor(hudButtons[5]);

		if (landscape <= 480) {
			x += icon;
		} else {
			y += icon;
		}
		hudButtons[6] = ButtonFactory.createCheckButton(getHudRegion("hudOpen_Off"), getHudRegion("hudOpen_On"));
		hudButtons[6].getImage().setScale(scale);
		hudButtons[6].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				handleHudClick(6);
			}
		});
		hudButtons[6].setPosition(x, y);
		hudButtons[6].setVisible(false);
		addActor(hudButtons[6]);

		if (landscape <= 480) {
			x += icon;
		} else {
			y += icon;
		}
		hudButtons[7] = ButtonFactory.createCheckButton(getHudRegion("hudNew_Off"), getHudRegion("hudNew_On"));
		hudButtons[7].getImage().setScale(scale);
		hudButtons[7].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				handleHudClick(7);
			}
		});
		hudButtons[7].setPosition(x, y);
		hudButtons[7].setVisible(false);
		addActor(hudButtons[7]);

		if (landscape <= 480) {
			x += icon;
		} else {
			y += icon;
		}
		hudButtons[8] = ButtonFactory.createCheckButton(getHudRegion("hudPlay_Off"), getHudRegion("hudPlay_On"));
		hudButtons[8].getImage().setScale(scale);
		hudButtons[8].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				handleHudClick(8);
			}
		});
		hudButtons[8].setPosition(x, y);
		hudButtons[8].setVisible(false);
		addActor(hudButtons[8]);

		if (landscape <= 480) {
			x += icon;
		} else {
			y += icon;
		}
		// Back is a plain button, not a check button, but it still follows More's visibility
		// through updateMoreButtons.
		hudButtons[11] = ButtonFactory.createButton(getHudRegion("hudBack_Off"));
		hudButtons[11].getImage().setScale(scale);
		hudButtons[11].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				handleHudClick(11);
			}
		});
		hudButtons[11].setPosition(x, y);
		hudButtons[11].setVisible(false);
		addActor(hudButtons[11]);
	}

	/**
	 * Builds the hidden side panel at the right edge and a vertical column of seven tag buttons,
	 * each w = 60 * scale wide, against the screen's right edge. Each tool is constructed with
	 * this screen, and its pane is wrapped in a skinned Table kept in tagTables. A table is added
	 * to the panel only when its tag is selected. The skin must already be loaded, because every
	 * table is created with it.
	 */
	private void createTagButtons() {
		final float scale = ScreenConfig.getDeviceScale();
		final float w = 60f * scale;
		final int numTags = 7;

		tagButtons = new ImageButton[numTags];
		tagTables = new Table[numTags];

		// side panel
		sidePanel = new Table();
		// The panel width of 157 is not multiplied by the device scale, while the tag buttons are;
		// selectTag shifts the buttons by the same 157.
		sidePanel.setSize(157f, getViewport().getWorldHeight());
		sidePanel.setBackground(new NinePatchDrawable(createPanelBackground()));
		sidePanel.setColor(Color.DARK_GRAY);
		sidePanel.pad(0f);
		sidePanel.setVisible(false); // start off hidden
		sidePanel.setPosition(getViewport().getWorldWidth() - 157f, 0);
		addActor(sidePanel);

		final float pad = 60f * scale;
		// Centers the block of numTags * pad vertically and starts at its top slot. Example: world
		// height 480, scale 1: 480 - (480 - 420) * 0.5 - 60 = 390, so the tags land at 390, 330,
		// 270, 210, 150, 90 and 30, leaving 30 units above and below.
		float y = getViewport().getWorldHeight() - (getViewport().getWorldHeight() - pad * numTags) * 0.5f - pad;

		// panel toggle
		panelToggle = new DividerLine();
		panelToggle.setVisible(false);
		addActor(panelToggle);

		// train tag
		tagButtons[0] = ButtonFactory.createCheckButton(getHudRegion("tagTrain_Off"), getHudRegion("tagTrain_On"));
		tagButtons[0].getImage().setScale(scale);
		// Each tool pane is built once here and reused every time its tag is reselected.
		trainTool = new TrainTool(this);
		tagTables[0] = new Table(skin);
		tagTables[0].add(trainTool.buildPane());
		tagButtons[0].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				selectTag(0);
			}
		});

		tagButtons[0].setPosition(getViewport().getWorldWidth() - w, y);
		addActor(tagButtons[0]);

		// track tag
		y -= pad;
		tagButtons[1] = ButtonFactory.createCheckButton(getHudRegion("tagTrack_Off"), getHudRegion("tagTrack_On"));
		tagButtons[1].getImage().setScale(scale);
		trackTool = new TrackPalette2(this);
		tagTables[1] = new Table(skin);
		tagTables[1].add(trackTool.buildPalette());
		tagButtons[1].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				selectTag(1);
			}
		});
		tagButtons[1].setPosition(getViewport().getWorldWidth() - w, y);
		addActor(tagButtons[1]);

		// vehicle tag
		y -= pad;
		tagButtons[2] = ButtonFactory.createCheckButton(getHudRegion("tagVehicle_Off"), getHudRegion("tagVehicle_On"));
		tagButtons[2].getImage().setScale(scale);
		vehicleTool = new VehicleSelector(this);
		tagTables[2] = new Table(skin);
		tagTables[2].add(vehicleTool.buildSelector());
		tagButtons[2].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				selectTag(2);
			}
		});
		tagButtons[2].setPosition(getViewport().getWorldWidth() - w, y);
		addActor(tagButtons[2]);

		// road tag
		y -= pad;
		tagButtons[3] = ButtonFactory.createCheckButton(getHudRegion("tagRoad_Off"), getHudRegion("tagRoad_On"));
		tagButtons[3].getImage().setScale(scale);
		roadTool = new TrackPalette(this);
		tagTables[3] = new Table(skin);
		tagTables[3].add(roadTool.buildTrackPalette());
		tagButtons[3].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				selectTag(3);
			}
		});
		tagButtons[3].setPosition(getViewport().getWorldWidth() - w, y);
		addActor(tagButtons[3]);

		// building tag
		y -= pad;
		tagButtons[4] = ButtonFactory.createCheckButton(getHudRegion("tagBuilding_Off"), getHudRegion("tagBuilding_On"));
		tagButtons[4].getImage().setScale(scale);
		buildingTool = new PieceSelector(this);
		tagTables[4] = new Table(skin);
		tagTables[4].add(buildingTool.buildPane());
		tagButtons[4].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				selectTag(4);
			}
		});
		tagButtons[4].setPosition(getViewport().getWorldWidth() - w, y);
		addActor(tagButtons[4]);

		// vegetation tag
		y -= pad;
		tagButtons[5] = ButtonFactory.createCheckButton(getHudRegion("tagVegitation_Off"), getHudRegion("tagVegitation_On"));
		tagButtons[5].getImage().setScale(scale);
		vegetationTool = new VegetationTool(this);
		tagTables[5] = new Table(skin);
		tagTables[5].add(vegetationTool.buildPane());
		tagButtons[5].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				selectTag(5);
			}
		});
		tagButtons[5].setPosition(getViewport().getWorldWidth() - w, y);
		addActor(tagButtons[5]);

		// shadow tag
		tagButtons[6] = ButtonFactory.createCheckButton(getHudRegion("tagShadow_Off"), getHudRegion("tagShadow_On"));
		tagButtons[6].getImage().setScale(scale);
		shadowTool = new ShadowTool(this);
		tagTables[6] = new Table(skin);
		tagTables[6].add(shadowTool.buildPane());
		tagButtons[6].addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				selectTag(6);
			}
		});
		// Unlike the other tags, y is not decremented first, so y - pad gives the last slot, 30 in
		// the example above.
		tagButtons[6].setPosition(getViewport().getWorldWidth() - w, y - pad);
		addActor(tagButtons[6]);
	}

	/**
	 * Builds a modal help dialog. Each row is a disabled icon button, a 10-wide spacer and a
	 * wrapped 452-wide label, and full-width rows span all three columns at 522 = 60 + 10 + 452.
	 * The table sits in a scroll pane 300 high that scrolls only vertically. The OK result is not
	 * handled, so closing has no further effect.
	 */
	private void showHelpDialog() {
		TipDialog dialog = new TipDialog("Help", skin);

		final Table t = new Table(skin);
		t.align(Align.left);
		t.pad(5f);

		Label s = new Label("You can start building a map immediately or modify an existing map.", skin);
		s.setWrap(true);
		t.add(s).width(522f).colspan(3).align(Align.left);
		t.row();

		s = new Label("Toggle between pan/zoom or map lock.", skin);
		s.setWrap(true);
		Button icon = new ImageButton(new TextureRegionDrawable(getHudRegion("hudZoom_Off")));
		// Disabled so the picture does not react to clicks inside the dialog.
		icon.setDisabled(true);
		t.add(icon).width(60f).height(70f);
		t.add(" ").width(10f);
		t.add(s).width(452f).align(Align.left);
		t.row();

		s = new Label("Use the eraser to remove any object placed on the map.", skin);
		s.setWrap(true);
		icon = new ImageButton(new TextureRegionDrawable(getHudRegion("hudErasor_Off")));
		icon.setDisabled(true);
		t.add(icon).width(60f).height(70f);
		t.add(" ").width(10f);
		t.add(s).width(452f).align(Align.left);
		t.row();

		s = new Label("Use to generate random terrain and reset shadows on\nthe map.", skin);
		s.setWrap(true);
		icon = new ImageButton(new TextureRegionDrawable(getHudRegion("hudWorld_Off")));
		icon.setDisabled(true);
		t.add(icon).width(60f).height(70f);
		t.add(" ").width(10f);
		t.add(s).width(452f).align(Align.left);
		t.row();

		s = new Label("Use to add text labels to the map.", skin);
		s.setWrap(true);
		icon = new ImageButton(new TextureRegionDrawable(getHudRegion("hudText_Off")));
		icon.setDisabled(true);
		t.add(icon).width(60f).height(70f);
		t.add(" ").width(10f);
		t.add(s).width(452f).align(Align.left);
		t.row();

		s = new Label("Select the right tab to open the map and object selector. Choose an object to place on the map. Scroll to find more objects.", skin);
		s.setWrap(true);
		icon = new ImageButton(new TextureRegionDrawable(getHudRegion("tagTrain_Off")));
		icon.setDisabled(true);
		t.add(icon).width(60f).height(70f);
		t.add(" ").width(10f);
		t.add(s).width(452f).align(Align.left);
		t.row();

		s = new Label("Select to change the size of the map.", skin);
		s.setWrap(true);
		icon = new ImageButton(new TextureRegionDrawable(getHudRegion("hudGenerate_Off")));
		icon.setDisabled(true);
		t.add(icon).width(60f).height(70f);
		t.add(" ").width(10f);
		t.add(s).width(452f).align(Align.left);
		t.row();

		s = new Label("Select to save the map. You need to enter the name of the map. Use a-z and 0-9 characters only.", skin);
		s.setWrap(true);
		icon = new ImageButton(new TextureRegionDrawable(getHudRegion("hudSave_Off")));
		icon.setDisabled(true);
		t.add(icon).width(60f).height(70f);
		t.add(" ").width(10f);
		t.add(s).width(452f).align(Align.left);
		t.row();

		s = new Label("Select to open an existing map. You can use existing maps as the starting point for your new map.", skin);
		s.setWrap(true);
		icon = new ImageButton(new TextureRegionDrawable(getHudRegion("hudOpen_Off")));
		icon.setDisabled(true);
		t.add(icon).width(60f).height(70f);
		t.add(" ").width(10f);
		t.add(s).width(452f).align(Align.left);
		t.row();

		s = new Label("Select to create a new map.", skin);
		s.setWrap(true);
		icon = new ImageButton(new TextureRegionDrawable(getHudRegion("hudNew_Off")));
		icon.setDisabled(true);
		t.add(icon).width(60f).height(70f);
		t.add(" ").width(10f);
		t.add(s).width(452f).align(Align.left);
		t.row();

		s = new Label("Select to play the map straight away.", skin);
		s.setWrap(true);
		icon = new ImageButton(new TextureRegionDrawable(getHudRegion("hudPlay_Off")));
		icon.setDisabled(true);
		t.add(icon).width(60f).height(70f);
		t.add(" ").width(10f);
		t.add(s).width(452f).align(Align.left);
		t.row();

		s = new Label("Select to free draw roads or tracks by tracing path with your finger. Dots will be displayed to guide your path. You can toggle free draw on and off to allow you to pan the map.", skin);
		s.setWrap(true);
		icon = new ImageButton(new TextureRegionDrawable(getHudRegion("draw_Off")));
		icon.setDisabled(true);
		t.add(icon).width(60f).height(70f);
		t.add(" ").width(10f);
		t.add(s).width(452f).align(Align.left);
		t.row();

		s = new Label("Selecting an object allows you to move it around on the map. If you select and hold the object you can then rotate it. See the game settings for adjusting the hold time.", skin);
		s.setWrap(true);
		t.add(s).width(522f).colspan(3).align(Align.left);
		t.row();

		// An empty label 5 high used as vertical spacing between paragraphs.
		s = new Label(" ", skin);
		s.setWrap(true);
		t.add(s).width(522f).colspan(3).align(Align.left).height(5);
		t.row();

		s = new Label("Track bridges dynamically change the layer used by trains as they move over them. For that reason, some visual side effects can occur if bridges are placed perpendicular and too close to one another.", skin);
		s.setWrap(true);
		t.add(s).width(522f).colspan(3).align(Align.left);
		t.row();

		s = new Label(" ", skin);
		s.setWrap(true);
		t.add(s).width(522f).colspan(3).align(Align.left).height(5);
		t.row();

		s = new Label("Auto save will save the map automatically; the frequency can be configured in the settings. A spinning wheel will appear during auto-save.", skin);
		s.setWrap(true);
		t.add(s).width(522f).colspan(3).align(Align.left);
		t.row();
		t.pack();

		final ScrollPane sp = new ScrollPane(t, skin);
		// Horizontal scrolling is off, so the wrapped labels keep their fixed widths and only
		// vertical scrolling is possible.
		sp.setScrollingDisabled(true, false);
		sp.pack();
		sp.layout();

		dialog.getContentTable().add(sp).width(522f).height(300);

		dialog.button(" Ok ", true);

		dialog.setModal(true);

		dialog.show(this);
	}

	/**
	 * Clears any piece picked in every tool. A tag button left unchecked by the click closes the
	 * panel. A checked one unchecks the other tags, puts its table in the panel and moves every
	 * tag button 157 left onto the panel's edge. Example: width 800, scale 1: closed x is 740,
	 * open x is 583. The panel and toggle are shown only when x moved, and any HUD selection is
	 * then cleared.
	 */
	private void selectTag(final int id) {
		trainTool.uncheckAll();
		roadTool.uncheckAll();
		vehicleTool.uncheckAll();
		trackTool.uncheckAll();
		vegetationTool.uncheckAll();
		buildingTool.uncheckAll();
		shadowTool.uncheckAll();

		float x = getViewport().getWorldWidth() - ScreenConfig.getDeviceScale() * 60f;
		if (tagButtons[id].isChecked() == false) {
			for (int i = 0; i < tagTables.length; i++) {
				sidePanel.removeActor(tagTables[i]);
			}
		} else {
			for (int i = 0; i < tagTables.length; i++) {
				if (i != id) {
					tagButtons[i].setChecked(false);
				}
			}
			// clearChildren empties the panel so the previously shown tool table does not stay
			// beside the new one.
			sidePanel.clearChildren();
			sidePanel.add(tagTables[id]).expand().fillY();
			x -= 157f;
		}

		// set x position of all buttons
		for (int i = 0; i < tagButtons.length; i++) {
			tagButtons[i].setPosition(x, tagButtons[i].getY());
		}

		// check if a panel is open
		if (x == getViewport().getWorldWidth() - ScreenConfig.getDeviceScale() * 60f) {
			panelToggle.setVisible(false);
			sidePanel.setVisible(false);
		} else {
			panelToggle.setVisible(true);
			sidePanel.setVisible(true);
		}
		clearHudSelection();
		updateMoreButtons();
	}

	/**
	 * Opens the world generator. The sea and ground levels are read from the "tt2_properties"
	 * preferences, defaulting to 30 and 70. The fields are disabled, so only the +, - and Reset
	 * buttons change them. This keeps their text numeric for parseInt and within 0 to 100. The
	 * dialog's listeners are attached after show and capture the two fields.
	 */
	private void showWorldGenerator() {
		// World Generator dialog
		final Preferences prefs = Gdx.app.getPreferences("tt2_properties");
		final TextField sea = new TextField("" + prefs.getInteger("sea_level", 30), skin);
		sea.setDisabled(true);
		final TextField ground = new TextField("" + prefs.getInteger("mountain_level", 70), skin);
		ground.setDisabled(true);

		final TipDialog dialog = new TipDialog("World Generator", skin) {
			@Override
			protected void result(final Object object) {
				String button = (String) object;
				// Create Shadows dispatches 19 and lets the dialog close; unchecking World (9)
				// keeps the HUD in step with the closed dialog.
				if (button.equals("shadows")) {
					MessageManager.getInstance().dispatchMessage(19);
					hudButtons[9].setChecked(false); // uncheck the button as we
														// are not in edit mode
				} else if (button.equals("terrain")) {
					// Generate Terrain saves both levels and flushes the preferences so the next
					// dialog opens with them. It then dispatches 18 with "sea_ground", e.g.
					// "30_70", and cancel() stops the dialog from closing so terrain can be
					// regenerated.
					prefs.putInteger("sea_level", Integer.parseInt(sea.getText()));
					prefs.putInteger("mountain_level", Integer.parseInt(ground.getText()));
					prefs.flush();
					MessageManager.getInstance().dispatchMessage(18, sea.getText() + "_" + ground.getText());
					cancel(); // keep dialog open
				} else {
					hudButtons[9].setChecked(false); // uncheck the button as we
														// are not in edit mode
				}
			}
		};

		Label o;
		Table t = new Table(skin);
		t.pad(5f);
		// The terrain warning appears only if the map was marked changed before the dialog opened.
		if (mapChanged) {
			o = new Label("The map has changed. If you continue you will loose the terrain. Objects on the map will not be affected.", skin);
			o.setWrap(true);
			t.add(o).colspan(6).width(430f).align(Align.left);
			t.row();
		}

		// The buttons named less and more carry the labels "+" and "-"; each listener below goes
		// by the label it is attached to.
		Button less = new TextButton("+", skin);
		Button more = new TextButton("-", skin);
		Button reset = new TextButton("Reset", skin);

		t.add(new Label("Sea level", skin)).align(Align.left);
		t.add(" ").width(10).align(Align.left);
		t.add(more).align(Align.left);
		t.add(sea).fillX().align(Align.left);
		t.add(less);
		t.add(reset);
		t.row();

		Button less2 = new TextButton("+", skin);
		Button more2 = new TextButton("-", skin);
		Button reset2 = new TextButton("Reset", skin);

		t.add(new Label("Ground level", skin)).align(Align.left);
		t.add(" ").width(10).align(Align.left);
		t.add(more2).align(Align.left);
		t.add(ground).fillX().align(Align.left);
		t.add(less2);
		t.add(reset2);
		t.row();

		t.add("Raising sea level results in more water.").colspan(6).align(Align.left);
		t.row();

		t.add("Lowering ground level results in more mountains.").colspan(6).align(Align.left);
		t.row();

		dialog.getContentTable().add(t);

		dialog.button(" Create Shadows ", "shadows");
		dialog.button(" Generate Terrain ", "terrain");

		dialog.getContentTable().row();
		dialog.button(" Close ", "cancel");
		dialog.setModal(true);
		dialog.show(this);

		// Both Reset buttons restore the same values used as preference defaults: 30 for sea and
		// 70 for ground.
		reset.addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				sea.setText("30");
			}
		});

		// Each step clamps to 0..100; e.g. "+" at 100 stays 100, and "-" at 0 stays 0.
		less.addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				int i = Integer.parseInt(sea.getText()) + 1;
				if (i > 100) {
					i = 100;
				}
				sea.setText("" + i);
			}
		});

		more.addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				int i = Integer.parseInt(sea.getText()) - 1;
				if (i < 0) {
					i = 0;
				}
				sea.setText("" + i);
			}
		});

		reset2.addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				ground.setText("70");
			}
		});

		less2.addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				int i = Integer.parseInt(ground.getText()) + 1;
				if (i > 100) {
					i = 100;
				}
				ground.setText("" + i);
			}
		});

		more2.addListener(new ClickListener() {
			@Override
			public void clicked(final InputEvent event, final float x, final float y) {
				int i = Integer.parseInt(ground.getText()) - 1;
				if (i < 0) {
					i = 0;
				}
				ground.setText("" + i);
			}
		});
	}

	/**
	 * Clears all tool selections and unchecks every HUD button except the clicked one and pan/zoom
	 * (0), then always dispatches 0. The action runs only if the clicked button is checked.
	 * Because More (2) is unchecked unless it was clicked, the final updateMoreButtons hides the
	 * sub-buttons after any sub-action. Example: clicking Help unchecks More, shows help, then
	 * unchecks and hides slots 3 to 8 and 11.
	 */
	private void handleHudClick(final int index) {
		trainTool.uncheckAll();
		roadTool.uncheckAll();
		vehicleTool.uncheckAll();
		trackTool.uncheckAll();
		vegetationTool.uncheckAll();
		buildingTool.uncheckAll();
		shadowTool.uncheckAll();
		for (int i = 0; i < hudButtons.length; i++) {
			if (i != index && i != 0) {
				hudButtons[i].setChecked(false);
			}
		}

		MessageManager.getInstance().dispatchMessage(0);

		if (hudButtons[index].isChecked()) {
			// process event
			switch (index) {
			// Pan/zoom's own listener never calls this method, so this branch runs only if some
			// other caller passes 0.
			case 0:
				MessageManager.getInstance().dispatchMessage(100);
				hudButtons[0].setChecked(false);
				break;
			case 1:
				MessageManager.getInstance().dispatchMessage(2);
				break;
			case 2:
				break;
			case 3:
				showHelpDialog();
				break;
			// Resize dialog. Both fields accept digits only, so parsing fails only on empty text.
			case 4: {
				// Resize Map
				final TextField columns = new TextField("" + mapColumns, skin);
				columns.setTextFieldFilter(new TextField.TextFieldFilter() {
					@Override
					public boolean acceptChar(final TextField textField, final char key) {
						return Character.isDigit(key);
					}
				});

				final TextField rows = new TextField("" + mapRows, skin);
				rows.setTextFieldFilter(new TextField.TextFieldFilter() {
					@Override
					public boolean acceptChar(final TextField textField, final char key) {
						return Character.isDigit(key);
					}
				});

				final TipDialog dialog = new TipDialog("Resize Map", skin) {
					@Override
					protected void result(final Object object) {
						final boolean b = (Boolean) object;
						if (b) {
							// only exceeding the maximum size is reported
							boolean modified = false;
							String s = columns.getText().trim();
							String s2 = rows.getText().trim();

							int col = 500;
							int ro = 500;
							try {
								col = Integer.parseInt(s);
								ro = Integer.parseInt(s2);
							} catch (final NumberFormatException ex) {
								showToast("Unable to resize map to '" + s + "' x '" + s2 + "'. Maximum size is 500 x 500.", 0);
								if (Gdx.app.getType() == Application.ApplicationType.Android) {
									Gdx.input.setOnscreenKeyboardVisible(false);
								}
								return;
							}

							if (col > 500) {
								col = 500;
								modified = true;
							} else {
								if (col < (int) (ScreenConfig.screenWidth / 32f)) {
									col = (int) (ScreenConfig.screenWidth / 32f);
								}
							}

							if (ro > 500) {
								ro = 500;
								modified = true;
							} else {
								if (ro < (int) (ScreenConfig.screenHeight / 32f)) {
									ro = (int) (ScreenConfig.screenHeight / 32f);
								}
							}

							if (modified) {
								showToast("Maximum map size is 500 x 500, limiting columns and rows.", 0);
							}

							mapColumns = col;
							mapRows = ro;

							MessageManager.getInstance().dispatchMessage(4, mapColumns + "_" + mapRows);
						}
						if (Gdx.app.getType() == Application.ApplicationType.Android) {
							Gdx.input.setOnscreenKeyboardVisible(false);
						}
					}
				};

				// On Android, focusing a field moves the dialog up so its top edge is near the top
				// of the viewport; each result hides the on-screen keyboard again.
				if (Gdx.app.getType() == Application.ApplicationType.Android) {
					columns.addListener(new FocusListener() {
						@Override
						public void keyboardFocusChanged(final FocusListener.FocusEvent event, final Actor actor, final boolean focused) {
							super.keyboardFocusChanged(event, actor, focused);
							if (focused) {
								dialog.setPosition(dialog.getX(), getViewport().getWorldHeight() - dialog.getHeight() * ScreenConfig.getDeviceScale());
							}
						}
					});

					rows.addListener(new FocusListener() {
						@Override
						public void keyboardFocusChanged(final FocusListener.FocusEvent event, final Actor actor, final boolean focused) {
							super.keyboardFocusChanged(event, actor, focused);
							if (focused) {
								dialog.setPosition(dialog.getX(), getViewport().getWorldHeight() - dialog.getHeight() * ScreenConfig.getDeviceScale());
							}
						}
					});
				}

				dialog.getContentTable().pad(5f);

				Button more = new TextButton("+", skin);
				Button less = new TextButton("-", skin);
				Button reset = new TextButton("Reset", skin);
				Label s = new Label("Columns", skin);
				dialog.getContentTable().add(s).align(Align.left);
				dialog.getContentTable().add(less).align(Align.left);
				dialog.getContentTable().add(columns).fillX().align(Align.left);
				dialog.getContentTable().add(more);
				dialog.getContentTable().add(reset);
				dialog.getContentTable().row();

				Button more2 = new TextButton("+", skin);
				Button less2 = new TextButton("-", skin);
				Button reset2 = new TextButton("Reset", skin);
				Label s2 = new Label("Rows", skin);
				dialog.getContentTable().add(s2).align(Align.left);
				dialog.getContentTable().add(less2).align(Align.left);
				dialog.getContentTable().add(rows).fillX().align(Align.left);
				dialog.getContentTable().add(more2);
				dialog.getContentTable().add(reset2);
				dialog.getContentTable().row();

				Label o = new Label("Note: your device may not be able to support large maps. If TrainTracks II stops, make the map smaller and try again.", skin);
				o.setWrap(true);
				dialog.getContentTable().add(o).width(400f).colspan(5).align(Align.left);
				dialog.getContentTable().row();

				dialog.button(" Cancel ", false);
				dialog.button(" Ok ", true);
				dialog.setModal(true);
				dialog.pack();
				dialog.show(this);
				// Focus goes to the columns field as soon as the dialog opens, so typing edits it
				// first.
				setKeyboardFocus(columns);

				reset.addListener(new ClickListener() {
					@Override
					public void clicked(final InputEvent event, final float x, final float y) {
						int value = (int) (ScreenConfig.screenWidth / 32f);
						columns.setText("" + value);
					}
				});

				// Each +/- step keeps the value between the screen-size minimum and 500, and
				// ignores a click while the field is empty or unparsable.
				more.addListener(new ClickListener() {
					@Override
					public void clicked(final InputEvent event, final float x, final float y) {
						int value;
						try {
							value = Integer.parseInt(columns.getText()) + 1;
							if (value > 500) {
								value = 500;
							}
						} catch (final NumberFormatException ex) {
							return;
						}
						columns.setText("" + value);
					}
				});

				less.addListener(new ClickListener() {
					@Override
					public void clicked(final InputEvent event, final float x, final float y) {
						int value;
						try {
							value = Integer.parseInt(columns.getText());
							value--;
							if (value < (int) (ScreenConfig.screenWidth / 32f)) {
								value = (int) (ScreenConfig.screenWidth / 32f);
							}
						} catch (final NumberFormatException ex) {
							return;
						}
						columns.setText("" + value);
					}
				});

				reset2.addListener(new ClickListener() {
					@Override
					public void clicked(final InputEvent event, final float x, final float y) {
						int value = (int) (ScreenConfig.screenHeight / 32f);
						rows.setText("" + value);
					}
				});

				more2.addListener(new ClickListener() {
					@Override
					public void clicked(final InputEvent event, final float x, final float y) {
						int value;
						try {
							value = Integer.parseInt(rows.getText()) + 1;
							if (value > 500) {
								value = 500;
							}
						} catch (final NumberFormatException ex) {
							return;
						}
						rows.setText("" + value);
					}
				});

				less2.addListener(new ClickListener() {
					@Override
					public void clicked(final InputEvent event, final float x, final float y) {
						int value;
						try {
							value = Integer.parseInt(rows.getText());
							value--;
							if (value < (int) (ScreenConfig.screenHeight / 32f)) {
								value = (int) (ScreenConfig.screenHeight / 32f);
							}
						} catch (final NumberFormatException ex) {
							return;
						}
						rows.setText("" + value);
					}
				});
				break;
			}
			// Save dialog prefilled with mapName. The filter allows letters, digits and space. On
			// OK, an empty name or one failing TmxMapIo.isAlphanumericName sends message 26, which
			// this screen's handleMessage turns into a toast. cancel() keeps the dialog open for
			// another try. A valid name is stored and sent with message 5.
			case 5: {
				final TextField name = new TextField(mapName, skin);
				name.setTextFieldFilter(new TextField.TextFieldFilter() {
					@Override
					public boolean acceptChar(final TextField textField, final char key) {
						return Character.isLetterOrDigit(key) || key == ' ';
					}
				});

				final TipDialog dialog = new TipDialog("Save", skin) {
					@Override
					protected void result(final Object object) {
						final boolean b = (Boolean) object;
						// The keyboard is hidden before the result is checked, so it closes on
						// Cancel too.
						if (Gdx.app.getType() == Application.ApplicationType.Android) {
							Gdx.input.setOnscreenKeyboardVisible(false);
						}
						if (b == false) {
							return;
						}

						String text = name.getText().trim();
						if (text.length() == 0) {
							MessageManager.getInstance().dispatchMessage(26, "Name cannot be empty.");
							cancel();
						} else if (TmxMapIo.isAlphanumericName(text) == false) {
							MessageManager.getInstance().dispatchMessage(26, "Name can only contain a-z, 0-9, and space.");
							cancel();
						} else {
							mapName = text;
							MessageManager.getInstance().dispatchMessage(5, mapName);
						}
					}
				};

				if (Gdx.app.getType() == Application.ApplicationType.Android) {
					name.addListener(new FocusListener() {
						@Override
						public void keyboardFocusChanged(final FocusListener.FocusEvent event, final Actor actor, final boolean focused) {
							super.keyboardFocusChanged(event, actor, focused);
							if (focused) {
								dialog.setPosition(dialog.getX(), getViewport().getWorldHeight() - dialog.getHeight() * ScreenConfig.getDeviceScale());
							}
						}
					});
				}

				dialog.getContentTable().pad(5f);
				dialog.getContentTable().add("Map Name:");
				dialog.getContentTable().add(name).width(256f);
				dialog.button(" Cancel ", false);
				dialog.button(" Ok ", true);
				dialog.setModal(true);
				dialog.show(this);
				setKeyboardFocus(name);
				break;
			}
			case 6:
				// If the map changed, Yes clears mapChanged, rechecks Open and calls this method
				// again. The recheck is needed because the action runs only for a checked button,
				// and the first call's updateMoreButtons left it unchecked. The second call then
				// sees mapChanged as false and shows the file list.
				if (mapChanged) {
					final TipDialog dialog = new TipDialog("Warning", skin) {
						@Override
						protected void result(final Object object) {
							final boolean b = (Boolean) object;
							if (b) {
								mapChanged = false;
								hudButtons[6].setChecked(true);
								handleHudClick(6);
							} // else do nothing
						}
					};

					dialog.getContentTable().pad(5f);
					dialog.getContentTable().add("Map has changed. Continue?");
					dialog.button(" No ", false);
					dialog.button(" Yes ", true);
					dialog.setModal(true);
					dialog.show(this);
				} else {
					// Lists the .tmx files in the local storage root. Each name is cut at the
					// first ".tmx", e.g. "city.tmx" becomes "city".
					final ArrayList<String> maps = TmxMapIo.listFileNames(Gdx.files.local("").list(".tmx"), true);
					final TipDialog dialog = new TipDialog("Select a Map to open", skin) {
						@Override
						protected void result(final Object object) {
							final boolean b = (Boolean) object;
							if (b == false) {
								mapChanged = true;
							}
						}
					};

					Table t = new Table(skin);
					t.align(Align.topLeft);
					t.pad(5f);
					for (int i = 0; i < maps.size(); i++) {
						String text = maps.get(i);
						text = text.substring(0, text.indexOf(".tmx"));
						Label label = new Label(text, skin);
						label.addListener(new ClickListener() {
							@Override
							public void clicked(final InputEvent event, final float x, final float y) {
								// Clicking a name closes the list without going through result()
								// and sends message 6 with the label's text as the map name.
								dialog.remove();
								String name = ((Label) event.getTarget()).getText().toString();
								MessageManager.getInstance().dispatchMessage(6, name);
							}
						});
						t.add(label).align(Align.left);
						t.row();
						t.add(" ").height(10f);
						t.row();
					}

					final ScrollPane sp = new ScrollPane(t, skin);
					sp.setScrollingDisabled(true, false);
					sp.setFadeScrollBars(false);
					sp.pack();
					sp.layout();
					dialog.getContentTable().add(sp).width(256f).height(300);

					dialog.button(" Cancel ", false);
					dialog.setModal(true);
					dialog.show(this);
				}
				break;
			// New map: clears mapName and dispatches 7, after a Yes confirmation if the map has
			// changed.
			case 7:
				if (mapChanged) {
					final TipDialog dialog = new TipDialog("Warning", skin) {
						@Override
						protected void result(final Object object) {
							final boolean b = (Boolean) object;
							if (b) {
								mapName = "";
								MessageManager.getInstance().dispatchMessage(7);
							}
						}
					};

					dialog.getContentTable().pad(5f);
					dialog.getContentTable().add("Map has changed.  Continue?");
					dialog.button(" No ", false);
					dialog.button(" Yes ", true);
					dialog.setModal(true);
					dialog.show(this);
				} else {
					mapName = "";
					MessageManager.getInstance().dispatchMessage(7);
				}
				break;
			case 8:
				MessageManager.getInstance().dispatchMessage(8);
				break;
			case 9: {
				// World Generator
				showWorldGenerator();
				break;
			}
			// Text label dialog: up to 100 characters in a three-row area. On OK the text is
			// trimmed and newlines become <BR>. Empty text shows a toast and keeps the dialog open
			// through cancel(); otherwise message 30 carries the text. Cancel just clears the HUD
			// selection.
			case 10: {
				final TextArea text = new TextArea("", skin);
				text.setPrefRows(3f);
				text.setMaxLength(100);
				final TipDialog dialog = new TipDialog("Label", skin) {
					@Override
					protected void result(final Object object) {
						final boolean b = (Boolean) object;
						String s = text.getText();
						if (Gdx.app.getType() == Application.ApplicationType.Android) {
							Gdx.input.setOnscreenKeyboardVisible(false);
						}
						if (b == false) {
							clearHudSelection();
							return;
						}

						s = s.trim();
						s = toHtmlLineBreaks(s);
						if (s.length() == 0) {
							showToast("Text cannot be empty.", 0);
							cancel();
						} else {
							showToast("Touch screen to place label.", 0);
							MessageManager.getInstance().dispatchMessage(30, s);
							clearHudSelection();
						}
					}
				};

				if (Gdx.app.getType() == Application.ApplicationType.Android) {
					text.addListener(new FocusListener() {
						@Override
						public void keyboardFocusChanged(final FocusListener.FocusEvent event, final Actor actor, final boolean focused) {
							super.keyboardFocusChanged(event, actor, focused);
							if (focused) {
								dialog.setPosition(dialog.getX(), getViewport().getWorldHeight() - dialog.getHeight() * ScreenConfig.getDeviceScale());
							}
						}
					});
				}

				dialog.getContentTable().pad(5f);
				dialog.getContentTable().add("Text:");
				dialog.getContentTable().add(text).width(484f);
				dialog.button(" Cancel ", false);
				dialog.button(" Ok ", true);
				dialog.setModal(true);
				dialog.show(this);
				setKeyboardFocus(text);
				break;
			}
			// confirmDiscardChanges returns true only when it showed a dialog, whose Yes sends 9.
			// Otherwise 9 is sent here, so each path sends it at most once.
			case 11:
				final boolean changed = confirmDiscardChanges();
				if (changed == false) {
					MessageManager.getInstance().dispatchMessage(9);
				}
				break;
			}
		}
		updateMoreButtons();
	}

	/**
	 * Turns newlines into HTML line breaks (<BR>).
	 */
	private String toHtmlLineBreaks(String text) {
		// Copies the text one character at a time, writing "<BR>" for each '\n'; e.g. "a\nb" gives
		// "a<BR>b". Other characters, including '\r', pass through unchanged.
		final StringBuffer buffer = new StringBuffer();
		Character c;
		for (final char ch : text.toCharArray()) {
			c = Character.valueOf(ch);
			if (c == '\n') {
				buffer.append("<BR>");
			} else {
				buffer.append(c.charValue());
			}
		}
		return buffer.toString();
	}

	/**
	 * Crops a one-pixel border from each side of the loaded image and uses 10-pixel fixed edges on
	 * all four sides. Called once, from createTagButtons, and the texture is kept in
	 * backgroundTexture for dispose.
	 */
	protected NinePatch createPanelBackground() {
		backgroundTexture = new Texture(Gdx.files.internal("gfx/table_background.9.png"));
		return new NinePatch(new TextureRegion(backgroundTexture, 1, 1, backgroundTexture.getWidth() - 2, backgroundTexture.getHeight() - 2), 10, 10, 10, 10);
	}

	/**
	 * Returns whether or not changes have been made to the map one may wish to
	 * be saved.
	 * 
	 * @return If the map has changes.
	 */
	public boolean hasChanges() {
		// True after at least one setMapChanged(true) since the last setMapChanged(false).
		return changeDepth > 0;
	}

	/**
	 * Shows a dialog, warning the map has changes, asking whether the user
	 * wants to go back anyway.
	 * 
	 * @return Whether the dialog was shown.
	 */
	public boolean confirmDiscardChanges() {
		// With no changes, nothing is shown and the caller must act itself. When it returns true,
		// the outcome is deferred to the dialog, which sends 9 only on Yes.
		if (mapChanged == false) {
			return false;
		}
		final TipDialog dialog = new TipDialog("Warning", skin) {
			@Override
			protected void result(final Object object) {
				boolean b = (Boolean) object;
				if (b) {
					MessageManager.getInstance().dispatchMessage(9);
				}
			}
		};
		dialog.getContentTable().pad(5f);
		dialog.getContentTable().add("Map has changed.  Continue?");
		dialog.button(" No ", false);
		dialog.button(" Yes ", true);
		dialog.setModal(true);
		dialog.show(this);
		return true;
	}

	public void setAutoSaveVisible(final boolean b) {
		autoSaveSpinner.setVisible(b);
	}

	/**
	 * Example: three calls with true give changeDepth 3; one call with false resets it to 0 and
	 * clears mapChanged.
	 */
	public void setMapChanged(final boolean b) {
		mapChanged = b;
		if (mapChanged) {
			changeDepth++;
		} else {
			changeDepth = 0;
		}
	}

	public void setMapSize(final int columns, final int rows) {
		mapColumns = columns;
		mapRows = rows;
	}

	public void setMapName(final String mapName) {
		this.mapName = mapName;
	}

	@Override
	public void act(final float delta) {
		super.act(delta);

		if (autoSaveSpinner.isVisible()) {
			// Turns 5 degrees per frame rather than per second, so the speed follows the frame
			// rate: 300 degrees a second at 60 frames.
			autoSaveSpinner.setRotation(autoSaveSpinner.getRotation() - 5f);
		}
	}

	@Override
	public void buildUi() {
		// The skin must be loaded before createTagButtons, which builds skinned tables, and before
		// any dialog opens.
		skin = new Skin(Gdx.files.internal("skin" + File.separator + "uiskin.json"));
		createTagButtons();
		createHudButtons();

		// This screen handles only these three codes; handleMessage returns false for any other.
		MessageManager.getInstance().addListeners(this, 26, 27, 17);
	}

	@Override
	public void dispose() {
		super.dispose();

		// Each array and tool is checked for null so dispose also works if buildUi never ran.
		// Actors are cleared before the skin they draw with is disposed.
		if (hudButtons != null)
			for (int i = 0; i < hudButtons.length; i++) {
				if (hudButtons[i] != null)
					hudButtons[i].clear();
			}
		if (tagButtons != null)
			for (int i = 0; i < tagButtons.length; i++) {
				if (tagButtons[i] != null)
					tagButtons[i].clear();
			}

		if (trackTool != null)
			trackTool.clearCells();
		if (trainTool != null)
			trainTool.clearCells();
		if (vehicleTool != null)
			vehicleTool.clearCells();
		if (buildingTool != null)
			buildingTool.clearCells();
		if (roadTool != null)
			roadTool.clearCells();
		if (vegetationTool != null)
			vegetationTool.clearCells();
		if (shadowTool != null)
			shadowTool.clearCells();

		if (backgroundTexture != null)
			backgroundTexture.dispose();

		if (skin != null)
			skin.dispose();
	}

	@Override
	public boolean handleMessage(final Telegram msg) {
		boolean b = false;
		switch (msg.message) {
		case 26:
			// Messages 26 and 27 both pass their text to showToast, with 0 and 1 respectively as
			// the second argument.
			showToast((String) msg.extraInfo, 0);
			b = true;
			break;
		case 27:
			showToast((String) msg.extraInfo, 1);
			b = true;
			break;
		// The World Manager dialog sends 19 for shadows or 18 for terrain; unlike the world
		// generator, its 18 carries no level values. Cancel sends nothing.
		case 17:
			final TipDialog dialog = new TipDialog("World Manager", skin) {
				@Override
				protected void result(final Object object) {
					final String cmd = (String) object;
					if (cmd.equals("shadows")) {
						MessageManager.getInstance().dispatchMessage(19);
					} else if (cmd.equals("terrain")) {
						MessageManager.getInstance().dispatchMessage(18);
					}
				}
			};

			dialog.getContentTable().pad(5f);
			dialog.getContentTable().add("Select an option");
			dialog.button(" Create shadows ", "shadows");
			dialog.button(" Create Terrain ", "terrain");
			dialog.getContentTable().row();
			dialog.button(" Cancel ", "cancel");
			dialog.setModal(true);
			dialog.show(this);
			b = true;
			break;
		}
		return b;
	}

	/**
	 * Unchecks every HUD button, including pan/zoom, without changing panZoomEnabled. The eraser
	 * test runs on each pass, so if the eraser was checked, 0 is dispatched for i = 0 and again
	 * for i = 1, and not after it is unchecked.
	 */
	public void clearHudSelection() {
		final int n = hudButtons.length;
		Button button;
		for (int i = 0; i < n; i++) {
			button = hudButtons[i];
			if (hudButtons[1].isChecked()) {
				MessageManager.getInstance().dispatchMessage(0);
			}
			button.setChecked(false);
		}
		updateMoreButtons();
	}

	/**
	 * Clears only the vegetation tool's selection, leaving the other tools and HUD buttons as they
	 * are.
	 */
	public void resetVegetationTool() {
		vegetationTool.uncheckAll();
	}
}
