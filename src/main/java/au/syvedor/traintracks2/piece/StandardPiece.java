package au.syvedor.traintracks2.piece;

import au.syvedor.traintracks2.ui.GameScreen;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/** A basic piece with no behaviour beyond {@link DraggablePiece}. */

public class StandardPiece extends DraggablePiece {

	/**
	 * Passes every argument to DraggablePiece. Dragging is enabled only when the owner is a
	 * MapEditor.
	 */
	public StandardPiece(GameScreen owner, int index, float x, float y, TextureRegion region, String name, float rotation){
		super(owner, index, x, y,region, name, rotation);
	};
}
