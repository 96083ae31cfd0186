/*
 * Click handler for the columns Reset button that writes the minimum column count back into the
 * field.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.ScreenConfig;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ColsResetListener extends ClickListener {
    final TextField colsField;

    ColsResetListener(MainMenu menu, TextField colsField) {
        this.colsField = colsField;
    }
    public void clicked(InputEvent event, float x, float y) {
        // Screen width over 32, truncated, so 1280 gives 40. This is the same floor the minus
        // button and the save clamp use.
        int cols = (int)(ScreenConfig.screenWidth/32);
        colsField.setText(""+cols);
    }
}
