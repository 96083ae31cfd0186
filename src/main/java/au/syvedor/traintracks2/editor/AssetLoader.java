/*
 * Serves as the libGDX game entry point and as a lazily created AssetManager that hands out
 * texture regions from four atlases and sounds by file path. Each region or sound getter first
 * calls ensureManager, then loads its file and waits for it alone if it is not yet loaded, so
 * callers can skip preloading at the cost of a blocking stall. The bulk load methods queue several
 * files and block until the whole queue is done. The matching unload methods and updateLoading use
 * the manager directly, so ensureManager, create or a getter must have run first. The optional
 * PropertyStore listener is reached only through null-guarded wrappers.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.PropertyStore;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/* 
 * Game entry point; also owns the AssetManager, which loads texture atlases
 * and sounds on demand.
 */
public class AssetLoader extends Game {

	/**
	 * Created on first use by ensureManager and kept until clearAssets empties it. Every load, get
	 * and unload goes through this single instance.
	 */
	private AssetManager assets;
	/**
	 * May be null; every method that uses it checks for null first and then does nothing or
	 * returns false or null.
	 */
	private PropertyStore listener;
	/**
	 * Never changed in the code shown, so every region returned gets linear filtering on its
	 * texture.
	 */
	private boolean linearFilter = true;

	public AssetLoader(PropertyStore listener) {
		this.listener = listener;
	}
	/**
	 * True only when a listener is present and holds a key with this name.
	 */
	public boolean isFeatureEnabled(String name) {
		if(listener != null) {
			return listener.hasKey(name);
		}
		return false;
	}

	/**
	 * Calls onClose only when the listener exists and reports itself enabled.
	 */
	public void tickListener() {
		if(listener != null && listener.isEnabled()) {
			listener.onClose();
		}
	}
	/**
	 * Calls clear on the manager, which disposes what it holds, but keeps the manager itself, so
	 * later getters reload on demand.
	 */
	public void clearAssets() {
		if(assets != null) {
			assets.clear();
		}
	}
	@Override
	public void create() {
		// Runs first so the assets field is not null before the game is registered and the first
		// screen is shown.
		ensureManager();
		GameManager.getInstance().setGame(this);
		GameManager.getInstance().switchScreen(ScreenType.POPPY_GAMES);
	}

	public TextureRegion getBuildRegion(String name) {
		ensureManager();
		// If the atlas is not loaded, it is loaded synchronously, and only this file is waited
		// for. Other queued files stay pending.
		if(!assets.isLoaded("gfx/tt2_build_assets.atlas", TextureAtlas.class)) {
			assets.load("gfx/tt2_build_assets.atlas", TextureAtlas.class);
			assets.finishLoadingAsset("gfx/tt2_build_assets.atlas");
		}
		TextureRegion res = assets.get("gfx/tt2_build_assets.atlas", TextureAtlas.class).findRegion(name);
		// findRegion returns null for an unknown name. The error is logged and null is still
		// returned, so callers must cope with null.
		if(res == null) {
			Gdx.app.error("TrainTracks2", "cannot find: " + name);
		}
		// The filter is set on the whole page texture, so it applies to every region that shares
		// that page, not just this one.
		if(res != null && linearFilter) {
			res.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}
		return res;
	}
	public String getListenerKey() {
		if(listener != null) {
			return listener.getName();
		}
		return null;
	}
	/**
	 * Works the same way as getBuildRegion, but on the play atlas.
	 */
	public TextureRegion getPlayRegion(String name) {
		ensureManager();
		if(!assets.isLoaded("gfx/tt2_play_assets.atlas", TextureAtlas.class)) {
			assets.load("gfx/tt2_play_assets.atlas", TextureAtlas.class);
			assets.finishLoadingAsset("gfx/tt2_play_assets.atlas");
		}
		TextureRegion res = assets.get("gfx/tt2_play_assets.atlas", TextureAtlas.class).findRegion(name);
		if(res == null) {
			Gdx.app.error("TrainTracks2", "cannot find: " + name);
		}
		if(res != null && linearFilter) {
			res.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}
		return res;
	}

	/**
	 * Works the same way as getBuildRegion, but on the HUD atlas.
	 */
	public TextureRegion getHudRegion(String name) {
		ensureManager();
		if(!assets.isLoaded("gfx/tt2_hud_assets.atlas", TextureAtlas.class)) {
			assets.load("gfx/tt2_hud_assets.atlas", TextureAtlas.class);
			assets.finishLoadingAsset("gfx/tt2_hud_assets.atlas");
		}
		TextureRegion res = assets.get("gfx/tt2_hud_assets.atlas", TextureAtlas.class).findRegion(name);
		if(res == null) {
			Gdx.app.error("TrainTracks2", "cannot find: " + name);
		}
		if(res != null && linearFilter) {
			res.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}
		return res;
	}

	/**
	 * Works the same way as getBuildRegion, but on the other atlas, which is not part of
	 * loadCoreAtlases.
	 */
	public TextureRegion getOtherRegion(String name) {
		ensureManager();
		if(!assets.isLoaded("gfx/tt2_other_assets.atlas", TextureAtlas.class)) {
			assets.load("gfx/tt2_other_assets.atlas", TextureAtlas.class);
			assets.finishLoadingAsset("gfx/tt2_other_assets.atlas");
		}
		TextureRegion res = assets.get("gfx/tt2_other_assets.atlas", TextureAtlas.class).findRegion(name);
		if(res == null) {
			Gdx.app.error("TrainTracks2", "cannot find: " + name);
		}
		if(res != null && linearFilter) {
			res.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		}
		return res;
	}
	/**
	 * Takes a full file path such as one of the mfx paths queued in loadSounds, not a short name.
	 * An unloaded file is loaded on the spot.
	 */
	public Sound getSound(String name) {
		ensureManager();
		if(!assets.isLoaded(name, Sound.class)) {
			assets.load(name, Sound.class);
			assets.finishLoadingAsset(name);
		}
		Sound res = assets.get(name, Sound.class);
		if(res == null) {
			Gdx.app.error("TrainTracks2", "cannot find: " + name);
		}
		return res;
	}
	public void notifyReady() {
		if(listener != null) {
			listener.reset();
		}
	}
	public void ensureManager() {
		if(assets == null) {
			assets = new AssetManager();
		}
	}
	/**
	 * Queues the build, HUD and play atlases, skipping any already loaded. finishLoading then
	 * blocks until everything in the queue is done, including files queued elsewhere.
	 */
	public void loadCoreAtlases() {
		ensureManager();
		if(!assets.isLoaded("gfx/tt2_build_assets.atlas")) {
			assets.load("gfx/tt2_build_assets.atlas", TextureAtlas.class);
		}
		if(!assets.isLoaded("gfx/tt2_hud_assets.atlas")) {
			assets.load("gfx/tt2_hud_assets.atlas", TextureAtlas.class);
		}
		if(!assets.isLoaded("gfx/tt2_play_assets.atlas")) {
			assets.load("gfx/tt2_play_assets.atlas", TextureAtlas.class);
		}
		assets.finishLoading();
	}
	/**
	 * Blocks only when the atlas was not loaded yet. Otherwise it returns at once.
	 */
	public void loadOtherAtlas() {
		ensureManager();
		if(!assets.isLoaded("gfx/tt2_other_assets.atlas")) {
			assets.load("gfx/tt2_other_assets.atlas", TextureAtlas.class);
			assets.finishLoading();
		}
	}
	public void loadPlayAtlas() {
		ensureManager();
		if(!assets.isLoaded("gfx/tt2_play_assets.atlas")) {
			assets.load("gfx/tt2_play_assets.atlas", TextureAtlas.class);
			assets.finishLoading();
		}
	}
	/**
	 * Queues 20 sounds in total: 3 horns, 5 whistles and 12 others. The loop runs i from 0 to 4
	 * and builds Whistle_0.wav through Whistle_4.wav. All of them are then waited for in one
	 * finishLoading call.
	 */
	public void loadSounds() {
		ensureManager();
		if(!assets.isLoaded("mfx/Horn_0.wav")) {
			assets.load("mfx/Horn_0.wav", Sound.class);
		}
		if(!assets.isLoaded("mfx/Horn_1.wav")) {
			assets.load("mfx/Horn_1.wav", Sound.class);
		}
		if(!assets.isLoaded("mfx/Toot.wav")) {
			assets.load("mfx/Toot.wav", Sound.class);
		}
		for(int i=0;i<5;i++) {
			if(!assets.isLoaded("mfx/Whistle_"+i+".wav")) {
				assets.load("mfx/Whistle_"+i+".wav", Sound.class);
			}
		}
		if(!assets.isLoaded("mfx/Crossing.wav")) {
			assets.load("mfx/Crossing.wav", Sound.class);
		}
		if(!assets.isLoaded("mfx/Explosion.wav")) {
			assets.load("mfx/Explosion.wav", Sound.class);
		}
		if(!assets.isLoaded("mfx/Click.wav")) {
			assets.load("mfx/Click.wav", Sound.class);
		}
		if(!assets.isLoaded("mfx/Steam.wav")) {
			assets.load("mfx/Steam.wav", Sound.class);
		}
		if(!assets.isLoaded("mfx/Steam_full.wav")) {
			assets.load("mfx/Steam_full.wav", Sound.class);
		}
		if(!assets.isLoaded("mfx/Steam_hiss.wav")) {
			assets.load("mfx/Steam_hiss.wav", Sound.class);
		}
		if(!assets.isLoaded("mfx/Diesel.wav")) {
			assets.load("mfx/Diesel.wav", Sound.class);
		}
		if(!assets.isLoaded("mfx/Electric.wav")) {
			assets.load("mfx/Electric.wav", Sound.class);
		}
		if(!assets.isLoaded("mfx/Couple.wav")) {
			assets.load("mfx/Couple.wav", Sound.class);
		}
		if(!assets.isLoaded("mfx/Decouple.wav")) {
			assets.load("mfx/Decouple.wav", Sound.class);
		}
		if(!assets.isLoaded("mfx/Carhorn.wav")) {
			assets.load("mfx/Carhorn.wav", Sound.class);
		}
		if(!assets.isLoaded("mfx/Bell.wav")) {
			assets.load("mfx/Bell.wav", Sound.class);
		}
		// Any file added to the list above also needs a matching entry in unloadSounds, or it
		// stays loaded.
		assets.finishLoading();
	}
	public void sendEvent(String name, int value) {
		if(listener != null) {
			listener.setValue(name, value);
		}
	}
	/**
	 * Needs the manager to exist already. Unlike the load methods, this does not call
	 * ensureManager.
	 */
	public void unloadCoreAtlases() {
		if(assets.isLoaded("gfx/tt2_build_assets.atlas")) {
			assets.unload("gfx/tt2_build_assets.atlas");
		}
		if(assets.isLoaded("gfx/tt2_hud_assets.atlas")) {
			assets.unload("gfx/tt2_hud_assets.atlas");
		}
		if(assets.isLoaded("gfx/tt2_play_assets.atlas")) {
			assets.unload("gfx/tt2_play_assets.atlas");
		}
	}
	public void unloadOtherAtlas() {
		if(assets.isLoaded("gfx/tt2_other_assets.atlas")) {
			assets.unload("gfx/tt2_other_assets.atlas");
		}
	}
	@Override
	public void resume() {
		super.resume();
		// Blocks to complete any loads still queued when the app comes back to the foreground.
		if(assets != null) {
			assets.finishLoading();
		}
	}
	public void unloadPlayAtlas() {
		if(assets.isLoaded("gfx/tt2_play_assets.atlas")) {
			assets.unload("gfx/tt2_play_assets.atlas");
		}
	}
	/**
	 * Mirrors the file list in loadSounds, including the five-step whistle loop, and unloads only
	 * the files that are loaded.
	 */
	public void unloadSounds() {
		if(assets.isLoaded("mfx/Horn_0.wav")) {
			assets.unload("mfx/Horn_0.wav");
		}
		if(assets.isLoaded("mfx/Horn_1.wav")) {
			assets.unload("mfx/Horn_1.wav");
		}
		if(assets.isLoaded("mfx/Toot.wav")) {
			assets.unload("mfx/Toot.wav");
		}
		for(int i=0;i<5;i++) {
			if(assets.isLoaded("mfx/Whistle_"+i+".wav")) {
				assets.unload("mfx/Whistle_"+i+".wav");
			}
		}
		if(assets.isLoaded("mfx/Crossing.wav")) {
			assets.unload("mfx/Crossing.wav");
		}
		if(assets.isLoaded("mfx/Explosion.wav")) {
			assets.unload("mfx/Explosion.wav");
		}
		if(assets.isLoaded("mfx/Click.wav")) {
			assets.unload("mfx/Click.wav");
		}
		if(assets.isLoaded("mfx/Steam.wav")) {
			assets.unload("mfx/Steam.wav");
		}
		if(assets.isLoaded("mfx/Steam_full.wav")) {
			assets.unload("mfx/Steam_full.wav");
		}
		if(assets.isLoaded("mfx/Steam_hiss.wav")) {
			assets.unload("mfx/Steam_hiss.wav");
		}
		if(assets.isLoaded("mfx/Diesel.wav")) {
			assets.unload("mfx/Diesel.wav");
		}
		if(assets.isLoaded("mfx/Electric.wav")) {
			assets.unload("mfx/Electric.wav");
		}
		if(assets.isLoaded("mfx/Couple.wav")) {
			assets.unload("mfx/Couple.wav");
		}
		if(assets.isLoaded("mfx/Decouple.wav")) {
			assets.unload("mfx/Decouple.wav");
		}
		if(assets.isLoaded("mfx/Carhorn.wav")) {
			assets.unload("mfx/Carhorn.wav");
		}
		if(assets.isLoaded("mfx/Bell.wav")) {
			assets.unload("mfx/Bell.wav");
		}
	}

	/**
	 * Runs one non-blocking step of the queue. It returns true once nothing is left to load, so
	 * calling it once per frame drives background loading.
	 */
	public boolean updateLoading() {
		return assets.update();
	}
}
