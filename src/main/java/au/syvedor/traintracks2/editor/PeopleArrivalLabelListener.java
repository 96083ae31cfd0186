/*
 * Updates the people arrival label whenever its slider changes. The slider's float value is shown
 * as seconds.
 */
package au.syvedor.traintracks2.editor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class PeopleArrivalLabelListener extends ChangeListener {
    final Label aiPeopleRateLabel;
    final Slider aiPeopleRateSlider;

    PeopleArrivalLabelListener(MainMenu menu, Label aiPeopleRateLabel, Slider aiPeopleRateSlider) {
        this.aiPeopleRateLabel = aiPeopleRateLabel;
        this.aiPeopleRateSlider = aiPeopleRateSlider;
    }
    public void changed(ChangeEvent event, Actor actor) {
        // No int cast here, so steps of 0.5 show as "2.5s" and whole values as "3.0s", matching
        // MainMenu's initial text.
        aiPeopleRateLabel.setText("People arrival interval ("+aiPeopleRateSlider.getValue()+"s)");
    }
}
