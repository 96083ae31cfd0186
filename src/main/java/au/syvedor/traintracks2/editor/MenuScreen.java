/*
 * Builds the main menu screen. On init it loads the extra atlas, seeds default preferences on
 * first run, copies a bundled sample map into local storage, and lays out a scaled menu image with
 * seven touch buttons, an exit button and a clickable logo. Most buttons call dialog methods on
 * the MainMenu overlay. The overlay shares this screen's sprite batch and is drawn after the
 * screen in render. Back, Escape and the exit button all go through keyDown, which disposes the
 * screen, clears assets and quits.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ui.ButtonFactory;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.ScreenConfig;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

public class MenuScreen extends GameScreen {
	/**
	 * Sized for exactly seven buttons; init fills indexes 0 to 6 in layout order, row by row.
	 */
	private final ImageButton []navButtons = new ImageButton[7];
	private Texture logoTexture;
	
	public MenuScreen() {
		// The overlay is given this screen's own batch, so render must switch the batch projection
		// to the overlay camera before drawing it.
		overlay = new MainMenu(new ScreenViewport(new OrthographicCamera()), (SpriteBatch)getBatch(), this);

		Gdx.app.log("TrainTracks2", "Device details: " + ScreenConfig.screenWidth + " x " + ScreenConfig.screenHeight + ", DPI: " + ScreenConfig.density);		
	}
	
	/**
	 * Writes the defaults only when the "initialized" key is absent, so later user changes survive
	 * relaunches; a single flush persists them all.
	 */
	private void initPreferences() {
		Preferences prefs = Gdx.app.getPreferences("tt2_properties");
		if (!prefs.contains("initialized")) {
			// The grid defaults to one cell per 32 pixels: a 1280 x 720 screen gives 40 columns
			// and 22 rows, since 22.5 is truncated.
			prefs.putInteger("cols", (int) (ScreenConfig.screenWidth / 32f));
			prefs.putInteger("rows", (int) (ScreenConfig.screenHeight / 32f));
			prefs.putFloat("hold_time", 100);
			prefs.putBoolean("sound", true);
			prefs.putInteger("effects_volume", 75);
			prefs.putBoolean("train_sound", true);
			prefs.putBoolean("collision_detection", true);
			prefs.putBoolean("show_clouds", true);
			prefs.putFloat("couple_speed", 50);
			prefs.putBoolean("auto_boomgates", false);
			prefs.putInteger("sea_level", 30);
			prefs.putInteger("mountain_level", 70);
			prefs.putBoolean("show_build_tips", true);
			prefs.putInteger("build_tip_idx", 0);
			prefs.putBoolean("show_play_tips", true);
			prefs.putInteger("play_tip_idx", 0);
			
			prefs.putBoolean("ai_people", true);
			prefs.putFloat("ai_people_rate", 2.5f);
			prefs.putBoolean("ai_car_horn", true);
			prefs.putBoolean("ai_trains", true);
			prefs.putInteger("ai_day_night", 0);
			prefs.putInteger("ai_day_night_time", 10);
			prefs.putInteger("ai_day_night_transition_time", 10);
			prefs.putBoolean("ai_event_mgr", true);
			prefs.putFloat("device_scale", 0);
			prefs.putFloat("ai_traffic_lights", 6);
			prefs.putInteger("autosave_timer", 60);
			prefs.putBoolean("initialized", true);
			// Because the version is stored here, the check at the end of init finds a matching
			// version on a fresh install and shows no what's-new dialog.
			prefs.putFloat("version", 2.49f);
			prefs.flush();			
		}
	}
	
	@Override
	public void init() {
		// The atlas loaded here is released again in dispose.
		GameManager.getInstance().loadOtherAtlas();
		
		initPreferences();
		
		overlay.buildUi();		

		// copy the bundled sample map into local storage on every launch
		FileHandle internal = Gdx.files.internal("gfx/map32x32.png");		
		// The false append flag overwrites any existing local copy, so edits to the local sample
		// files are replaced.
		Gdx.files.local("map32x32.png").writeBytes(internal.readBytes(), false);
		
		internal = Gdx.files.internal("tmx/Sample Map.tmx");		
		Gdx.files.local("Sample Map.tmx").writeBytes(internal.readBytes(), false);		
		
		float screenWidth = ScreenConfig.screenWidth;
		float screenHeight = ScreenConfig.screenHeight;
		
		float uiScale = 1;
		// uiScale is capped at 1, and shorter screens shrink proportionally. For example, a height
		// of 600 gives 0.75, so buttons are 150 high with a 37.5 gap.
		if (screenHeight > 800) {
			uiScale = 1f;
		} else {
			uiScale = screenHeight / 800f;
		}
		
		float buttonIconHalfHeight = 100 * uiScale;
		float buttonHeight = buttonIconHalfHeight * 2;
		float spaceBetweenButtons = buttonHeight * 0.25f;

		float yShim = 0;

		if (Gdx.app.getType() == Application.ApplicationType.Android) {
			// On Android the centring is computed as if the screen were 64 pixels taller, which
			// lifts the menu image by 32.
			yShim = 32 * 2;
		}
		
		Image image = new Image(new Texture(Gdx.files.internal("gfx/menu.png")));
		image.setScale(uiScale);
		// The image's own width and height are unscaled, so they are multiplied by uiScale to
		// centre the size actually drawn.
		image.setPosition((screenWidth - (image.getWidth() * uiScale)) * 0.5f,
				((screenHeight + yShim) - (image.getHeight() * uiScale)) * 0.5f);
		addActor(image);

		float imageX = image.getX();
		// Buttons are placed downward from the top edge of the scaled menu image.
		float buttonStartY = image.getY() + (image.getHeight() * uiScale);
		
		String buttonImage = "gfx/touch.png";
		
		navButtons[0] =  ButtonFactory.createButton(new Texture(Gdx.files.internal(buttonImage)));			
		// In row one, button 0 sits at the image's left edge and button 1 sits one button height
		// plus 100 scaled pixels to its right.
		navButtons[0].setPosition(imageX, buttonStartY - buttonHeight);
		navButtons[0].setOrigin(buttonIconHalfHeight, buttonIconHalfHeight);
		navButtons[0].getImage().setScale(uiScale);
		addActor(navButtons[0]);
		// Only this button switches screens directly; the others open dialogs on the overlay.
		navButtons[0].addListener(ButtonFactory.listenerFor(ScreenType.BUILD, ""));

		navButtons[1] =  ButtonFactory.createButton(new Texture(Gdx.files.internal(buttonImage)));			
		navButtons[1].setPosition(imageX + ((100 * uiScale) + buttonHeight), buttonStartY - buttonHeight);
		navButtons[1].setOrigin(buttonIconHalfHeight, buttonIconHalfHeight);
		navButtons[1].getImage().setScale(uiScale);
		addActor(navButtons[1]);		
		navButtons[1].addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((MainMenu)overlay).showPlayDialog();
			}
		});		
			
		navButtons[2] =  ButtonFactory.createButton(new Texture(Gdx.files.internal(buttonImage)));			
		// Row two drops by one button height plus the gap. Buttons 2, 3 and 4 each step right by
		// one button height plus the gap.
		navButtons[2].setPosition(imageX + ((100 * uiScale) + buttonHeight), buttonStartY - 2 * buttonHeight - spaceBetweenButtons);
		navButtons[2].setOrigin(buttonIconHalfHeight, buttonIconHalfHeight);
		navButtons[2].getImage().setScale(uiScale);
		addActor(navButtons[2]);
		navButtons[2].addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((MainMenu)overlay).showExportDialog();
			}
		});	
		
		navButtons[3] =  ButtonFactory.createButton(new Texture(Gdx.files.internal(buttonImage)));			
		navButtons[3].setPosition(imageX + (100 * uiScale) + (buttonHeight * 2) + spaceBetweenButtons, buttonStartY - 2 * buttonHeight - spaceBetweenButtons);
		navButtons[3].setOrigin(buttonIconHalfHeight, buttonIconHalfHeight);
		navButtons[3].getImage().setScale(uiScale);
		addActor(navButtons[3]);
		navButtons[3].addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((MainMenu)overlay).showImportDialog();
			}
		});	

		navButtons[4] =  ButtonFactory.createButton(new Texture(Gdx.files.internal(buttonImage)));			
		navButtons[4].setPosition(imageX + (100 * uiScale) + (buttonHeight * 3) + spaceBetweenButtons * 2, buttonStartY - 2 * buttonHeight - spaceBetweenButtons);
		navButtons[4].setOrigin(buttonIconHalfHeight, buttonIconHalfHeight);
		navButtons[4].getImage().setScale(uiScale);
		addActor(navButtons[4]);
		navButtons[4].addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((MainMenu)overlay).showDeleteDialog();
			}
		});			
		
		navButtons[5] =  ButtonFactory.createButton(new Texture(Gdx.files.internal(buttonImage)));			
		// Row three drops again by a button and a gap. It holds only buttons 5 and 6, placed under
		// the gaps of row two.
		navButtons[5].setPosition(imageX + (100 * uiScale) + buttonHeight, buttonStartY - 3 * buttonHeight  - spaceBetweenButtons * 2);
		navButtons[5].setOrigin(buttonIconHalfHeight, buttonIconHalfHeight);
		navButtons[5].getImage().setScale(uiScale);
		addActor(navButtons[5]);
		navButtons[5].addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((MainMenu)overlay).showSettingsDialog();
			}
		});	

		navButtons[6] =  ButtonFactory.createButton(new Texture(Gdx.files.internal(buttonImage)));			
		navButtons[6].setPosition(imageX + (100 * uiScale) + (buttonHeight * 2) + spaceBetweenButtons, buttonStartY - 3 * buttonHeight  - spaceBetweenButtons * 2);
		navButtons[6].setOrigin(buttonIconHalfHeight, buttonIconHalfHeight);
		navButtons[6].getImage().setScale(uiScale);
		addActor(navButtons[6]);
		navButtons[6].addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				((MainMenu)overlay).showHelpDialog();;
			}
		});		
		
		ImageButton btn3 = ButtonFactory.createButton(new Texture(Gdx.files.internal("gfx/power.png")));			
		// The power button uses fixed pixel offsets near the bottom-right corner and is not scaled
		// by uiScale.
		btn3.setPosition(screenWidth - 94, 30);
		
		addActor(btn3);
		btn3.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Quits through the same path as the Back key.
				exitGame();
			}
		});		
		
		logoTexture = new Texture(Gdx.files.internal("gfx/syvedor_logo.png"));
		// Linear filtering smooths the logo when it is drawn at a non-native size.
		logoTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		
		image = new Image(logoTexture);
		image.setPosition(30, 30);
		// Shows a toast, then asks the platform to open an external page.
		image.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				overlay.showToast("Taking you to Maple Studio...", 0);
				Gdx.net.openURI("https://maplestudio.example/home");
			}
		});
		
		addActor(image);
		
		// The screen itself receives input, so keyDown below sees Back and Escape.
		Gdx.input.setInputProcessor(this);
		// Catching Back stops Android's default handling, so keyDown can close the game itself.
		Gdx.input.setCatchKey(Keys.BACK, true);
		
		Preferences prefs = Gdx.app.getPreferences("tt2_properties");
		// When the store has no version key, this branch adds the newer settings and shows the
		// what's-new dialog. When a stored version differs, it is only updated and the dialog is
		// shown, without adding those settings.
		if (!prefs.contains("version")) {
			prefs.putFloat("version", 2.49f);
			
			prefs.putBoolean("auto_boomgates", false);
			prefs.putInteger("sea_level", 30);
			prefs.putInteger("mountain_level", 70);
			prefs.putBoolean("show_build_tips", true);
			prefs.putInteger("build_tip_idx", 0);
			prefs.putBoolean("show_play_tips", true);
			prefs.putInteger("play_tip_idx", 0);
			prefs.putBoolean("train_sound", true);
			prefs.putBoolean("ai_people", true);
			prefs.putFloat("ai_people_rate", 2.5f);
			prefs.putBoolean("ai_car_horn", true);
			prefs.putInteger("ai_day_night", 0);
			prefs.putInteger("ai_night_only", 0);
			prefs.putInteger("ai_day_night_time", 30);
			prefs.putInteger("ai_day_night_transition_time", 10);
			prefs.putBoolean("ai_trains", true);	
			prefs.putBoolean("ai_physics", true);		
			prefs.flush();			
			((MainMenu)overlay).showWhatsNewDialog();
		} else {
			// An exact float compare matches here because the same float literal is both stored
			// and read back.
			if (prefs.getFloat("version") != 2.49f) {
				prefs.putFloat("version", 2.49f);
				prefs.flush();
				((MainMenu)overlay).showWhatsNewDialog();
			}
		}
	}
	
	@Override
	public void updateFling() {}

	@Override
	public boolean isInputEnabled() { return false; }
	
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
		
	@Override
	public void dispose() {
		overlay.dispose();
		// The null check covers dispose running before init has created the logo.
		if (logoTexture != null) logoTexture.dispose();
		GameManager.getInstance().unloadOtherAtlas();
	}
	
	@Override
	public boolean keyDown(int keycode) {
		boolean ret = false;
		
		// Both keys dispose this screen, clear shared assets and quit. ret stays false for every
		// key.
		if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
			dispose();
			GameManager.getInstance().clearAssets();
			Gdx.app.exit();
		}
		
		return ret;
	}
		
	public void exitGame() {
		keyDown(Keys.BACK);
	}
		
	@Override
	public void render(float delta) {
		// The base screen renders first, so the overlay and its dialogs draw on top.
		super.render(delta);
		
		// Because the overlay shares this batch, its camera matrix must be set before the overlay
		// draws.
		getBatch().setProjectionMatrix(overlay.getCamera().combined);

		overlay.act(delta);
		overlay.draw();
	}
}
