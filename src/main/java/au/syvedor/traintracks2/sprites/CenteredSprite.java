/*
 * Sets the origin to half the size that SimpleSprite took from the region, so scaling and rotation
 * pivot on the middle. Nothing here shows the sprite again.
 */
package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * An image that turns about its centre. It starts hidden.
 */
public class CenteredSprite extends SimpleSprite
{
    public CenteredSprite(float x, float y, TextureRegion region)
    {
        super(x, y, region);
        setOrigin(getWidth() / 2, getHeight() / 2);
        setVisible(false);
    }
}
