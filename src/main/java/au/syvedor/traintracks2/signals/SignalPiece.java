/*
 * Turns the name of a track action marker into a numeric code once, at construction, and offers a
 * rectangular hit test on the marker's bounds.
 */
package au.syvedor.traintracks2.signals;

import au.syvedor.traintracks2.piece.DraggablePiece;
import au.syvedor.traintracks2.ui.GameScreen;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * A train action marker placed on the track ("aslow", "afast", "abell", "ahorn", "adelay5",
 * "adelay10"). An AI train whose front end enters it acts on its delay code.
 */
public class SignalPiece extends DraggablePiece {

	/**
	 * Only the constructor sets this, so a piece keeps the same code for its whole life.
	 */
	private int delay;

	public SignalPiece(GameScreen owner, int index, float x, float y, TextureRegion region, String name, float rotation) {
		super(owner, index, x, y, region, name, rotation);
		// 1 halves the speed, 2 doubles it, 3 rings the bell, 4 sounds the horn, 5 and 10 hold
		// the train that many seconds. Any other name gives 0.
		if (name.equals("aslow")) {
			delay = 1;
		} else if (name.equals("afast")) {
			delay = 2;
		} else if (name.equals("abell")) {
			delay = 3;
		} else if (name.equals("ahorn")) {
			delay = 4;
		} else if (name.equals("adelay5")) {
			delay = 5;
		} else if (name.equals("adelay10")) {
			delay = 10;
		}
	}

	public int getDelay() {
		return delay;
	}

	/**
	 * Edges count as inside, and the box is the position and size alone, with no rotation or
	 * scale. For example, a piece at x 100 with width 32 is hit at x 132 but not at x 133.
	 */
	public boolean containsPoint(int x, int y) {
		return x >= getX() && x <= getX() + getWidth() && y >= getY() && y <= getY() + getHeight();
	}
}
