/*
 * Holds the four edges of a rectangle; the constructor takes them as left, bottom, right, top.
 */
package au.syvedor.traintracks2.ui;

public class Rect {
	public float left, right, bottom, top;
	
	public Rect(float l, float b, float r, float t) {
		left = l;
		right = r;
		bottom = b;
		top = t;
	}

}
