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
		if (this.direction != direction) {

			this.startPoint.dirty = true;
			// A zero sign stays zero.
			if (this.startPoint.sign != 0) this.startPoint.sign *= -1;
			if (this.endPoint.sign != 0) this.endPoint.sign *= -1;
			// -1 is also the cursor's initial track id.
			this.startPoint.trackId = -1;
			this.endPoint.trackId = -1;

			// Nodes are copied after the flip so they match it. copyFrom does not carry dirty.
			this.startNode.copyFrom(this.startPoint);
			this.endNode.copyFrom(this.endPoint);

			this.direction = direction;
		}
	}



	/** Copies the state of another piece, including its end cursors and links. */
	public void copyStateFrom(TrackPiece piece) {

		this.direction = piece.direction;
		this.speed = piece.speed;
		this.multiplier = piece.multiplier;
		this.mode = piece.mode;
		this.baseRotation = piece.baseRotation;
		this.startPoint.copyFrom(piece.startPoint);
		// dirty is set by hand because copyFrom skips it. The node is then copied from the updated
		// point.
		this.startPoint.dirty = true;
		startNode.copyFrom(this.startPoint);
		this.endPoint.copyFrom(piece.endPoint);
		this.endPoint.dirty = true;
		endNode.copyFrom(this.endPoint);

		this.leftPort = piece.leftPort;
		this.leftLink = piece.leftLink;
		this.rightPort = piece.rightPort;
		this.rightLink = piece.rightLink;
	}
	
	
	@Override
	public int getSubtype() {
		return 1;
	}
}
