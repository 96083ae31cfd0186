/*
 * The base for the game's image actors. The constructor takes the region's pixel size as the
 * actor's size at the given position. draw applies the tint times the parent's alpha, then scale
 * and rotation about the origin.
 */
package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * A plain image actor, sized from its region, drawn with its colour, origin, scale and rotation.
 */
public class SimpleSprite extends DepthActor
{
    /**
     * Subclasses can read or replace this region. The size stays as it was set from the first
     * region.
     */
    protected TextureRegion region;

    public SimpleSprite(float x, float y, TextureRegion region)
    {
        this.region = region;
        setBounds(x, y, region.getRegionWidth(), region.getRegionHeight());
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        batch.draw(region, getX(), getY(), getOriginX(), getOriginY(),
                getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
    }
}
