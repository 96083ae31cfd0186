/*
 * Straight track whose cursor movement is gated by a lock. As in the angled piece, the placement
 * angle becomes 0-or-1 axis multipliers for the velocity. getEndpoints places the two connection
 * points at a fixed height of 48, and updateExtendedBounds keeps a rotated strip polygon in step
 * with the piece. The polygon is built once and then repositioned on each call.
 */
package au.syvedor.traintracks2.track;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;

/**
 * A straight track
 *
 */
public class StraightTrack2 extends TrackPiece {
	private float dirX, dirY;
	public StraightTrack2(GameScreen manager, int id, float x, float y, TextureRegion t, String data, float angle) {
		super(manager, id, x, y, t, data, angle);

		// Rounding after abs leaves 1 on the travel axis and 0 on the other for right-angle
		// placements.
		dirX = Math.round(Math.abs((float)Math.cos(angle * MathUtils.degreesToRadians)));
		dirY = Math.round(Math.abs((float)Math.sin(angle * MathUtils.degreesToRadians)));


	}

	@Override
	public TrackCursor applyMove (TrackCursor cursor, float vx, float vy, float speed) {
		if (cursor.trackId != getId()) {
			cursor.trackId = getId();
		}
		if (locked) {
			cursor.stop = true;
			return cursor;
		}
		cursor.stop = false;
		cursor.setX(cursor.getX() + vx * dirX);
		cursor.setY(cursor.getY() + vy * dirY);
		return cursor;
	}

	@Override
	public Vector2[] getEndpoints () {
		Vector2[] endpoints = new Vector2[2];
		// The height 48 is fixed rather than taken from getHeight, so the ends sit 48 pixels above
		// the origin before rotation.
		endpoints[0] = new Vector2(getX() - margin, getY() + 48);
		TmxMapIo.rotatePoint(endpoints[0], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		endpoints[1] = new Vector2(getRight() + margin, getY() + 48);
		TmxMapIo.rotatePoint(endpoints[1], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		orderEndpoints(endpoints);
		return endpoints;
	}


	@Override
	public int getTypeCode () {
		return 0;
	}

	@Override
	public Polygon updateExtendedBounds () {
		// The vertices are built only once, so width, height and padding changes after the first
		// call do not reshape the strip. For height 96 and zero padding, the strip runs from y 32
		// to 64 across the full width.
		if (extendedBounds == null) {
			extendedBounds = new Polygon(new float[] { 0, getHeight() - 32 - padding.y * 2,
					getWidth() - padding.x * 2, getHeight() - 32 - padding.y * 2,
					getWidth() - padding.x * 2, getHeight() - 64 - padding.y * 2,
					0, getHeight() - 64 - padding.y * 2
			});
			extendedBounds.setOrigin(0, 0);
		}
		// The position is offset by padding scaled by cos and sin of the rotation, so at 0 degrees
		// only the x padding applies.
		extendedBounds.setPosition(getX() + MathUtils.cos((getRotation()) * MathUtils.degreesToRadians) * padding.x, getY() + MathUtils.sin((getRotation()) * MathUtils.degreesToRadians) * padding.y);
		extendedBounds.setRotation(getRotation());
		return extendedBounds;
	}

}
