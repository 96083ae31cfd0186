/*
 * Click handler for the rows plus button. It parses the field, adds one and writes the result
 * back, capped at 500.
 */
package au.syvedor.traintracks2.editor;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class RowsIncrementListener extends ClickListener {
    final TextField rowsField;

    RowsIncrementListener(MainMenu menu, TextField rowsField) {
        this.rowsField = rowsField;
    }
    public void clicked(InputEvent event, float x, float y) {
        int rows = 0;
        try {
            rows = Integer.parseInt(rowsField.getText());
        } catch (NumberFormatException e) {
            // An empty or unparsable field is left as it is.
            return;
        }
        rows++;
        // Only the upper bound is kept here, so 500 stays at 500. A value below the screen minimum
        // simply grows by one.
        if (rows > 500) {
            rows = 500;
        }
        rowsField.setText(""+rows);
    }
}
