/*
 * Text field filter that lets only digit characters be typed into the rows field.
 */
package au.syvedor.traintracks2.editor;

import com.badlogic.gdx.scenes.scene2d.ui.TextField;

class RowsDigitFilter implements TextField.TextFieldFilter {
    RowsDigitFilter(MainMenu menu) {
        // nop
    }
    @Override
    public boolean acceptChar(TextField textField, char c) {
        return Character.isDigit(c);
    }
}
