/*
 * A track end piece: advance sets cursor.stop instead of moving when the step heads toward the
 * buffer. Otherwise it moves the cursor along the piece's axis, scaled by the absolute cosine and
 * sine of its rotation. On entry the cursor's coordinates are truncated to whole numbers.
 */
package au.syvedor.traintracks2.track2;

import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.entities.TrackCursor;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

public class BufferStop extends TrackPiece {
	private float cosR;
	private float sinR;

	public BufferStop(GameScreen s, int id, float x, float y, TextureRegion t, String name, float r) {
		super(s, id, x, y, t, name, 1, r);
		setDirection(0);

		float rad = r * MathUtils.degreesToRadians;
		cosR = (float) Math.abs(Math.cos(rad));
		sinR = (float) Math.abs(Math.sin(rad));
	}

	@Override
	public TrackCursor advance(TrackCursor cursor, float dx, float dy, float parentTrackWeighting) {
		// check if we've moved to a new track and need to normalise our co-ords
		if (cursor.trackId != this.getTrackId()) {
			cursor.trackId = this.getTrackId();
			cursor.setX((int)cursor.getX());
			cursor.setY((int)cursor.getY());
		}

		// Only the exact rotations 0, 90, -90, 270, 180 and -180 are checked; at 0, for example, a
		// positive dx stops the cursor, and any other rotation falls through to a move.
		if ((this.getRotation() == 0) && (dx > 0)) {
			cursor.stop = true;
		} else if ((this.getRotation() == 90) && (dy > 0)) {
			cursor.stop = true;
		} else if ((this.getRotation() == -90) && (dy < 0)) {
			cursor.stop = true;
		} else if ((this.getRotation() == 270) && (dy < 0)) {
			cursor.stop = true;
		} else if ((this.getRotation() == 180) && (dx < 0)) {
			cursor.stop = true;
		} else if ((this.getRotation() == -180) && (dx < 0)) {
			cursor.stop = true;
		} else {
			cursor.setX(cursor.getX() + dx * cosR);
			cursor.setY(cursor.getY() + dy * sinR);
		}
		return cursor;
	}

	@Override
	public int getType() {
		return 16;
	}
}
