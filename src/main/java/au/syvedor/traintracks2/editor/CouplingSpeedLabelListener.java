/*
 * Updates the coupling-speed label whenever its slider changes. The slider's whole-number
 * percentage appears on the label's second line.
 */
package au.syvedor.traintracks2.editor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class CouplingSpeedLabelListener extends ChangeListener {
    final Label couplingSpeedLabel;
    final Slider couplingSpeedSlider;

    CouplingSpeedLabelListener(MainMenu menu, Label couplingSpeedLabel, Slider couplingSpeedSlider) {
        this.couplingSpeedLabel = couplingSpeedLabel;
        this.couplingSpeedSlider = couplingSpeedSlider;
    }
    public void changed(ChangeEvent event, Actor actor) {
        // The text must match the initial label built in MainMenu. A value of 45.0 shows "(45%)",
        // and the embedded newline splits the label into two lines.
        couplingSpeedLabel.setText("Max speed for carriage coupling  \nPercentage of max speed ("+(int)couplingSpeedSlider.getValue()+"%)");
    }
}
