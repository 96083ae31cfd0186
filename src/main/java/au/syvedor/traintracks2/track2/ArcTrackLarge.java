/*
 * Moves a track cursor along a curved piece and answers hit and connection queries for it. The
 * constructor fixes the arc's radius, angular speed and pivot, and caches the two rotated ends
 * that acceptsOccupant tests against. On the first advance after a cursor comes from another
 * piece, the entry side chooses a start angle and turn direction. Each call then steps the angle
 * by speed times dt and places the cursor back on the circle. containsPoint approximates the
 * curve's footprint with three rotated boxes.
 */
package au.syvedor.traintracks2.track2;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class ArcTrackLarge extends TrackPiece {

	private float angularSpeed;
	private float radius;
	
	// local center
	private Vector2 center;
	
	private Vector2[] endpoints;
	
	public ArcTrackLarge(GameScreen gameScreen, int trackId, float x, float y, TextureRegion region, String type, float rotation) {
		super(gameScreen, trackId, x, y, region, type, 1, rotation);
		setDirection(0);
		// 0.35 degrees converted to radians, about 0.00611 rad per unit of dt; advance multiplies
		// it by dt and by the cursor's sign.
		this.angularSpeed = 0.35f * (float)(Math.PI/ 180.f);
		// Radius is the region width less 16, so a 192 px wide region gives 176.
		this.radius = region.getRegionWidth() - 16;
		// The pivot starts at (x, y) and is rotated about getX(), getY() by the piece rotation;
		// 0.017453292 converts degrees to radians.
		this.center = new Vector2(x,y);
		
		TmxMapIo.rotatePoint(center, getX(), getY(), getRotation()*0.017453292f);

		// Ends are captured once here, and acceptsOccupant reads this array rather than calling
		// getEndpoints again.
		endpoints = this.getEndpoints();
	}
	
	@Override
	public boolean acceptsOccupant(TrackCursor cursor) {
		// A cursor is accepted only when it is strictly closer than 16 px to one of the cached
		// ends.
		if (TmxMapIo.distanceBetween(endpoints[0], new Vector2(cursor.getX(), cursor.getY())) < 16) {
			return true;
		}
		if (TmxMapIo.distanceBetween(endpoints[1], new Vector2(cursor.getX(), cursor.getY())) < 16) {
			return true;
		}
		return false;
	}

	@Override
	public boolean containsPoint(float px, float py) {
		// Each box is two opposite corners in unrotated piece space, both rotated with the piece;
		// the point must fall inside the resulting axis-aligned box, bounds included.
		Vector2 l4 = new Vector2(getX(), getY() + getHeight()); 
		TmxMapIo.rotatePoint(l4, getX(), getY(), getRotation()*0.017453292f);
		Vector2 r4 = new Vector2(getX()+132, getY() + getHeight()-64);
		TmxMapIo.rotatePoint(r4, getX(), getY(), getRotation()*0.017453292f);
		// Rotation can leave the first corner right of or above the second (at 180 degrees both
		// axes flip), so coordinates are swapped into min/max order before testing.
		if( l4.x > r4.x) {
			float tmp = l4.x;
			l4.x = r4.x;
			r4.x = tmp;
		}
		if( l4.y > r4.y) {
			float tmp = l4.y;
			l4.y = r4.y;
			r4.y = tmp;
		}
		if( px >= l4.x && px <= r4.x && py >= l4.y && py <= r4.y) {
			return true;
		}
		
		// Second box, reusing l4 and r4, covers the middle of the curve from x+96 to x+160.
		l4.set(getX()+96, getY() + getHeight()-32); 
		TmxMapIo.rotatePoint(l4, getX(), getY(), getRotation()*0.017453292f);
		r4.set(getX()+160, getY() + getHeight()-96);
		TmxMapIo.rotatePoint(r4, getX(), getY(), getRotation()*0.017453292f);
		if( l4.x > r4.x) {
			float tmp = l4.x;
			l4.x = r4.x;
			r4.x = tmp;
		}
		if( l4.y > r4.y) {
			float tmp = l4.y;
			l4.y = r4.y;
			r4.y = tmp;
		}
		if( px >= l4.x && px <= r4.x && py >= l4.y && py <= r4.y) {
			return true;
		}
		
		// Third box runs from x+128 to x+192 and reaches down to the bottom edge.
		l4.set(getX()+128, getY() + getHeight()-64); 
		TmxMapIo.rotatePoint(l4, getX(), getY(), getRotation()*0.017453292f);
		r4.set(getX()+192, getY()+0);
		TmxMapIo.rotatePoint(r4, getX(), getY(), getRotation()*0.017453292f);
		if( l4.x > r4.x) {
			float tmp = l4.x;
			l4.x = r4.x;
			r4.x = tmp;
		}
		if( l4.y > r4.y) {
			float tmp = l4.y;
			l4.y = r4.y;
			r4.y = tmp;
		}
		if( px >= l4.x && px <= r4.x && py >= l4.y && py <= r4.y) {
			return true;
		}
				
		return false;
	}	
	
	// arc motion around center
	@Override
	public TrackCursor advance(TrackCursor cursor, float velX, float velY, float dt) {

		// A cursor with trackId -1 only takes this id; its current angle and sign are kept, so it
		// continues the motion it already has.
		if( cursor.trackId == -1 ) {
			cursor.trackId = getTrackId();
		}else if( cursor.trackId != getTrackId() ) {
			// Arriving from another piece: the rotation case and the cursor's position relative to
			// the pivot, with 15 px tolerance, set the start angle and direction. At rotation 0, a
			// cursor at or left of center.x+15 starts at π/2 with the angle decreasing; otherwise
			// one at or above center.y-15 starts at 0 with it increasing. Other rotations, or no
			// matching test, leave angle and sign unchanged.
			cursor.trackId = getTrackId();
			// pick start angle and direction from the side the cursor enters
			if (getRotation() == 0 || getRotation() == 360 ) {
				if (cursor.getX() <= this.center.x + 15) {
					cursor.angle = (float) (Math.PI * 0.5f);
					cursor.sign = -1;							
				} else if (cursor.getY() >= this.center.y - 15) {
		           	cursor.angle = (float) 0.0f;
		           	cursor.sign = 1;
		        }
			}else if( getRotation() == 90) {
				if (cursor.getY() <= this.center.y + 15) {
					cursor.angle = (float) (Math.PI);  
					cursor.sign = -1;
				}
				// Not an else-if, so when both tests hold this one sets the final angle and sign.
				if (cursor.getX() >= this.center.x - 15) {
					cursor.angle = (float) ( Math.PI * 0.5f);
					cursor.sign = 1;
				}
			}else if( getRotation() == 180 || getRotation() == -180) {
				if (cursor.getX() >= this.center.x - 15) {
					cursor.angle = (float) (Math.PI * 1.5f);
					cursor.sign = -1;
				} else if (cursor.getY() <= this.center.y + 15) {
					cursor.angle = (float) (Math.PI);  
					cursor.sign = 1;
		        }
	       }else if( getRotation() == 270 || getRotation() == -90) {
	           if (cursor.getY() >= this.center.y - 15) {
					cursor.angle = (float) 0f;
					cursor.sign = -1;
	           } else if (cursor.getX() >= this.center.x - 15) {
					cursor.angle = (float) (Math.PI * 1.5f);
					cursor.sign = 1;
	           }
			}			
		}				
		
		// With sign -1 and dt 1, an angle of π/2 (about 1.5708) becomes about 1.5647.
		cursor.angle += cursor.sign * this.angularSpeed * dt;
		
		// Position is recomputed from the angle rather than accumulated, so the cursor stays on
		// the circle.
		cursor.setX(this.radius * (float) Math.cos( cursor.angle ) + this.center.x);
		cursor.setY(this.radius * (float) Math.sin( cursor.angle ) + this.center.y);	
		return cursor;
	}

	@Override
	public Vector2[] getEndpoints() {		
		// left
		Vector2[] endpoints = new Vector2[2];
		// The first end sits margin left of the piece and 16 below its top; the second sits 16
		// left of the right edge and margin above the bottom. Both rotate about the piece origin
		// before sortEnds.
		endpoints[0] = new Vector2( getX()-margin, getTop()-16);
		TmxMapIo.rotatePoint(endpoints[0], getX(), getY(), getRotation()*0.017453292f );
		// right
		endpoints[1] = new Vector2( getRight()-16, getY()+margin);
		TmxMapIo.rotatePoint(endpoints[1], getX(), getY(), getRotation()*0.017453292f );
		sortEnds(endpoints);
		return endpoints;
	}
	
	@Override
	public int getType() {
		return 4;
	}

}
