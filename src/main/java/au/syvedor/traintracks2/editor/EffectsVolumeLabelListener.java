/*
 * Rewrites the effects volume label on every change of its slider. The value is shown as a whole
 * percentage from 0 to 100.
 */
package au.syvedor.traintracks2.editor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class EffectsVolumeLabelListener extends ChangeListener {
    final Label effectsVolumeLabel;
    final Slider effectsVolumeSlider;

    EffectsVolumeLabelListener(MainMenu menu, Label effectsVolumeLabel, Slider effectsVolumeSlider) {
        this.effectsVolumeLabel = effectsVolumeLabel;
        this.effectsVolumeSlider = effectsVolumeSlider;
    }
    public void changed(ChangeEvent event, Actor actor) {
        // The int cast drops the float part, so 75.0 shows "(75%)". This matches the initial text
        // MainMenu gives the label.
        effectsVolumeLabel.setText("Effects Volume ("+(int)effectsVolumeSlider.getValue()+"%)");
    }
}
