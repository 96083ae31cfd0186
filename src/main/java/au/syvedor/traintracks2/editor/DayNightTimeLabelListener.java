/*
 * Updates the day-and-night time label whenever its slider changes. The slider value is shown as
 * whole minutes.
 */
package au.syvedor.traintracks2.editor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class DayNightTimeLabelListener extends ChangeListener {
    final Label aiDayNightTimeLabel;
    final Slider aiDayNightTimeSlider;

    DayNightTimeLabelListener(MainMenu menu, Label aiDayNightTimeLabel, Slider aiDayNightTimeSlider) {
        this.aiDayNightTimeLabel = aiDayNightTimeLabel;
        this.aiDayNightTimeSlider = aiDayNightTimeSlider;
    }
    public void changed(ChangeEvent event, Actor actor) {
        // The slider runs from 5 to 60. A value of 30.0 reads "Day & night time (30min)", the same
        // text MainMenu builds at start.
        aiDayNightTimeLabel.setText("Day & night time ("+(int)aiDayNightTimeSlider.getValue()+"min)");
    }
}
