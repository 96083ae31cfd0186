/*
 * Click handler for the store rating link in the settings dialog. It closes that dialog, shows a
 * toast and asks the platform to open a market: URI.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.TipDialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class GooglePlayListener extends ClickListener {
    final MainMenu menu;
    final TipDialog settingsDialog;

    GooglePlayListener(MainMenu menu, TipDialog settingsDialog) {
        this.menu = menu;
        this.settingsDialog = settingsDialog;
    }
    public void clicked(InputEvent event, float x, float y) {
        // Removing the dialog directly skips its result handler, so no pending settings are saved.
        settingsDialog.remove();
        menu.showToast("Taking you to Google Play...", 0);
        Gdx.net.openURI("market://details?id=YOUR_APP_ID");
    }
}
