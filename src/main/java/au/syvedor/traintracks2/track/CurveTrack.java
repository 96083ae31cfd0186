/*
 * Carries a track cursor around a quarter-circle turn. The constructor fixes two lane radii from
 * the texture width and a rotated pivot point. On entry, applyMove picks a start angle, direction
 * sign and lane from the piece rotation and the side the cursor came in on. On every call it
 * advances the angle and recomputes the position on the arc. getEndpoints gives the two rotated
 * connection points.
 */
package au.syvedor.traintracks2.track;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

/**
 * A corner track
 *
 */
public class CurveTrack extends TrackPiece {
	private float innerRadius;
	private float outerRadius;
	private Vector2 center;
	public CurveTrack(GameScreen manager, int id, float x, float y, TextureRegion t, String data, float angle) {
		super(manager, id, x, y, t, data, angle);

		// Both lanes depend on the region width: a 96-pixel region gives inner 72 and outer 88.
		innerRadius = t.getRegionWidth() - 24;
		outerRadius = t.getRegionWidth() - 8;

		// The pivot starts at (x, y) and is turned about the piece position by the placement
		// angle, matching how the endpoints are rotated.
		center = new Vector2(x, y);
		TmxMapIo.rotatePoint(center, getX(), getY(), angle * MathUtils.degreesToRadians);


	}

	@Override
	public TrackCursor applyMove (TrackCursor cursor, float vx, float vy, float speed) {
		// A trackId of -1 reverses the cursor in place: the sign flips and it swaps to the other
		// lane, keeping its current angle.
		if (cursor.trackId == -1) {
			cursor.sign = -cursor.sign;
			cursor.trackId = getId();
			if (cursor.offset == innerRadius) {
				cursor.offset = outerRadius;
			} else {
				cursor.offset = innerRadius;
			}
		} else if (cursor.trackId != getId()) {
			// On first entry the rotation picks a case, and a 15-pixel tolerance around the pivot
			// decides which side the cursor came from. At rotation 0, a cursor with x at most
			// center.x + 15 starts at angle PI/2 with sign -1 on the inner lane. If no test
			// matches, angle, sign and offset keep their earlier values.
			cursor.trackId = getId();
			if (getRotation() == 0 || getRotation() == 360) {
				if (cursor.getX() <= center.x + 15) {
					cursor.angle = MathUtils.PI * 0.5f;
					cursor.sign = -1;
					cursor.offset = innerRadius;
				} else if (cursor.getY() >= center.y - 15) {
					cursor.angle = 0;
					cursor.sign = 1;
					cursor.offset = outerRadius;
				}
			} else if (getRotation() == 90) {
				if (cursor.getY() <= center.y + 15) {
					cursor.angle = MathUtils.PI;
					cursor.sign = -1;
					cursor.offset = innerRadius;
				} else if (cursor.getX() >= center.x - 15) {
					cursor.angle = MathUtils.PI * 0.5f;
					cursor.sign = 1;
					cursor.offset = outerRadius;
				}
			} else if (getRotation() == 180 || getRotation() == -180) {
				if (cursor.getX() >= center.x - 15) {
					cursor.angle = MathUtils.PI * 1.5f;
					cursor.sign = -1;
					cursor.offset = innerRadius;
				} else if (cursor.getY() <= center.y + 15) {
					cursor.angle = MathUtils.PI;
					cursor.sign = 1;
					cursor.offset = outerRadius;
				}
			} else if (getRotation() == 270 || getRotation() == -90) {
				if (cursor.getY() >= center.y - 15) {
					cursor.angle = 0;
					cursor.sign = -1;
					cursor.offset = innerRadius;
				} else if (cursor.getX() >= center.x - 15) {
					cursor.angle = MathUtils.PI * 1.5f;
					cursor.sign = 1;
					cursor.offset = outerRadius;
				}
			}
		}
		// The cursor moves speed pixels along its arc, as on a straight, so both ends of a vehicle
		// keep their distance in either lane. Position is recomputed from the angle on each call,
		// so the cursor stays on the arc. Angle 0 with offset 72 gives (center.x + 72, center.y).
		cursor.angle += cursor.sign * speed / cursor.offset;
		cursor.setX((float)Math.cos(cursor.angle) * cursor.offset + center.x);
		cursor.setY((float)Math.sin(cursor.angle) * cursor.offset + center.y);
		return cursor;
	}

	@Override
	public Vector2[] getEndpoints () {
		// One end lies on the left edge 16 pixels below the top and the other on the bottom edge
		// 16 pixels in from the right. Both are pushed out by margin and rotated with the piece
		// before ordering.
		Vector2[] endpoints = new Vector2[2];
		endpoints[0] = new Vector2(getX() - margin, getTop() - 16);
		TmxMapIo.rotatePoint(endpoints[0], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		endpoints[1] = new Vector2(getRight() - 16, getY() - margin);
		TmxMapIo.rotatePoint(endpoints[1], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		orderEndpoints(endpoints);
		return endpoints;
	}

	@Override
	public int getTypeCode () {
		return 2;
	}

}
