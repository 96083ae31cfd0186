/*
 * Gives screens one shared access point to the running Game: it swaps screens on request and
 * forwards asset loading, lookups, sounds, clipboard access and events to that Game cast as
 * AssetLoader. setGame must be called first, with a Game that is also an AssetLoader; otherwise
 * game is null or the cast throws ClassCastException.
 */
package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import au.syvedor.traintracks2.editor.AssetLoader;

public class GameManager {

	/**
	 * Created on the first getInstance call and kept for the life of the process; the private
	 * constructor stops any other instance from being made.
	 */
	private static GameManager instance;
	private Game game;

	public static GameManager getInstance() {
		if (instance == null) instance = new GameManager();
		return instance;
	}

	private GameManager() {}

	/**
	 * On Android the clipboard is not touched: the key goes to the loader's isFeatureEnabled and
	 * its answer is returned. On other platforms the key is copied to the clipboard and the result
	 * is always true.
	 */
	public boolean copyText(String key) {
		if (Gdx.app.getType() == Application.ApplicationType.Android) return ((AssetLoader) game).isFeatureEnabled(key);
		Gdx.app.getClipboard().setContents(key);
		return true;
	}

	public void dispose() {
		((AssetLoader) game).notifyReady();
	}

	public String getClipboardText() {
		if (Gdx.app.getType() == Application.ApplicationType.Android) return ((AssetLoader) game).getListenerKey();
		return Gdx.app.getClipboard().getContents();
	}

	public TextureRegion getImage(String path) {
		return ((AssetLoader) game).getHudRegion(path);
	}

	public TextureRegion getRegion(String path) {
		return ((AssetLoader) game).getBuildRegion(path);
	}

	public Sound getSound(String path) {
		return ((AssetLoader) game).getSound(path);
	}

	public TextureRegion getTexture(String path) {
		return ((AssetLoader) game).getPlayRegion(path);
	}

	public TextureRegion getTextureRegion(String path) {
		return ((AssetLoader) game).getOtherRegion(path);
	}

	public boolean updateLoading() {
		return ((AssetLoader) game).updateLoading();
	}

	public void loadSounds() {
		((AssetLoader) game).loadSounds();
	}

	public void loadPlayAtlas() {
		((AssetLoader) game).loadPlayAtlas();
	}

	public void onPause() {
		((AssetLoader) game).tickListener();
	}

	public void clearAssets() {
		((AssetLoader) game).clearAssets();
	}

	public void loadCoreAtlases() {
		((AssetLoader) game).loadCoreAtlases();
	}

	public void loadOtherAtlas() {
		((AssetLoader) game).loadOtherAtlas();
	}

	public void unloadPlayAtlas() {
		((AssetLoader) game).unloadPlayAtlas();
	}

	public void unloadOtherAtlas() {
		((AssetLoader) game).unloadOtherAtlas();
	}

	public void unloadSounds() {
		((AssetLoader) game).unloadSounds();
	}

	public void sendEvent(String key, int value) {
		((AssetLoader) game).sendEvent(key, value);
	}

	public void setGame(Game g) {
		game = g;
	}

	public void unloadCoreAtlases() {
		((AssetLoader) game).unloadCoreAtlases();
	}

	/**
	 * The old screen is disposed before the new one is built. init runs before setScreen so the
	 * screen is ready when Game calls show and resize on it.
	 */
	public void switchScreen(ScreenType screentype, Object... args) {
		final Screen old = game.getScreen();
		if (old != null) old.dispose();
		final GameScreen s = screentype.createScreen(args);
		s.init();
		game.setScreen(s);
	}
}
