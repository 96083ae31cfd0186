/*
 * Carries a track cursor round a raised curved piece and gives it its own collision outline and
 * hit area. Its arc motion matches the arc pieces, except that the radius, entry tolerance and
 * ends are all pulled 32 px further in. The piece sets its z-index to 7 and reports itself as
 * fixed. Its collision polygon is a rectangle shrunk by 32 px and twice the inset, built once and
 * repositioned and rotated on every call.
 */
package au.syvedor.traintracks2.track2;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;

public class BridgeTrack extends TrackPiece {

	private float angularSpeed;
	private float radius;
	
	// local center
	private Vector2 center;
		
	public BridgeTrack(GameScreen gameScreen, int trackId, float x, float y, TextureRegion region, String type, float rotation) {
		super(gameScreen, trackId, x, y, region, type, 1, rotation);
		setDirection(0);	
		// The same 0.35 degrees per unit of dt as ArcTrackLarge, converted to radians.
		this.angularSpeed = 0.35f * (float)(Math.PI/ 180.f);
		// Radius is 48 less than the region width, 32 px inside the arc pieces' radius; a 192 px
		// region gives 144.
		this.radius = region.getRegionWidth() - 16 - 32;
		this.center = new Vector2(x,y);
		
		// rotate the center along with the piece
		TmxMapIo.rotatePoint(center, getX(), getY(), getRotation()*0.017453292f);
	
		// Sets this piece's z-index to 7.
		setZIndex(7); 
		
		this.getEndpoints();		
	}
	
	@Override
	public Polygon getCollisionPolygon() {
		// The polygon is built once; each side shrinks by 32 and by the inset on both ends, so a
		// 192x192 piece with inset (8, 8) gives a 144x144 rectangle.
		if (collisionPolygon == null) {
				collisionPolygon = new Polygon(new float[] { 0, 0,
						(getWidth()-32 - inset.x*2), 0,
						(getWidth()-32 - inset.x*2), getHeight()-32 - inset.y*2,
						0, (getHeight()-32 - inset.y*2) });
				// With the origin at the polygon's first corner, setRotation pivots on its placed
				// position.
				collisionPolygon.setOrigin(0 , 0);
		}
		// Position and rotation are refreshed on every call so the outline follows the piece. The
		// inset offset is scaled by cos and sin of the rotation: at 0 degrees it moves inset.x
		// right and none up.
		collisionPolygon.setPosition(getX() + MathUtils.cos(getRotation() * 0.017453292f)*inset.x, getY()+MathUtils.sin(getRotation() * 0.017453292f)*inset.y);
		collisionPolygon.setRotation(getRotation());
		return collisionPolygon;
	}	

	@Override
	public boolean containsPoint(float px, float py) {
		// in the air 
		Vector2 l5 = new Vector2(getX(), getY() + getHeight()); 
		// Three boxes, each from two rotated corners in piece space, make up the hit area; bounds
		// are inclusive.
		TmxMapIo.rotatePoint(l5, getX(), getY(), getRotation()*0.017453292f);
		Vector2 r5 = new Vector2(getX()+132, getY() + getHeight()-96);
		TmxMapIo.rotatePoint(r5, getX(), getY(), getRotation()*0.017453292f);
		// Rotation may put the first corner past the second, so each axis is swapped into min/max
		// order.
		if( l5.x > r5.x) {
			float tmp = l5.x;
			l5.x = r5.x;
			r5.x = tmp;
		}
		if( l5.y > r5.y) {
			float tmp = l5.y;
			l5.y = r5.y;
			r5.y = tmp;
		}
		if( px >= l5.x && px <= r5.x && py >= l5.y && py <= r5.y) {
			return true;
		}
		
		// The second box spans x+96 to x+160, from 64 to 128 below the top.
		l5.set(getX()+96, getY() + getHeight()-64); 
		TmxMapIo.rotatePoint(l5, getX(), getY(), getRotation()*0.017453292f);
		r5.set(getX()+160, getY() + getHeight()-128);
		TmxMapIo.rotatePoint(r5, getX(), getY(), getRotation()*0.017453292f);
		if( l5.x > r5.x) {
			float tmp = l5.x;
			l5.x = r5.x;
			r5.x = tmp;
		}
		if( l5.y > r5.y) {
			float tmp = l5.y;
			l5.y = r5.y;
			r5.y = tmp;
		}
		if( px >= l5.x && px <= r5.x && py >= l5.y && py <= r5.y) {
			return true;
		}
		
		// chk against actual bridge supports
		l5.set(getX()+128, getY() + getHeight()-96); 
		// The third box spans x+128 to x+192 and reaches down to the bottom edge.
		TmxMapIo.rotatePoint(l5, getX(), getY(), getRotation()*0.017453292f);
		r5.set(getX()+192, getY() + 0);
		TmxMapIo.rotatePoint(r5, getX(), getY(), getRotation()*0.017453292f);
		if( l5.x > r5.x) {
			float tmp = l5.x;
			l5.x = r5.x;
			r5.x = tmp;
		}
		if( l5.y > r5.y) {
			float tmp = l5.y;
			l5.y = r5.y;
			r5.y = tmp;
		}
		if( px >= l5.x && px <= r5.x && py >= l5.y && py <= r5.y) {
			return true;
		}
		
		return false;
	}
		
	// arc motion around center
	@Override
	public TrackCursor advance(TrackCursor cursor, float velX, float velY, float dt) {

		// A cursor not yet on any piece only takes the id and keeps its angle and sign.
		if( cursor.trackId == -1 ) {
			cursor.trackId = getTrackId();
		}else if( cursor.trackId != getTrackId() ) {
			// Entry tests use a 47 px tolerance around the pivot instead of the arc pieces' 15 px;
			// the angle and direction cases are otherwise the same.
			cursor.trackId = getTrackId();
			// pick start angle and direction from the side the cursor enters
			if (getRotation() == 0 || getRotation() == 360 ) {
				if (cursor.getX() <= this.center.x + 47) {
					cursor.angle = (float) (Math.PI * 0.5f);
					cursor.sign = -1;							
				} else if (cursor.getY() >= this.center.y - 47) {
		           	cursor.angle = (float) 0.0f;
		           	cursor.sign = 1;
		        }
			}else if( getRotation() == 90) {
				if (cursor.getY() <= this.center.y + 47) {
					cursor.angle = (float) (Math.PI);  
					cursor.sign = -1;
				}
				// A separate if, so when both tests hold this one wins.
				if (cursor.getX() >= this.center.x - 47) {
					cursor.angle = (float) ( Math.PI * 0.5f);
					cursor.sign = 1;
				}
			}else if( getRotation() == 180 || getRotation() == -180) {
				if (cursor.getX() >= this.center.x - 47) {
					cursor.angle = (float) (Math.PI * 1.5f);
					cursor.sign = -1;
				} else if (cursor.getY() <= this.center.y + 47) {
					cursor.angle = (float) (Math.PI);  
					cursor.sign = 1;
		        }
	       }else if( getRotation() == 270 || getRotation() == -90) {
	           if (cursor.getY() >= this.center.y - 47) {
					cursor.angle = (float) 0f;
					cursor.sign = -1;
	           } else if (cursor.getX() >= this.center.x - 47) {
					cursor.angle = (float) (Math.PI * 1.5f);
					cursor.sign = 1;
	           }
			}			
		}				
		
		// Step angle: with sign -1 and dt 1 it falls by about 0.00611 rad.
		cursor.angle += cursor.sign * this.angularSpeed * dt;
		
		// The cursor is placed on the smaller circle around the rotated pivot.
		cursor.setX(this.radius * (float) Math.cos( cursor.angle ) + this.center.x);
		cursor.setY(this.radius * (float) Math.sin( cursor.angle ) + this.center.y);	
		return cursor;
	}

	@Override
	public Vector2[] getEndpoints() {		
		//  must account for height
		Vector2[] endpoints = new Vector2[2];
		// Both ends are pulled 32 px further in than on the arc pieces: 48 below the top on one
		// end, 48 in from the right edge on the other.
		endpoints[0] = new Vector2( getX()-margin, getTop()-16-32);
		TmxMapIo.rotatePoint(endpoints[0], getX(), getY(), getRotation()*0.017453292f );
		// right
		endpoints[1] = new Vector2( getRight()-16-32, getY()+margin);
		TmxMapIo.rotatePoint(endpoints[1], getX(), getY(), getRotation()*0.017453292f );
		sortEnds(endpoints);
		return endpoints;
	}
	
	@Override
	public int getType() {
		return 22;
	}

	@Override
	public boolean isFixed() {
		return true;
	}

}
