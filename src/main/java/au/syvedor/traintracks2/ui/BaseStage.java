/*
 * Base scene2d stage that keeps the owning screen and a skin, creates a Telemetry helper only when
 * not running on Android, ticks it after each draw and releases it on dispose. showToast picks its
 * route by whether that helper exists. showTips loads tips.properties, uses the build tip series
 * when the stage is a MapEditorScreen and the play series otherwise, and shows a modal dialog that
 * cycles tips and saves where to resume. skin is not assigned in this class, so it has to be set
 * before showTips builds widgets from it.
 */
package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.Viewport;

import java.io.File;
import java.util.Properties;

import au.syvedor.traintracks2.editor.MapEditorScreen;

/**
 * Stage base that routes toasts and per-frame updates through a Telemetry object on non-Android
 * platforms, and through GameManager events otherwise. It also shows the rotating tips dialog.
 */
public abstract class BaseStage extends Stage {

	public GameScreen game;
	public Skin skin;
	/**
	 * Index of the tip after the one on screen, shared by showTips and the dialog listener; it is
	 * always advanced past the shown tip, so the value saved on Close starts the next session with
	 * the following tip.
	 */
	private int tipIndex;

	public BaseStage(Viewport viewport, SpriteBatch batch, GameScreen game) {
		super(viewport, batch);
		this.game = game;
		// On Android telemetry stays null, and that null is what sends showToast to GameManager
		// and makes draw and dispose skip the helper.
		if (Gdx.app.getType() != Application.ApplicationType.Android) {
			telemetry = new Telemetry();
		}
	}

	@Override
	public void draw() {
		super.draw();
		// Ticked after the stage has drawn, with the last frame's delta time.
		if (telemetry != null) {
			telemetry.update(Gdx.graphics.getDeltaTime());
		}
	}
	
	@Override
	public void dispose() {
		if (telemetry != null) {
			telemetry.dispose();
		}
	}

	public TextureRegion findRegion(String name) {
		return GameManager.getInstance().getTextureRegion(name);
	}

	public TextureRegion getHudRegion(String name) {
		return GameManager.getInstance().getImage(name);
	}

	private Telemetry telemetry;

	public void showToast(String text, int how) {
		if (telemetry == null) {
			// how values 1 and 2 become event code 3 and every other value becomes 2, e.g. how=2
			// sends 3 and how=0 sends 2.
			int calc = (how == 1 || how == 2) ? 3 : 2;

			GameManager.getInstance().sendEvent(text, calc);
		} else {
			telemetry.showToast(text, how);
		}
	}

	public abstract void buildUi();

	public void showTips() {
		final Properties p = new Properties();
		try {
			FileHandle tips = Gdx.files.internal("gfx"+File.separator+"tips.properties");
			p.load(tips.read());
		} catch (Exception e1) {
			// An unreadable tips file means no dialog at all.
			return;
		}
		final Preferences preferences = Gdx.app.getPreferences("tt2_properties");
		if (this instanceof MapEditorScreen) {
			// getBoolean without a default returns false for a missing key, so tips show only once
			// show_build_tips has been stored as true.
			if (preferences.getBoolean("show_build_tips")) {
				
				final CheckBox cb = new CheckBox("", skin);
				cb.setChecked(preferences.getBoolean("show_build_tips"));
				// Defaults to 0, so a first run starts at build_0.
				tipIndex = preferences.getInteger("build_tip_idx");
				String tipKey = "build_" + tipIndex;
				String tip = p.getProperty(tipKey);
				// A missing or empty key wraps to build_0: with build_0 to build_4 and a stored
				// index of 5, build_0 is shown and tipIndex becomes 1.
				if (tip == null || tip.length() == 0) {
					tipIndex = 0;
					tipKey = "build_" + tipIndex;
					tip = p.getProperty(tipKey);
				}
				tipIndex++;
				final Label label = new Label(tip, skin);
				// Buttons pass false for Next and true for Close; Next swaps the tip in place and
				// calls cancel(), while Close only persists the index and checkbox.
				final TipDialog dlg = new TipDialog("Did you know?", skin) {
					@Override
					protected void result(Object object) {
						boolean cancel = (boolean) object;
						if (!cancel) {

							String tipKey = "build_" + tipIndex;
							String tip = p.getProperty(tipKey);
							if (tip == null || tip.length() == 0) {
								tipIndex = 0;
								tipKey = "build_" + tipIndex;
								tip = p.getProperty(tipKey);
							}
							tipIndex++;
							label.setText(tip);
							pack();
							layout();
							cancel();
						} else {
							preferences.putInteger("build_tip_idx", tipIndex);
							preferences.putBoolean("show_build_tips", cb.isChecked());
							preferences.flush();
						}
					}
				};
				Table tt = new Table(skin);
				tt.align(Align.left);
				tt.pad(5);
				label.setWrap(true);
				// A fixed width lets the wrapping label measure its height when the table is
				// packed.
				tt.add(label).width(522).align(Align.left);
				tt.pack();
				dlg.getContentTable().add(tt).colspan(2);
				dlg.getContentTable().row();
				final Label label2 = new Label("Show Tips", skin);
				label2.setAlignment(Align.right);
				dlg.getContentTable().add(label2).width(480).align(Align.right);
				dlg.getContentTable().add(cb).align(Align.left).width(32);
				dlg.button(" Next tip ", false);
				dlg.button(" Close ", true);
				dlg.setModal(true);
				dlg.pack();
				dlg.layout();
				dlg.show(this);
			}
		} else {
			// Same flow as the editor branch, using the play_ keys and show_play_tips.
			if (preferences.getBoolean("show_play_tips")) {
				final CheckBox cb = new CheckBox("", skin);
				cb.setChecked(preferences.getBoolean("show_play_tips"));
				tipIndex = preferences.getInteger("play_tip_idx");
				String tipKey = "play_" + tipIndex;
				String tip = p.getProperty(tipKey);
				if (tip == null || tip.length() == 0) {
					tipIndex = 0;
					tipKey = "play_" + tipIndex;
					tip = p.getProperty(tipKey);
				}
				tipIndex++;
				final Label label = new Label(tip, skin);
				final TipDialog dlg = new TipDialog("Did you know?", skin) {
					@Override
					protected void result(Object object) {
						boolean cancel = (boolean) object;
						if (!cancel) {

							String tipKey = "play_" + tipIndex;
							String tip = p.getProperty(tipKey);
							if (tip == null || tip.length() == 0) {
								tipIndex = 0;
								tipKey = "play_" + tipIndex;
								tip = p.getProperty(tipKey);
							}
							tipIndex++;
							label.setText(tip);
							pack();
							layout();
							cancel();
						} else {
							preferences.putInteger("play_tip_idx", tipIndex);
							preferences.putBoolean("show_play_tips", cb.isChecked());
							preferences.flush();
						}
					}
				};
				Table tt = new Table(skin);
				tt.align(Align.left);
				tt.pad(5);
				label.setWrap(true);
				tt.add(label).width(522).align(Align.left);
				tt.pack();
				dlg.getContentTable().add(tt).colspan(2);
				dlg.getContentTable().row();
				final Label label2 = new Label("Show Tips", skin);
				label2.setAlignment(Align.right);
				dlg.getContentTable().add(label2).width(480).align(Align.right);
				dlg.getContentTable().add(cb).align(Align.left).width(32);
				dlg.button(" Next tip ", false);
				dlg.button(" Close ", true);
				dlg.setModal(true);
				dlg.pack();
				dlg.layout();
				dlg.show(this);
			}
		}

	}
}
