/*
 * Advances track cursors over a ramp piece set at a quarter-turn rotation. The constructor reduces
 * the rotation to two 0-or-1 axis factors. applyMove uses them to record where a cursor entered
 * and its offset, pick the axis it advances along, and raise the phase near the peak. findPieceAt
 * hands a cursor that has left this piece to a linked neighbour.
 */
package au.syvedor.traintracks2.track;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;

public class SlopedTrack extends TrackPiece {

	/**
	 * Rounded absolute cosine and sine of the rotation, so one is 1 and the other 0. At 0 degrees
	 * they are 1 and 0; at 90 degrees they are 0 and 1.
	 */
	private float mCosFactor;
	private float mSinFactor;


	public SlopedTrack(GameScreen controller, int index, float x, float y, TextureRegion region, String texName, float rotation) {
		super(controller, index, x, y, region, texName, rotation);

		double rot = rotation * MathUtils.degreesToRadians;
		mCosFactor = Math.round((float) Math.abs(Math.cos(rot)));
		mSinFactor = Math.round((float) Math.abs(Math.sin(rot)));
	}


	/**
	 * Checks this piece, then prev3, next3, prev2 and next2, and returns the first that contains
	 * the cursor, or null. Moving to a neighbour resets phase to 0, so phase 1 can be set again
	 * there.
	 */
	@Override
	public TrackPiece findPieceAt(TrackCursor cursor) {
		if (isOver(cursor.getX(), cursor.getY())) {
			return this;
		}

		if (prev3 != null && prev3.isOver(cursor.getX(), cursor.getY())) {
			cursor.phase = 0;
			return prev3;
		}

		if (next3 != null && next3.isOver(cursor.getX(), cursor.getY())) {
			cursor.phase = 0;
			return next3;
		}

		if (prev2 != null && prev2.isOver(cursor.getX(), cursor.getY())) {
			cursor.phase = 0;
			return prev2;

		}
		if (next2 != null && next2.isOver(cursor.getX(), cursor.getY())) {
			cursor.phase = 0;
			return next2;
		}

		return null;
	}


	@Override
	public TrackCursor applyMove(TrackCursor c, float dX, float dY, float dist) {
		// This setup runs once per piece, because setting trackId makes later calls skip it.
		if (c.trackId != this.getId()) {										// New track
			c.trackId = this.getId();
			c.angle = 0;

			// Record the step, snapped to the tile grid, at which the cursor entered this piece, in
			// the piece's own axes so that every rotation gives the same pairs: stepX across the
			// stem and stepY along it. For example, 40 across gives stepX 32, and 95 along gives
			// stepY 48; a cursor on the far edge, 96 along, counts as just inside it.
			c.stepX = (int) ((Math.abs(this.getX() - c.getX()) * mSinFactor + Math.abs(this.getY() - c.getY()) * mCosFactor) / 16) * 16;
			c.stepY = (int) ((Math.abs(this.getY() - c.getY()) * mSinFactor + Math.abs(this.getX() - c.getX()) * mCosFactor - 1) / 48) * 48;

			// The offset is 8 or 24, chosen by direction, rotation and the signs of the move.
			// Going forward at rotation 0 with dX below 0 gives 24. A rotation not listed keeps
			// the previous offset.
			if (c.direction == 1) {

				switch ((int)this.getRotation()) {

				case -180:
				case 0:
				case 180:
					if (dX < 0) {
						c.offset = 24;
					} else {
						c.offset = 8;
					}
					break;
				case 90:
					if (dX < 0 && dY < 0) {
						c.offset = 8;
					} else if (dX < 0) {
						c.offset = 24;
					} else {
						c.offset = 8;
					}
					break;
				case -90:
					if (dX > 0 && dY > 0) {
						c.offset = 24;
					} else if (dX < 0) {
						c.offset = 24;
					} else {
						c.offset = 8;
					}
					break;
				}

			} else if (c.direction == -1) {		// Going backwards

				switch ((int)this.getRotation()) {

				case -180:
				case 0:
				case 180:
					if (dX < 0) {
						c.offset = 8;
					} else {
						c.offset = 24;
					}
					break;
				case 90:
					if (dX < 0) {
						c.offset = 24;
					} else {
						c.offset = 8;
					}
					break;
				case -90:
					if (dX < 0) {
						c.offset = 8;
					} else {
						c.offset = 8;
					}
					break;
				}
			}
		}

		// Distances are measured along the stem only. At rotation 0 dy is always 0, and at 90 dx
		// is, so each test below reads one axis.
		int dx = (int) (Math.abs(this.getX() - c.getX()) * mCosFactor);
		int dy = (int) (Math.abs(this.getY() - c.getY()) * mSinFactor);

		// At these entry steps, a dx of 20 sets phase 2 on both the cursor and its partner. A dx
		// of exactly 32 sets phase 1 only while phase is 0, so phase 2 is never lowered.
		if ((c.stepX == 32 && c.stepY == 48) ||
				(c.stepX == 64 && c.stepY == 48) ||
				(c.stepX == 48 && c.stepY == 48)) {

			// Near the peak of the ramp
			if (dx <= 31 && dy == 0 || dy <= 31 && dx == 0) {
				c.phase = 2;
				c.partner.phase = 2;

			} else if ((dx <= 32 && dy == 0 || dy <= 32 && dx == 0) && c.phase == 0) {
				c.phase = 1;
				c.partner.phase = 1;
			}

			if (dx <= c.offset && dy == 0 || dy <= c.offset && dx == 0) {	// Within the offset: move along the other axis, snapped to whole units
				c.setX((int)(c.getX() + dX * mSinFactor));
				c.setY((int)(c.getY() + dY * mCosFactor));
			} else {
				c.setX(c.getX() + dX * mCosFactor); 
				c.setY(c.getY() + dY * mSinFactor); 
			}

		} else if ((c.stepX == 0f && c.stepY == 0f) ||
				(c.stepX == 32f && c.stepY == 0f) ||
				(c.stepX == 16f && c.stepY == 96f) ||
				(c.stepX >= 0f && c.stepY == 48f) ||
				(c.stepX <= 96f && c.stepY == 0f) ||
				(c.stepX == 0f && c.stepY == 96f)) {

			c.setX(c.getX() + dX * mSinFactor);
			c.setY(c.getY() + dY * mCosFactor);
		}

		return c;
	}


	/**
	 * Four points just beyond the left, right, bottom and top edges are rotated about the origin
	 * and then ordered. At rotation 0 the right one is (x + width + margin, y + height/2).
	 */
	@Override
	public Vector2[] getEndpoints() {
		Vector2[] ends = new Vector2[4];
		ends[0] = new Vector2(getX() - margin, getY() + (getHeight() * 0.5f));
		TmxMapIo.rotatePoint(ends[0], this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);
		ends[1] = new Vector2(getX() + getWidth() + margin, getY() + (getHeight() * 0.5f));
		TmxMapIo.rotatePoint(ends[1], this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);
		ends[2] = new Vector2(getX() + 16f, getY() - margin);
		TmxMapIo.rotatePoint(ends[2], this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);
		ends[3] = new Vector2(getX() + 16f, getY() + getHeight() + margin);
		TmxMapIo.rotatePoint(ends[3], this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);
		this.orderEndpoints(ends);
		return ends;
	}


	/**
	 * The polygon is built once, 10 larger than the piece, then placed at the rotated (-5, -5).
	 * That gives (x-5, y-5) at rotation 0 and (x+5, y-5) at 90, keeping a margin of 5 all round.
	 */
	@Override
	public Polygon updateExtendedBounds() {
		if (extendedBounds == null) {
			float[] av = new float[] {0,0,getWidth() + 10,0,getWidth() + 10,getHeight() + 10,0,getHeight() + 10};
			extendedBounds = new Polygon(av);
			extendedBounds.setOrigin(0, 0);
		}
		extendedBounds.setPosition(getX() - (MathUtils.cos(this.getRotation() * MathUtils.degreesToRadians) - MathUtils.sin(this.getRotation() * MathUtils.degreesToRadians)) * 5,
				getY() - (MathUtils.sin(this.getRotation() * MathUtils.degreesToRadians) + MathUtils.cos(this.getRotation() * MathUtils.degreesToRadians)) * 5);
		extendedBounds.setRotation(getRotation());
		return extendedBounds;
	}


	@Override
	public boolean allowsSliding() {
		return true;
	}


	@Override
	public int getTypeCode() {
		return 7;
	}
}
