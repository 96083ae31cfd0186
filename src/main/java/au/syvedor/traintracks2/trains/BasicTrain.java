/*
 * A Train with no behaviour of its own: every constructor argument goes straight to the Train
 * constructor.
 */
package au.syvedor.traintracks2.trains;

import au.syvedor.traintracks2.ui.GameScreen;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Plain train with no additional behaviour.
 */
public class BasicTrain extends Train{
	
	public BasicTrain(GameScreen board, int chapterId, float x, float y, TextureRegion region, String label, float angle) {
		super(board, chapterId, x, y, region, label, angle);
	}
}
