/*
 * Straight track that moves a cursor along the axis it entered on. applyMove measures, on first
 * entry, how far the cursor sits from the piece origin, snapped to multiples of 48. That tells
 * whether it runs vertically or horizontally. findPieceAt hands the cursor to itself or a
 * neighbour, and getEndpoints gives the two rotated edge midpoints.
 */
package au.syvedor.traintracks2.track;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

/**
 * A straight track
 *
 */
public class PlainTrack extends TrackPiece {
	public PlainTrack(GameScreen manager, int id, float x, float y, TextureRegion t, String data, float angle) {
		super(manager, id, x, y, t, data, angle);


	}

	@Override
	public TrackPiece findPieceAt (TrackCursor cursor) {
		// the cursor is over this piece
		if (isOver(cursor.x, cursor.y)) {
			return this;
		// the cursor is over a neighbouring piece
		} else if (prev3 != null && prev3.isOver(cursor.x, cursor.y)) {
			return prev3;
		} else if (next3 != null && next3.isOver(cursor.x, cursor.y)) {
			return next3;
		} else if (prev2 != null && prev2.isOver(cursor.x, cursor.y)) {
			return prev2;
		} else if (next2 != null && next2.isOver(cursor.x, cursor.y)) {
			return next2;
		} else {
			return null;
		}
	}

	@Override
	public TrackCursor applyMove (TrackCursor cursor, float vx, float vy, float speed) {

		// The snapped offsets are fixed once per entry. For example, a cursor 50 pixels right of
		// the origin gives 50/48 = 1.04, which rounds to 1, so stepX is 48.
		if (cursor.trackId != getId()) {
			cursor.trackId = getId();
			cursor.stepX = Math.abs(getX() - cursor.getX());
			cursor.stepY = Math.abs(getY() - cursor.getY());
			cursor.stepX = Math.round(cursor.stepX / 48) * 48;
			cursor.stepY = Math.round(cursor.stepY / 48) * 48;
		}

		// stepX 48 means the cursor entered at the horizontal middle, so only y moves. If neither
		// offset is 48, the cursor does not move.
		if (cursor.stepX == 48) {
			cursor.setY(cursor.getY() + vy);
		} else if (cursor.stepY == 48) {
			cursor.setX(cursor.getX() + vx);
		}
		return cursor;
	}

	@Override
	public Vector2[] getEndpoints () {
		// Both ends sit at half height, pushed out by margin beyond the left and right edges.
		Vector2[] endpoints = new Vector2[2];
		endpoints[0] = new Vector2(getX() - margin, getY() + getHeight() * 0.5f);
		TmxMapIo.rotatePoint(endpoints[0], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		endpoints[1] = new Vector2(getX() + getWidth() + margin, getY() + getHeight() * 0.5f);
		TmxMapIo.rotatePoint(endpoints[1], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		orderEndpoints(endpoints);
		return endpoints;
	}

	@Override
	public boolean allowsSliding () {
		return true;
	}

	@Override
	public int getTypeCode () {
		return 8;
	}

}
