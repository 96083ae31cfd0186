/*
 * Holds five reusable points, each stored shifted by +32 on both axes. add fills the next slot,
 * getLastPoint returns the latest point minus that shift, and clear resets every slot. At most
 * five adds may happen between clears.
 */
package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.math.Vector2;

public class PointHistory {

	private final Vector2[] points;
	private final Vector2 direction;
	private final Vector2 lastPoint;
	private int count;

	public PointHistory() {
		points = new Vector2[5];
		for (int i = 0; i < 5; ++i) {
			points[i] = new Vector2(0, 0);
		}
		count = 0;
		direction = new Vector2(0, 0);
		lastPoint = new Vector2(0, 0);
	}

	public void add(float x, float y) {
		points[count++].set(x + 32, y + 32);
	}

	/**
	 * On each axis, gives 0 when within 2 units of points[i], otherwise -1 when the coordinate is
	 * greater and +1 when it is smaller. Stored (10,10) with query (20,11) gives (-1,0). The
	 * returned vector is reused by the next call.
	 */
	public Vector2 getDirection(float x, float y, int i) {
		boolean moveX = false;
		boolean moveY = false;
		float rollX = 0;
		float rollY = 0;
		if (Math.abs(points[i].x - x) > 2) {
			moveX = true;
			rollX = 1;
		}
		if (Math.abs(points[i].y - y) > 2) {
			moveY = true;
			rollY = 1;
		}
		direction.set(moveX ? (x > points[i].x ? -1 * rollX : rollX) : 0, moveY ? (y > points[i].y ? -1 * rollY : rollY) : 0);
		return direction;
	}

	public Vector2 getLastPoint() {
		lastPoint.set(points[count-1]);
		return lastPoint.sub(32,32);
	}

	public Vector2 get(int i) {
		return points[i];
	}

	public void clear() {
		for (Vector2 vector : points) {
			vector.set(0, 0);
		}
		count = 0;
	}

	public int size() {
		return count;
	}

	@Override
	public String toString() {
		String result = "";
		for (int i = 0; i < points.length; ++i) {
			result += points[i].toString() + " : ";
		}
		return result;
	}
}
