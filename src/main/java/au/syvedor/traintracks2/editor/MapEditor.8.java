package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.sprites.TiledWorld;
import au.syvedor.traintracks2.sprites.TextPopup;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.HashMap;

public class MapEditor extends GameScreen implements Telegraph, GestureDetector.GestureListener
{
	private boolean ready;

	private Vector2 dragStart;
	private Vector2 dragEnd;

	private au.syvedor.traintracks2.ui.IntBounds hoverTracker;

	private float autosaveTimer;

	private TiledWorld board;

	private MessageManager messages;
	
	private ShapeRenderer debugRenderer;
	
	private TextureRegion cursorRegion;

	private boolean initialized;
	
	public float zoom;

	private HashMap<String, Boolean> flags;

	private boolean busy;
	
	private Vector3 touchPoint;
	private boolean active;
	
	private int columns;
	private int gridHeight;

	private Group[] layers;

	private ArrayList<au.syvedor.traintracks2.track2.TrackPiece> tracks;
	private ArrayList<au.syvedor.traintracks2.track.TrackPiece> rails;
	private Array<au.syvedor.traintracks2.arrow.TrackPiece> arrows;
	private Array<au.syvedor.traintracks2.trains.Train> markers;
	private Array<au.syvedor.traintracks2.decor.TrackPiece> bridges;
	private Array<au.syvedor.traintracks2.signals.TrackPiece> decals;
	private Array<au.syvedor.traintracks2.entities.TrackPiece> joints;
	private Array<TextPopup> markers2;

	private int mode;

	private String mapPath;

	/**
	 * Truncation toward zero snaps to 32-unit cells. For example, 70 becomes 64, and -10 becomes
	 * 0, not -32.
	 */
	private void snapToGrid(float x, float y)
	{
		touchPoint.set(x, y, 0);
		getCamera().unproject(touchPoint);

		touchPoint.x = ((int)(touchPoint.x / 32f)) * 32f;
		touchPoint.y = ((int)(touchPoint.y / 32f)) * 32f;
	}

	

	/**
	 * Returns false without touching any links if any track, rail or arrow overlaps, so the
	 * previous joint links stay as they were; only after that check are all joint links cleared
	 * and rebuilt.
	 */
	private boolean linkJoints()
	{
		{ // check overlaps
			for (au.syvedor.traintracks2.track2.TrackPiece p : tracks)
			{
				if (p.isOverlapping())
					return false;
			}

			for (au.syvedor.traintracks2.track.TrackPiece p : rails)
			{
				if (p.hasOverlap())
					return false;
			}

			for (au.syvedor.traintracks2.arrow.TrackPiece t : arrows)
			{
				if (t.isOverlapping())
					return false;
			}

			for (au.syvedor.traintracks2.entities.TrackPiece t : joints)
			{
				t.setNext(null);
				t.setPrev(null);
			}
		}

		Vector2 v = new Vector2(0, 0);
		Vector2 v2 = new Vector2(0, 0);

		for (au.syvedor.traintracks2.entities.TrackPiece target : joints)
		{
			// Folds the rotation to 0 (horizontal) or 90 (vertical), so 180 counts as 0 and 270
			// counts as 90. Other angles pass through unchanged.
			float angle = Math.abs(target.getRotation());

			if (angle == 180f) angle = 0;
			else if (angle == 90f || angle == 270f) angle = 90f;

			touchPoint.x = target.getX() + target.getWidth() * 0.5f;
			touchPoint.y = target.getY() + target.getHeight() * 0.5f;

			// degrees to radians
			float radians = 0.017453292f * angle;

			// Probe points lie 5 units beyond the left and right ends, 5 up from the base, and are
			// rotated about the centre so they follow the joint's orientation.
			v.set(target.getX() - 5f, target.getY() + 5f);
			au.syvedor.traintracks2.ui.TmxMapIo.rotatePoint(v, touchPoint.x, touchPoint.y, radians);

			v2.set(target.getX() + target.getWidth() + 5f, target.getY() + 5f);
			au.syvedor.traintracks2.ui.TmxMapIo.rotatePoint(v2, touchPoint.x, touchPoint.y, radians);

			for (int j = 0; j < joints.size; j++)
			{
				au.syvedor.traintracks2.entities.TrackPiece t = joints.get(j);

				// Skipping equal type ids also skips the target itself.
				if (t.getTypeId() == target.getTypeId()) continue;

				if (t.sameOrientation(target))
				{
					if (t.containsPoint(v.x, v.y))
					{
						// At 90 degrees the meaning of left and right flips, so next and prev swap
						// compared with the horizontal case.
						if (angle == 0) 
						{
							target.setNext(t);
							t.setPrev(target);
						} 
						else 
						{
							target.setPrev(t);
							t.setNext(target);
						}
					}

					if (t.containsPoint(v2.x, v2.y))
					{
						if (angle == 0) 
						{
							target.setPrev(t);
							t.setNext(target);
						} 
						else 
						{
							target.setNext(t);
							t.setPrev(target);
						}
					}
				}
			}
		}

		return true;
	}

	public boolean overlapsObstacle(au.syvedor.traintracks2.arrow.TrackPiece targetPiece)
	{
		for (au.syvedor.traintracks2.trains.Train m : markers)
		{
			if (m.overlapsShape(targetPiece.getPolygon())) return true;
		}

		return false;
	}

	public boolean conflictsWithTracks(au.syvedor.traintracks2.track2.TrackPiece trackPiece)
	{
		for (au.syvedor.traintracks2.entities.TrackPiece p : joints)
		{
			if (trackPiece.overlapsPiece(p)) 
				return true;
		}

		return false;
	}

	public boolean overlapsBlocker(au.syvedor.traintracks2.track.TrackPiece p)
	{
		for (au.syvedor.traintracks2.decor.TrackPiece blocker : bridges)
		{	
			if (blocker.overlapsPolygon(p.updateBounds())) 
				return true;
		}

		return false;
	}

	public boolean touchesSwitch(au.syvedor.traintracks2.decor.TrackPiece blockerPiece)
	{
		for (int i = 0; i < rails.size(); i++)
		{
			if (rails.get(i).overlapsShape(blockerPiece)) 
				return true;
		}

		return false;
	}

	/**
	 * Only pieces with type code 3 or 6 count. The piece must differ in id and rotation from the
	 * base. The first overlapping match is returned.
	 */
	public au.syvedor.traintracks2.track.TrackPiece findMatchingSwitch(au.syvedor.traintracks2.track.TrackPiece basePiece)
	{
		for (au.syvedor.traintracks2.track.TrackPiece p : rails)
		{
			if (p.getId() == basePiece.getId()) continue;

			if ((p.getTypeCode() == 3 || p.getTypeCode() == 6) 
					&& p.overlapsPolygon(basePiece.updateBounds()) && p.getRotation() != basePiece.getRotation())
			{
				return p;
			}
		}

		return null;
	}

	/**
	 * Unlike findMatchingSwitch, there is no id skip here, because the base is a different piece
	 * class.
	 */
	public au.syvedor.traintracks2.track.TrackPiece findOppositeSwitch(au.syvedor.traintracks2.track2.TrackPiece base)
	{
		for (au.syvedor.traintracks2.track.TrackPiece p : rails)
		{
			if ((p.getTypeCode() == 3 || p.getTypeCode() == 6)  
					&& p.overlapsPolygon(base.getBoundsPolygon()) && p.getRotation() != base.getRotation())
			{
				return p;
			}
		}

		return null;
	}

	/**
	 * Returns true when the joint overlaps a joint with a different type id or a closed parallel
	 * track. Returns false only when both end probes land inside open parallel tracks.
	 */
	public boolean canPlaceJoint(au.syvedor.traintracks2.entities.TrackPiece track)
	{
		for (int i = 0; i < joints.size; i++)
		{
			if ((joints.get(i).getTypeId() == track.getTypeId())) continue;

			if (joints.get(i).addOverlapWith(track))
			{
				return true;
			}
		}

		for (int i = 0; i < tracks.size(); i++)
		{
			float trackRot = Math.abs(track.getRotation());
			float tmpRot   = Math.abs(tracks.get(i).getRotation());

			if (trackRot == 270) trackRot = 90;
			else if (trackRot == 180) trackRot = 0;

			if (tmpRot == 180) tmpRot = 0;

			// are they parallel?
			if (trackRot != tmpRot) continue;

			if (!au.syvedor.traintracks2.ui.TmxMapIo.isOpenState(tracks.get(i).getType(), tracks.get(i).isDirectional()))
			{
				if (tracks.get(i).overlapsPiece(track)) 
					return true;
			}
		}

		Rectangle bbox = track.updateExtendedBounds().getBoundingRectangle();

		// For rotation 0 or 180 the probes are the midpoints of the left and right edges of the
		// extended bounds; for any other rotation they are the midpoints of the bottom and top
		// edges.
		Vector2 v1 = new Vector2(bbox.getX(), bbox.getY() + bbox.getHeight() * 0.5f);
		Vector2 v2 = new Vector2(bbox.getX() + bbox.getWidth(), bbox.getY() + bbox.getHeight() * 0.5f);

		if (track.getRotation() != 0f && track.getRotation() != 180f)
		{
			v1.x = bbox.x + bbox.getWidth() * 0.5f;
			v1.y = bbox.y;

			v2.x = bbox.x + bbox.getWidth() * 0.5f;
			v2.y = bbox.y + bbox.getHeight();
		}

		// The count is across all tracks, so one track containing both probes also reaches 2.
		int connects = 0;

		// check tracks
		for (int i = 0; i < tracks.size(); i++)
		{
			if (!au.syvedor.traintracks2.ui.TmxMapIo.isOpenState(tracks.get(i).getType(), tracks.get(i).isDirectional()))
				continue;

			float trackRot = Math.abs(track.getRotation());
			float tmpRot   = Math.abs(tracks.get(i).getRotation());

			if (trackRot == 270f) trackRot = 90f;
			else if (trackRot == 180f) trackRot = 0;

			if (tmpRot == 180f) tmpRot = 0f;

			// are they parallel?
			if (trackRot != tmpRot) continue;

			if (tracks.get(i).isPointInside(v1.x, v1.y))
			{
				connects++;
			}

			if (tracks.get(i).isPointInside(v2.x, v2.y))
			{
				connects++;
			}
		}

		if (connects == 2)
		{
			return false;
		}

		return true;
	}

	public au.syvedor.traintracks2.track2.TrackPiece findCompatibleTrack(au.syvedor.traintracks2.track.TrackPiece base)
	{
		for (au.syvedor.traintracks2.track2.TrackPiece track : tracks)
		{
			if (track.getType() == 11 || track.getType() == 12 || track.getType() == 13)
			{
				if (track.overlapsPolygon(base.updateBounds()))
					return track;
			}
		}

		return null;
	}

	public au.syvedor.traintracks2.track2.TrackPiece findPartnerTrack(au.syvedor.traintracks2.track2.TrackPiece basetrack)
	{
		for (au.syvedor.traintracks2.track2.TrackPiece track : tracks)
		{
			if (track.getTrackId() == basetrack.getTrackId()) continue;

			// Only types 11, 12 and 13 count. A partner must also have a different track id and a
			// different rotation.
			if (track.getType() == 12 || track.getType() == 11 || track.getType() == 13)
			{
				if (track.overlapsPolygon(basetrack.getBoundsPolygon()) && track.getRotation() != basetrack.getRotation()) 
					return track;
			}
		}

		return null;
	}

	/**
	 * Blockers whose type index equals ignore are left out of the check.
	 */
	public boolean overlapsAnyBlocker(Polygon polygon, int ignore)
	{
		for (int i = 0; i < bridges.size; ++i)
		{
			au.syvedor.traintracks2.decor.TrackPiece tmp = bridges.get(i); 
			if (tmp.getTypeIndex() == ignore) continue;

			if (tmp.overlapsPolygon(polygon)) return true;
		}

		return false;
	}
	
	public void showStartPrompt()
	{
		// The start prompt shows only when no map path is set.
		if (this.mapPath.length() == 0)
		{
			messages.dispatchMessage(27, "Start building your map or open an existing map.");
			overlay.show();
		}
	}
	
	@Override
	public void init()
	{
		GameManager.getInstance().onPause();
		
		Preferences prefs = Gdx.app.getPreferences("tt2_properties");
		
		columns = prefs.getInteger("cols");
		gridHeight = prefs.getInteger("rows");
		// The stored value is in hundredths, so 150 gives a zoom of 1.5.
		zoom = prefs.getFloat("hold_time") / 100f;
		autosaveTimer = prefs.getInteger("autosave_timer", 60);
		
		// The grid is never smaller than the screen in 32-unit tiles. For example, an 800-wide
		// screen forces at least 25 columns.
		if (columns < au.syvedor.traintracks2.ui.ScreenConfig.screenWidth / 32f) columns = (int)(au.syvedor.traintracks2.ui.ScreenConfig.screenWidth / 32f);
		if (gridHeight < au.syvedor.traintracks2.ui.ScreenConfig.screenHeight / 32f) gridHeight = (int)(au.syvedor.traintracks2.ui.ScreenConfig.screenHeight / 32f);
		
		ready = false;
		
		// Loading is deferred to the next frame on the render thread, and ready stays false until
		// it finishes.
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				load();
				ready = true;
				showStartPrompt();
			}
		});
	}

	@Override
	public boolean isInputEnabled()
	{
		// Mode 1 always accepts input, regardless of active.
		if (mode == 1) 
			return true;
		return active;
	}

	@Override
	public void updateFling()
	{
		if (this.board != null)
			this.board.clampCamera();
	}

	@Override
	public void dispose()
	{
		super.dispose();
		
		overlay.dispose();
		
		if (this.board != null)
			this.board.dispose();
		
		if (this.messages != null)
			this.messages.clear();
		
		// This disposes the whole texture behind the region, not just the region.
		if (cursorRegion != null)
			cursorRegion.getTexture().dispose();
		
		for (int i = 0; i < layers.length; i++)
		{
			for (Actor act : layers)
			{
				if (act != null)
					act.remove();
			}
			
			layers[i].clearChildren();
		}
		
		GameManager.getInstance().stopMusic();
	}
	
}
