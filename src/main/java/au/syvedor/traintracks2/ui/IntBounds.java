/*
 * An inclusive integer rectangle that grows point by point from an all-zero start. It can be
 * padded by a tile size and clamped to map dimensions.
 */
package au.syvedor.traintracks2.ui;

public class IntBounds {

	public int minX;
	public int maxX;
	public int minY;
	public int maxY;

	/**
	 * Arguments come in min-min-max-max order, though the fields are declared x-first.
	 */
	public IntBounds(int minX, int minY, int maxX, int maxY) {
		this.minX = minX;
		this.maxX = maxX;
		this.minY = minY;
		this.maxY = maxY;
	}

	public void extend(int x, int y) {
		// All-zero bounds count as unset, so the first point becomes a zero-size box. A real box
		// at exactly 0,0,0,0 is also replaced rather than extended.
		if (minX == 0 && maxX == 0 && minY == 0 && maxY == 0) {
			minX = x;
			maxX = x;
			minY = y;
			maxY = y;
		} else {
			if (x < minX) minX = x;
			if (x > maxX) maxX = x;
			if (y < minY) minY = y;
			if (y > maxY) maxY = y;
		}
	}

	public boolean contains(int x, int y) {
		return x >= minX && x <= maxX && y >= minY && y <= maxY;
	}

	public void grow(int tileSize) {
		minX -= tileSize;
		maxX += tileSize;
		minY -= tileSize;
		maxY += tileSize;
	}

	public void set(int minX, int minY, int maxX, int maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	/**
	 * A single point counts as empty, even though contains accepts that point.
	 */
	public boolean isEmpty() {
		return minX == maxX && minY == maxY;
	}

	public void clampTo(int mapWidth, int mapHeight) {
		if (minX < 0) minX = 0;
		if (minY < 0) minY = 0;

		// Max values are inclusive, so they clamp to size minus 1.
		if (maxX >= mapWidth) maxX = mapWidth - 1;
		if (maxY >= mapHeight) maxY = mapHeight - 1;
	}

	@Override
	public String toString() {
		return "x: " + minX + "-" + maxX + ", y: " + minY + "-" + maxY;
	}
}
