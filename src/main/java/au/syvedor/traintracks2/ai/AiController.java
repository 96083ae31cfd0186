/*
 * Runs the optional people and train AI each frame; the tt2_properties preferences switch each one
 * on or off. People work goes to a RoutePlanner: update ticks it and, about once a second, has it
 * emit group events, and the other people methods pass straight through to it. Train work drives
 * each assigned locomotive in update. Its wait counter follows the spawn delay near its next car,
 * the pieces set through setTrains are applied to it, and its speed is advanced. setTrains must be
 * called before update when train AI is enabled.
 */
package au.syvedor.traintracks2.ai;

import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.piece2.TrackPiece;
import au.syvedor.traintracks2.signals.SignalPiece;
import au.syvedor.traintracks2.sprites.RotatedSprite;
import au.syvedor.traintracks2.ui.GameScreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Iterator;

public class AiController 
{
    /**
     * Signal pieces tried against each assigned locomotive in update.
     */
    private Array<SignalPiece> trains;
    private float peopleTimer = 0.0f;

    private boolean peopleEnabled;
    private float peopleRate;
    private boolean trainsEnabled;
    
    private RoutePlanner peopleAi;
    /**
     * Keyed by locomotive type id, so at most one locomotive per type id is driven. It is created
     * only when train AI is enabled.
     */
    private HashMap trainAssignments;
    private boolean active;
    
    public AiController(GameScreen stage)
    {
        Preferences prefs = Gdx.app.getPreferences("tt2_properties");
        
        peopleEnabled = prefs.getBoolean("ai_people", true);
        peopleRate = prefs.getFloat("ai_people_rate", 2.5f);
        trainsEnabled = prefs.getBoolean("ai_trains", true);

        if (peopleEnabled)
        {
            peopleAi = new RoutePlanner(peopleRate);
            // The first group event is due one second after start.
            peopleTimer = 1.0f;
        }
        
        if (trainsEnabled)
        {
            trainAssignments = new HashMap<Integer,Locomotive>();
        }
        
        active = true;
        // With both features off the controller starts inactive.
        if (!peopleEnabled && !trainsEnabled)
        {
            active = false;
        }
    }
    
    public void setTrains(Array<SignalPiece> trains)
    {
        this.trains = trains;
    }
    
    public int updatePeople(Array<TrackPiece> trackPieces)
    {
        // -1 tells the caller that people AI is disabled; otherwise the value is the score summed
        // by the planner's scan.
        int aiScore = -1;
        
        if (peopleEnabled)
        {
            aiScore =peopleAi.scanPeople(trackPieces);
        }
        
        return aiScore;
    }
    
    public void reset()
    {
        if (peopleEnabled) peopleAi.reset();
        if (trainsEnabled) trainAssignments.clear();
    }
    
    public boolean isActive()
    {
        return active;
    }
    
    public boolean hasAssignment(int typeId)
    {
        return trainAssignments.containsKey(typeId);
    }
    
    public void toggleAssignment(Locomotive t)
    {
        // An entry with the same type id is removed even if it holds a different locomotive
        // object, and only the passed locomotive is deselected. Inactive locomotives are never
        // added.
        if (trainAssignments.containsKey(t.getTypeId()))
        {
            trainAssignments.remove(t.getTypeId());
            t.setSelected(false);
        }
        else if (t.active)
        {
            trainAssignments.put(t.getTypeId(), t);
            t.setSelected(true);
            // -2 marks a fresh assignment. update turns it into 0 the first time no spawn delay is
            // found, and only a counter at 0 picks up a delay.
            t.waitCounter = -2;
        }
    }

    public void setActive(boolean isActive)
    {
        active = isActive;
    }
    
    public void setRoutes(Array<RotatedSprite> routes)
    {
        if (peopleEnabled) peopleAi.setRoutes(routes);
    }
    
    public boolean applyPeopleCommand(Locomotive t, boolean start)
    {
        if (!peopleEnabled)
        {
            return false;
        }
        
        return peopleAi.applyCommand(t, start);
    }
    
    public float getPeopleProgress(Locomotive t)
    {
        // Only a blocked locomotive reports progress, taken from the spawner in range of its next
        // car; otherwise the result is 0.
        if (peopleEnabled && t.isBlocked())
        {
            return peopleAi.getProgress(t.getNextCar());
        }
        
        return 0.0f;
    }

    public void update(float delta)
    {
        if (!active)
        {
            return;
        }
        
        if (peopleEnabled)
        {
            peopleAi.tick(delta);
            
            peopleTimer -= delta;
            if (peopleTimer <= 0.0f)
            {
                peopleAi.emitGroupEvents();
                // The timer is reset to 1 rather than topped up, so overshoot past zero is dropped
                // and events come slightly less often than once a second.
                peopleTimer = 1.0f;
            }
        }
        
        if (trainsEnabled)
        {
            Iterator iter = trainAssignments.keySet().iterator();
            while (iter.hasNext())
            {
                Locomotive t = (Locomotive)trainAssignments.get(iter.next());

                float progress = getPeopleProgress(t);
                // Example: a spawn delay of 256.5 sets a counter of 0 to 256, while a counter that
                // is already nonzero keeps its value.
                if (progress > 0.0f)
                {
                    if (t.waitCounter == 0)
                    {
                        t.waitCounter = (int)progress;
                    }
                }
                else if (progress == 0.0f)
                {
                    if (t.waitCounter == -2)
                    {
                        t.waitCounter = 0;
                    }
                }
                
                boolean blocked = false;
                Iterator iter2 = trains.iterator();
                while (iter2.hasNext()) 
                {
                    SignalPiece p = (SignalPiece)iter2.next();
                    // Pieces are tried in list order, and the first one that reports an effect
                    // stops the scan. When none does, the locomotive's type code is reset.
                    if (t.applyTrackEffect(p))
                    {
                        blocked = true;
                        break;
                    } 
                }
    
                if (!blocked)
                {
                    t.resetTypeCode();
                }

                // Speed is updated for every assigned locomotive, blocked or not.
                t.updateSpeed(delta);
            }
        }
    }
}
