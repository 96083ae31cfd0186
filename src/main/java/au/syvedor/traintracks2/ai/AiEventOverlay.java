/*
 * Shows a marker for each people group that the RoutePlanner reports as ready, and pins markers
 * for off-screen groups to the edge of the view. When the ai_event_mgr preference is on, it
 * listens on the shared MessageManager. A ready message carries an "id:x:y" payload and adds a
 * ClickableAnimation to the stage and the agents map. A busy message carries an "id" payload and
 * removes that marker. updateAgents runs for each new marker and on every update call. It places
 * visible markers at their own position and the rest where the line to the camera centre crosses a
 * view edge.
 */
package au.syvedor.traintracks2.ai;

import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.sprites.ClickableAnimation;
import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.ui.Rect;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;
import java.util.Iterator;

public class AiEventOverlay extends DepthActor implements Telegraph
{
    private GameScreen stage;
    private TextureRegion region;
    /**
     * Markers keyed by group id, at most one per id.
     */
    private HashMap<Integer,ClickableAnimation> agents;
    private boolean enabled;
    private MessageManager messages;
  
    public AiEventOverlay(TextureRegion region, GameScreen stage)
    {              
        this.stage = stage;
        this.region = region;
        this.agents = new HashMap<Integer, ClickableAnimation>();

        // When disabled, no listener is registered, so no markers are ever created and drawing and
        // placement do nothing.
        enabled = Gdx.app.getPreferences("tt2_properties").getBoolean("ai_event_mgr", true);
        if (enabled)
        {            
            messages = MessageManager.getInstance();
            messages.addListeners(this, RoutePlanner.MSG_AI_PEOPLE_READY, RoutePlanner.MSG_AI_PEOPLE_BUSY);
        }
    }
    
    /**
     * Treats each Rect as the segment from (left, bottom) to (right, top) and solves both
     * parametric equations; unknownA and unknownB are the positions along r1 and r2. Example: r1
     * (0,0)-(10,10) and r2 (0,10)-(10,0) give denom -200 and numA = numB = -100. Both unknowns are
     * then 0.5, so the point is (5,5).
     */
    private Vector2 intersect(Rect r1, Rect r2)
    {
        Vector2 retVal = null;
        
        float x1 = r1.right - r1.left;      // X length of position line
        float y1 = r1.top - r1.bottom;      // Y length of position line
        float x2 = r2.right - r2.left;      // X length of agent line
        float y2 = r2.top - r2.bottom;      // Y length of agent line
        float x3 = r1.left - r2.left;       // X start difference
        float y3 = r1.bottom - r2.bottom;   // Y start difference        
        
        float denom = (y2 * x1) - (x2 * y1);
        float numA = (x2 * y3) - (y2 * x3);
        float numB = (x1 * y3) - (y1 * x3);

        // Parallel or collinear segments have no single crossing and return null.
        if (denom == 0)
        {
            return null;
        }
        
        float unknownA = numA / denom;
        float unknownB = numB / denom;
 
        if ((unknownA >= 0) && (unknownA <= 1) && (unknownB >= 0) && (unknownB <= 1))
        {
            retVal = new Vector2(0, 0);
            // The point is computed along r1 and truncated to whole units.
            retVal.x = (int)(r1.left + (unknownA * (r1.right - r1.left)));
            retVal.y = (int)(r1.bottom + (unknownA * (r1.top - r1.bottom)));
        }
        
        return retVal;
    }
    
    /**
     * The visible area is the screen size scaled by camera zoom and centred on the camera
     * position. For example, zoom 2 and an 800-pixel-wide screen give bounds 800 units either side
     * of the camera's x.
     */
    public boolean isOnScreen(Vector3 agentPos)
    {
        OrthographicCamera camera = (OrthographicCamera)stage.getCamera();
        Vector3 camPos = camera.position;
        
        float midX = camPos.x;
        float midY = camPos.y;
        
        float leftBound = midX - (camera.zoom * stage.getViewport().getScreenWidth() * 0.5f);
        float bottomBound = midY - (camera.zoom * stage.getViewport().getScreenHeight() * 0.5f);
        float rightBound = midX + (camera.zoom * stage.getViewport().getScreenWidth() * 0.5f);
        float topBound = midY + (camera.zoom * stage.getViewport().getScreenHeight() * 0.5f);
        
        return inView(agentPos.x, agentPos.y, leftBound, bottomBound, rightBound, topBound);
    }

    public void dispose()
    {
        if (messages != null)
        {
            // This empties the listeners and queue of the shared MessageManager, not only this
            // overlay's.
            messages.clear();
        }
        
        if (agents != null)
        {
            Iterator<ClickableAnimation> iter = agents.values().iterator();
            while (iter.hasNext()) 
            {
                ClickableAnimation agent = iter.next();
                agent.dispose();
            }
        }
    }
    
    public void drawAgents(Batch batch, float parentAlpha)
    {        
        // Draws every stored marker, and does nothing when disabled or when no markers exist.
        if (enabled && (agents.size() > 0))
        {
            Iterator<ClickableAnimation> iter = agents.values().iterator();
            while (iter.hasNext()) 
            {
                ClickableAnimation agent = iter.next();
                agent.draw(batch, parentAlpha);
            }
        }
    }

    public boolean handleMessage(Telegram msg) 
    {
        switch (msg.message)
        {
            case RoutePlanner.MSG_AI_PEOPLE_READY:
                // A marker is built from the payload, but it is only stored and staged when the id
                // has none yet. Repeated ready messages for a group therefore leave its first
                // marker in place.
                String[] data = ((String)msg.extraInfo).split(":");
                ClickableAnimation agent = new ClickableAnimation(Float.parseFloat(data[1]), Float.parseFloat(data[2]), region);
                int peopleId = Integer.parseInt(data[0]);
                if (!agents.containsKey(peopleId))
                {
                    agents.put(peopleId, agent);
                    stage.addActor(agent);
                    updateAgents();
                }
                break;
                
            case RoutePlanner.MSG_AI_PEOPLE_BUSY:
                // Removing an id that has no marker returns null, so a busy message for an unknown
                // group is ignored; agent.remove() detaches the marker from the stage.
                int peopleId2 = Integer.parseInt((String)msg.extraInfo);
                agent = (ClickableAnimation)agents.remove(peopleId2);
                if (agent != null)
                {
                    agent.remove();
                }                
                break;

            default:
                // Returning false reports the message as unhandled.
                return false;
        }
        return true;
    }
    
    public void update()
    {        
        updateAgents();
    }
    
    private void updateAgents()
    {
        if (!enabled || (agents.size() == 0))
        {
            return;
        }

        OrthographicCamera camera = (OrthographicCamera)stage.getCamera();
        Vector3 camPos = camera.position;
        
        float midX = camPos.x;
        float midY = camPos.y;
        
        float leftBound = midX - (camera.zoom * stage.getViewport().getScreenWidth() * 0.5f);
        float bottomBound = midY - (camera.zoom * stage.getViewport().getScreenHeight() * 0.5f);
        float rightBound = midX + (camera.zoom * stage.getViewport().getScreenWidth() * 0.5f);
        float topBound = midY + (camera.zoom * stage.getViewport().getScreenHeight() * 0.5f);

        Iterator<ClickableAnimation> iter = agents.values().iterator();
        while (iter.hasNext()) 
        {
            ClickableAnimation a = iter.next();
            
            boolean isOnScreen = inView(a.getPosX(), a.getPosY(), 
                leftBound, bottomBound, rightBound, topBound);
            
            if (isOnScreen)
            {
                a.placeAt(a.getPosX(), a.getPosY(), camera.zoom);
            }
            else
            {
                Vector2 retVal = null;

                // Segment from the marker to the camera centre, which crosses the view edge on the
                // side facing the marker. Edges are tried bottom, right, top, left, each as a thin
                // segment 5 units deep, and the first crossing wins.
                Rect agentRect = new Rect(a.getPosX(), a.getPosY(), midX, midY);
                
                // Bottom border
                Rect screenRect = new Rect(leftBound, bottomBound, rightBound, bottomBound + 5);

                retVal = intersect(agentRect, screenRect);                  
                if (retVal != null)
                {
                    a.placeAt(retVal.x, retVal.y, camera.zoom);
                }
                else
                {
                    // Right border
                    screenRect = new Rect(rightBound, bottomBound, rightBound + 5, topBound);
                    
                    retVal = intersect(agentRect, screenRect);
                    if (retVal != null)
                    {
                        // On the right edge the marker is shifted left by its width so it stays
                        // inside the view.
                        a.placeAt(retVal.x - a.getWidth(), retVal.y, camera.zoom);
                    }
                    else
                    {
                        // Top border
                        screenRect = new Rect(rightBound, topBound, leftBound, topBound + 5);
                        
                        retVal = intersect(agentRect, screenRect);
                        if (retVal != null)
                        {
                            // On the top edge the marker is shifted down by its height.
                            a.placeAt(retVal.x, retVal.y - a.getHeight(), camera.zoom);
                        }
                        else
                        {
                            // Left border
                            screenRect = new Rect(leftBound, topBound, leftBound + 5, bottomBound);
                            
                            retVal = intersect(agentRect, screenRect);
                            // If no edge is crossed, the marker keeps its previous placement.
                            if (retVal != null)
                            {
                                a.placeAt(retVal.x, retVal.y, camera.zoom);
                            }                            
                        }
                    }
                }
            } 
        }
    }
    
    /**
     * Bounds are inclusive, so a point exactly on an edge counts as visible.
     */
    private boolean inView(float agentX, float agentY, float leftBound, float bottomBound,
        float rightBound, float topBound)
    {
        return (agentX >= leftBound) 
            && (agentX <= rightBound) 
            && (agentY >= bottomBound) 
            && (agentY <= topBound);
    }
}
