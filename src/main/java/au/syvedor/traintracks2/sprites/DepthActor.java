/*
 * An Actor that remembers the z index it was last given, so getZIndex returns that value rather
 * than its position in the parent.
 */
package au.syvedor.traintracks2.sprites;

import com.badlogic.gdx.scenes.scene2d.Actor;

public class DepthActor extends Actor
{
    private int depth;
    public boolean pendingRemoval = false;
    
    public void markPendingRemoval()
    {
        pendingRemoval = true;
    }
    
    public int getZIndex() 
    {
        return depth;
    }

    public boolean setZIndex(int index) 
    {
        boolean retVal = super.setZIndex(index);
        depth = index;
        return retVal;
    }
    
    public int getPriority()
    {
        return -1;
    }
}
