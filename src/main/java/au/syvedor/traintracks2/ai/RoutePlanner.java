/*
 * Groups the people spawners found among the track pieces, decides when each group is ready, and
 * hands queued dispatches to free route sprites. scanPeople collects pieces of cost 1, merges
 * spawners with overlapping bounds into PersonGroups, and adds each group's total width to its
 * members' spawn delay. emitGroupEvents compares the members' active counts with the group weight
 * and sends ready or busy messages through MessageManager. tick serves one spawner per interval
 * and shows a free route for a random queued dispatch. setRoutes must be called before tick can
 * hand out a dispatch, and reset empties groups and spawners.
 */
package au.syvedor.traintracks2.ai;

import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.piece2.SpawnerPiece;
import au.syvedor.traintracks2.piece2.TrackPiece;
import au.syvedor.traintracks2.sprites.RotatedSprite;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.Iterator;

public class RoutePlanner 
{
    private Array<RotatedSprite> routes;
    private float interval;
    private float elapsed;
    private int routeIndex;
    /**
     * Groups keyed by group id, which is the index of the spawner the group was first recorded
     * under.
     */
    private HashMap<Integer,PersonGroup> groups;
    /**
     * Spawners keyed by piece index; entries stay across scans until reset.
     */
    private HashMap<Integer,SpawnerPiece> people;
    
    /**
     * A set of spawners whose bounds overlap. weight counts 20 per 192-wide member and 2 per other
     * member, so it is never below 2, and center is the first member's position.
     */
    private class PersonGroup
    {
        public int groupId;
        public Array<Integer> memberIds;
        public float totalWidth;
        public Vector2 center;
        public int weight;
        public boolean active;
        
        public PersonGroup(int groupId, SpawnerPiece first)
        {
            this.groupId = groupId;
            memberIds = new Array<Integer>();
            memberIds.add(first.getIndex());
            totalWidth = first.getWidth();
            center = new Vector2(first.getX(), first.getY());
            weight = 0;
            if (totalWidth == 192)     // Pieces 192 wide weigh more
            {
                weight += 20;
            }
            else
            {
                weight += 2;                
            }

            active = false;
        }
        
        public void addMember(int id, float width)
        {
            // A duplicate id changes nothing, so repeated scans do not grow width or weight for
            // the same member.
            if (!memberIds.contains(id, false))
            {
                memberIds.add(id);
                totalWidth += width;
                
                if (width == 192)
                {
                    weight += 20;
                }
                else
                {
                    weight += 2;                
                }
            }
        }
    }
    
    public RoutePlanner(float interval)
    {
        groups = new HashMap<Integer,PersonGroup>();
        this.interval = interval;
        people = new HashMap<Integer,SpawnerPiece>();
    }
    
    /**
     * Visibility marks a route as in use, so the first hidden sprite is free; the result is null
     * when every route is shown.
     */
    private RotatedSprite findFreeRoute()
    {        
        Iterator<RotatedSprite> iter = routes.iterator();
        while (iter.hasNext())
        {
            RotatedSprite r = iter.next();
            if (!r.isVisible())
            {
                return r;
            }
        }
        
        return null;
    }
    
    public int scanPeople(Array<TrackPiece> trackPieces)
    {
        int aiScore = 0;
        Iterator<TrackPiece> iter = trackPieces.iterator();
        while (iter.hasNext())
        {
            TrackPiece p = iter.next();
            // Cost 1 marks a spawner; the cast relies on every such piece being a SpawnerPiece.
            if (p.getCost() == 1)
            {
                people.put(p.getIndex(), (SpawnerPiece)p);
                // Score example: one pl5, one pl16 and two other spawners give 20 + 0 + 2 + 2 =
                // 24.
                if (p.getType().equals("pl5") 
                    || p.getType().equals("pl6"))
                {
                    aiScore += 20;
                }
                else if (!p.getType().equals("pl16"))
                {
                    aiScore += 2;
                }
            }            
        }

        // Every pair of distinct spawners is compared in both orders, so the pass is quadratic in
        // the spawner count.
        Iterator<SpawnerPiece> iter2 = people.values().iterator();
        while (iter2.hasNext())
        {
            SpawnerPiece person1 = (SpawnerPiece)iter2.next();
            
            Polygon poly1 = person1.getBounds();
            
            Iterator<Integer> iter3 = people.keySet().iterator();
            boolean added = false;
            while (iter3.hasNext())
            {
                SpawnerPiece person2 = people.get(iter3.next());
                
                if (person2.getIndex() != person1.getIndex())
                {
                    if (Intersector.overlapConvexPolygons(poly1, person2.getBounds()))
                    {
                        // lastIndex -1 means not yet grouped. If both are ungrouped, both take
                        // person1's index; if only person1 is, it joins person2's group. Otherwise
                        // person2 takes person1's group, replacing any group it had.
                        if ((person1.lastIndex == -1) && (person2.lastIndex == -1))
                        {
                            person2.lastIndex = person1.lastIndex = person1.getIndex();
                        }
                        else if ((person1.lastIndex == -1) && (person2.lastIndex != -1))
                        {
                            person1.lastIndex = person2.lastIndex;
                        }
                        else
                        {
                            person2.lastIndex = person1.lastIndex;
                        }

                        // The group is looked up by person1's group id; when missing, it is
                        // created with person1 first and then person2 is added. Example:
                        // overlapping spawners 3 (width 192) and 7 (width 64) form group 3 with
                        // total width 256 and weight 22.
                        PersonGroup group = groups.get(person1.lastIndex);
                        if (group == null)
                        {
                            group = new PersonGroup(person1.lastIndex, person1);
                            group.addMember(person2.getIndex(), person2.getWidth());
                        }
                        else
                        {
                            group.addMember(person2.getIndex(), person2.getWidth());
                        }
                        
                        groups.put(group.groupId, group);
                        
                        added = true;
                    }
                }                
            }
            
            // A spawner that overlaps none and was not grouped earlier forms a group of one.
            if (!added && (person1.lastIndex == -1))
            {
                person1.lastIndex = person1.getIndex();
                PersonGroup group = new PersonGroup(person1.lastIndex, person1);
                groups.put(group.groupId, group);
            }
        }
        
        // Add each group's total width to the spawn delay of its members.
        Iterator<Integer> iter4 = groups.keySet().iterator();
        while (iter4.hasNext())
        {
            PersonGroup group = groups.get(iter4.next());
            
            Iterator<Integer> iter5 = group.memberIds.iterator();
            while (iter5.hasNext())
            {
                Integer id = iter5.next();
                SpawnerPiece p = people.get(id);
                // This adds again on every scanPeople call; in the example above, both members
                // gain 256 per scan.
                p.spawnDelay += group.totalWidth;
            }
        }
        
        return aiScore;
    }
    
    public void reset()
    {
        groups.clear();
        people.clear();
    }
    
    /**
     * Message codes sent through MessageManager and handled by AiEventOverlay.
     */
    public static final int MSG_AI_PEOPLE_READY = 200;
    public static final int MSG_AI_PEOPLE_BUSY = 201;
    
    public void emitGroupEvents()
    {
        Iterator<PersonGroup> iter = groups.values().iterator();
        while (iter.hasNext())
        {
            int weight = 0;

            PersonGroup g = iter.next();
            
            Iterator<Integer> iter2 = g.memberIds.iterator();
            while (iter2.hasNext()) 
            {
                int id = iter2.next();
                
                SpawnerPiece person = people.get(id);
                weight += person.getActiveCount();
            }
            
            // A group is ready when its members' active counts reach 60% of its weight. For weight
            // 22, a count of 14 gives about 0.64 and sends ready. Ready is re-sent on every call
            // while the ratio holds, and busy only once when an active group drops below it.
            if (((float)weight / (float)g.weight) >= 0.6f)
            {
                MessageManager.getInstance().dispatchMessage(MSG_AI_PEOPLE_READY, g.groupId + ":" + g.center.x + ":" + g.center.y);
                g.active = true;
            }
            else if (g.active)
            {
                MessageManager.getInstance().dispatchMessage(MSG_AI_PEOPLE_BUSY, g.groupId + "");
                g.active = false;
            }
        }
    }
    
    public void setRoutes(Array<RotatedSprite> routes)
    {
        this.routes = routes;
        elapsed = 0;
        routeIndex = 0;
    }
    
    public boolean applyCommand(Locomotive t, boolean start)
    {
        boolean retVal = false;
        
        // First walk: the locomotive and the cars reached through getNext() until null. Second
        // walk: the cars behind it through getPrev(). Only kind-1 cars release queues. The result
        // is true if any spawner was in range.
        au.syvedor.traintracks2.entities.TrackPiece p = t;
        do
        {
            if (p.getKind() == 1)
            {
                Iterator<SpawnerPiece> iter = people.values().iterator();
                while (iter.hasNext()) 
                {
                    SpawnerPiece sp = iter.next();
                    if (sp.isInRange(p))
                    {
                        // A spawner in range of several kind-1 cars is released once for each of
                        // them.
                        sp.releaseQueue(p, start);
                        retVal = true;
                    }
                }
            }
            
            p = p.getNext();
        } while (p != null);
        
        // Starts at getPrev so the locomotive, already handled by the first walk, is not visited
        // again.
        p = t.getPrev();
        while (p != null)
        {
            if (p.getKind() == 1)
            {
                Iterator<SpawnerPiece> iter = people.values().iterator();
                while (iter.hasNext()) 
                {
                    SpawnerPiece sp = iter.next();
                    if (sp.isInRange(p))
                    {
                        sp.releaseQueue(p, start);
                        retVal = true;
                    }
                }
            }
            
            p = p.getPrev();
        } ;
        
        return retVal;
    }
    
    /**
     * Returns the spawn delay of the first spawner in range, in HashMap order, or 0 when none is
     * in range.
     */
    public float getProgress(au.syvedor.traintracks2.entities.TrackPiece p)
    {
        float retVal = 0.0f;

        Iterator<SpawnerPiece> iter = people.values().iterator();
        while (iter.hasNext()) 
        {
            SpawnerPiece sp = iter.next();
            if (sp.isInRange(p))
            {
                retVal = sp.spawnDelay;
                break;
            }
        }

        return retVal;
    }

    public void tick(float deltaTime)
    {
        elapsed += deltaTime;
        // The elapsed time must be strictly greater than the interval, and any overshoot is
        // dropped on reset.
        if (elapsed > this.interval)
        {
            elapsed = 0;
            // One spawner is served per interval, in key order, and one extra tick after the last
            // resets the index. With 3 spawners and 2.5 s they are served at 2.5, 5 and 7.5 s,
            // reset at 10 s, and the first is served again at 12.5 s.
            if (routeIndex < people.keySet().size())
            {
                // Keys are copied to an array on each pass; their order holds only while the map
                // is unchanged.
                SpawnerPiece spawner = people.get(people.keySet().toArray()[routeIndex]);
                TrainDispatch dispatch = spawner.takeRandomQueued();
                if (dispatch != null)
                {
                    // A null target is stored as well when no route is free.
                    RotatedSprite route = findFreeRoute();
                    dispatch.target = route;
                    if (route != null)
                    {
                        route.showAt(dispatch.x, dispatch.y, dispatch.speed);
                    }
                    else
                    {
                        // Every route is in use: the slot is given back.
                        dispatch.available = true;
                        spawner.activeCount--;
                    }
                }
                routeIndex++;
            }
            else
            {
                routeIndex = 0;
            }
        }
    }
}
