/*
 * Static helpers only. Two conversions divide or multiply by 32. The button builders wrap
 * TextureRegions in drawables for the up, down and checked slots of a scene2d ImageButton. A
 * listener sends a click to GameManager.switchScreen. The buttons carry no style beyond their
 * images.
 */
package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

/**
 * Builders for the HUD and menu buttons, and the conversion between pixels and world units
 * (32 pixels a unit) used by Box2D bodies and lights.
 */
public class ButtonFactory {

	public static final float PIXELS_PER_UNIT = 32f;

	/**
	 * For example, a 64-pixel sprite is 2 units, and 16 pixels is 0.5.
	 */
	public static float toWorldUnits(float px) {
		return px / PIXELS_PER_UNIT;
	}

	public static float toPixels(float m) {
		return m * PIXELS_PER_UNIT;
	}

	/** A plain button showing one image. */
	public static ImageButton createButton(TextureRegion up) {
		return new ImageButton(new TextureRegionDrawable(up));
	}

	public static ImageButton createButton(Texture up) {
		// Wraps the whole texture in a region that covers all of it.
		return createButton(new TextureRegion(up));
	}

	/** A sticky toggle: up shows off, pressed and checked show on. */
	public static ImageButton createCheckButton(TextureRegion off, TextureRegion on) {
		// ImageButton's three-image constructor takes up, down and checked images in that order,
		// so on shows both while pressed and once checked.
		return new ImageButton(new TextureRegionDrawable(off), new TextureRegionDrawable(on),
				new TextureRegionDrawable(on));
	}

	/** A momentary button: up shows off, only a press shows on. */
	public static ImageButton createPushButton(TextureRegion off, TextureRegion on) {
		// With no checked image, a checked button keeps drawing its up image.
		return new ImageButton(new TextureRegionDrawable(off), new TextureRegionDrawable(on));
	}

	/**
	 * The general form of the two builders above, with separate down and checked images.
	 */
	public static ImageButton createStateButton(TextureRegion up, TextureRegion down, TextureRegion checked) {
		return new ImageButton(new TextureRegionDrawable(up), new TextureRegionDrawable(down),
				new TextureRegionDrawable(checked));
	}

	/** A click listener that switches to the given screen. */
	public static EventListener listenerFor(final ScreenType type, final String arg) {
		return new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// type and arg are fixed when the listener is made, so every click repeats the
				// same switch.
				GameManager.getInstance().switchScreen(type, arg);
			}
		};
	}
}
