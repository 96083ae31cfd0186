/*
 * Keeps the traffic lights label in step with its slider. On each change, the label is rewritten
 * with the value in whole seconds.
 */
package au.syvedor.traintracks2.editor;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Slider;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;

class TrafficLightsLabelListener extends ChangeListener {
    final Label aiTrafficLightsLabel;
    final Slider aiTrafficLightsSlider;

    TrafficLightsLabelListener(MainMenu menu, Label aiTrafficLightsLabel, Slider aiTrafficLightsSlider) {
        this.aiTrafficLightsLabel = aiTrafficLightsLabel;
        this.aiTrafficLightsSlider = aiTrafficLightsSlider;
    }
    public void changed(ChangeEvent event, Actor actor) {
        // The slider runs from 0 to 20, so 6.0 reads "Traffic lights duration (6s)", the same text
        // MainMenu builds at start.
        aiTrafficLightsLabel.setText("Traffic lights duration ("+(int)aiTrafficLightsSlider.getValue()+"s)");
    }
}
