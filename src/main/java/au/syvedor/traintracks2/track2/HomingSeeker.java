/*
 * Moves a cursor along the piece's rotation, but adds a sideways drift while the cursor is between
 * 64 and 128 pixels from a target point along the travel axis. advance snaps an arriving cursor to
 * the 16-pixel grid, then takes its band test from whichever weighted axis distance is nonzero.
 */
package au.syvedor.traintracks2.track2;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

public class HomingSeeker extends TrackPiece
{
	private float dirX, dirY;
	private Vector2 target;

	public HomingSeeker(GameScreen screen, int matchId, float x, float y, TextureRegion region, String angle, float rot)
	{
		super(screen, matchId, x, y, region, angle, 1, rot);
		setDirection(0);
		float rotation = rot * MathUtils.degreesToRadians;
		// These factors keep their fractional values, so a 45-degree piece gives about 0.707 on
		// each axis.
		dirX = (float)Math.abs(Math.cos(rotation));
		dirY = (float)Math.abs(Math.sin(rotation));
		target = new Vector2(x, y);
		TmxMapIo.rotatePoint(target, getX(), getY(), rotation);
	}

	@Override
	public TrackCursor advance(TrackCursor trackCursor, float speedX, float speedY, float deltaTime)
	{
		if (trackCursor.trackId != getTrackId())
		{
			trackCursor.trackId = getTrackId();
			// Snap to the nearest multiple of 16 after truncation: 37.9 becomes 37, 37 / 16 = 2.31
			// rounds to 2, giving 32.
			trackCursor.setX(Math.round((int)trackCursor.getX() / 16f) * 16);
			trackCursor.setY(Math.round((int)trackCursor.getY() / 16f) * 16);
		}
		float dx = (int)(Math.abs(target.x - trackCursor.getX()) * dirX);
		float dy = (int)(Math.abs(target.y - trackCursor.getY()) * dirY);
		// dy is always 0 when dirY is 0, so a horizontal piece takes this branch. For example, dx
		// = 80 lies inside (64, 128), and the cursor moves speedX right and half of speedX down.
		if (dy == 0)
		{
			if (dx <= 16 * 4 || dx >= 16 * 8)
			{
				trackCursor.setX(trackCursor.getX() + speedX * dirX);
				trackCursor.setY(trackCursor.getY() + speedY * dirY);
			}
			else
			{
				trackCursor.setX(trackCursor.getX() + speedX);
				trackCursor.setY(trackCursor.getY() - speedX * 0.5f);
			}
		}
		else
		{
			// Here both steps come from speedY, with x getting half of it while inside the band.
			if (dy <= 16 * 4 || dy >= 16 * 8)
			{
				trackCursor.setX(trackCursor.getX() + speedX * dirX);
				trackCursor.setY(trackCursor.getY() + speedY * dirY);
			}
			else
			{
				trackCursor.setX(trackCursor.getX() + speedY * 0.5f);
				trackCursor.setY(trackCursor.getY() + speedY);
			}
		}
		return trackCursor;
	}
	
	@Override
	public Vector2[] getEndpoints()
	{
		Vector2[] ret = new Vector2[2];
		// The two ends sit at different heights, 16 below the top and 16 above the bottom, so the
		// link crosses the piece.
		ret[0] = new Vector2(getX() - margin, getTop() - 16);
		TmxMapIo.rotatePoint(ret[0], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		ret[1] = new Vector2(getRight() + margin, getY() + 16);
		TmxMapIo.rotatePoint(ret[1], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		sortEnds(ret);
		return ret;
	}

	@Override
	public int getType()
	{
		return 14;
	}
}
