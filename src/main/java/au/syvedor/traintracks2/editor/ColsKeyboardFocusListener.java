/*
 * Focus listener for the columns field. When the field gains keyboard focus, it moves the settings
 * dialog vertically and keeps its x. MainMenu registers it only on Android.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.TipDialog;
import au.syvedor.traintracks2.ui.ScreenConfig;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;

class ColsKeyboardFocusListener extends FocusListener {
    final TipDialog settingsDialog;

    ColsKeyboardFocusListener(MainMenu menu, TipDialog settingsDialog) {
        this.settingsDialog = settingsDialog;
    }
    public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
        super.keyboardFocusChanged(event, actor, focused);
        if (focused) {
            // setPosition sets the bottom-left corner, so with a screen height of 720 the dialog's
            // bottom edge goes to 660.
            settingsDialog.setPosition(settingsDialog.getX(), ScreenConfig.screenHeight - 60);
        }
    }
}
