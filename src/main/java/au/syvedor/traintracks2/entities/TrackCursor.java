/*
 * Marks a position on the track as a unit-sized rectangle that carries its angle, sign, track id,
 * direction, bias and phase. copyFrom takes another cursor's state except dirty, partner,
 * secondary and the steps. A save followed later by restore puts the cursor back at its saved
 * position and motion state, with stop cleared.
 */
package au.syvedor.traintracks2.entities;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Rectangle;

public class TrackCursor extends Rectangle {

	/** Angle in radians. **/
	public float 		angle;
	public float 		sign;
	public boolean		dirty;
	/** Id of the track piece this cursor is on. **/
	public int 			trackId;
	/** Forward or reverse direction of travel. **/
	public int			direction;
	public float 		bias;
	public float 		phase;
	public TrackCursor 	partner;
	public boolean 		secondary;
	public float 		stepX;
	public float 		stepY;
	public float 		offset;
	private int 		savedTrackId;
	private float 		savedSign;
	private int 		savedIndex;
	private float 		savedX, savedY;
	private float 		savedAngle;
	private int 		savedDirection;
	private float 		savedBias;
	private float 		savedPhase;
	public int 			rank;
	public boolean 		stop;

	/**
	 * Width and height are always 1, whatever w and h are passed. The angle arrives in degrees and
	 * is stored in radians, so 180 becomes pi.
	 */
	public TrackCursor(float x, float y, float w, float h, float angle, int rank) {
		super(x, y, 1, 1);
		this.angle = angle * MathUtils.degreesToRadians;
		stop = false;
		trackId = -1;
		dirty = true;
		this.rank = rank;
		direction = 1;
		bias = 0;
		phase = 0;
		secondary = false;
	}


	// Dirt may not be copied.
	public void copyFrom(TrackCursor src) {
		this.rank = src.rank;
		this.angle = src.angle;
		this.stop = src.stop;
		this.trackId = src.trackId;
		this.sign = src.sign;
		this.direction = src.direction;
		this.bias = src.bias;
		this.phase = src.phase;
		this.offset = src.offset;
		this.setX(src.getX());
		this.setY(src.getY());
	}


	/**
	 * Undoes moves made since save(). rank comes back from savedTrackId and trackId from
	 * savedIndex, which is how save stores them. offset is not restored.
	 */
	public void restore() {
		this.rank = savedTrackId;
		this.setPosition(savedX, savedY);
		this.stop = false;
		this.sign = savedSign;
		this.trackId = savedIndex;
		this.angle = savedAngle;
		this.direction = savedDirection;
		this.bias = savedBias;
		this.phase = savedPhase;
	}


	public void save() {
		savedTrackId = rank;
		savedX = this.getX();
		savedY = this.getY();
		savedSign = sign;
		savedIndex = trackId;
		savedAngle = angle;
		savedDirection = direction;
		savedBias = bias;
		savedPhase = phase;
	}


	@Override
	public String toString() {
		return "x,y = " + this.getX() + "," + this.getY() + ", mAngle=" + this.angle + ", mStop=" + this.stop + ", mSign=" + this.sign + " mTrackId=" + this.trackId;
	}
}
