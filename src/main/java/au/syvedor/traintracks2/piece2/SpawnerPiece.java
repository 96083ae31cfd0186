/*
 * Track piece holding a grid of TrainDispatch slots that it hands out and sends back. The
 * constructor lays slots in two parallel rows along the piece according to its rotation, except
 * for type pl13, which gets no queue. takeRandomQueued marks a random free slot taken and raises
 * activeCount; releaseQueue either moves each taken, idle slot's target toward the nearer end of a
 * given piece or replays the reset action on busy ones, lowering activeCount each time. isInRange
 * tests another piece against the outline that getBounds keeps positioned.
 */
package au.syvedor.traintracks2.piece2;

import au.syvedor.traintracks2.ai.TrainDispatch;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Array;

import java.util.Random;

public class SpawnerPiece extends TrackPiece
{

	public float spawnDelay = 0;
	/**
	 * Null for type pl13, in which case takeRandomQueued returns null, getActiveCount returns 0
	 * and releaseQueue does nothing.
	 */
	private Array<TrainDispatch> queue;
	
	public int lastIndex = -1;
	private Random random;

	/**
	 * Slots taken and not yet released; releases clamp it at zero.
	 */
	public int activeCount = 0;
	
	public SpawnerPiece (GameScreen world, int id, float x, float y, TextureRegion regionById, String type, float rot)
	{
		super (world, id, x, y, regionById, type, rot);
		setZIndex (1);
		
		if(!type.equals ("pl13"))
		{
			random = new Random ();
			queue = new Array<TrainDispatch> ();
			
			// Rotations other than -180, 180, -90, 0 and 90 match no case and leave the queue
			// empty. Types pl1 and pl2 end their rows earlier, by 6 or 16.
			int orient = (int) getRotation ();
			switch(orient)
			{
			case -180:
			case 180:
			{
				float x1 = getX ();
				if(getType ().equals ("pl1") || getType ().equals ("pl2")) x1-=6;
				queueHorizontal (getX ()-getWidth ()+24, getY () - 32, x1, 19, getRotation ());
				break;
			}
			case -90:
			{
				float y1 = getY ();
				if(getType ().equals ("pl1") || getType ().equals ("pl2")) y1-=6;
				queueVertical (getX ()+16, getY ()-getWidth ()+24, y1, 19, getRotation ());
				break;
			}
			case 0:
			{
				float x1 = getRight ();
				if(getType ().equals ("pl1") || getType ().equals ("pl2")) x1-=16;
				queueHorizontal (getX ()+6, getY () + 16, x1, 19, 0);
				break;
			}
			case 90:
			{
				float y1 = getY () + getWidth ();
				if(getType ().equals ("pl1") || getType ().equals ("pl2")) y1-=16;
				queueVertical (getX ()-32, getY () +6, y1, 19, getRotation ());
				break;
			}
			}
		}
		
		
		
		// Builds the outline now so isInRange can use it before any other getBounds call.
		getBounds ();
		
		
		
		
	}
	
	/**
	 * Fills two columns 16 apart, each from y1 up to but excluding y2 in steps of spacing; y1 6,
	 * y2 100, spacing 19 gives 6, 25, 44, 63, 82 per column, so ten slots.
	 */
	private void queueVertical (float x, float y1, float y2, float spacing, float rot)
	{
		for (float y = y1; y < y2; y+=spacing)
		{
			TrainDispatch d = new TrainDispatch (x, y, rot);
			queue.add (d);
		}
		
		x += 16;
		
		for (float y = y1; y < y2; y+=spacing)
		{
			TrainDispatch d = new TrainDispatch (x, y, rot);
			queue.add (d);
		}
	}

	/**
	 * Mirror of queueVertical: two rows 16 apart in y, each running x from x1 while below x2.
	 */
	private void queueHorizontal (float x1, float y, float x2, float spacing, float rot)
	{
		for (float x = x1; x < x2; x+=spacing)
		{
			TrainDispatch d = new TrainDispatch (x, y, rot);
			queue.add (d);
		}
		
		y += 16;
		
		for (float x = x1; x < x2; x+=spacing)
		{
			TrainDispatch d = new TrainDispatch (x, y, rot);
			queue.add (d);
		}
	}
	
	/**
	 * Only pieces whose polygon position is within 350 of the outline's on both axes reach the
	 * exact convex overlap test. The outline holds the position from the last getBounds call.
	 */
	public boolean isInRange (au.syvedor.traintracks2.entities.TrackPiece other)
	{
		Polygon extendedBounds = other.getPolygon ();
		
		float dx = extendedBounds.getX ()-outline.getX ();
		float dy = extendedBounds.getY ()-outline.getY ();
		
		if(dx > -350 && dx < 350 && dy > -350 && dy < 350)
		{
			return Intersector.overlapConvexPolygons (outline, extendedBounds);
		}
		
		return false;
	}
	
	
	/**
	 * With releaseAny, each taken slot with a target that is not busy is sent to the nearer end of
	 * location and marked busy; without it, each busy slot just gets its reset action again.
	 * Either way activeCount drops by one per slot, never below zero.
	 */
	public void releaseQueue (au.syvedor.traintracks2.entities.TrackPiece location, boolean releaseAny)
	{
		if(releaseAny)
		{
			if(queue==null) return;
			
			for (TrainDispatch trainDispatch : queue)
			{
				
				if(!trainDispatch.available && trainDispatch.target != null && !trainDispatch.busy)
				{
					
					// The rotation is taken as absolute, so angle equals its magnitude reduced by
					// 360 once: -90 gives 90 and offset (0,-20), 180 gives (-20,0), 270 gives
					// (0,20).
					float mod = Math.abs (location.getRotation ()/90.0f);
					float angle = mod * 90;
					if(angle >= 360) angle -= 360;

					float offsetX = 20;
					float offsetY = 0;
					
					if(angle >= 0 && angle < 90)
					{
						offsetX = 20;
						offsetY = 0;
					}
					else if(angle >= 90 && angle < 180)
					{
						offsetX = 0;
						offsetY = -20;
					}
					else if(angle >= 180 && angle < 270)
					{
						offsetX = -20;
						offsetY = 0;
					}
					else if(angle >= 270 && angle < 360)
					{
						offsetX = 0;
						offsetY = 20;
					}
					else if(angle==-90)
					{
						offsetX = 0;
						offsetY = -20;
					}
					else
					{
						offsetX = 0;
					}
					
					// A normalRotation of 180 flips the x offset, so (20,0) becomes (-20,0).
					if(location.normalRotation == 180)
					{
						offsetX =- offsetX;
					}
					
					float distToI;
					float distToJ;
					
					// The offset is added at the left end and subtracted at the right end, so the
					// two targets are pushed in opposite directions.
					distToI = TmxMapIo.distance (trainDispatch.target.getX (), trainDispatch.target.getY (), location.getLeftPosition ().x+offsetX, location.getLeftPosition ().y+offsetY);
					distToJ = TmxMapIo.distance (trainDispatch.target.getX (), trainDispatch.target.getY (), location.getRightPosition ().x-offsetX, location.getRightPosition ().y-offsetY);
					
					// lo0 and lo11 are only ever approached from the getLeftPosition end.
					if(location.getTrackName ().equals ("lo0") || location.getTrackName ().equals ("lo11"))
					{
						distToJ = 10000;
					}
					
					//head for whichever end of the car is nearer
					if(distToI < distToJ)
					{
						float angleBetween = TmxMapIo.angleBetween (trainDispatch.target.getX (), trainDispatch.target.getY (), location.getLeftPosition ().x+offsetX, location.getLeftPosition ().y+offsetY);
						
						// The heading is angleBetween scaled by 57.295776 (degrees per radian)
						// plus 90; the move to the chosen point takes 2 seconds before resetAction
						// runs.
						trainDispatch.target.setRotation (angleBetween * 57.295776f + 90);
						trainDispatch.target.addAction (Actions.sequence (Actions.moveTo (location.getLeftPosition ().x+offsetX, location.getLeftPosition ().y+offsetY, 2), trainDispatch.resetAction));
					}
					else
					{
						float angleBetween = TmxMapIo.angleBetween (trainDispatch.target.getX (), trainDispatch.target.getY (), location.getRightPosition ().x-offsetX, location.getRightPosition ().y-offsetY);
						
						trainDispatch.target.setRotation (angleBetween * 57.295776f + 90);
						trainDispatch.target.addAction (Actions.sequence (Actions.moveTo (location.getRightPosition ().x-offsetX, location.getRightPosition ().y-offsetY, 2), trainDispatch.resetAction));
					}
					
					
					// Being busy keeps a later releaseAny call from sending this slot again and
					// lets the other branch replay its reset.
					trainDispatch.busy = true;
					
					activeCount--;
					if(activeCount < 0) activeCount = 0;

				}
			}
		}
		else
		{
			if(queue != null)
			{
				for (TrainDispatch trainDispatch : queue)
				{
					if(!trainDispatch.available && trainDispatch.target != null && trainDispatch.busy)
					{
						trainDispatch.target.addAction (trainDispatch.resetAction);
						activeCount--;
						if(activeCount < 0) activeCount = 0;
					}
				}
			}
		}

	}
	
	/**
	 * The rectangle is one unit larger than the actor in each dimension and rotates about its
	 * bottom-left corner; later calls only refresh its position and rotation.
	 */
	public Polygon getBounds ()
	{
		if(outline==null)
		{
			outline = new Polygon (new float[] {0, 0, getWidth ()+1, 0, getWidth ()+1, getHeight ()+1, 0, getHeight ()+1});
			outline.setOrigin (0, 0);
		}
		
		outline.setPosition (getX (), getY ());
		outline.setRotation (getRotation ());

		return outline;
	}
	
	/**
	 * Draws one index only: if that slot is already taken it returns null instead of trying
	 * another, so callers can get null while free slots remain.
	 */
	public TrainDispatch takeRandomQueued ()
	{
		if(queue == null) return null;
		if(queue.size==0) return null;
		
		int idx = random.nextInt (queue.size);
		TrainDispatch dispatch = queue.get (idx);
		if(dispatch.available)
		{
			dispatch.available = false;
			activeCount++;
			return dispatch;
		}
		
		return null;
	}
	

	public int getActiveCount ()
	{
		// Reports zero for a piece with no queue, whatever activeCount holds.
		if(queue == null) return 0;
		return activeCount;
	}

	@Override
	public int getCost ()
	{
		return 1;
	}
	
}
