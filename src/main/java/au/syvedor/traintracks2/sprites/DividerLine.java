/*
 * Draws a strip 2 units wide in the actor's colour by stretching a one-pixel white texture. The
 * bounds are recomputed from the stage viewport on every draw, so the strip follows the world size
 * and overrides any position set from outside.
 */
package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

/**
 * The vertical line along the left edge of the editor's side panel (157 wide), full stage height.
 */
public class DividerLine extends Actor
{
    /**
     * Shared by every instance and created by the first constructor call.
     */
    private static Texture pixel;

    public DividerLine()
    {
        if (pixel == null)
        {
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(Color.WHITE);
            pixmap.fill();
            // The pixel is white so that batch.setColor can tint it to any colour.
            pixel = new Texture(pixmap);
            pixmap.dispose();
        }
        setColor(Color.DARK_GRAY);
        setTouchable(Touchable.disabled);
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        // Before the actor joins a stage there is no viewport to size from, so nothing is drawn.
        if (getStage() == null)
            return;
        float worldWidth = getStage().getViewport().getWorldWidth();
        float worldHeight = getStage().getViewport().getWorldHeight();
        // With a world 1280 wide, the line covers x 1121 to 1123, ending where the 157-wide panel
        // begins.
        setBounds(worldWidth - 157f - 2f, 0, 2f, worldHeight);
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        batch.draw(pixel, getX(), getY(), getWidth(), getHeight());
    }
}
