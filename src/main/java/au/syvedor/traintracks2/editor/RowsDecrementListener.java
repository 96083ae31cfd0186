/*
 * Click handler for the rows minus button. It parses the field, lowers it by one and writes it
 * back, never going below the screen-derived minimum.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.ScreenConfig;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class RowsDecrementListener extends ClickListener {
    final TextField rowsField;

    RowsDecrementListener(MainMenu menu, TextField rowsField) {
        this.rowsField = rowsField;
    }
    public void clicked(InputEvent event, float x, float y) {
        int rows = 0;
        try {
            rows = Integer.parseInt(rowsField.getText());
        } catch (NumberFormatException e) {
            // Empty or non-numeric text leaves the field unchanged.
            return;
        }
        rows--;
        // The minimum is the screen height divided by 32, truncated, so 720 gives 22 and 22 stays
        // at 22. The 500 cap is applied only on save.
        if (rows < (int)ScreenConfig.screenHeight/32) {
            rows = (int)ScreenConfig.screenHeight/32;
        }
        rowsField.setText(""+rows);
    }
}
