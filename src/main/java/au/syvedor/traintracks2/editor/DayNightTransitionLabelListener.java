/*
 * Refreshes the day-and-night transition label whenever its slider changes. The value is shown in
 * whole seconds.
 */
package au.syvedor.traintracks2.editor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class DayNightTransitionLabelListener extends ChangeListener {
    final Label aiDayNightTransitionLabel;
    final Slider aiDayNightTransitionSlider;

    DayNightTransitionLabelListener(MainMenu menu, Label aiDayNightTransitionLabel, Slider aiDayNightTransitionSlider) {
        this.aiDayNightTransitionLabel = aiDayNightTransitionLabel;
        this.aiDayNightTransitionSlider = aiDayNightTransitionSlider;
    }
    public void changed(ChangeEvent event, Actor actor) {
        // The slider runs from 10 to 300, so 120.0 reads "(120s)". The int cast keeps the text
        // identical to the initial label in MainMenu.
        aiDayNightTransitionLabel.setText("Day & night transition ("+(int)aiDayNightTransitionSlider.getValue()+"s)");
    }
}
