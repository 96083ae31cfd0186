/*
 * Shows a centred, scaled splash image, then switches to the menu once loading reports done and at
 * least 2.5 seconds have passed. Gestures and input are turned off while it is shown.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.ScreenConfig;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;

public class SplashScreen2 extends GameScreen {

    private float elapsed = 0;
    private Texture splashTexture;

    public SplashScreen2() {
        // Loaded directly rather than through the shared AssetManager, so dispose below has to
        // free it.
        splashTexture = new Texture(Gdx.files.internal("gfx/splash.png"));
        splashTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
    }

    @Override
    public void updateFling() {
    }

    @Override
    public void init() {
        final Image i = new Image(splashTexture);
        if (Gdx.app.getType() == Application.ApplicationType.Android) {
            // On Android the centre is raised by 32 units. For a height of 800 the y is (800+64)/2
            // = 432 instead of 400.
            i.setPosition(getWidth() / 2.0f, (getHeight() + 64.0f) / 2.0f, Align.center);
        } else {
            i.setPosition(getWidth() / 2.0f, getHeight() / 2.0f, Align.center);
        }
        // A centred origin makes the UI scale grow the image around its middle, so it stays
        // centred.
        i.setOrigin(i.getWidth() * .5f, i.getHeight() * .5f);
        i.setScale(ScreenConfig.getUiScale());
        addActor(i);
    }
    
    @Override
    public void dispose() {
    	super.dispose();
    	splashTexture.dispose();
    }

    @Override
    public void render(float dt) {
        super.render(dt);
        elapsed += dt;
        // updateLoading comes first in the condition, so it runs on every frame even before 2.5
        // seconds have passed.
        if (GameManager.getInstance().updateLoading() && elapsed > 2.5f) {
            GameManager.getInstance().switchScreen(ScreenType.MENU);
        }
    }

    @Override
    public boolean isInputEnabled() {
        return false;
    }

    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {
        return false;
    }

}
