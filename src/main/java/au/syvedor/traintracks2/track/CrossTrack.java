package au.syvedor.traintracks2.track;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

/**
 * Manages cross/junction tracks which allow entry/exit from left, right, top, bottom (stepX/stepY).
 * <p>
 * Uses both neighbour layers (prev3/next3 and prev2/next2).
 * Has four endpoints, one in the middle of each side.
 */
public class CrossTrack extends TrackPiece {

    // =========================================================================
    // Constructor.
    // =========================================================================

    public CrossTrack(GameScreen owner, int trackId, float x, float y, TextureRegion region, String label, float rotation) {

        super(owner, trackId, x, y, region, label, rotation);

    }

    // =========================================================================
    // Overrides.
    // =========================================================================

    /**
     * Cross pieces have two sets of neighbours, all of which are checked.
     */
    @Override
    public TrackPiece findPieceAt(TrackCursor cursor) {

        // Checked in the order self, prev3, next3, prev2, next2; the first match wins.
        if (isOver(cursor.x, cursor.y)) {
            return this;
        } else if (prev3 != null && prev3.isOver(cursor.x, cursor.y)) {
            return prev3;
        } else if (next3 != null && next3.isOver(cursor.x, cursor.y)) {
            return next3;
        } else if (prev2 != null && prev2.isOver(cursor.x, cursor.y)) {
            return prev2;
        } else if (next2 != null && next2.isOver(cursor.x, cursor.y)) {
            return next2;
        }
        return null;
    }

    /**
     * For cross pieces take advantage of the fact that train can only make orthogonal moves.
     * On entering the piece the distances to its origin are snapped to multiples of 48 and stored in (stepX, stepY);
     * these decide whether the cursor moves vertically or horizontally. If the trackId is the same reuse stepX and stepY values.
     */
    @Override
    public TrackCursor applyMove(TrackCursor trackCursor, float dX, float dY, float speed) {

        // Step values are set only when the cursor first enters this piece and are reused on later
        // moves.
        if (trackCursor.trackId != this.getId()) {
            trackCursor.trackId = this.getId();

            // Distances from the bottem-left corner, rounded to multiples of 48. Entering at
            // (x+48, y+2) gives stepX 48 and stepY 0, because 2/48 rounds to 0.
            trackCursor.stepX = Math.abs(getX() - trackCursor.getX());
            trackCursor.stepY = Math.abs(getY() - trackCursor.getY());
            trackCursor.stepX = Math.round(trackCursor.stepX / 48.0f) * 48;
            trackCursor.stepY = Math.round(trackCursor.stepY / 48.0f) * 48;

        }

        // not much to do here except set direction according to stepX and stepY values
        if (trackCursor.stepX == 48) {
            // stepX is tested first. A cursor at the centre with both values at 48 moves
            // vertically, and one with neither at 48 is not moved.
            trackCursor.setY(trackCursor.getY() + dY);

        } else if (trackCursor.stepY == 48) {
            trackCursor.setX(trackCursor.getX() + dX);
        }

        return trackCursor;
    }

    /**
     * Cross junction allows for overlap on all four sides by the size of {@link TrackPiece#margin}
     */
    @Override
    public Vector2[] getEndpoints() {

        // Four side midpoints pushed outside the tile by the margin: left, right, bottom, top.
        Vector2[] endpoints = new Vector2[4];

        // get endpoints adjusted for rotation
        endpoints[0] = new Vector2(getX() - margin, getY() + getHeight() * 0.5f);

        TmxMapIo.rotatePoint(endpoints[0],
                getX(),
                getY(),
                (getRotation()) * MathUtils.degRad);

        endpoints[1] = new Vector2(getX() + getWidth() + margin, getY() + getHeight() * 0.5f);

        TmxMapIo.rotatePoint(endpoints[1],
                getX(),
                getY(),
                (getRotation()) * MathUtils.degRad);

        endpoints[2] = new Vector2(getX() + getWidth() * 0.5f, getY() - margin);

        TmxMapIo.rotatePoint(endpoints[2],
                getX(),
                getY(),
                (getRotation()) * MathUtils.degRad);

        endpoints[3] = new Vector2(getX() + getWidth() * 0.5f, getY() + getHeight() + margin);

        TmxMapIo.rotatePoint(endpoints[3],
                getX(),
                getY(),
                (getRotation()) * MathUtils.degRad);

        // Only entries 0 and 1 (left and right) are ordered; the bottom and top entries keep their
        // slots.
        return orderEndpoints(endpoints);

    }

    // =========================================================================
    // Accessors.
    // =========================================================================

    @Override
    public int getTypeCode() {
        return 1;
    }
}
