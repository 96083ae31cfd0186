/*
 * Holds one queued passenger dispatch: its start point and speed, the route sprite it uses, and
 * two flags. Its ResetAction, once added to an actor and run, hides the route sprite, clears its
 * actions and frees the dispatch.
 */
package au.syvedor.traintracks2.ai;

import au.syvedor.traintracks2.sprites.RotatedSprite;

import com.badlogic.gdx.scenes.scene2d.Action;

public class TrainDispatch
{
    public float x;
    public float y;
    public float speed;
    public RotatedSprite target;
    public boolean available;
    public boolean busy;
    public Action resetAction;

    public TrainDispatch(float x, float y, float speed)
    {
        this.x = x;
        this.y = y;
        this.speed = speed;
        this.target = null;
        this.available = true;
        this.busy = false;
        resetAction = new ResetAction(this);
    }
    
    public class ResetAction extends Action
    {
        private TrainDispatch owner;
        
        public ResetAction(TrainDispatch owner)
        {
            this.owner = owner;
        }
        
        /**
         * target must be set when this runs; returning true ends the action after this single
         * step.
         */
        public boolean act(float dt)
        {
            owner.target.setVisible(false);
            owner.target.clearActions();
            owner.target = null;
            owner.available = true;
            owner.busy = false;
            return true;
        }
    }
}
