/*
 * Drives a track cursor round a circular arc and reports whether points and cursors touch this
 * piece. Construction sets radius, angular speed and pivot, then stores the rotated ends that
 * acceptsOccupant checks. advance picks a start angle and direction once per arrival from another
 * piece. Every call turns the angle by angularSpeed times dt and recomputes the position on the
 * circle. containsPoint approximates the footprint with two rotated boxes.
 */
package au.syvedor.traintracks2.track2;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class ArcTrackSmall extends TrackPiece {

	private float angularSpeed;
	private float radius;
	
	// local center
	private Vector2 center;
	
	private Vector2[] endpoints;
	
	public ArcTrackSmall(GameScreen gameScreen, int trackId, float x, float y, TextureRegion region, String type, float rotation) {
		super(gameScreen, trackId, x, y, region, type, 1, rotation);
		setDirection(0);
		// Half a degree in radians, about 0.00873 per unit of dt, faster per dt than the 0.35
		// degrees in ArcTrackLarge.
		this.angularSpeed = 0.5f * (float)(Math.PI/ 180.f);
		// Radius follows the region width minus 16; a 128 px region gives 112.
		this.radius = region.getRegionWidth() - 16;
		this.center = new Vector2(x,y);
		
		// Rotating the pivot about the piece origin keeps it aligned with the rotated piece.
		TmxMapIo.rotatePoint(center, getX(), getY(), getRotation()*0.017453292f);

		// acceptsOccupant compares cursors against this cached array.
		endpoints = this.getEndpoints();
	}

	@Override
	public boolean acceptsOccupant(TrackCursor cursor) {
		// The 16 px test is strict: a cursor exactly 16 px from an end is refused.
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
		// Each box is two opposite corners in unrotated piece space, rotated with the piece and
		// then reordered per axis.
		Vector2 l3 = new Vector2(getX(), getY() + getHeight()); 
		TmxMapIo.rotatePoint(l3, getX(), getY(), getRotation()*0.017453292f);
		Vector2 r3 = new Vector2(getX()+96, getY() + getHeight()-64);
		TmxMapIo.rotatePoint(r3, getX(), getY(), getRotation()*0.017453292f);
		// Swap so l3 holds the smaller coordinates; otherwise a rotated box would have its minimum
		// above its maximum and match nothing.
		if( l3.x > r3.x) {
			float tmp = l3.x;
			l3.x = r3.x;
			r3.x = tmp;
		}
		if( l3.y > r3.y) {
			float tmp = l3.y;
			l3.y = r3.y;
			r3.y = tmp;
		}
		if( px >= l3.x && px <= r3.x && py >= l3.y && py <= r3.y) {
			return true;
		}
		
		// The second box spans x+64 to x+128, from 32 to 128 below the top.
		l3.set(getX()+64, getY() + getHeight()-32); 
		TmxMapIo.rotatePoint(l3, getX(), getY(), getRotation()*0.017453292f);
		r3.set(getX()+128, getY() + getHeight()-128);
		TmxMapIo.rotatePoint(r3, getX(), getY(), getRotation()*0.017453292f);
		if( l3.x > r3.x) {
			float tmp = l3.x;
			l3.x = r3.x;
			r3.x = tmp;
		}
		if( l3.y > r3.y) {
			float tmp = l3.y;
			l3.y = r3.y;
			r3.y = tmp;
		}
		if( px >= l3.x && px <= r3.x && py >= l3.y && py <= r3.y) {
			return true;
		}
		
		return false;
	}	
		
	// arc motion around center
	@Override
	public TrackCursor advance(TrackCursor cursor, float velX, float velY, float dt) {

		// First placement on any piece takes only the id; angle and sign stay as they were.
		if( cursor.trackId == -1 ) {
			cursor.trackId = getTrackId();
		}else if( cursor.trackId != getTrackId() ) {
			// At rotation 180, for instance, a cursor at or right of center.x-15 starts at 1.5π
			// with the angle decreasing; otherwise one at or below center.y+15 starts at π with it
			// increasing.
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
				// Not an else-if: when this also holds, it overrides the values just set.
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
		
		// With sign 1 and dt 2 the angle grows by about 0.01745.
		cursor.angle += cursor.sign * this.angularSpeed * dt;
		
		// Polar to Cartesian around the pivot: at angle 0 the cursor sits radius px to the right
		// of center.
		cursor.setX(this.radius * (float) Math.cos( cursor.angle ) + this.center.x);
		cursor.setY(this.radius * (float) Math.sin( cursor.angle ) + this.center.y);	
		return cursor;
	}

	@Override
	public Vector2[] getEndpoints() {		
		// left
		Vector2[] endpoints = new Vector2[2];
		// Ends sit near the top-left and bottom-right corners, inset by margin and 16, and rotate
		// with the piece before sortEnds.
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
		return 3;
	}

}
