/*
 * Click handler for the columns plus button. It parses the field, adds one and writes the result
 * back, capped at 500.
 */
package au.syvedor.traintracks2.editor;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ColsIncrementListener extends ClickListener {
    final TextField colsField;

    ColsIncrementListener(MainMenu menu, TextField colsField) {
        this.colsField = colsField;
    }
    public void clicked(InputEvent event, float x, float y) {
        int cols = 0;
        try {
            cols = Integer.parseInt(colsField.getText());
        } catch (NumberFormatException e) {
            // An empty or unparsable field is left as it is.
            return;
        }
        cols++;
        // Only the upper bound is kept here, so 500 stays at 500. A value below the screen minimum
        // simply grows by one.
        if (cols > 500) {
            cols = 500;
        }
        colsField.setText(""+cols);
    }
}
