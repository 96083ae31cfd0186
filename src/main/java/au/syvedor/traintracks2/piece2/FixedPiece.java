/*
 * Track piece that passes its constructor arguments straight to TrackPiece and overrides only
 * getCost, returning zero.
 */
package au.syvedor.traintracks2.piece2;

import au.syvedor.traintracks2.ui.GameScreen;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** a piece that costs nothing */
public class FixedPiece extends TrackPiece
{

	public FixedPiece (GameScreen world, int id, float x, float y, TextureRegion regionById, String type, float rot)
	{
		super (world, id, x, y, regionById, type, rot);
	}

	@Override
	public int getCost ()
	{
		return 0;
	}
	
}
