/*
 * A straight track piece with the same axis-snapping movement as SnapRunner. It reports type 13
 * and, not overriding getEndpoints, keeps the endpoints TrackPiece defines.
 */
package au.syvedor.traintracks2.track2;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;

public class SnapWalker extends TrackPiece
{
	private float dirX, dirY;

	public SnapWalker(GameScreen screen, int matchId, float x, float y, TextureRegion region, String angle, float rot)
	{
		super(screen, matchId, x, y, region, angle, 1, rot);
		setDirection(0);
		dirX = Math.round(Math.abs((float)Math.cos(MathUtils.degreesToRadians * rot)));
		dirY = Math.round(Math.abs((float)Math.sin(MathUtils.degreesToRadians * rot)));
	}

	@Override
	public TrackCursor advance(TrackCursor trackCursor, float speedX, float speedY, float deltaTime)
	{
		// On arrival the cursor's cross-axis coordinate is rounded to a multiple of 16. A diagonal
		// piece, where both factors are 1, leaves it unchanged.
		if (trackCursor.trackId != getTrackId())
		{
			trackCursor.trackId = getTrackId();
			if (dirY == 0)
			{
				if (trackCursor.getY() % 16 != 0)
					trackCursor.setY(Math.round((int)trackCursor.getY() / 16f) * 16);
			}
			else if (dirX == 0 && trackCursor.getX() % 16 != 0)
				trackCursor.setX(Math.round((int)trackCursor.getX() / 16f) * 16);
		}
		// Movement ignores deltaTime and adds speed times the 0-or-1 factor on each axis.
		trackCursor.setX(trackCursor.getX() + speedX * dirX);
		trackCursor.setY(trackCursor.getY() + speedY * dirY);
		return trackCursor;
	}
	
	@Override
	public int getType()
	{
		return 13;
	}	
}
