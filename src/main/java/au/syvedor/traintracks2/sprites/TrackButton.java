/*
 * Draws its icon, sized from the region, and draws the selector over the same bounds while the
 * flag is set. Nothing here toggles the flag: owners call setChecked, and the actor only needs to
 * be touchable for their listeners to fire.
 */
package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;

/**
 * A palette cell. It is a single actor, so it is itself the target of its listeners' events. The
 * icon turns about the actor's origin, and the selector is drawn over it while checked.
 */
public class TrackButton extends Actor
{
    private TextureRegion icon;
    private TextureRegion selector;
    /**
     * This is plain state with no button group, so checking one button leaves every other button
     * as it was.
     */
    private boolean checked = false;

    public TrackButton(TextureRegion icon, TextureRegion selector)
    {
        this.icon = icon;
        this.selector = selector;
        setSize(icon.getRegionWidth(), icon.getRegionHeight());
        setTouchable(Touchable.enabled);
    }

    public void setChecked(boolean checked)
    {
        this.checked = checked;
    }

    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        batch.draw(icon, getX(), getY(), getOriginX(), getOriginY(),
                getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
        // A null selector skips the overlay. The selector is drawn without origin, scale or
        // rotation, so it stays upright over a turned icon.
        if (checked && selector != null)
        {
            batch.draw(selector, getX(), getY(), getWidth(), getHeight());
        }
    }
}
