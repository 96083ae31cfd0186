/*
 * Fades a logo in over one second at the centre of the screen, then after one second asks
 * GameManager to switch to ScreenType.SPLASH. The screen ignores gestures and reports input as
 * disabled. The logo texture is loaded when the object is built and released in dispose.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.ScreenConfig;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;

public class SplashScreen extends GameScreen {
	/**
	 * Being loaded at field initialisation, the texture needs the graphics context to exist before
	 * the screen is created.
	 */
	private Texture logo = new Texture(Gdx.files.internal("gfx/syvedor.png"));
	
	public SplashScreen() {
		logo.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
	}
	
	@Override
	public void init() {
		Image image = new Image(logo);
		if (Gdx.app.getType() == Application.ApplicationType.Android) {
			// On Android the centre is set 32 higher, half of the 64 added to the height.
			image.setPosition(getWidth() / 2f, (getHeight() + 64) / 2f, Align.center);
		} else {
			image.setPosition(getWidth() / 2f, getHeight() / 2f, Align.center);
		}
		// A centred origin makes the UI scale grow the logo around the point it was centred on.
		image.setOrigin(image.getWidth() * 0.5f, image.getHeight() * 0.5f);
		image.setScale(ScreenConfig.getUiScale());
		
		image.setColor(1f, 1f, 1f, 0);
		image.addAction(Actions.fadeIn(1f));
		addActor(image);
		
		// The one-second delay matches the one-second fade.
		Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				GameManager.getInstance().switchScreen(ScreenType.SPLASH);
			}
		}, 1f);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		logo.dispose();
	}
	
	@Override
	public boolean fling(float velocityX, float velocityY, int button) {
		return false;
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
	public void updateFling() {
	}
	
	@Override
	public boolean zoom(float initialDistance, float distance) {
		return false;
	}
	
}
