/*
 * Click handler for the website link in the settings dialog. It closes that dialog without saving,
 * shows a toast and opens the website address through the platform.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.TipDialog;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class WebsiteListener extends ClickListener {
    final MainMenu menu;
    final TipDialog settingsDialog;

    WebsiteListener(MainMenu menu, TipDialog settingsDialog) {
        this.menu = menu;
        this.settingsDialog = settingsDialog;
    }
    public void clicked(InputEvent event, float x, float y) {
        settingsDialog.remove();
        menu.showToast("Taking you to Acme Studio...", 0);
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            // On Android, openURI's boolean result is checked, and the same address is requested a
            // second time if the first call reports failure. Other platforms make a single call.
            boolean urlSuccessful = Gdx.net.openURI("https://acme-studio.example/home");
            if (!urlSuccessful)
                Gdx.net.openURI("https://acme-studio.example/home");
        }
        else {
            Gdx.net.openURI("https://acme-studio.example/home");
        }
    }
}
