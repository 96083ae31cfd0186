/*
 * Click handler for the rows Reset button that writes the minimum row count back into the field.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.ScreenConfig;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class RowsResetListener extends ClickListener {
    final TextField rowsField;

    RowsResetListener(MainMenu menu, TextField rowsField) {
        this.rowsField = rowsField;
    }
    public void clicked(InputEvent event, float x, float y) {
        // Screen height over 32, truncated, so 720 gives 22. This is the same floor the minus
        // button and the save clamp use.
        int rows = (int)(ScreenConfig.screenHeight/32);
        rowsField.setText(""+rows);
    }
}
