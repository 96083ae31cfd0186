/*
 * A Dialog that scales itself by the device scale and recentres itself after showing when scaled
 * up. It falls back to the bundled uiskin.json skin when no skin is given.
 */
package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import java.io.File;

public class TipDialog extends Dialog {

	public TipDialog(String title, Skin x) {
		super(title, x == null ? new Skin(Gdx.files.internal("skin" + File.separator + "uiskin.json")) : x);
		this.setScale(ScreenConfig.getDeviceScale());
	}

	@Override
	public Dialog show(Stage stage) {
		final Dialog d = super.show(stage);
		// Dialog.show centres by unscaled size, so this recentres by the scaled size, e.g. world
		// width 800, dialog width 200, scale 2 gives x = (800 - 400) * 0.5 = 200.
		if (ScreenConfig.getDeviceScale() > 1f)
			d.setPosition(
				(stage.getViewport().getWorldWidth() - d.getWidth() * ScreenConfig.getDeviceScale()) * 0.5f,
				(stage.getViewport().getWorldHeight() - d.getHeight() * ScreenConfig.getDeviceScale()) * 0.5f);
		return d;
	}
}
