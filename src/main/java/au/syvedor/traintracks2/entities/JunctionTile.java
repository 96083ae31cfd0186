package au.syvedor.traintracks2.entities;

import au.syvedor.traintracks2.ui.GameScreen;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public class JunctionTile extends TrackPiece {


	public JunctionTile(GameScreen controller, int index, float x, float y, TextureRegion region, String texName, float rotation) {
		super(controller, index, x, y, region, texName, rotation);
		// Junctions are never drawn unless made visible elsewhere.
		this.setVisible(false);
	}



	/** On a change of direction, flips the signs of both end cursors and resets their track ids. */
	@Override
	public void setDirection(int direction) {
		// Setting the same direction again does nothing.
		if (this.mpt != direction) {

			this.left.dirty = true;
			// A zero sign stays zero.
			if (this.left.sign != 0) this.left.sign *= -1;
			if (this.right.sign != 0) this.right.sign *= -1;
			// -1 is also the cursor's initial track id.
			this.left.trackId = -1;
			this.right.trackId = -1;

			// Nodes are copied after the flip so they match it. copyFrom does not carry dirty.
			this.left2.copyFrom(this.left);
			this.right2.copyFrom(this.right);

			this.mpt = direction;
		}
	}



	/** Copies the state of another piece, including its end cursors and links. */
	public void copyStateFrom(TrackPiece piece) {

		this.mpt = piece.mpt;
		this.speed = piece.speed;
		this.direction = piece.direction;
		this.phase = piece.phase;
		this.normalRotation = piece.normalRotation;
		this.left.copyFrom(piece.left);
		// dirty is set by hand because copyFrom skips it. The node is then copied from the updated
		// point.
		this.left.dirty = true;
		left2.copyFrom(this.left);
		this.right.copyFrom(piece.right);
		this.right.dirty = true;
		right2.copyFrom(this.right);

		this.leftPort = piece.leftPort;
		this.leftFlip = piece.leftFlip;
		this.rightPort = piece.rightPort;
		this.rightFlip = piece.rightFlip;
	}
	
	
	@Override
	public int getSubtype() {
		return 1;
	}
}
