/*
 * Refreshes the hold-time label when its slider moves. The slider's hundredths are converted into
 * seconds through MainMenu.formatDecimal.
 */
package au.syvedor.traintracks2.editor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class HoldTimeLabelListener extends ChangeListener {
    final MainMenu menu;
    final Label holdTimeLabel;
    final Slider holdTimeSlider;

    HoldTimeLabelListener(MainMenu menu, Label holdTimeLabel, Slider holdTimeSlider) {
        this.menu = menu;
        this.holdTimeLabel = holdTimeLabel;
        this.holdTimeSlider = holdTimeSlider;
    }
    public void changed(ChangeEvent event, Actor actor) {
        // The slider runs from 0 to 200, so 150 becomes "1.5". A value of 100 becomes "1" because
        // the format drops a trailing zero.
        String formattedString = menu.formatDecimal(holdTimeSlider.getValue()/100f);
        holdTimeLabel.setText("Hold time for rotating ("+formattedString+"s)");
    }
}
