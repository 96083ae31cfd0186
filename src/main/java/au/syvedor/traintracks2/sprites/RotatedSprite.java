/*
 * A sprite with its origin at the centre, hidden from construction. showAt moves it, turns it
 * about its middle and shows it. Nothing here hides it again.
 */
package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * A pedestrian. It starts hidden, so a free pedestrian is an invisible one, and showAt places,
 * turns and shows it.
 */
public class RotatedSprite extends SimpleSprite
{
    public RotatedSprite(float x, float y, TextureRegion region)
    {
        super(x, y, region);
        setOrigin(getWidth() / 2, getHeight() / 2);
        setVisible(false);
    }

    public void showAt(float x, float y, float rotation)
    {
        // The position is the lower-left corner, not the centre that rotation pivots on.
        setPosition(x, y);
        setRotation(rotation);
        setVisible(true);
    }
}
