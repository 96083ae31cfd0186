/*
 * A rotating turntable piece. startTurn checks that any rolling stock is fully aboard, then sets a
 * half-degree-per-frame spin toward a point 180 degrees on. act advances the spin each frame,
 * carries the coupled stock around the fixed pivot, and stops and re-syncs the stock on arrival.
 * While stationary, advance moves a cursor only along the axis fixed by the placed rotation.
 * getBoundsPolygon stays at the placed angle, while the collision shape, containsPoint and
 * endpoints follow the current rotation.
 */
package au.syvedor.traintracks2.track2;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

public class TurntableTrack extends TrackPiece {

	/**
	 * Rotation at which the current turn stops, kept below 360.
	 */
	private float targetAngle;
	/**
	 * Degrees added per act call. Zero means the table is still, and several methods use that as
	 * their "not turning" test.
	 */
	private float spinSpeed;
	/**
	 * Rotation at placement. Stock is rotated by the offset from this angle, and the bounds
	 * polygon stays at it.
	 */
	private float homeRotation;
	/**
	 * Stock taken from the start connector when a turn begins, or null if the table is empty.
	 */
	private au.syvedor.traintracks2.entities.TrackPiece coupledStock;
	/**
	 * snapX and snapY are 0 or 1 and weight cursor movement per axis. For example, a rotation of 0
	 * gives |cos| 1 and |sin| 0, so movement is along x only; 45 degrees rounds 0.707 up to 1 on
	 * both axes.
	 */
	private float snapX;
	private float snapY;
	/**
	 * Centre of the piece at construction. It is never updated, and it matches the centred origin,
	 * so stock and table turn about the same point.
	 */
	private Vector2 pivot;

	public TurntableTrack(GameScreen game, int trackId, float x, float y, TextureRegion texture, String name, float rotation) {
		super(game, trackId, x, y, texture, name, 1, rotation);

		setDirection(0);

		setOrigin(getWidth() * 0.5f, getHeight() * 0.5f);
		setZIndex(2);
		spinSpeed = 0;
		targetAngle = getRotation();
		homeRotation = targetAngle;

		double a = MathUtils.degreesToRadians * rotation;

		// Because these come from the constructor's rotation, a finished 180-degree turn does not
		// change them.
		snapX = Math.round((float) Math.abs(Math.cos(a)));
		snapY = Math.round((float) Math.abs(Math.sin(a)));

		pivot = new Vector2(x + getWidth() * 0.5f, y + getHeight() * 0.5f);

		if (game instanceof au.syvedor.traintracks2.editor.GameScreen) {
			// A negative inset widens the shapes. getWidth() - inset.x * 2 becomes width + 4 in
			// the editor.
			inset.set(-2, -2);
		}
	}

	@Override
	public Polygon getCollisionPolygon() {
		// The polygon is built once, so later changes to inset or size are not reflected. Each
		// call only updates its position and rotation.
		if (collisionPolygon == null) {
			collisionPolygon = new Polygon(new float[] {
				0, getHeight() - 32 - inset.y * 2,
				getWidth() - inset.x * 2, getHeight() - 32 - inset.y * 2,
				getWidth() - inset.x * 2, getHeight() - 64 - inset.y * 2,
				0, getHeight() - 64 - inset.y * 2
			});
			collisionPolygon.setOrigin(0,0);
		}

		// The origin is the bottom-left corner, so rotation happens about that corner rather than
		// about the table's centre origin.
		collisionPolygon.setPosition(getX() + MathUtils.cos((getRotation() * MathUtils.degreesToRadians)) * inset.x,
			getY() + MathUtils.sin((getRotation() * MathUtils.degreesToRadians)) * inset.y);
		collisionPolygon.setRotation(getRotation());

		return collisionPolygon;
	}

	@Override
	public boolean containsPoint(float x, float y) {
		// The hit area is the band from 32 to 64 above the bottom edge across the full width. Its
		// corners are rotated about the bottom-left corner.
		Vector2 vTopLeft = new Vector2(getX(), getY() + 32);
		TmxMapIo.rotatePoint(vTopLeft, getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		Vector2 vBottomRight = new Vector2(getRight(), getY() + 64);
		TmxMapIo.rotatePoint(vBottomRight, getX(), getY(), getRotation() * MathUtils.degreesToRadians);

		// offset the corners for quarter-turn rotations
		if (getRotation() == 90) {
			// The rotation is compared exactly, so only placements of exactly 90, -90 or 270 get
			// these shifts.
			vTopLeft.x += 144;
			vTopLeft.y -= 48;
			vBottomRight.x += 144;
			vBottomRight.y -= 48;
		} else if (getRotation() == -90 || getRotation() == 270) {
			vTopLeft.y += 144;
			vTopLeft.x += 48;
			vBottomRight.y += 144;
			vBottomRight.x += 48;
		}

		// order the corners so the first holds the minimum
		if (vTopLeft.x > vBottomRight.x) {
			// After rotation either corner may hold the smaller value. Swapping each axis gives an
			// axis-aligned min/max box for the inclusive test below.
			float t = vTopLeft.x;
			vTopLeft.x = vBottomRight.x;
			vBottomRight.x = t;

		}
		if (vTopLeft.y > vBottomRight.y) {
			float t = vTopLeft.y;
			vTopLeft.y = vBottomRight.y;
			vBottomRight.y = t;

		}

		return (x >= vTopLeft.x && x <= vBottomRight.x &&
			y >= vTopLeft.y && y <= vBottomRight.y);
	}

	public void startTurn() {
		// A second request during a spin is ignored, so targetAngle and coupledStock are not
		// replaced mid-turn.
		if (spinSpeed != 0) return;

		au.syvedor.traintracks2.entities.TrackPiece end = getEndConnector();
		coupledStock = getStartConnector();

		// Something on the end connector with nothing on the start one is rejected. Message 26
		// carries the reason text, and the table does not move.
		if ((end != null) && (coupledStock == null)) {
			MessageManager.getInstance().dispatchMessage(26, "Rollingstock must be fully on the turntable and not coupled to any other rollingstock");
			return;
		}

		MessageManager.getInstance().dispatchMessage(22);

		if (coupledStock != null) {
			// syncEnds runs before the first rotation step, and resyncEnds runs once the turn ends
			// in act.
			coupledStock.syncEnds();
		}

		spinSpeed = 0.5f;
		// For example, rotation 180 gives 360, which wraps to 0. The stop check in act compares
		// against that wrapped value.
		targetAngle = getRotation() + (360 * 0.5f);
		if (targetAngle >= 360) targetAngle -= 360;
	}

	@Override
	public void act(float delta) {
		super.act(delta);

		// turn the table (if required)
		if (spinSpeed != 0) {
			// The step is per call, not scaled by delta, so a turn takes 360 frames whatever the
			// frame rate.
			float newRot = getRotation() + spinSpeed;

			if (coupledStock != null) {
				// The stock gets the total angle from homeRotation, not this frame's step. This
				// assumes the stock was at homeRotation when the turn began.
				coupledStock.rotateAround(newRot - homeRotation, pivot);
			}

			setRotation(newRot);

			float r = newRot >= 360 ? newRot - 360 : newRot;
			// Truncating r to an int works because half-degree steps from a whole-degree rotation
			// land exactly on the target. For example, with home 0, the second turn has a target
			// of 0; newRot reaches 360, r becomes 0, and the spin stops.
			if ((int) r == targetAngle) {
				spinSpeed = 0;

				// Keeps the stored rotation within a turn of the placed one, so the angle handed to
				// the stock stays in (0, 360].
				if (getRotation() >= homeRotation + 360) setRotation(getRotation() - 360);

				if (coupledStock != null) {
					coupledStock.resyncEnds();
				}
			}
		}
	}

	@Override
	public TrackCursor advance(TrackCursor cursor, float dx, float dy, float dist) {
		// The snap runs only when the cursor first arrives from another piece, which is detected
		// by the trackId change.
		if (cursor.trackId != getTrackId()) {
			cursor.trackId = getTrackId();

			// snap the cursor to the tile grid
			if (snapY == 0) {
				if (cursor.getY() % 16 != 0) {
					// The cross-axis coordinate is rounded to the nearest multiple of 16. For
					// example, y 37 becomes round(2.31) * 16 = 32.
					cursor.setY(Math.round((int) cursor.getY() / 16.0f) * 16);
				}
			} else if (snapX == 0) {
				if (cursor.getX() % 16 != 0) {
					cursor.setX(Math.round((int) cursor.getX() / 16.0f) * 16);
				}
			}
		}

		// With a 0 weight, that axis stays fixed, so the cursor cannot drift off the table's line.
		cursor.setX(cursor.getX() + dx * snapX);
		cursor.setY(cursor.getY() + dy * snapY);
		return cursor;
	}

	@Override
	public Polygon getBoundsPolygon() {
		if (spinSpeed != 0) {
			// During a spin the cached polygon is returned at (0, 0), so it must already exist
			// from an earlier call made while stationary.
			boundsPolygon.setPosition(0, 0);
			return boundsPolygon;
		}

		if (boundsPolygon == null) {
			boundsPolygon = new Polygon(new float[] {
				0, 0,
				getWidth() - inset.x * 2, 0,
				getWidth() - inset.x * 2, getHeight() - inset.y * 2,
				0, getHeight() - inset.y * 2
			});
			// The origin is the centre, unlike the collision polygon, so homeRotation turns it
			// about the table's middle.
			boundsPolygon.setOrigin(getWidth() / 2, getHeight() / 2);
		}

		boundsPolygon.setPosition(getX() + MathUtils.cos((homeRotation * MathUtils.degreesToRadians)) * inset.x,
			getY() + MathUtils.sin((homeRotation * MathUtils.degreesToRadians)) * inset.y);
		boundsPolygon.setRotation(homeRotation);
		return boundsPolygon;
	}

	@Override
	public Vector2[] getEndpoints() {
		Vector2[] endpoints = new Vector2[2];
		// The ends sit at y + 48, midway through the band that containsPoint tests, one margin
		// outside each side.
		endpoints[0] = new Vector2(getX() - margin, getY() + 48);
		TmxMapIo.rotatePoint(endpoints[0], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		endpoints[1] = new Vector2(getRight() + margin, getY() + 48);
		TmxMapIo.rotatePoint(endpoints[1], getX(), getY(), getRotation() * MathUtils.degreesToRadians);

		// offset the ends for quarter-turn rotations
		if (getRotation() == 90) {
			endpoints[0].x += 144;
			endpoints[0].y -= 48;
			endpoints[1].x += 144;
			endpoints[1].y -= 48;
		} else if (getRotation() == -90 || getRotation() == 270) {
			endpoints[0].y += 144;
			endpoints[0].x += 48;
			endpoints[1].y += 144;
			endpoints[1].x += 48;
		}

		// The pair goes through sortEnds after the quarter-turn shifts, so its order reflects the
		// shifted positions.
		sortEnds(endpoints);

		return endpoints;
	}

	@Override
	public int getType() {
		return 19;
	}
}
