/*
 * Groups track pieces into runs and plans waypoints for a train along them. buildSegments keeps
 * pieces of kind 0 or 1, sorts them, merges pieces whose polygons overlap into TrackRun objects
 * keyed by a shared selectedIndex, then fixes each run's exit and records the runs in a cycling
 * order. drawEndpoints locates the train's piece with findPieceAt and fills a PointHistory with
 * turn-around points on a single run, or with points leading into the run that nextSegment
 * returns. The piece list, run map and order list persist between builds until clear() empties
 * them.
 */
package au.syvedor.traintracks2.ai;

import au.syvedor.traintracks2.track3.StandardTrack;
import au.syvedor.traintracks2.track3.TrackPiece;
import au.syvedor.traintracks2.trains.Train;
import au.syvedor.traintracks2.ui.PointHistory;
import au.syvedor.traintracks2.ui.TmxMapIo;
import au.syvedor.traintracks2.entities.TrackCursor;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class RouteBuilder
{
	
	/**
	 * Runs keyed by segmentId, which is the road id of the piece that first claimed the group.
	 */
	private HashMap<Integer, TrackRun> segmentsById = new HashMap<Integer, RouteBuilder.TrackRun>(); 
	/**
	 * Run ids in the order buildSegments visited them; nextSegment walks this list and wraps to
	 * the start.
	 */
	private ArrayList<Integer> segmentOrder = new ArrayList<Integer>();
	/**
	 * Pieces of kind 0 or 1 from every buildSegments call since the last clear().
	 */
	private ArrayList<StandardTrack> pieces = new ArrayList<StandardTrack>();
	
	public RouteBuilder ()
	{
	}
	
	/**
	 * Returns the number of runs. A selectedIndex of -1 is read as "no run yet". Calling it again
	 * without clear() adds the new pieces on top of the old ones.
	 */
	public int buildSegments (Array<TrackPiece> newPieces)
	{
		for (TrackPiece piece : newPieces)
		{
			if(piece.getKind() == 0 || piece.getKind() == 1)
			{
				// The cast relies on kinds 0 and 1 being StandardTrack instances; another class
				// with those kinds throws ClassCastException here.
				pieces.add ((StandardTrack) piece);
			}
		}
		
		// Pieces sharing a Y are ordered by X, and pieces sharing an X by Y; any other pair
		// is ordered by Y.
		Collections.sort (pieces, new Comparator<StandardTrack> (){

			@Override
			public int compare (StandardTrack o1, StandardTrack o2)
			{
				if(o1.getY ()==o2.getY ())
				{
					return o1.getX () < o2.getX () ? -1 : (o1.getX () > o2.getX () ? 1 : 0);
				}
				else if(o1.getX ()==o2.getX ())
				{
					return o1.getY () < o2.getY () ? -1 : 1;
				}
				return o1.getY () < o2.getY () ? -1 : 1;
			}
			
		});
		
		for (StandardTrack piece : pieces)
		{
			Polygon bounds = piece.getPolygon ();
			boolean overlapped = false;
			for (StandardTrack other : pieces)
			{
				// Pieces sharing a road id are never merged here, which also skips comparing a
				// piece with itself.
				if(other.getRoadId ()==piece.getRoadId ()) continue;
				Polygon otherBounds = other.getPolygon ();
				if(Intersector.overlapConvexPolygons (bounds, otherBounds))
				{
					overlapped = true;
					// Two unassigned pieces both take piece's road id; an unassigned piece adopts
					// the other's id; otherwise the other piece is overwritten with piece's id.
					if(piece.selectedIndex == -1 && other.selectedIndex == -1)
					{
						piece.selectedIndex = other.selectedIndex = piece.getRoadId ();
					}
					else if(piece.selectedIndex == -1)
					{
						piece.selectedIndex = other.selectedIndex;
					}
					else
					{
						other.selectedIndex = piece.selectedIndex;
					}
					
					// The run is created on first overlap with piece as its first member, then
					// other is added; addPiece ignores road ids already present, so repeated
					// overlaps do not inflate length.
					TrackRun s = segmentsById.get (piece.selectedIndex);
					if(s == null)
					{
						s = new TrackRun (piece.selectedIndex, piece);
					}
					
					s.addPiece (other);
					segmentsById.put (s.segmentId, s);
				}
			}
			
			// A piece that touches nothing and was not claimed earlier becomes a one-piece run
			// under its own road id.
			if(!overlapped && piece.selectedIndex == -1)
			{
				piece.selectedIndex = piece.getRoadId ();
				TrackRun s = new TrackRun (piece.selectedIndex, piece);
				segmentsById.put (s.segmentId, s);
			}
			
		}
		
		
		// Order follows HashMap key iteration, not the sort above, so nextSegment's cycle comes
		// from the hash order of the ids.
		for (Integer id : segmentsById.keySet ())
		{
			TrackRun r = segmentsById.get (id);
			r.computeExit ();
			segmentOrder.add (r.segmentId);
			
			for (Integer roadId : r.pieceIds)
			{
				for (TrackPiece piece : pieces)
				{
					if(piece.getRoadId ()==roadId)
					{
						// Every piece in a run gets the run's total length as its sortKey.
						piece.sortKey = r.length;
					}
				}
			}
		}
		
		return segmentsById.size ();
		
	}
	
	public void clear ()
	{
		this.segmentsById.clear ();
		this.pieces.clear ();
		this.segmentOrder.clear ();
	}
	
	public TrackPiece findPieceAt (TrackCursor piece)
	{
		for (StandardTrack standardTrack : pieces)
		{
			if(standardTrack.containsPoint (piece.x, piece.y))
			{
				return standardTrack;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the run after current in segmentOrder, wrapping from last to first; with a single
	 * run it returns that run. An id not in the list gives indexOf -1, so i becomes 0 and the
	 * first run is returned.
	 */
	public TrackRun nextSegment (int current)
	{
		if(segmentsById.size () == 1)
		{
			return segmentsById.get (current);
		}
		int i = segmentOrder.indexOf (current)+1;
		if(i==segmentOrder.size ())
		{
			i = 0;
		}
		
		return segmentsById.get (segmentOrder.get (i));
	}
	
	/**
	 * One group of overlapping pieces: entry is its lowest reference corner along the run, length
	 * the summed widths, and exit is set only by computeExit.
	 */
	private class TrackRun
	{
		public Vector2 entry;
		public Vector2 exit;
		public boolean horizontal = true;
		public int segmentId;
		public Array<Integer> pieceIds;
		public float length;
		
		public TrackRun (int id, StandardTrack piece)
		{
			segmentId = id;
			pieceIds = new Array<Integer> ();
			pieceIds.add (piece.getRoadId ());
			length = piece.getWidth ();
			horizontal = piece.getRotation ()!=90 && piece.getRotation ()!=-90;
			
			// Maps rotation to the reference corner: 180 or -180 gives (-64,-64), 90 gives
			// (-64,0), -90 gives (0,-64), anything else (0,0). A piece at (100,200) rotated 180
			// gets entry (36,136).
			float ox = 0;
			float oy = -64;
			
			if(piece.getRotation ()==-180 || piece.getRotation ()==180)
			{
				ox = -64;
			}
			else if(piece.getRotation ()==90)
			{
				ox = -64;
				oy = 0;
			}
			else if(piece.getRotation ()!=-90)
			{
				oy = 0;
			}

			entry = new Vector2 (piece.getX ()+ox, piece.getY ()+oy);
		}
		
		
		public void addPiece (StandardTrack piece)
		{
			if(!pieceIds.contains (piece.getRoadId (), false))
			{
				pieceIds.add (piece.getRoadId ());
				length += piece.getWidth ();
				
				float ox = 0;
				float oy = -64;
				
				if(piece.getRotation ()==-180 || piece.getRotation ()==180)
				{
					ox = -64;
				}
				else if(piece.getRotation ()==90)
				{
					ox = -64;
					oy = 0;
				}
				else if(piece.getRotation ()!=-90)
				{
					oy = 0;
				}
				
				
				// Entry only moves to a smaller x on the same row or a smaller y on the same
				// column; entry (36,136) and a new corner at (-28,136) move entry to (-28,136).
				if((piece.getX ()+ox) < entry.x && entry.y == (piece.getY ()+oy))
				{
					entry.x = piece.getX ()+ox;
				}
				if((piece.getY ()+oy) < entry.y && entry.x == (piece.getX ()+ox))
				{
					entry.y = piece.getY ()+oy;
				}
				
				// Takes the rotation of the last piece added; a one-piece run keeps the value set
				// from its own rotation.
				horizontal = piece.getRotation ()==0 || piece.getRotation ()==-180 || piece.getRotation ()==180;
				
			}
		}
		
		/**
		 * Must run after all addPiece calls, since it reads the final entry, length and
		 * horizontal. Entry (36,136), length 192, horizontal gives exit (228,136).
		 */
		public void computeExit ()
		{
			exit = new Vector2 (entry);
			
			if(horizontal)
			{
				exit.set (exit.x+length, exit.y);
			}
			else
			{
				exit.set (exit.x, exit.y+length);
			}
		}
		
	}


	
	/**
	 * A rear-wheel piece of kind 1 replaces the front one; if the front wheel is on no piece and
	 * the rear piece is not kind 1, it returns false without touching points.
	 */
	public boolean drawEndpoints (PointHistory points, Train train)
	{
		TrackPiece start = findPieceAt (train.frontWheel);
		TrackPiece end = findPieceAt (train.rearWheel);
		
		if(end != null && end.getKind ()==1)
		{
			start = end;
		}
		
		if(start==null) return false;
		
		// Same rotation-to-corner offset as TrackRun, so the sum can be compared with a run's
		// entry to tell which end the train sits at.
		float x = 0;
		float y = -64;

		if(start.getRotation ()==-180 || start.getRotation ()==180)
		{
			x = -64;
		}
		else if(start.getRotation ()==90)
		{
			x = -64;
			y = 0;
		}
		else if(start.getRotation ()!=-90)
		{
			y = 0;
		}
		
		points.clear ();
		
		if(segmentsById.size ()==1)
		{
			TrackRun run = segmentsById.get (start.selectedIndex);
			
			
			float dir;
			float startX;
			float startY;
			float endX;
			float endY;
			
			// At the entry end the loop starts from the exit (dir 1), otherwise from the entry
			// (dir -1). Horizontal, entry (0,0), exit (256,0), train at entry: (320,0),
			// (320,-256), (-96,-256), (-96,0), (224,0).
			if((start.getX () + x) == run.entry.x && (start.getY () + y) == run.entry.y)
			{
				dir = 1;
				endX = run.entry.x;
				endY = run.entry.y;
				startX = run.exit.x;
				startY = run.exit.y;
			}
			else
			{
				dir = -1;
				startX = run.entry.x;
				startY = run.entry.y;
				endX = run.exit.x;
				endY = run.exit.y;
			}
			
			
			if(run.horizontal)
			{
				points.add (startX +(64*dir), startY);
				points.add (startX+ (64*dir), startY - (256*dir));
				points.add (endX-(96*dir), endY - (256*dir));
				points.add (endX-(96*dir), endY);
				points.add (startX - 32, endY);
			}
			else
			{
				points.add (startX, startY+(64*dir));
				points.add (startX+(256*dir), startY+(64*dir));
				points.add (startX+(256*dir), endY-(64*dir));
				points.add (endX, endY-(64*dir));
				points.add (startX, startY - 32);
				
			}
		
		}
		else
		{
			
			TrackRun run = segmentsById.get (start.selectedIndex);
			TrackRun next = nextSegment (start.selectedIndex);
			
			// The first point lies past the far end of the current run: 64 beyond exit when the
			// train is at entry, 96 before entry otherwise.
			if(((start.getX () + x) == run.entry.x && (start.getY () + y) == run.entry.y))
			{
				if(run.horizontal)
				{
					points.add (run.exit.x+64, run.exit.y);
				}
				else
				{
					points.add (run.exit.x, run.exit.y+64);
				}
			}
			else
			{
				if(run.horizontal)
				{
					points.add (run.entry.x-96, run.entry.y);
				}
				else
				{
					points.add (run.entry.x, run.entry.y-96);
				}
			}
			
			// The next run is entered at whichever end is nearer that first point: one point 64
			// outside the near end, then one 32 below the far end's coordinate along the run axis.
			if(TmxMapIo.distanceBetween (points.getLastPoint (), next.entry) < TmxMapIo.distanceBetween (points.getLastPoint (), next.exit))
			{
				if(next.horizontal)
				{
					points.add (next.entry.x-64, next.entry.y);
					points.add (next.exit.x-32, next.exit.y);
				}
				else
				{
					points.add (next.entry.x, next.entry.y-64);
					points.add (next.exit.x, next.exit.y-32);
				}
				
				
			}
			else
			{
				if(next.horizontal)
				{
					points.add (next.exit.x+64, next.exit.y);
					points.add (next.entry.x-32, next.entry.y);
				}
				else
				{
					points.add (next.exit.x, next.exit.y+64);
					points.add (next.entry.x, next.entry.y-32);
				}
				
			}
	
		}
		
		
		
		return true;
	}
	
	
	
}
