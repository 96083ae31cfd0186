/*
 * Main-menu stage that builds and shows the modal dialogs: importing a map from the clipboard,
 * deleting or exporting saved .tmx maps, picking a map to play, editing settings, and help with a
 * what's-new page. buildUi loads the shared skin used by every dialog, so it must run before any
 * show method, and dispose releases that skin. Map lists come from .tmx files in local storage
 * through TmxMapIo, and clipboard access goes through the GameManager singleton. The settings
 * dialog loads a Preferences store into widgets and hands them to SettingsDialog for saving. It
 * then wires the small listener classes of this package to keep value labels and the map size
 * fields in step.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.BaseStage;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.TipDialog;
import au.syvedor.traintracks2.ui.ScreenConfig;
import au.syvedor.traintracks2.ui.ScreenType;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class MainMenu extends BaseStage {

    /**
     * Skin for every widget built here. It stays null until buildUi runs, hence the null check in
     * dispose.
     */
    private Skin skin2;

    /**
     * Construction only passes through to BaseStage; the skin is loaded later in buildUi.
     */
    public MainMenu(Viewport viewport, SpriteBatch spriteBatch, MenuScreen screen) {
        super(viewport, spriteBatch, screen);
    }

    /**
     * Formats with at most one decimal and no trailing zero, using the default locale's separator.
     * For example, 1.5 gives "1.5" and 1.0 gives "1". Used for the hold-time label both here and
     * in HoldTimeLabelListener.
     */
    final String formatDecimal(float number) {
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(number);
    }

    @Override
    public void buildUi() {
        // The path is built with File.separator under the internal assets root.
        skin2 = new Skin(Gdx.files.internal("skin" + File.separator + "uiskin.json"));
        // Linear filtering on the default font's texture smooths the glyphs when text is drawn at
        // a scale other than 1.
        Texture tex = skin2.getFont("default-font").getRegion().getTexture();
        tex.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }

    @Override
    public void dispose() {
        // The base stage is disposed first, then the skin if buildUi ever created it.
        super.dispose();
        if (skin2 != null) {
            skin2.dispose();
        }
    }

    /**
     * Asks for a map name and, on Ok, decodes the map text held in the device clipboard and saves
     * it under that name through TmxMapIo.
     */
    public void showImportDialog() {
        final TextField nameField = new TextField("", skin2);
        // Typing is limited to letters, digits and space. Character.isLetterOrDigit also accepts
        // letters and digits outside a-z and 0-9, so the name is checked again on Ok.
        nameField.setTextFieldFilter(new TextField.TextFieldFilter() {
            @Override
            public boolean acceptChar(TextField textField, char c) {
                if (Character.isLetterOrDigit(c) || c == ' ')
                    return true;
                else
                    return false;
            }
        });

        final TipDialog importDialog = new TipDialog("Import Map", skin2) {
            @Override
            protected void result(Object object) {
                // The buttons pass Boolean objects: false for Cancel, true for Ok.
                boolean chosen = (Boolean)object;
                // On Android the on-screen keyboard is hidden for both buttons, before any check
                // runs.
                if (Gdx.app.getType() == Application.ApplicationType.Android) {
                    Gdx.input.setOnscreenKeyboardVisible(false);
                }
                if (chosen) {
                    String name = nameField.getText();
                    // Checks run in order: empty name, invalid characters, clipboard null,
                    // clipboard empty, then the write. Empty name, invalid name and an unreachable
                    // clipboard call cancel(). An empty clipboard and both write outcomes do not.
                    if (name.length() == 0) {
                        showToast("Name cannot be empty.", 0);
                        cancel();
                    } else if (!TmxMapIo.isAlphanumericName(name)) {
                        showToast("Name can only contain a-z, 0-9, and space.", 0);
                        cancel();
                    } else {
                        // A null result is reported as no clipboard access, while an empty string
                        // is reported as an empty clipboard.
                        String code = GameManager.getInstance().getClipboardText();
                        if (code != null) {
                            if (code.length() > 0) {
                                // A false return means the clipboard text could not be turned into
                                // a supported map file.
                                boolean success = TmxMapIo.writeDecodedMap(name, code);
                                if (success) {
                                    showToast("Map saved", 0);
                                } else {
                                    showToast("Unsupported map. Please import maps created by TrainTracks IIR.", 0);
                                }
                            } else {
                                showToast("Clipboard is empty. Please check the clipboard and try again.", 0);
                            }
                        } else {
                            showToast("Unable to connect to device clipboard.", 0);
                            cancel();
                        }
                    }
                }
            }
        };

        // On Android, focusing the name field moves the dialog so its y is the world height minus
        // its scaled height, keeping x. For example, a world height of 720, a dialog height of 200
        // and a scale of 1.5 put y at 420.
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            nameField.addListener(new FocusListener() {
                @Override
                public void keyboardFocusChanged(FocusListener.FocusEvent event, Actor actor, boolean focused) {
                    super.keyboardFocusChanged(event, actor, focused);
                    if (focused) {
                        importDialog.setPosition(importDialog.getX(), getViewport().getWorldHeight() - importDialog.getHeight() * ScreenConfig.getDeviceScale());
                    }
                }
            });
        }

        // Content is two instruction lines spanning both columns, then the "Map Name:" label
        // beside a 256-wide field.
        importDialog.getContentTable().pad(5f);
        importDialog.getContentTable().add("Make sure the map has been copied to the").align(Align.left).colspan(2);
        importDialog.getContentTable().row();
        importDialog.getContentTable().add("device clipboard before attempting to import").align(Align.left).colspan(2);
        importDialog.getContentTable().row();
        importDialog.getContentTable().add("Map Name:");
        importDialog.getContentTable().add(nameField).width(256);
        // Cancel is added before Ok, so it sits on the left. Their objects false and true drive
        // the result handler above.
        importDialog.button(" Cancel ", false);
        importDialog.button(" Ok ", true);

        // Modal, so the menu behind cannot be used while the dialog is open.
        importDialog.setModal(true);
        // Keyboard focus is set after show so typing goes straight into the name field.
        importDialog.show(this);
        // Focus is set after show, which takes it for the dialog, so typing goes straight into
        // the field.
        setKeyboardFocus(nameField);
    }

    /**
     * Lists local .tmx maps with one checkbox each and deletes every checked map on Ok.
     */
    public void showDeleteDialog() {
        FileHandle files = Gdx.files.local("");
        FileHandle tmxFiles[] = files.list(".tmx");
        final ArrayList<String> mapNames = TmxMapIo.listFileNames(tmxFiles, false);

        // Filled while the rows are built below, and read later by the result handler when Ok is
        // chosen.
        final Array<CheckBox> checkBoxes = new Array<CheckBox>();

        final TipDialog deleteDialog = new TipDialog("Select Map(s) to delete", skin2) {
            @Override
            protected void result(Object object) {
                boolean selected = (Boolean) object;
                if (selected) {
                    int count = 0;
                    for (CheckBox checkBox : checkBoxes) {
                        if (checkBox.isChecked()) {
                            // The checkbox name holds the map name without its extension, such as
                            // "Hill Line", so ".tmx" is added back to reach the local file.
                            String name = checkBox.getName();
                            name += ".tmx";
                            FileHandle file = Gdx.files.local(name);
                            file.delete();
                            count++;
                        }
                    }
                    // A toast appears only if at least one box was checked; Cancel deletes
                    // nothing.
                    if (count > 0)
                        showToast("Deleted selected map(s).", 0);
                }
            }
        };

        Table table = new Table(skin2);
        table.align(Align.topLeft);
        for (int i=0; i<mapNames.size(); i++) {
            String name = mapNames.get(i);
            // The short name is everything before the first ".tmx", so "Hill Line.tmx" gives "Hill
            // Line".
            int end = name.indexOf(".tmx");
            String shortName = name.substring(0, end);
            CheckBox checkBox = new CheckBox("", skin2);
            // Storing the short name on the checkbox lets the result handler find the file without
            // a separate index.
            checkBox.setName(shortName);
            checkBoxes.add(checkBox);
            // Each row is a checkbox, a two-space spacer and the short name, all left-aligned from
            // the top-left of the table.
            table.add(checkBox).align(Align.left);
            table.add("  ");
            table.add(shortName).align(Align.left);
            table.row();
        }

        // Scrolling is vertical only and the bars are always shown. The pane gets a fixed 312 x
        // 300 cell in the dialog.
        final ScrollPane pane = new ScrollPane(table, skin2);
        pane.setScrollingDisabled(true, false);
        pane.setFadeScrollBars(false);
        pane.pack();
        pane.layout();

        deleteDialog.getContentTable().add(pane).width(312).height(300);
        deleteDialog.button(" Cancel ", false);
        deleteDialog.button(" Ok ", true);
        deleteDialog.setModal(true);
        deleteDialog.show(this);
    }

    /**
     * Lists local maps as clickable labels. Clicking one copies its compressed text to the device
     * clipboard and closes the dialog.
     */
    public void showExportDialog() {
        FileHandle files = Gdx.files.local("");
        FileHandle tmxFiles[] = files.list(".tmx");
        final ArrayList<String> mapNames = TmxMapIo.listFileNames(tmxFiles, true);
        final TipDialog exportDialog = new TipDialog("Select a Map to export", skin2) {
            // The result handler is empty: Cancel just closes, and the work happens in the label
            // click handlers.
            @Override
            protected void result(Object object) {}
        };
        Table table = new Table(skin2);
        table.align(Align.topLeft);
        table.pad(5f);
        for (int i=0; i<mapNames.size(); i++) {
            String name = mapNames.get(i);
            int end = name.indexOf(".tmx");
            String shortName = name.substring(0, end);
            Label label = new Label(shortName, skin2);
            label.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    // The event target is the clicked label, so its text is the map's short name
                    // passed to readCompressedMap.
                    Label label = (Label)event.getTarget();
                    String mapName = label.getText().toString();
                    String code = TmxMapIo.readCompressedMap(mapName);
                    // copyText's boolean chooses which toast appears. The dialog is removed first
                    // in both cases.
                    boolean copied = GameManager.getInstance().copyText(code);
                    exportDialog.remove();
                    if (copied) {
                        showToast("Map exported to device clipboard.", 0);
                    }
                    else {
                        showToast("Unable to connect to device clipboard.", 0);
                    }
                }
            });
            table.add(label).align(Align.left);
            table.row();
            // A 10-high blank row after each label spaces the entries apart.
            table.add(" ").height(10);
            table.row();
        }

        final ScrollPane pane = new ScrollPane(table, skin2);
        pane.setScrollingDisabled(true, false);
        pane.setFadeScrollBars(false);
        pane.pack();
        pane.layout();

        // Same fixed 312 x 300 scrolling area as the delete dialog, with only a Cancel button.
        exportDialog.getContentTable().add(pane).width(312).height(300);
        exportDialog.button(" Cancel ", false);
        exportDialog.setModal(true);
        exportDialog.show(this);
    }

    /**
     * Lists local maps as labels. Clicking one switches to the play screen with that map name.
     */
    public void showPlayDialog() {
        FileHandle files = Gdx.files.local("");
        FileHandle tmxFiles[] = files.list(".tmx");
        final ArrayList<String> mapNames = TmxMapIo.listFileNames(tmxFiles, true);

        Table table = new Table(skin2);
        table.align(Align.topLeft);
        table.pad(5f);

        for (int i=0; i<mapNames.size(); i++) {
            String name = mapNames.get(i);
            int end = name.indexOf(".tmx");
            String shortName = name.substring(0, end);
            Label label = new Label(shortName, skin2);
            label.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    Label label = (Label)event.getTarget();
                    String mapName = label.getText().toString();
                    // The label text, which is the file name without .tmx, is passed as the map to
                    // open on the PLAY screen.
                    GameManager.getInstance().switchScreen(ScreenType.PLAY, mapName);
                }
            });

            table.add(label).align(Align.left);
            table.row();
            table.add(" ").height(10);
            table.row();
        }

        final ScrollPane pane = new ScrollPane(table, skin2);
        pane.setScrollingDisabled(true, false);
        pane.setFadeScrollBars(false);
        pane.pack();
        pane.layout();

        // Built after the list because no click handler refers to it. Cancel only closes it.
        final TipDialog playDialog = new TipDialog("Select a Map to play", skin2) {
            @Override
            protected void result(Object object) {

            }
        };

        playDialog.getContentTable().add(pane).width(312).height(300);
        playDialog.button(" Cancel ", false);
        playDialog.setModal(true);
        playDialog.show(this);
    }

    /**
     * Builds the settings form. Each widget is created holding its current stored value and handed
     * to SettingsDialog for saving. The widgets are laid out in sections inside a scrolling table,
     * then wired to listeners that refresh value labels and step the map size fields.
     */
    public void showSettingsDialog() {
        // This is the same store SettingsDialog writes to, so keys read here must match the keys
        // written there.
        final Preferences preferences = Gdx.app.getPreferences("tt2_properties");

        CheckBox soundBox = new CheckBox("", skin2);
        // Keys read without a default give false, 0 or 0.0 when missing. Others name their own
        // default; tips, train sound and the AI toggles all default to on.
        soundBox.setChecked(preferences.getBoolean("sound"));

        // Range 0 to 100 percent in whole steps; a missing key gives 0.
        Slider effectsVolumeSlider = new Slider(0, 100, 1, false, skin2);
        int effectsVolume = preferences.getInteger("effects_volume");
        effectsVolumeSlider.setValue(effectsVolume);

        // Range 0 to 200, shown by its label as seconds after dividing by 100.
        Slider holdTimeSlider = new Slider(0, 200, 1, false, skin2);
        float holdTime = preferences.getFloat("hold_time");
        holdTimeSlider.setValue(holdTime);

        // Fields start with the stored size as text. A missing key gives "0", which the save
        // clamps up to the screen minimum, such as 40 columns on a 1280-wide screen.
        TextField colsField = new TextField(""+preferences.getInteger("cols"), skin2);
        colsField.setTextFieldFilter(new ColsDigitFilter(this));
        TextField rowsField = new TextField(""+preferences.getInteger("rows"), skin2);
        rowsField.setTextFieldFilter(new RowsDigitFilter(this));

        CheckBox collisionBox = new CheckBox("", skin2);
        collisionBox.setChecked(preferences.getBoolean("collision_detection"));

        Slider couplingSpeedSlider = new Slider(0, 100, 1, false, skin2);
        float couplingSpeed = preferences.getFloat("couple_speed");
        couplingSpeedSlider.setValue(couplingSpeed);

        CheckBox cloudsBox = new CheckBox("", skin2);
        cloudsBox.setChecked(preferences.getBoolean("show_clouds"));

        CheckBox boomgateBox = new CheckBox("", skin2);
        boomgateBox.setChecked(preferences.getBoolean("auto_boomgates"));

        CheckBox buildTipsBox = new CheckBox("", skin2);
        buildTipsBox.setChecked(preferences.getBoolean("show_build_tips", true));

        CheckBox playTipsBox = new CheckBox("", skin2);
        playTipsBox.setChecked(preferences.getBoolean("show_play_tips", true));

        CheckBox trainSoundBox = new CheckBox("", skin2);
        trainSoundBox.setChecked(preferences.getBoolean("train_sound", true));

        CheckBox aiPeopleBox = new CheckBox("", skin2);
        aiPeopleBox.setChecked(preferences.getBoolean("ai_people", true));

        // Range 0.5 to 10 in steps of 0.5, with a default of 2.5.
        Slider aiPeopleRateSlider = new Slider(0.5f, 10f, 0.5f, false, skin2);
        float peopleRate = preferences.getFloat("ai_people_rate", 2.5f);
        aiPeopleRateSlider.setValue(peopleRate);

        CheckBox aiCarHornBox = new CheckBox("", skin2);
        aiCarHornBox.setChecked(preferences.getBoolean("ai_car_horn", true));

        final CheckBox dayRadio = new CheckBox("day", skin2, "radio");
        final CheckBox dayNightRadio = new CheckBox("day & night", skin2, "radio");
        final CheckBox nightRadio = new CheckBox("night", skin2, "radio");

        // 0 means day, 1 day & night and 2 night. Any other stored number checks none of the three
        // here.
        int mode = preferences.getInteger("ai_day_night", 0);

        if (mode == 0) {
            dayRadio.setChecked(true);
        }
        if (mode == 1) {
            dayNightRadio.setChecked(true);
        }
        if (mode == 2) {
            nightRadio.setChecked(true);
        }

        if (dayNightRadio.isChecked()) {
            dayRadio.setChecked(false);
        }

        // Minutes from 5 to 60, defaulting to 30.
        Slider aiDayNightTimeSlider = new Slider(5, 60, 1, false, skin2);
        int dayNightTime = preferences.getInteger("ai_day_night_time", 30);
        aiDayNightTimeSlider.setValue(dayNightTime);

        // Seconds from 10 to 300, defaulting to 10.
        Slider aiDayNightTransitionSlider = new Slider(10, 300, 1, false, skin2);
        int dayNightTransition = preferences.getInteger("ai_day_night_transition_time", 10);
        aiDayNightTransitionSlider.setValue(dayNightTransition);

        CheckBox aiTrainsBox = new CheckBox("", skin2);
        aiTrainsBox.setChecked(preferences.getBoolean("ai_trains", true));

        CheckBox aiEventManagerBox = new CheckBox("", skin2);
        aiEventManagerBox.setChecked(preferences.getBoolean("ai_event_mgr", true));

        CheckBox aiPhysicsBox = new CheckBox("", skin2);
        aiPhysicsBox.setChecked(preferences.getBoolean("ai_physics", true));

        final CheckBox offScaleRadio = new CheckBox("Off", skin2, "radio");
        final CheckBox halfScaleRadio = new CheckBox("50%", skin2, "radio");
        final CheckBox fullScaleRadio = new CheckBox("100%", skin2, "radio");
        final CheckBox oneAndQuarterScaleRadio = new CheckBox("125%", skin2, "radio");
        final CheckBox oneAndHalfScaleRadio = new CheckBox("150%", skin2, "radio");
        final CheckBox doubleScaleRadio = new CheckBox("200%", skin2, "radio");

        // Exact float comparisons work because the stored values 0, 0.5, 1, 1.25, 1.5 and 2 are
        // exactly representable. A missing key gives 0, which checks Off, while an unlisted value
        // checks no radio.
        float scale = preferences.getFloat("device_scale", 0);
        if (scale == 0f) {
            offScaleRadio.setChecked(true);
        }
        else if (scale == 0.5f) {
            halfScaleRadio.setChecked(true);
        }
        else if (scale == 1.0f) {
            fullScaleRadio.setChecked(true);
        }
        else if (scale == 1.25f) {
            oneAndQuarterScaleRadio.setChecked(true);
        }
        else if (scale == 1.5f) {
            oneAndHalfScaleRadio.setChecked(true);
        }
        else if (scale == 2.0f) {
            doubleScaleRadio.setChecked(true);
        }

        // Seconds from 0 to 20, defaulting to 6.
        Slider trafficLightSlider = new Slider(0, 20, 1, false, skin2);

        float trafficLightTime = preferences.getFloat("ai_traffic_lights", 6f);
        trafficLightSlider.setValue(trafficLightTime);

        // Seconds from 30 to 300, defaulting to 60.
        final Slider autoSaveTimerSlider = new Slider(30f, 300f, 1f, false, skin2);

        int autoSaveTimer = preferences.getInteger("autosave_timer", 60);
        autoSaveTimerSlider.setValue(autoSaveTimer);

        // Created before the layout so the link listeners and the Android focus listeners can
        // refer to it. The dialog keeps every widget and reads them all back in its result
        // handler.
        final TipDialog settingsDialog = new SettingsDialog(this, "Game Settings", skin2,
                colsField, rowsField, preferences, holdTimeSlider,
                soundBox, effectsVolumeSlider, collisionBox, cloudsBox, boomgateBox,
                couplingSpeedSlider, buildTipsBox, playTipsBox, trainSoundBox,
                aiPeopleBox, aiPeopleRateSlider, aiCarHornBox, dayRadio, dayNightRadio, nightRadio,
                aiDayNightTimeSlider, aiDayNightTransitionSlider, aiTrainsBox, aiEventManagerBox, aiPhysicsBox,
                offScaleRadio, halfScaleRadio, fullScaleRadio, oneAndQuarterScaleRadio, oneAndHalfScaleRadio, doubleScaleRadio,
                trafficLightSlider, autoSaveTimerSlider);

        // Each row puts its label in the first column. Sliders span the other four columns and
        // fill them, lining up with the five cells of the size rows.
        Table table = new Table(skin2);
        table.pad(5);

        Label audioLabel = new Label("AUDIO", skin2);
        // Section headings are cyan labels on their own row.
        audioLabel.setColor(Color.CYAN);

        table.add(audioLabel).align(Align.left);
        table.row();
        Label soundLabel = new Label("Sound", skin2);
        table.add(soundLabel).align(Align.left);
        table.add(soundBox).align(Align.left);
        table.row();

        Label trainSoundLabel = new Label("Locomotive sound effects", skin2);
        table.add(trainSoundLabel).align(Align.left);
        table.add(trainSoundBox).align(Align.left);
        table.row();

        // Each value label starts with the same text its change listener writes, so the two agree
        // before and after the first move.
        Label effectsVolumeLabel = new Label("Effects Volume ("+(int)effectsVolumeSlider.getValue()+"%)", skin2);

        table.add(effectsVolumeLabel).align(Align.left);
        table.add(effectsVolumeSlider).colspan(4).fillX();
        table.row();

        Label mapEditorLabel = new Label("MAP EDITOR DEFAULTS", skin2);
        mapEditorLabel.setColor(Color.CYAN);
        table.add(mapEditorLabel).align(Align.left);
        table.row();

        // Hold time is shown as seconds, so a slider value of 150 reads "1.5s".
        Label quickRotateLabel = new Label("Hold time for rotating ("+formatDecimal(holdTimeSlider.getValue()/100f)+"s)", skin2);

        table.add(quickRotateLabel).align(Align.left);
        table.add(holdTimeSlider).colspan(4).fillX();
        table.row();

        // Minus, field, plus and Reset fill the four cells to the right of the label. Their
        // listeners are attached after show.
        TextButton colsPlusButton = new TextButton("+", skin2);
        TextButton colsMinusButton = new TextButton("-", skin2);
        TextButton colsResetButton = new TextButton("Reset", skin2);
        table.add(new Label("New map start columns", skin2)).align(Align.left);
        table.add(colsMinusButton).align(Align.left);
        table.add(colsField).align(Align.left).fillX();
        table.add(colsPlusButton);
        table.add(colsResetButton);
        table.row();

        TextButton rowsPlusButton = new TextButton("+", skin2);
        TextButton rowsMinusButton = new TextButton("-", skin2);
        TextButton rowsResetButton = new TextButton("Reset", skin2);
        table.add(new Label("New map start rows", skin2)).align(Align.left);
        table.add(rowsMinusButton).align(Align.left);
        table.add(rowsField).align(Align.left).fillX();
        table.add(rowsPlusButton);
        table.add(rowsResetButton);
        table.row();

        Label note = new Label("Note: your device may not be able to support large maps. If TrainTracks II stops, make the\nmap smaller and try again.", skin2);
        note.setWrap(true);

        // Wrapped notes get a fixed width of 900 across all five columns, giving the wrap a width
        // to break at.
        table.add(note).width(900).colspan(5).align(Align.left);
        table.row();

        Label autoSaveTimerLabel = new Label("Auto-save timer ("+(int)autoSaveTimerSlider.getValue()+"s)", skin2);

        table.add(autoSaveTimerLabel).align(Align.left);
        table.add(autoSaveTimerSlider).colspan(4).fillX();
        table.row();

        Label buildTipsLabel = new Label("Show Tips", skin2);
        table.add(buildTipsLabel).align(Align.left);
        table.add(buildTipsBox).align(Align.left);
        // A blank 10-high cell adds spacing before the next section.
        table.add(" ").height(10);
        table.row();

        Label playGameLabel = new Label("PLAY DEFAULTS", skin2);
        playGameLabel.setColor(Color.CYAN);
        table.add(playGameLabel).align(Align.left);
        table.row();

        Label collisionDetectionLabel = new Label("Collision detection", skin2);
        table.add(collisionDetectionLabel).align(Align.left);
        table.add(collisionBox).align(Align.left);
        table.row();

        Label couplingSpeedLabel = new Label("Max speed for carriage coupling  \nPercentage of max speed ("+(int)couplingSpeedSlider.getValue()+"%)", skin2);

        table.add(couplingSpeedLabel).align(Align.left);
        table.add(couplingSpeedSlider).colspan(4).fillX();
        table.row();

        Label cloudsLabel = new Label("Cloud effects", skin2);
        table.add(cloudsLabel).align(Align.left);
        table.add(cloudsBox).align(Align.left);
        table.row();

        Label boomgateLabel = new Label("Automatic boom gates", skin2);
        table.add(boomgateLabel).align(Align.left);
        table.add(boomgateBox).align(Align.left);
        table.row();

        Label tipsLabel = new Label("Show Tips", skin2);
        table.add(tipsLabel).align(Align.left);
        table.add(playTipsBox).align(Align.left);
        table.row();

        Label aiLabel = new Label("AI FUNCTIONS", skin2);
        aiLabel.setColor(Color.CYAN);
        table.add(aiLabel).align(Align.left);
        table.row();

        Label aiPeopleLabel = new Label("People on Platforms", skin2);
        table.add(aiPeopleLabel).align(Align.left);
        table.add(aiPeopleBox).align(Align.left);
        table.row();

        // This label shows the float as is, such as "2.5s" or "3.0s", unlike the int-cast labels.
        Label aiPeopleRateLabel = new Label("People arrival interval ("+aiPeopleRateSlider.getValue()+"s)", skin2);

        table.add(aiPeopleRateLabel).align(Align.left);
        table.add(aiPeopleRateSlider).colspan(4).fillX();
        table.row();

        Label aiCarHornLabel = new Label("Cars sound horn at boom gates", skin2);
        table.add(aiCarHornLabel).align(Align.left);
        table.add(aiCarHornBox).align(Align.left);
        table.row();

        Label aiTrainsLabel = new Label("AI controlled trains", skin2);
        table.add(aiTrainsLabel).align(Align.left);
        table.add(aiTrainsBox).align(Align.left);
        table.row();

        Label aiEventManagerLabel = new Label("Event manager", skin2);
        table.add(aiEventManagerLabel).align(Align.left);
        table.add(aiEventManagerBox).align(Align.left);
        table.row();

        Label aiDayNightLabel = new Label("Day & night cycle", skin2);
        table.add(aiDayNightLabel).align(Align.left);

        // Building the group links the three radios so at most one stays checked. The variable is
        // not used again, because each radio holds the link.
        ButtonGroup<CheckBox> group = new ButtonGroup<CheckBox>( new CheckBox[] {dayNightRadio,dayRadio,nightRadio} );

        Table tempTable = new Table(skin2);
        tempTable.add(dayRadio).align(Align.left);
        tempTable.add(dayNightRadio).align(Align.left);
        tempTable.add(nightRadio).align(Align.left);
        // The radios share one nested table, so together they fill the four cells after the label.
        table.add(tempTable).colspan(4).align(Align.left);
        table.row();

        Label aiDayNightTimeLabel = new Label("Day & night time ("+(int)aiDayNightTimeSlider.getValue()+"min)", skin2);

        table.add(aiDayNightTimeLabel).align(Align.left);
        table.add(aiDayNightTimeSlider).colspan(4).fillX();
        table.row();

        Label aiDayNightTransitionLabel = new Label("Day & night transition ("+(int)aiDayNightTransitionSlider.getValue()+"s)", skin2);

        table.add(aiDayNightTransitionLabel).align(Align.left);
        table.add(aiDayNightTransitionSlider).colspan(4).fillX();
        table.row();
        table.row();

        Label aiPhysicsLabel = new Label("Locomotive physics", skin2);
        table.add(aiPhysicsLabel).align(Align.left);
        table.add(aiPhysicsBox).align(Align.left);
        table.row();
        table.row();

        Label aiTrafficLightsLabel = new Label("Traffic lights duration ("+(int)trafficLightSlider.getValue()+"s)", skin2);

        table.add(aiTrafficLightsLabel).align(Align.left);
        table.add(trafficLightSlider).colspan(4).fillX();
        table.row();
        table.row();

        Label infoLabel = new Label("DEVICE INFORMATION", skin2);
        infoLabel.setColor(Color.CYAN);
        table.add(infoLabel).align(Align.left);
        table.row();
        table.add(" ").height(10);
        table.row();

        Label deviceLabel = new Label("Device", skin2);
        table.add(deviceLabel).align(Align.left);
        // Pixel size, density and current device scale are read once, when the dialog is built.
        String s = Gdx.graphics.getWidth() + " x " + Gdx.graphics.getHeight() + ", DPI: " + Gdx.graphics.getDensity() + ", scale: "+ScreenConfig.getDeviceScale();
        Label deviceInfoLabel = new Label(s, skin2);

        table.add(deviceInfoLabel).colspan(4).align(Align.left);
        table.row();

        Label overrideLabel = new Label("Override scale", skin2);
        table.add(overrideLabel).align(Align.left);

        // Same single-choice grouping for the six scale radios.
        ButtonGroup<CheckBox> scaleGroup = new ButtonGroup<CheckBox>( new CheckBox[] {offScaleRadio,halfScaleRadio,fullScaleRadio,oneAndQuarterScaleRadio,oneAndHalfScaleRadio,doubleScaleRadio} );

        Table tempTable2 = new Table(skin2);
        tempTable2.add(offScaleRadio).align(Align.left);
        tempTable2.add(halfScaleRadio).align(Align.left);
        tempTable2.add(fullScaleRadio).align(Align.left);
        tempTable2.add(oneAndQuarterScaleRadio).align(Align.left);
        tempTable2.add(oneAndHalfScaleRadio).align(Align.left);
        tempTable2.add(doubleScaleRadio).align(Align.left);
        // As with the day/night radios, one nested table spans the four value columns.
        table.add(tempTable2).colspan(4).align(Align.left);
        table.row();

        Label noteScaleLabel = new Label("Note: TrainTracks II must be restarted for change to take affect. Use caution with this setting.", skin2);
        noteScaleLabel.setWrap(true);
        table.add(noteScaleLabel).width(900).colspan(5).align(Align.left);
        table.row();
        table.add(" ").height(10);
        table.row();

        Label supportLabel = new Label("SUPPORT US", skin2);
        supportLabel.setColor(Color.CYAN);
        table.add(supportLabel).align(Align.left);
        table.row();
        table.add(" ").height(10);
        table.row();

        // Plain labels that GooglePlayListener and WebsiteListener, attached below, make
        // clickable.
        Label googlePlayLabel = new Label("Rate us in Google Play", skin2);
        table.add(googlePlayLabel).align(Align.left);
        table.row();
        table.add(" ").height(10);
        table.row();

        Label websiteLabel = new Label("Visit Acme Studio", skin2);
        table.add(websiteLabel).align(Align.left);

        // The whole form scrolls vertically inside a cell 300 high.
        final ScrollPane pane = new ScrollPane(table, skin2);
        pane.setScrollingDisabled(true, false);
        pane.setFadeScrollBars(false);
        pane.pack();
        pane.layout();

        settingsDialog.getContentTable().add(pane).height(300);
        settingsDialog.getContentTable().row();
        settingsDialog.button(" Cancel ", false);
        settingsDialog.button(" Ok ", true);
        settingsDialog.setModal(true);
        // pack sizes the dialog to its content before it is shown.
        settingsDialog.pack();
        settingsDialog.show(this);

        // Listeners are attached after show. The labels already hold their initial text, so they
        // only react to later changes.
        couplingSpeedSlider.addListener(new CouplingSpeedLabelListener(this, couplingSpeedLabel, couplingSpeedSlider));
        effectsVolumeSlider.addListener(new EffectsVolumeLabelListener(this, effectsVolumeLabel, effectsVolumeSlider));
        holdTimeSlider.addListener(new HoldTimeLabelListener(this, quickRotateLabel, holdTimeSlider));

        // Reset, plus and minus each change only the field text. The size is clamped and saved in
        // SettingsDialog.
        colsResetButton.addListener(new ColsResetListener(this, colsField)); // cols
        colsPlusButton.addListener(new ColsIncrementListener(this, colsField));
        colsMinusButton.addListener(new ColsDecrementListener(this, colsField));

        rowsResetButton.addListener(new RowsResetListener(this, rowsField)); // rows
        rowsPlusButton.addListener(new RowsIncrementListener(this, rowsField));
        rowsMinusButton.addListener(new RowsDecrementListener(this, rowsField));

        // Both links remove the settings dialog directly, so unsaved changes are dropped.
        googlePlayLabel.addListener(new GooglePlayListener(this, settingsDialog));
        websiteLabel.addListener(new WebsiteListener(this, settingsDialog));
        aiPeopleRateSlider.addListener(new PeopleArrivalLabelListener(this, aiPeopleRateLabel, aiPeopleRateSlider));
        aiDayNightTimeSlider.addListener(new DayNightTimeLabelListener(this, aiDayNightTimeLabel, aiDayNightTimeSlider));
        aiDayNightTransitionSlider.addListener(new DayNightTransitionLabelListener(this, aiDayNightTransitionLabel, aiDayNightTransitionSlider));
        trafficLightSlider.addListener(new TrafficLightsLabelListener(this, aiTrafficLightsLabel, trafficLightSlider));
        autoSaveTimerSlider.addListener(new AutosaveLabelListener(this, autoSaveTimerLabel, autoSaveTimerSlider));

        // Only on Android do the size fields move the dialog when they gain focus.
        if(Gdx.app.getType() == Application.ApplicationType.Android) {
            colsField.addListener(new ColsKeyboardFocusListener(this, settingsDialog));
            rowsField.addListener(new RowsKeyboardFocusListener(this, settingsDialog));
        }
    }

    /**
     * Explains each menu button beside its icon. The "What's new?" button leads on to the
     * what's-new dialog.
     */
    public void showHelpDialog() {

        final TipDialog helpDialog = new TipDialog("Help", skin2) {
            @Override
            protected void result(Object object) {
                // false comes from "What's new?" and true from Ok, which just closes.
                boolean reset = (Boolean) object;
                if (!reset) {
                    showWhatsNewDialog();
                }
            }
        };

        Table table = new Table(skin2);
        table.align(Align.left);
        table.pad(5f);

        Label note1 = new Label("Remember model trains? TrainTracks II is your very own virtual train set! To get started choose from the following:", skin2);
        note1.setWrap(true);
        // Full-width notes span all three columns at 522.
        table.add(note1).width(522).colspan(3).align(Align.left);
        table.row();
        table.add(" ").height(10);
        table.row();

        Label buildHelp = new Label("Select to build your track layout, design your roads, position trains and traffic, place buildings, trees, rivers and more. Checkout the movie in the Play Store and tips for guidence.", skin2);
        buildHelp.setWrap(true);
        // Icons come from findRegion by name. Each button is disabled so it serves as a picture,
        // not a control.
        Button buildButton = new ImageButton(new TextureRegionDrawable(findRegion("menu_build")));
        buildButton.setDisabled(true);
        // Rows are an 80 x 80 icon, a 10-wide spacer and 432-wide text, adding up to the 522 width
        // of the notes and the pane.
        table.add(buildButton).width(80).height(80);
        table.add(" ").width(10);
        table.add(buildHelp).width(432).align(Align.left);
        table.row();

        Label playHelp = new Label("Select to bring your map to life. Checkout the movie in the Play Store and tips for guidence.", skin2);
        playHelp.setWrap(true);
        Button playButton = new ImageButton(new TextureRegionDrawable(findRegion("menu_play")));
        playButton.setDisabled(true);
        table.add(playButton).width(80).height(80);
        table.add(" ").width(10);
        table.add(playHelp).width(432).align(Align.left);
        table.row();

        Label toolsHelp = new Label("Select to show tools menu. This menu has the following options...", skin2);
        toolsHelp.setWrap(true);
        Button toolsButton = new ImageButton(new TextureRegionDrawable(findRegion("menu_tools")));
        toolsButton.setDisabled(true);
        table.add(toolsButton).width(80).height(80);
        table.add(" ").width(10);
        table.add(toolsHelp).width(432).align(Align.left);
        table.row();

        Label exportHelp = new Label("Select to export maps to the device clipboard. Once in the clipboard you can share with friends by pasting it into an email.", skin2);
        exportHelp.setWrap(true);
        Button exportButton = new ImageButton(new TextureRegionDrawable(findRegion("menu_export")));
        exportButton.setDisabled(true);
        table.add(exportButton).width(80).height(80);
        table.add(" ").width(10);
        table.add(exportHelp).width(432).align(Align.left);
        table.row();

        Label importHelp = new Label("Select to import maps from the device clipboard. Select the text from the email and save to clipboard before choosing this option.", skin2);
        importHelp.setWrap(true);
        Button importButton = new ImageButton(new TextureRegionDrawable(findRegion("menu_import")));
        importButton.setDisabled(true);
        table.add(importButton).width(80).height(80);
        table.add(" ").width(10);
        table.add(importHelp).width(432).align(Align.left);
        table.row();

        Label deleteHelp = new Label("Select to delete maps.", skin2);
        deleteHelp.setWrap(true);
        Button deleteButton = new ImageButton(new TextureRegionDrawable(findRegion("menu_delete")));
        deleteButton.setDisabled(true);
        table.add(deleteButton).width(80).height(80);
        table.add(" ").width(10);
        table.add(deleteHelp).width(432).align(Align.left);
        table.row();

        Label settingsHelp = new Label("Select to manage game settings.", skin2);
        settingsHelp.setWrap(true);
        Button settingsButton = new ImageButton(new TextureRegionDrawable(findRegion("menu_settings")));
        settingsButton.setDisabled(true);
        table.add(settingsButton).width(80).height(80);
        table.add(" ").width(10);
        table.add(settingsHelp).width(432).align(Align.left);
        table.row();
        table.add(" ").width(10);
        table.row();

        Label note4 = new Label("Visit Acme Studio for a guide on TrainTracks II.", skin2);
        note4.setWrap(true);
        table.add(note4).width(522).colspan(3).align(Align.left);
        table.row();
        table.add(" ").height(10);
        table.row();

        // The table is packed first so the pane gets its preferred size.
        table.pack();

        final ScrollPane pane = new ScrollPane(table, skin2);
        pane.setScrollingDisabled(true, false);
        pane.pack();
        pane.layout();

        // The pane is 522 wide to fit the table, with a height of 300 so the list scrolls.
        helpDialog.getContentTable().add(pane).width(522).height(300);
        helpDialog.button("What's new?", false);
        helpDialog.button(" Ok ", true);
        helpDialog.setModal(true);
        helpDialog.show(this);
    }

    /**
     * Shows version notes in a dialog whose only button is Ok.
     */
    public void showWhatsNewDialog() {

        // Uses TipDialog's own result handling, since only Ok exists.
        final TipDialog whatsNewDialog = new TipDialog("What's new?", skin2);

        Table table = new Table(skin2);
        table.align(Align.left);
        table.pad(5f);
        // Locale.US keeps a dot as the separator whatever the device locale, and "%.2f" keeps two
        // decimals.
        String version = String.format(Locale.US, "%.2f", 2.49f);
        Label label = new Label("Version "+version+" has the following fixes/enhancements:", skin2);
        label.setWrap(true);
        table.add(label).width(522).align(Align.left);
        table.row();
        table.add(" ").height(10);
        table.row();

        Label change1Label = new Label("* Updates for Android OS.", skin2);
        change1Label.setWrap(true);
        table.add(change1Label).width(522).align(Align.left);
        table.row();

        table.pack();
        table.layout();

        final ScrollPane pane = new ScrollPane(table, skin2);
        pane.setScrollingDisabled(true, false);
        pane.pack();
        pane.layout();
        whatsNewDialog.getContentTable().add(pane).width(522);
        whatsNewDialog.button(" Ok ", true);
        whatsNewDialog.setModal(true);
        // pack then layout size the dialog to the 522-wide pane before show.
        whatsNewDialog.pack();
        whatsNewDialog.layout();
        whatsNewDialog.show(this);
    }
}
