/*
 * Settings dialog that holds every widget of the settings form. When Ok is chosen, it validates
 * the map size and writes all values to the preferences store with one flush at the end.
 * MainMenu.showSettingsDialog builds the widgets from the same Preferences object and passes them
 * in, and this class only reads them back in result. Cancel writes nothing. Except for an
 * unparsable map size, which returns early, both buttons end by hiding the Android keyboard and
 * removing the dialog.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.TipDialog;
import au.syvedor.traintracks2.ui.ScreenConfig;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

class SettingsDialog extends TipDialog {
    final MainMenu menu;
    final TextField colsField;
    final TextField rowsField;
    /**
     * Same Preferences instance that MainMenu read the initial values from, so the keys written
     * here must match the keys read there.
     */
    final Preferences preferences;
    /**
     * Raw slider value from 0 to 200, stored unconverted.
     */
    final Slider holdTimeSlider;
    final CheckBox soundBox;
    final Slider effectsVolumeSlider;
    final CheckBox collisionBox;
    final CheckBox cloudsBox;
    final CheckBox boomgatesBox;
    final Slider coupleSpeedSlider;
    final CheckBox buildTipsBox;
    final CheckBox playTipsBox;
    final CheckBox trainSoundBox;
    final CheckBox aiPeopleBox;
    /**
     * Range 0.5 to 10 in steps of 0.5, stored as a float.
     */
    final Slider peopleRateSlider;
    final CheckBox carHornBox;
    /**
     * The three day/night radios share a ButtonGroup built in MainMenu, so at most one is checked.
     */
    final CheckBox dayRadio;
    final CheckBox dayNightRadio;
    final CheckBox nightRadio;
    final Slider dayNightTimeSlider;
    final Slider dayNightTransitionSlider;
    final CheckBox aiTrainsBox;
    final CheckBox eventManagerBox;
    final CheckBox physicsBox;
    /**
     * The scale radios map to the stored device_scale values 0, 0.5, 1, 1.25, 1.5 and 2.
     */
    final CheckBox offScaleRadio;
    final CheckBox scale50Radio;
    final CheckBox scale100Radio;
    final CheckBox scale125Radio;
    final CheckBox scale150Radio;
    final CheckBox scale200Radio;
    final Slider trafficLightsSlider;
    final Slider autosaveSlider;

    /**
     * Only stores the widgets; nothing is read until result runs.
     */
    SettingsDialog(MainMenu menu, String text, Skin skin, TextField colsField, TextField rowsField,
                          Preferences preferences, Slider holdTimeSlider, CheckBox soundBox,
                          Slider effectsVolumeSlider, CheckBox collisionBox, CheckBox cloudsBox,
                          CheckBox boomgatesBox, Slider coupleSpeedSlider, CheckBox buildTipsBox,
                          CheckBox playTipsBox, CheckBox trainSoundBox, CheckBox aiPeopleBox,
                          Slider peopleRateSlider, CheckBox carHornBox, CheckBox dayRadio, CheckBox dayNightRadio,
                          CheckBox nightRadio, Slider dayNightTimeSlider, Slider dayNightTransitionSlider,
                          CheckBox aiTrainsBox, CheckBox eventManagerBox,
                          CheckBox physicsBox, CheckBox offScaleRadio, CheckBox scale50Radio,
                          CheckBox scale100Radio, CheckBox scale125Radio, CheckBox scale150Radio,
                          CheckBox scale200Radio, Slider trafficLightsSlider,
                          Slider autosaveSlider) {
        super(text, skin);
        this.menu = menu;
        this.colsField = colsField;
        this.rowsField = rowsField;
        this.preferences = preferences;
        this.holdTimeSlider = holdTimeSlider;
        this.soundBox = soundBox;
        this.effectsVolumeSlider = effectsVolumeSlider;
        this.collisionBox = collisionBox;
        this.cloudsBox = cloudsBox;
        this.boomgatesBox = boomgatesBox;
        this.coupleSpeedSlider = coupleSpeedSlider;
        this.buildTipsBox = buildTipsBox;
        this.playTipsBox = playTipsBox;
        this.trainSoundBox = trainSoundBox;
        this.aiPeopleBox = aiPeopleBox;
        this.peopleRateSlider = peopleRateSlider;
        this.carHornBox = carHornBox;
        this.dayRadio = dayRadio;
        this.dayNightRadio = dayNightRadio;
        this.nightRadio = nightRadio;
        this.dayNightTimeSlider = dayNightTimeSlider;
        this.dayNightTransitionSlider = dayNightTransitionSlider;
        this.aiTrainsBox = aiTrainsBox;
        this.eventManagerBox = eventManagerBox;
        this.physicsBox = physicsBox;
        this.offScaleRadio = offScaleRadio;
        this.scale50Radio = scale50Radio;
        this.scale100Radio = scale100Radio;
        this.scale125Radio = scale125Radio;
        this.scale150Radio = scale150Radio;
        this.scale200Radio = scale200Radio;
        this.trafficLightsSlider = trafficLightsSlider;
        this.autosaveSlider = autosaveSlider;
    }

    @Override
    protected void result(Object object) {
        // The button objects are Boolean: true for Ok and false for Cancel, as registered in
        // MainMenu.
        boolean savePrefs = (Boolean) object;
        if (savePrefs) {
            // Values are trimmed before parsing. An empty field, or a number too large for an int,
            // still throws.
            String colsStr = colsField.getText().trim();
            String rowsStr = rowsField.getText().trim();
            int cols;
            int rows;
            try {
                cols = Integer.parseInt(colsStr);
                rows = Integer.parseInt(rowsStr);
            }
            catch (NumberFormatException e) {
                // No preference is written and remove() is skipped, because the return comes
                // before both.
                menu.showToast("Unable to set map size to '"+colsStr+"' x '"+rowsStr+"'. Maximum size is 500 x 500.", 1);
                if (Gdx.app.getType() == Application.ApplicationType.Android) {
                    Gdx.input.setOnscreenKeyboardVisible(false);
                }
                return; // don't save any prefs
            }
            boolean hasSizeWarning = false;
            // Each dimension is capped at 500 with a warning, or raised to the screen size over 32
            // without one. On a 1280 x 720 screen, '600' x '5' saves 500 x 22 and shows the
            // warning once.
            if (cols > 500) {
                cols = 500;
                hasSizeWarning = true;
            } else {
                if (cols < (int)ScreenConfig.screenWidth/32) {
                    cols = (int)ScreenConfig.screenWidth/32;
                }
            }
            if (rows > 500) {
                rows = 500;
                hasSizeWarning = true;
            } else {
                if (rows < (int)ScreenConfig.screenHeight/32) {
                    rows = (int)ScreenConfig.screenHeight/32;
                }
            }
            if (hasSizeWarning) {
                menu.showToast("Maximum map size is 500 x 500, limiting columns and rows.", 0);
            }
            // Every key is written into the same batch, and the flush at the end persists them
            // together.
            preferences.putInteger("cols", cols);
            preferences.putInteger("rows", rows);
            // hold_time keeps the raw slider value, so 150 is stored, not 1.5.
            preferences.putFloat("hold_time", holdTimeSlider.getValue());
            preferences.putBoolean("sound", soundBox.isChecked());
            // Effects volume is stored as an int percentage, with the fraction dropped.
            preferences.putInteger("effects_volume", (int)effectsVolumeSlider.getValue());
            preferences.putBoolean("collision_detection", collisionBox.isChecked());
            preferences.putBoolean("show_clouds", cloudsBox.isChecked());
            preferences.putBoolean("auto_boomgates", boomgatesBox.isChecked());
            preferences.putFloat("couple_speed", coupleSpeedSlider.getValue());
            preferences.putBoolean("show_build_tips", buildTipsBox.isChecked());
            preferences.putBoolean("show_play_tips", playTipsBox.isChecked());
            preferences.putBoolean("train_sound", trainSoundBox.isChecked());
            preferences.putBoolean("ai_people", aiPeopleBox.isChecked());
            preferences.putFloat("ai_people_rate", peopleRateSlider.getValue());
            preferences.putBoolean("ai_car_horn", carHornBox.isChecked());
            // The first checked radio wins: 0 for day, 1 for day & night and 2 for night. If none
            // is checked, the stored mode stays as it was.
            if (dayRadio.isChecked()) {
                preferences.putInteger("ai_day_night", 0);
            }
            else if (dayNightRadio.isChecked()) {
                preferences.putInteger("ai_day_night", 1);
            }
            else if (nightRadio.isChecked()) {
                preferences.putInteger("ai_day_night", 2);
            }
            // Day/night time and transition are stored as whole numbers, matching the getInteger
            // reads in MainMenu.
            preferences.putInteger("ai_day_night_time", (int)dayNightTimeSlider.getValue());
            preferences.putInteger("ai_day_night_transition_time", (int)dayNightTransitionSlider.getValue());
            preferences.putBoolean("ai_trains", aiTrainsBox.isChecked());
            preferences.putBoolean("ai_event_mgr", eventManagerBox.isChecked());
            preferences.putBoolean("ai_physics", physicsBox.isChecked());
            // 5f/4f and 6f/4f are exactly 1.25 and 1.5 as floats, so MainMenu's == comparisons
            // check the right radio when the dialog reopens. If no scale radio is checked,
            // device_scale is left unchanged.
            if (offScaleRadio.isChecked()) {
                preferences.putFloat("device_scale", 0f);
            }
            else if (scale50Radio.isChecked()) {
                preferences.putFloat("device_scale", 0.5f);
            }
            else if (scale100Radio.isChecked()) {
                preferences.putFloat("device_scale", 1f);
            }
            else if (scale125Radio.isChecked()) {
                preferences.putFloat("device_scale", 5f/4f);
            }
            else if (scale150Radio.isChecked()) {
                preferences.putFloat("device_scale", 6f/4f);
            }
            else if (scale200Radio.isChecked()) {
                preferences.putFloat("device_scale", 2f);
            }
            preferences.putFloat("ai_traffic_lights", trafficLightsSlider.getValue());
            preferences.putInteger("autosave_timer", (int) autosaveSlider.getValue());
            // Preferences changes are persisted only on flush, so without this call the values put
            // above would not be saved to the store.
            preferences.flush();
        }
        // Runs after both Ok and Cancel, closing any on-screen keyboard a size field opened.
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            Gdx.input.setOnscreenKeyboardVisible(false);
        }
        // The dialog removes itself from the stage after a save or a cancel.
        remove();
    }
}
