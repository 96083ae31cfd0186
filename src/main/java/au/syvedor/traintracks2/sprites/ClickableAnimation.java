/*
 * A sprite whose alpha cycles between 0.4 and 1 forever. When clicked, it broadcasts its stored
 * creation position through the gdx-ai MessageManager. placeAt moves where it is drawn but not the
 * stored position.
 */
package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * A pulsing AI event marker. It remembers the event's world position, and a click sends message
 * 202 with "posX:posY" so the play screen pans the camera there.
 */
public class ClickableAnimation extends SimpleSprite
{
    /**
     * Fixed at construction. The click always reports these values, wherever placeAt has moved the
     * actor since.
     */
    private float posX;
    private float posY;

    public ClickableAnimation(float x, float y, TextureRegion region)
    {
        super(x, y, region);
        this.posX = x;
        this.posY = y;
        // Each half of the cycle lasts 0.5 s, so one dim-and-brighten takes a second.
        addAction(Actions.forever(Actions.sequence(Actions.alpha(0.4f, 0.5f), Actions.alpha(1f, 0.5f))));
        addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
                // The payload is a String built from two floats, such as 120.0:48.5. The receiver
                // splits it at the colon.
                MessageManager.getInstance().dispatchMessage(202, posX + ":" + posY);
            }
        });
    }

    public float getPosX()
    {
        return posX;
    }

    public float getPosY()
    {
        return posY;
    }

    /**
     * Places the marker and scales it by the camera zoom, so it keeps its size on screen.
     */
    public void placeAt(float x, float y, float zoom)
    {
        setPosition(x, y);
        // With zoom 2 the camera shows twice the world, so scale 2 keeps the marker the same size
        // on screen. The scale grows it from its origin.
        setScale(zoom);
    }

    /**
     * Stops the pulse and drops the click listener. The actor is not removed from its stage here.
     */
    public void dispose()
    {
        clearActions();
        clearListeners();
    }
}
