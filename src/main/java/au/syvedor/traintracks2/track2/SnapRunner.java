/*
 * A straight track piece that carries a cursor along one axis, or along both on a diagonal, at the
 * given speeds, lining it up on the 16-pixel grid as it arrives.
 */
package au.syvedor.traintracks2.track2;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

public class SnapRunner extends TrackPiece
{
	private float dirX, dirY;

	public SnapRunner(GameScreen screen, int matchId, float x, float y, TextureRegion region, String angle, float rot)
	{
		super(screen, matchId, x, y, region, angle, 1, rot);
		setDirection(0);
		// Rounding turns each factor into 0 or 1: 0 degrees gives (1, 0), 90 gives (0, 1), and 45
		// gives (1, 1), which skips the snap in advance.
		dirX = Math.round(Math.abs((float)Math.cos(MathUtils.degreesToRadians * rot)));
		dirY = Math.round(Math.abs((float)Math.sin(MathUtils.degreesToRadians * rot)));
	}

	@Override
	public TrackCursor advance(TrackCursor trackCursor, float speedX, float speedY, float deltaTime)
	{
		if (trackCursor.trackId != getTrackId())
		{
			trackCursor.trackId = getTrackId();
			// Only the cross axis is snapped, and only when it is off-grid: y = 45 becomes
			// round(45 / 16 = 2.81) * 16 = 48.
			if (dirY == 0)
			{
				if (trackCursor.getY() % 16 != 0)
					trackCursor.setY(Math.round((int)trackCursor.getY() / 16f) * 16);
			}
			else if (dirX == 0 && trackCursor.getX() % 16 != 0)
				trackCursor.setX(Math.round((int)trackCursor.getX() / 16f) * 16);
		}
		trackCursor.setX(trackCursor.getX() + speedX * dirX);
		trackCursor.setY(trackCursor.getY() + speedY * dirY);
		return trackCursor;
	}
	
	@Override
	public Vector2[] getEndpoints()
	{
		Vector2[] ret = new Vector2[2];
		// Both ends sit three tiles (48 px) above the unrotated bottom, just past the left and
		// right edges.
		ret[0] = new Vector2(getX() - margin, getY() + 3 * 16);
		TmxMapIo.rotatePoint(ret[0], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		ret[1] = new Vector2(getRight() + margin, getY() + 3 * 16);
		TmxMapIo.rotatePoint(ret[1], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		sortEnds(ret);
		return ret;
	}
	
	@Override
	public int getType()
	{
		return 7;
	}
}
