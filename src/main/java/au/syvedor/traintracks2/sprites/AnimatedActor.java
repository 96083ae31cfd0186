/*
 * Advances a timer by each frame's delta in act and draws whichever frame the animation picks for
 * that time. Nothing is drawn until an animation is set, but act still advances the timer.
 */
package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * A DepthActor that plays an Animation, drawing its key frame with the actor's colour, origin,
 * scale and rotation.
 */
public class AnimatedActor extends DepthActor
{
    protected Animation<TextureRegion> animation;
    protected boolean looping = false;
    /**
     * Seconds since construction or the last resetStateTime. It never wraps; the animation maps it
     * to a frame.
     */
    protected float stateTime = 0;

    public void setAnimation(Animation<TextureRegion> animation)
    {
        this.animation = animation;
        // The actor takes the size of the key frame.
        TextureRegion frame = animation.getKeyFrame(stateTime, looping);
        // The size is taken once, from the frame at the current time. Frames of other sizes are
        // stretched to it, because draw uses the actor's width and height.
        setSize(frame.getRegionWidth(), frame.getRegionHeight());
    }

    public void setLooping(boolean isLooping)
    {
        this.looping = isLooping;
    }

    public boolean isLooping()
    {
        return looping;
    }

    public void resetStateTime()
    {
        stateTime = 0;
    }

    public int getFrameIndex()
    {
        // Needs setAnimation first. The index comes from the same accumulated time that draw uses.
        return animation.getKeyFrameIndex(stateTime);
    }

    @Override
    public void act(float delta)
    {
        super.act(delta);
        stateTime += delta;
    }

    @Override
    public void draw(Batch batch, float parentAlpha)
    {
        // An actor without an animation still takes part in act, so its time keeps running before
        // the first draw.
        if (animation == null)
            return;
        Color color = getColor();
        batch.setColor(color.r, color.g, color.b, color.a * parentAlpha);
        batch.draw(animation.getKeyFrame(stateTime, looping), getX(), getY(), getOriginX(), getOriginY(),
                getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
    }
}
