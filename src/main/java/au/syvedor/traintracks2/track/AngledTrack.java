/*
 * Moves a track cursor straight along one axis. The constructor turns the placement angle into
 * 0-or-1 multipliers for x and y, and applyMove scales the velocity by them, so only the matching
 * component moves the cursor. A locked piece halts the cursor instead.
 */
package au.syvedor.traintracks2.track;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;

/**
 * A straight track
 *
 */
public class AngledTrack extends TrackPiece {
	private float dirX, dirY;
	public AngledTrack(GameScreen manager, int id, float x, float y, TextureRegion t, String data, float angle) {
		super(manager, id, x, y, t, data, angle);

		// Taking abs then rounding gives 0 or 1. At 0 or 180 degrees dirX is 1 and dirY is 0, and
		// at 90 they swap. At 45 degrees both 0.707 values round to 1, so the cursor moves on both
		// axes.
		dirX = Math.round(Math.abs((float)Math.cos(angle * MathUtils.degreesToRadians)));
		dirY = Math.round(Math.abs((float)Math.sin(angle * MathUtils.degreesToRadians)));


	}

	@Override
	public TrackCursor applyMove (TrackCursor cursor, float vx, float vy, float speed) {
		if (cursor.trackId != getId()) {
			cursor.trackId = getId();
		}
		// The cursor still takes this piece's id before the lock check, so it counts as on this
		// piece even while stopped.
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
	public int getTypeCode () {
		// A 32-pixel wide region gives code 3, and any other width gives 6.
		if (region.getRegionWidth() == 32) {
			return 3;
		} else {
			return 6;
		}
	}

}
