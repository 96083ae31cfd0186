/*
 * Slides a straight piece sideways between three stop positions, carrying the rolling stock on it.
 * alignTo must run first: it records the Turntable and fills stopPositions. startTransfer then
 * unlinks both neighbours and picks a target stop and a step of +1 or -1. act moves the piece and
 * its stock one unit per call until the target is reached, then asks the Turntable to relink its
 * attached pieces. Collision, hit testing, endpoints and advance work as in Bridge, with the
 * cursor kept to one axis.
 */
package au.syvedor.traintracks2.track2;

import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;
import au.syvedor.traintracks2.entities.TrackCursor;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;

public class Traverser extends TrackPiece {
	private float cosR;
	private float sinR;
	/**
	 * Filled in descending order along the slide axis: index 0 is the high end, 1 the middle and 2
	 * the low end, so a +1 step moves toward index 0.
	 */
	private int[] stopPositions;
	private int target;
	/**
	 * 0 while idle; otherwise the signed step added to the slide coordinate on each act call, and
	 * a nonzero value makes startTransfer return at once.
	 */
	private float direction = 0;
	/**
	 * Typed as the entities package's TrackPiece, unlike the superclass; taken from
	 * getStartConnector and shifted along with each step.
	 */
	private au.syvedor.traintracks2.entities.TrackPiece stock;
	private Turntable turntable;
	
	public Traverser(GameScreen s, int id, float x, float y, TextureRegion t, String name, float r) {
		super(s, id, x, y, t, name, 1, r);
		setDirection(0);
		setZIndex(2);	
		
		float rad = r * MathUtils.degreesToRadians;
		cosR = Math.round((float) Math.abs(Math.cos(rad)));
		sinR = Math.round((float) Math.abs(Math.sin(rad)));
	}
	
	@Override
	public Polygon getCollisionPolygon() {
		if (collisionPolygon == null) {
			collisionPolygon = new Polygon(new float[] {0, getHeight() - 32 - inset.y * 2,
					getWidth() - inset.x * 2, getHeight() - 32 - inset.y * 2,
					getWidth() - inset.x * 2, getHeight() - 64 - inset.y * 2,
					0, getHeight() - 64 - inset.y * 2			
			});							
			collisionPolygon.setOrigin(0,0);
		}
				
		collisionPolygon.setPosition(getX() + MathUtils.cos(this.getRotation() * MathUtils.degreesToRadians) * inset.x, getY() + MathUtils.sin(this.getRotation() * MathUtils.degreesToRadians) * inset.y );		
	    collisionPolygon.setRotation(getRotation());
	    
		return collisionPolygon;
	}

	@Override
	public boolean containsPoint(float x, float y) {
		Vector2 topLeft = new Vector2(getX(), getY() + 32);
		TmxMapIo.rotatePoint(topLeft, this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);
		Vector2 bottomRight = new Vector2(getRight(), getY() + 64);
		TmxMapIo.rotatePoint(bottomRight, this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);
		
		if (topLeft.x > bottomRight.x) {
			float tmp = topLeft.x;
			topLeft.x = bottomRight.x;
			bottomRight.x = tmp;
		}
		if (topLeft.y > bottomRight.y) {
			float tmp = topLeft.y;
			topLeft.y = bottomRight.y;
			bottomRight.y = tmp;
		}
		return ((x >= topLeft.x && x <= bottomRight.x) && (y >= topLeft.y && y <= bottomRight.y));
	}		

	@Override
	public void act(float delta) {
		super.act(delta);
		// Each call moves one unit whatever delta is; rotations 0 and ±180 slide in y, while 90,
		// 270 and -90 slide in x. Example: from the middle stop, 64 calls reach the top stop 64
		// units away.
		if (direction != 0) {
			switch((int)this.getRotation()) {
			case 0:
			case 180:
			case -180:
				if (this.getY() != target) {				
					this.setY(this.getY() + direction);
					if (stock != null) stock.shiftAcross(direction);
				} else {					
					direction = 0;
					// At the target the traverser goes idle, and the turntable relinks the pieces
					// it holds.
					turntable.releaseAttached();
				}				
				break;
			case 90:
			case 270:
			case -90:
				if (this.getX() != target) {				
					this.setX(this.getX() + direction);
					if (stock != null) stock.shiftAcross(direction);					
				} else {					
					direction = 0;
					turntable.releaseAttached();
				}				
				break;
			}
		}

	}
	
	public void startTransfer(float dir) {
		if (direction != 0) return;
				
		au.syvedor.traintracks2.entities.TrackPiece endConnector = getEndConnector();
		stock = getStartConnector();
		// An end connector with no start connector refuses the move after message 26, before any
		// link has been cleared.
		if ((endConnector != null) && (stock == null)) {
			MessageManager.getInstance().dispatchMessage(26, "Rollingstock must be fully on traverser and not coupled to any other rollingstock");			
			return;
		}
		
		MessageManager.getInstance().dispatchMessage(22);	
				
		if (stock != null) stock.dispatchRotationBlocked();
		int traverserRotation = (int)getRotation();
		// Links are cleared on both sides, so neither neighbour still points at this piece.
		if (nextTrack != null) nextTrack.prevTrack = null;
		nextTrack = null;
		if (prevTrack != null) prevTrack.nextTrack = null;
		prevTrack = null;
				
		// figure out a direction then set the endstop we need to move to
		if ((this.getY() == stopPositions[1]) || (this.getX() == stopPositions[1])) {
			// traverser is in middle position, move to given direction
			if (dir == 1) {
				// move out top
				direction = 1; // move out first						
				// A stop matches when either x or y equals it. From the middle stop, dir 1 moves
				// +1 toward stopPositions[0]; any other dir, including 0, moves -1 toward
				// stopPositions[2].
				target = stopPositions[0];
			} else {
				// move out bottom
				direction = -1; // move out first
				target = stopPositions[2];				
			}
			if (traverserRotation != 0 && traverserRotation != 180 && traverserRotation != -180) {
				getX();
			} else {
				getY();
			}
		} else if ((this.getY() == stopPositions[0]) || (this.getX() == stopPositions[0])) {
			// traverser is in top position, move to middle position
			direction = -1; // move out first
			// From the top stop the step is -1 back to the middle; from the bottom stop it is +1.
			target = stopPositions[1];
			if (traverserRotation != 0 && traverserRotation != 180 && traverserRotation != -180) {
				getX();
			} else {
				getY();
			}
		} else if ((this.getY() == stopPositions[2]) || (this.getX() == stopPositions[2])) {
			// traverser is in bottom position, move to middle position
			direction = 1; // move out first
			target = stopPositions[1];				
			if (traverserRotation != 0 && traverserRotation != 180 && traverserRotation != -180) {
				getX();
			} else {
				getY();
			}
		}		
	}
	
	public void alignTo(Turntable t) {
		this.turntable = t;
		stopPositions = new int[3]; 
		// Rotation 0 bases the stops on the turntable's y: with the turntable at y 200 they are
		// 328, 264 and 200. The other listed rotations use this piece's own x or y ±64. Any
		// unlisted rotation leaves all three stops at 0.
		switch((int)t.getRotation()) {
		case -90: 
			stopPositions[0] = (int)(getX() + 64);
			stopPositions[1] = (int)(getX());
			stopPositions[2] = (int)(getX() - 64);
			break;
		case 90:
			stopPositions[0] = (int)(getX() + 64);
			stopPositions[1] = (int)(getX());
			stopPositions[2] = (int)(getX() - 64);
			break;
		case 0: 
			stopPositions[0] = (int)(t.getY() + 128);
			stopPositions[1] = (int)(t.getY() + 64);
			stopPositions[2] = (int)(t.getY());
			break;
		case 180: 
			stopPositions[0] = (int)(getY() + 64);
			stopPositions[1] = (int)getY();
			stopPositions[2] = (int)(getY() - 64);
			break;
		case -180: 
			stopPositions[0] = (int)(getY() + 64);
			stopPositions[1] = (int)getY();
			stopPositions[2] = (int)(getY() - 64);
			break;
		case 270:
			stopPositions[0] = (int)(getX() + 64);
			stopPositions[1] = (int)getX();
			stopPositions[2] = (int)(getX() - 64);
			break;
		}
	}

	@Override
	public Vector2[] getEndpoints() {
		Vector2[] endpoints = new Vector2[2];
				
		endpoints[0] = new Vector2(this.getX() - margin, this.getY() + 48);
		TmxMapIo.rotatePoint(endpoints[0], this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);
		
		endpoints[1] = new Vector2(this.getRight() + margin, this.getY() + 48);
		TmxMapIo.rotatePoint(endpoints[1], this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);
						
		sortEnds(endpoints);
		
		return endpoints;
	}

	@Override
	public TrackCursor advance(TrackCursor cursor, float dx, float dy, float parentTrackWeighting) {

		// check if we've moved to a new track and need to do any preprocessing
		if (cursor.trackId != this.getTrackId()) {
			cursor.trackId = this.getTrackId();
			
			if (sinR == 0) {
				// horizontal traverser, check for y alignment
				if (cursor.getY() % 16 != 0) cursor.setY(Math.round((int)cursor.getY() / 16f) * 16); // correct for bad vertical alignment
			} else if (cosR == 0) {
				// vertical traverser, check for x alignment
				if (cursor.getX() % 16 != 0) cursor.setX(Math.round((int)cursor.getX() / 16f) * 16); // correct for bad horizontal alignment
			}			
		}		
        
		cursor.setX(cursor.getX() + dx * cosR);
		cursor.setY(cursor.getY() + dy * sinR);
		
		return cursor;
	}

	@Override
	public int getType() {
		return 19;
	}	
}
