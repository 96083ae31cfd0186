/*
 * Adds nothing to TrackPiece; the constructor hands every argument unchanged to the superclass
 * constructor.
 */
package au.syvedor.traintracks2.decor;

import au.syvedor.traintracks2.ui.GameScreen;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class AltPiece extends TrackPiece {

	public AltPiece(GameScreen owner, int index, float x, float y, TextureRegion region, String name, float rotation) {
		super(owner, index, x, y, region, name, rotation);
	}
}
