/*
 * Keeps the auto-save label in step with its slider. On each change event from the slider, it
 * rewrites the label text with the slider value cut to whole seconds.
 */
package au.syvedor.traintracks2.editor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class AutosaveLabelListener extends ChangeListener {
    final Label autoSaveTimerLabel;
    final Slider autoSaveTimerSlider;

    AutosaveLabelListener(MainMenu menu, Label autoSaveTimerLabel, Slider autoSaveTimerSlider) {
        this.autoSaveTimerLabel = autoSaveTimerLabel;
        this.autoSaveTimerSlider = autoSaveTimerSlider;
    }
    public void changed(ChangeEvent event, Actor actor) {
        // The int cast drops any fraction, so 90.0 reads "Auto-save timer (90s)". The text must
        // match the initial label text built in MainMenu.
        autoSaveTimerLabel.setText("Auto-save timer ("+(int) autoSaveTimerSlider.getValue()+"s)");
    }
}
