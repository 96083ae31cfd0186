/*
 * Starts fully transparent and touchable, then fades in over half a second.
 */
package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

/**
 * The HUD's AI control icon. It fades in when created, and hide() fades it out and removes it.
 */
public class FadeAnimation extends SimpleSprite
{

    public FadeAnimation(float x, float y, TextureRegion region)
    {
        super(x, y, region);
        setTouchable(Touchable.enabled);
        getColor().a = 0;
        addAction(Actions.fadeIn(0.5f));
    }

    public void hide()
    {
        // Clearing first stops a fade-in that is still running from competing with the fade-out.
        // Touch is disabled at once, so an icon that is fading takes no clicks.
        clearActions();
        setTouchable(Touchable.disabled);
        addAction(Actions.sequence(Actions.fadeOut(0.5f), Actions.removeActor()));
    }
}
