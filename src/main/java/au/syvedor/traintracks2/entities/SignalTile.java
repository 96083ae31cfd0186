/*
 * A track piece that reports subtype 1 and passes its rotate toggle on to a locomotive instead of
 * turning itself.
 */
package au.syvedor.traintracks2.entities;

import au.syvedor.traintracks2.ui.GameScreen;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class SignalTile extends TrackPiece {

	public SignalTile(GameScreen controller, int index, float x, float y, TextureRegion region, String texName, float rotation) {
		super(controller, index, x, y, region, texName, rotation);
	}
	
	
	@Override
	public int getSubtype() {
		return 1;
	}
	
	
	@Override
	public void toggleRotating() {
		// The locomotive is looked up by this tile's type id; if none is found, the toggle does
		// nothing.
		Locomotive loco = ((au.syvedor.traintracks2.editor.GameScreen)board).findEngineAt(getTypeId());
		if (loco != null) {
			loco.toggleRotating();
		}
	}

	
}
