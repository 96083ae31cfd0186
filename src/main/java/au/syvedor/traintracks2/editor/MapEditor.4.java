package au.syvedor.traintracks2.editor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.sprites.SimpleSprite;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;

public class MapEditor extends GameScreen implements Telegraph, GestureDetector.GestureListener {

    private int nextId;
    /**
     * Sprites reused by layoutActors. Every element must be non-null. The array must hold at least
     * 28 for mode 9 with UNKNOWN direction and 12 for mode 8, or layout throws
     * ArrayIndexOutOfBoundsException.
     */
    private SimpleSprite[] actors;
    private Vector2 startCell;

    /**
     * UNKNOWN lays out the hints of all four directions at once. Null matches no branch, so every
     * sprite is hidden.
     */
    private Direction direction;

    private int mode;


    // Places the hint sprites around startCell for the current mode and direction,
    // shows the ones used and hides the rest.
    private void layoutActors() {
    	// Counts the sprites placed so far. It is the next index to fill and, after the branches,
    	// the split between shown and hidden sprites.
    	int actorCount = 0;

    	// Any mode other than 8 or 9 places nothing, so actorCount stays 0 and all sprites are
    	// hidden. Each position is 12 + cell * 32 on both axes: startCell (3, 2) with offset (+5,
    	// +6) lands at (268, 268).
    	if (mode == 9) {
    		// Twenty-eight distinct cells: the E, W, N and S sets below, in that order. Keep this
    		// list in step with them when one of them changes.
    		if (direction == Direction.UNKNOWN) {
    			actors[actorCount++].setPosition(12 + (startCell.x + 5f) * 32, 12 + (startCell.y + 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 3f) * 32, 12 + (startCell.y + 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y + 1f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 4f) * 32, 12 + (startCell.y) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y - 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 3f) * 32, 12 + (startCell.y - 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 5f) * 32, 12 + (startCell.y - 6f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 5f) * 32, 12 + (startCell.y + 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 3f) * 32, 12 + (startCell.y + 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y + 1f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 4f) * 32, 12 + (startCell.y) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y - 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 3f) * 32, 12 + (startCell.y - 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 5f) * 32, 12 + (startCell.y - 6f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y + 5f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 4f) * 32, 12 + (startCell.y + 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y + 6f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x) * 32, 12 + (startCell.y + 4f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y + 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 4f) * 32, 12 + (startCell.y + 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y + 5f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y - 5f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 4f) * 32, 12 + (startCell.y - 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y - 6f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x) * 32, 12 + (startCell.y - 4f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y - 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 4f) * 32, 12 + (startCell.y - 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y - 5f) * 32);

    		} else if (direction == Direction.E) {
    			// As sets, W repeats these offsets with x negated, N with x and y swapped, and S
    			// is N with y negated.
    			actors[actorCount++].setPosition(12 + (startCell.x + 5f) * 32, 12 + (startCell.y + 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 3f) * 32, 12 + (startCell.y + 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y + 1f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 4f) * 32, 12 + (startCell.y) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y - 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 3f) * 32, 12 + (startCell.y - 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 5f) * 32, 12 + (startCell.y - 6f) * 32);

    		} else if (direction == Direction.W) {
    			actors[actorCount++].setPosition(12 + (startCell.x - 5f) * 32, 12 + (startCell.y + 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 3f) * 32, 12 + (startCell.y + 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y + 1f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 4f) * 32, 12 + (startCell.y) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y - 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 3f) * 32, 12 + (startCell.y - 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 5f) * 32, 12 + (startCell.y - 6f) * 32);

    		} else if (direction == Direction.N) {
    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y + 5f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 4f) * 32, 12 + (startCell.y + 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y + 6f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x) * 32, 12 + (startCell.y + 4f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y + 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 4f) * 32, 12 + (startCell.y + 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y + 5f) * 32);

    		} else if (direction == Direction.S) {
    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y - 5f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 4f) * 32, 12 + (startCell.y - 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y - 6f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x) * 32, 12 + (startCell.y - 4f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y - 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 4f) * 32, 12 + (startCell.y - 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y - 5f) * 32);

    		}
    	} else if (mode == 8) {
    		// Twelve distinct cells, the union of the E, W, N and S sets below. Cells such as (0,
    		// +2) belong to several directions and appear only once here.
    		if (direction == Direction.UNKNOWN) {
    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y - 2f) * 32);
    			
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y - 2f) * 32);
    			
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y + 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 0f) * 32, 12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y + 1f) * 32);
    			
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y - 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 0f) * 32, 12 + (startCell.y - 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y - 1f) * 32);

    		} else if (direction == Direction.E) {
    			// Each direction places five sprites, related to the others the same way as in
    			// mode 9: W mirrors x, N swaps x and y, S mirrors N in y. Which sprite lands on
    			// which cell follows the order of the calls.
    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y - 2f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 0f) * 32, 12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 0f) * 32, 12 + (startCell.y - 2f) * 32);

    		} else if (direction == Direction.W) {
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y - 2f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 0f) * 32, 12 + (startCell.y - 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 0f) * 32, 12 + (startCell.y + 2f) * 32);

    		} else if (direction == Direction.N) {
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y + 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x) * 32,      12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y + 1f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y) * 32);

    		} else if (direction == Direction.S) {
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y - 1f) * 32);
    			actors[actorCount++].setPosition(12 +(startCell.x) * 32,       12 + (startCell.y - 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y - 1f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y) * 32);

    		}
    	}

    	// Shows exactly the sprites placed by this call.
    	for (int i = 0; i < actorCount; i++) {
    		actors[i].setVisible(true);
    	}
    	// Hides sprites left over from an earlier layout that used more of them. Their old
    	// positions stay set but are not seen.
    	for (int i = actorCount; i < actors.length; i++) {
    		actors[i].setVisible(false);
    	}
    }

	private enum Direction { UNKNOWN, N, S, E, W }

}
