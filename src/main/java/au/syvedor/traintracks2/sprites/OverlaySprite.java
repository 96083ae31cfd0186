/*
 * Unlike the centred sprites, this one keeps its origin at 0,0, so rotation swings the image
 * around its lower-left corner. Only an outside setVisible(true) shows it.
 */
package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * The editor's rotator handle. It turns about its corner (origin 0,0) and stays hidden until a
 * piece shows it.
 */
public class OverlaySprite extends SimpleSprite
{
    public OverlaySprite(float x, float y, TextureRegion region)
    {
        super(x, y, region);
        setOrigin(0, 0);
        setVisible(false);
    }
}
