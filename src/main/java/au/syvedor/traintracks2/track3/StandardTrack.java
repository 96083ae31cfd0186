/*
 * Defines a track piece whose kind is 0 for the type "rw64" and 1 for any other type; only kind 1
 * pieces are connectable, so only they show the editor's rotation guide after a long press.
 */
package au.syvedor.traintracks2.track3;

import au.syvedor.traintracks2.ui.GameScreen;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * A standard track piece.
 */
public class StandardTrack extends TrackPiece {
	public StandardTrack(GameScreen level, int id, float x, float y, TextureRegion region, String key, float heading) {
		super(level, id, x, y, region, key, heading);
		float r = (heading * com.badlogic.gdx.math.MathUtils.degreesToRadians);
		Math.round((float) Math.abs(Math.cos(r)));
		Math.round((float) Math.abs(Math.sin(r)));

	}

	@Override
	public boolean isConnectable() {
		return getKind() == 1;
	}

	@Override
	public int getKind() {
		if (type.equals("rw64"))
			return 0;
		else
			return 1;
	}
}
