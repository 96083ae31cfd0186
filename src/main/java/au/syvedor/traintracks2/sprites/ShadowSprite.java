/*
 * Draws one region without rotation or scale, and in act moves it up and to the right whether or
 * not it is visible. showAt resets full opacity and cancels pending fades. startFade queues a fade
 * that ends with the shadow invisible. Once the shadow has drifted past the right or top edge it
 * hides, and only another showAt brings it back.
 */
package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;

/**
 * A cloud shadow drifting up and to the right across the map. It starts hidden, is placed by
 * showAt, and hides itself once it has left the map. startFade fades it out over fadeTime
 * seconds.
 */
public class ShadowSprite extends DepthActor
{
    /**
     * These are units per second, scaled by delta in act. A 0.5 s frame moves the shadow 6 right
     * and 3 up.
     */
    private static final float DRIFT_X = 12f;
    private static final float DRIFT_Y = 6f;

    private TextureRegion region;
    private float mapWidth;
    private float mapHeight;
    private float fadeTime;

    public ShadowSprite(float x, float y, TextureRegion region, float mapWidth, float mapHeight, float fadeTime)
    {
        this.region = region;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.fadeTime = fadeTime;
        setBounds(x, y, region.getRegionWidth(), region.getRegionHeight());
        setVisible(false);
    }

    public void showAt(Vector2 position)
    {
        // Clearing actions stops a fade started earlier from hiding the shadow just after it
        // reappears.
        clearActions();
        setPosition(position.x, position.y);
        getColor().a = 1;
        setVisible(true);
    }

    public void startFade()
    {
        addAction(Actions.sequence(Actions.fadeOut(fadeTime), Actions.visible(false)));
    }

    @Override
    public void act(float delta)
    {
        super.act(delta);
        moveBy(DRIFT_X * delta, DRIFT_Y * delta);
        // The image extends up and right from the tested lower-left corner, so the shadow hides
        // only when it is wholly past the right or top edge.
        if (getX() > mapWidth || getY() > mapHeight)
        {
            setVisible(false);
        }
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        batch.draw(region, getX(), getY(), getWidth(), getHeight());
    }
}
