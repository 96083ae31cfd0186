/*
 * Click handler for the columns minus button. It parses the field as an integer, lowers it by one
 * and writes it back, never going below the screen-derived minimum.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.ScreenConfig;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ColsDecrementListener extends ClickListener {
    final TextField colsField;

    ColsDecrementListener(MainMenu menu, TextField colsField) {
        this.colsField = colsField;
    }
    public void clicked(InputEvent event, float x, float y) {
        int cols = 0;
        try {
            cols = Integer.parseInt(colsField.getText());
        } catch (NumberFormatException e) {
            // Empty or non-numeric text leaves the field unchanged.
            return;
        }
        cols--;
        // The minimum is the screen width divided by 32, so 1280 gives 40 and a field holding 40
        // stays at 40. The 500 cap is applied only on save.
        if (cols < (int)ScreenConfig.screenWidth/32) {
            cols = (int)ScreenConfig.screenWidth/32;
        }
        colsField.setText(""+cols);
    }
}
