/*
 * Moves a cursor along a piece that runs straight, shifts sideways on a half slope, then runs
 * straight again. The constructor keeps the unrounded absolute cosine and sine of the rotation,
 * and a rotated origin. On entry, advance snaps the cursor to the 16-unit grid. It then measures
 * the cursor's distance from that origin along the piece's axis and picks a straight or a diagonal
 * step from it. The endpoints sit at opposite corners, 16 units in from the bottom and the top.
 */
package au.syvedor.traintracks2.track2;

import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;
import au.syvedor.traintracks2.entities.TrackCursor;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

public class RotatedTrack extends TrackPiece {
	private float cosR;
	private float sinR;
	private Vector2 origin;

	public RotatedTrack(GameScreen s, int id, float x, float y, TextureRegion t, String name, float r) {
		super(s, id, x, y, t, name, 1, r);
		setDirection(0);

		float rad = r * MathUtils.degreesToRadians;
		cosR = (float) Math.abs(Math.cos(rad));
		sinR = (float) Math.abs(Math.sin(rad));

		origin = new Vector2(x, y);
		TmxMapIo.rotatePoint(origin, this.getX(), this.getY(), rad);
	}

	@Override
	public Vector2[] getEndpoints() {
		Vector2[] endpoints = new Vector2[2];

		endpoints[0] = new Vector2(this.getX() - margin, this.getY() + 16);
		TmxMapIo.rotatePoint(endpoints[0], this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);

		endpoints[1] = new Vector2(this.getRight() + margin, this.getTop() - 16);
		TmxMapIo.rotatePoint(endpoints[1], this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);

		sortEnds(endpoints);

		return endpoints;
	}

	@Override
	public TrackCursor advance(TrackCursor cursor, float dx, float dy, float parentTrackWeighting) {
		// check if we've moved to a new track and need to normalise our co-ords
		if (cursor.trackId != this.getTrackId()) {
			cursor.trackId = this.getTrackId();
			cursor.setX(Math.round((int)cursor.getX() / 16f) * 16f);
			cursor.setY(Math.round((int)cursor.getY() / 16f) * 16f);
		}

		// Truncated to whole units so the 64 and 128 bounds compare cleanly; at 0 degrees sinR is
		// 0, so yUnits is 0 and the x branch is taken.
		float xUnits = (int) (Math.abs(origin.x - cursor.getX()) * cosR);// round so we can test clean
		float yUnits = (int) (Math.abs(origin.y - cursor.getY()) * sinR);

		if (yUnits == 0) {
			if ((xUnits <= 64) || (xUnits >= 128)) {
				cursor.setX(cursor.getX() + dx * cosR); // fold out	
				cursor.setY(cursor.getY() + dy * sinR);
			} else {
				cursor.setX(cursor.getX() + dx);
				// Inside the band from 64 to 128, each unit of x adds half a unit of y, so
				// crossing the 64-unit band shifts the cursor 32 units sideways.
				cursor.setY(cursor.getY() + dx * 0.5f); //fold in
			}
		} else {
			if ((yUnits <= 64) || (yUnits >= 128)) {
				cursor.setX(cursor.getX() + dx * cosR);// fold out
				cursor.setY(cursor.getY() + dy * sinR);
			} else {
				cursor.setX(cursor.getX() - dy * 0.5f); //fold in
				cursor.setY(cursor.getY() + dy);
			}
		}

		return cursor;
	}

	@Override
	public int getType() {
		return 15;
	}
}
