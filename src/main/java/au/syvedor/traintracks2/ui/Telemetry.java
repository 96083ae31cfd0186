/*
 * Each update counts the message down and draws it with its own batch and projection. It must
 * therefore be called once per frame, after the stage renders. dispose frees the font and the
 * batch.
 */
package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * The on-screen message used off Android in place of a toast. A new message replaces the one
 * showing. It is drawn near the bottom centre of the window, over whatever the stage drew.
 */
public class Telemetry {

	private BitmapFont font;
	private SpriteBatch batch;
	private GlyphLayout layout;
	private String text;
	private float timer;

	public Telemetry() {
		font = new BitmapFont();
		batch = new SpriteBatch();
		layout = new GlyphLayout();
	}

	/**
	 * how 0 shows the text for about 2 seconds; 1 and 2 show it for about 3.5 seconds.
	 */
	public void showToast(String text, int how) {
		this.text = text;
		// Any other value of how, negatives included, gets the 2-second time.
		this.timer = (how == 1 || how == 2) ? 3.5f : 2f;
	}

	public void update(float delta) {
		if (text == null) {
			return;
		}
		timer -= delta;
		if (timer <= 0) {
			text = null;
			return;
		}
		float width = Gdx.graphics.getWidth();
		float height = Gdx.graphics.getHeight();
		// The projection is reset to the window's pixels every frame, so the text's place depends
		// on the window size and not on any camera.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
		layout.setText(font, text);
		// The last half second fades the text out.
		font.setColor(1, 1, 1, Math.min(1f, timer * 2f));
		batch.begin();
		// In an 800-high window the text starts 120 px up from the bottom and is centred across.
		font.draw(batch, layout, (width - layout.width) * .5f, height * .15f + layout.height);
		batch.end();
	}

	public void dispose() {
		font.dispose();
		batch.dispose();
	}
}
