package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

/**
 * The HUD's AI control icon. It fades in when created, and hide() fades it out and removes it.
 */
public class FadeAnimation extends DepthActor
{
    private TextureRegion region;

    public FadeAnimation(float x, float y, TextureRegion region)
    {
        this.region = region;
        setBounds(x, y, region.getRegionWidth(), region.getRegionHeight());
        setTouchable(Touchable.enabled);
        getColor().a = 0;
        addAction(Actions.fadeIn(0.5f));
    }

    public void hide()
    {
        clearActions();
        setTouchable(Touchable.disabled);
        addAction(Actions.sequence(Actions.fadeOut(0.5f), Actions.removeActor()));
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
