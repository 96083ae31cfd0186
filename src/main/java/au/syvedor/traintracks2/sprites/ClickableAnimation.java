package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * A pulsing AI event marker. It remembers the event's world position, and a click sends message
 * 202 with "posX:posY" so the play screen pans the camera there.
 */
public class ClickableAnimation extends DepthActor
{
    private float posX;
    private float posY;
    private TextureRegion region;

    public ClickableAnimation(float x, float y, TextureRegion region)
    {
        this.posX = x;
        this.posY = y;
        this.region = region;
        setBounds(x, y, region.getRegionWidth(), region.getRegionHeight());
        addAction(Actions.forever(Actions.sequence(Actions.alpha(0.4f, 0.5f), Actions.alpha(1f, 0.5f))));
        addListener(new ClickListener()
        {
            @Override
            public void clicked(InputEvent event, float x, float y)
            {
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
        setScale(zoom);
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        batch.draw(region, getX(), getY(), getOriginX(), getOriginY(),
                getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
    }

    public void dispose()
    {
        clearActions();
        clearListeners();
    }
}
