/*
 * Models a fixed straight piece whose collision, hit test and endpoints all use the 32-unit band
 * between heights 32 and 64 of the unrotated piece, turned about its position by its rotation. The
 * constructor rounds the absolute cosine and sine of the rotation to 0 or 1, and advance scales dx
 * and dy by them. So at 0 or 180 degrees a cursor moves only in x, and at 90 or 270 degrees only
 * in y. On a cursor's first step onto the piece, its cross-axis coordinate is snapped to the
 * 16-unit grid.
 */
package au.syvedor.traintracks2.track2;

import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;
import au.syvedor.traintracks2.entities.TrackCursor;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;

public class Bridge extends TrackPiece {
	/**
	 * Each is 0 or 1 after rounding; at 90 degrees the float cosine is a tiny nonzero value that
	 * rounds to 0.
	 */
	private float cosR;
	private float sinR;

	public Bridge(GameScreen s, int id, float x, float y, TextureRegion t, String name, float r) {
		super(s, id, x, y, t, name, 1, r);
		setDirection(0);
		this.setZIndex(7);

		float rad = r * MathUtils.degreesToRadians;
		cosR = Math.round((float) Math.abs(Math.cos(rad)));
		sinR = Math.round((float) Math.abs(Math.sin(rad)));
	}

	@Override
	public Polygon getCollisionPolygon() {
		if (collisionPolygon == null) {
			// Made on the first call and kept; later calls only refresh position and rotation.
			collisionPolygon = new Polygon(new float[]{0, getHeight() - 32 - inset.y * 2,
				getWidth() - inset.x * 2, getHeight() - 32 - inset.y * 2,
				getWidth() - inset.x * 2, getHeight() - 64 - inset.y * 2,
				0, getHeight() - 64 - inset.y * 2
			});

			collisionPolygon.setOrigin(0, 0);
		}

		collisionPolygon.setPosition(
			getX() + MathUtils.cos(getRotation() * MathUtils.degreesToRadians) * inset.x,
			getY() + MathUtils.sin(getRotation() * MathUtils.degreesToRadians) * inset.y);
		collisionPolygon.setRotation(getRotation());

		return collisionPolygon;
	}

	@Override
	public boolean containsPoint(float x, float y) {
		// Rotating both band corners can leave them in either order, so the swaps below restore a
		// min and a max corner for an axis-aligned test.
		Vector2 topLeft = new Vector2(getX(), getY() + 32);
		TmxMapIo.rotatePoint(topLeft, getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		Vector2 bottomRight = new Vector2(getRight(), getY() + 64);
		TmxMapIo.rotatePoint(bottomRight, getX(), getY(), getRotation() * MathUtils.degreesToRadians);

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

			// Example on a horizontal bridge: y 50 gives 50 / 16 = 3.125, which rounds to 3, so y
			// becomes 48.
			if (sinR == 0) {
				// horizontal bridge, check for y alignment
				if (cursor.getY() % 16 != 0) cursor.setY(Math.round((int)cursor.getY() / 16f) * 16); // correct for bad vertical alignment
			} else if (cosR == 0) {
				// vertical bridge, check for x alignment
				if (cursor.getX() % 16 != 0) cursor.setX(Math.round((int)cursor.getX() / 16f) * 16); // correct for bad horizontal alignment
			}
		}

		cursor.setX(cursor.getX() + dx * cosR);
		cursor.setY(cursor.getY() + dy * sinR);

		return cursor;
	}

	@Override
	public int getType() {
		return 17;
	}

	@Override
	public boolean isFixed() {
		return true;
	}
}
