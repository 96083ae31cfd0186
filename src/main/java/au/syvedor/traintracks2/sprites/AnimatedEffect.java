/*
 * Plays a sprite effect built from a 4-by-4 grid of frames, growing while it plays. show restarts
 * the animation and the scaling at a point. The caller then polls hideWhenDone, which hides the
 * effect once the last frame is reached.
 */
package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleByAction;

public class AnimatedEffect extends AnimatedActor
{
    private ScaleByAction scaleAction;

    public AnimatedEffect(float x, float y, TextureRegion texture)
    {
        // 16 frames, read row by row, at 0.1 s each give 1.6 s of animation.
        TextureRegion[][] split = texture.split(texture.getRegionWidth() / 4,
            texture.getRegionHeight() / 4);
        TextureRegion[] frames = new TextureRegion[split.length * split[0].length];
        int cnt = 0;
        for (int i = 0; i < split.length; i++) 
        {
            for (int j = 0; j < split[0].length; j++) 
            {
                frames[cnt++] = new TextureRegion(split[i][j]);
            }
        }
        
        animation = new Animation<TextureRegion>(0.1f, frames);
        animation.setPlayMode(Animation.PlayMode.NORMAL);
        setAnimation(animation);
        setPosition(x, y);
        setVisible(false);
        setOrigin(25, 25);
        setZIndex(8);
        // Scales by 1.25 over one second, from 1 to 2.25; the same action is reset and re-added on
        // each show.
        scaleAction = Actions.scaleBy(1.25f, 1.25f, 1);
    }

    public void show(float x, float y)
    {
        this.setScale(1.0f);
        scaleAction.reset();
        this.addAction(scaleAction);
        resetStateTime();
        this.setVisible(true);
        // The 25 offset matches the origin, so the effect is centred on (x, y) and grows about its
        // centre.
        setPosition(x - 25, y - 25);
        animation.setPlayMode(Animation.PlayMode.NORMAL);
        setLooping(true);
    }
    
    public boolean hideWhenDone()
    {
        boolean done = false;
        
        // 15 is the last of the 16 frames.
        if (getFrameIndex() >= 15)
        {
            this.setVisible(false);
            done = true;
        }
        
        return done;
    }

    /**
     * Returning null keeps the effect from taking touches.
     */
    public Actor hit(float x, float y, boolean touchable) 
    {
        return null;
    }
}
