/*
 * Lets a cursor pass straight through a crossing along one axis, and finds which nearby piece
 * holds a cursor. On arrival, advance snaps the cursor to a 16 px grid and records its offset from
 * the piece origin. That offset decides whether later calls move the cursor vertically or
 * horizontally. The four endpoints are side midpoints, and the piece cannot be rotated.
 */
package au.syvedor.traintracks2.track2;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class CrossTrack extends TrackPiece {

	public CrossTrack(GameScreen gameScreen, int trackId, float x, float y, TextureRegion region, String type, float rotation) {
		super(gameScreen, trackId, x, y, region, type, 1, rotation);
		setDirection(0);		
	}

	@Override
	public TrackPiece findNeighborAt(TrackCursor cursor) {

		// This piece is checked first, then prevTrack, nextTrack, prev2Track and next2Track; the
		// first that contains the cursor is returned, or null if none does.
		if (isPointInside(cursor.x, cursor.y)) {
			return this;
		}
		if (prevTrack != null) {
			if (prevTrack.isPointInside(cursor.x, cursor.y)) {
				return prevTrack;
			}
		}
		if (nextTrack != null) {
			if (nextTrack.isPointInside(cursor.x, cursor.y))
				return nextTrack;
		}
		if (prev2Track != null) {
			if (prev2Track.isPointInside(cursor.x, cursor.y))
				return prev2Track;
		}
		if (next2Track != null) {
			if (next2Track.isPointInside(cursor.x, cursor.y))
				return next2Track;
		}
		return null;
	}

	// straight passage across the crossing
	@Override
	public TrackCursor advance(TrackCursor cursor, float velX, float velY, float dt) {
		if (cursor.trackId != getTrackId()) {
			cursor.trackId = getTrackId();
			// snap the entry point to the 16px grid
			cursor.setX( Math.round((int) cursor.getX() / 16.0f) * 16.0f);
			cursor.setY( Math.round((int) cursor.getY() / 16.0f) * 16.0f);
			// Offsets from the piece origin after snapping select the axis below.
			cursor.stepX = Math.abs( getX() - cursor.getX());
			cursor.stepY = Math.abs( getY() - cursor.getY());
			// to identify when coming from side or straight passage
			cursor.bias = 0;
		}
		
		// A 48 px horizontal offset moves only y, by velY without dt; otherwise a 48 px vertical
		// offset moves only x. If both are 48, the vertical case wins, and any other offset leaves
		// the cursor still.
		if( cursor.stepX == 48 ) {
			//   |
			// - + -
			//   o
			cursor.setY(cursor.getY() + velY);	
			cursor.bias = 2;
		}else if( cursor.stepY == 48 ) {
			//  -+-
			//   o
			cursor.setX(cursor.getX() + velX);
			cursor.bias = 3;
		}			
				
		return cursor;
	}

	@Override
	public Vector2[] getEndpoints() {
		Vector2[] endpoints = new Vector2[4];
		// Side midpoints pushed out by margin and never rotated, in line with canRotate returning
		// false.
		endpoints[0] = new Vector2( getX()-margin, getY() + getHeight()*0.5f);
		endpoints[1] = new Vector2( getRight()+margin, getY() + getHeight()*0.5f);
		endpoints[2] = new Vector2( getX() + getWidth()*0.5f, getY()-margin);
		endpoints[3] = new Vector2( getX() + getWidth()*0.5f, getTop()+margin);
		sortEnds(endpoints);
		return endpoints;
	}
	
	@Override
	public int getType() {		
		return 0;
	}

	@Override
	public boolean canRotate() {
		return false;
	}
}
