/*
 * Moves a train cursor along a straight one-tile rail. The constructor caches the absolute cosine
 * and sine of the placement angle, and advance uses them to turn the caller's distances into x and
 * y moves. When a cursor first arrives on this piece, advance takes over its trackId, clears its
 * bias and picks a vertical step sign from the cursor's offset, snapped to 16-unit steps. After
 * that, each call either copies the scaled deltas or steps sideways by a fixed slope factor.
 * findNeighborAt also searches the second neighbours, and getEndpoints gives four rotated points
 * rather than the base class's two sorted ends.
 */
package au.syvedor.traintracks2.track2;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

/**
 * A straight piece of rail
 *
 */
public class StraightTrackPiece extends TrackPiece {

    /**
     * Absolute values, so the offsets and moves in advance never change sign with the quadrant of
     * the angle.
     */
    private float cosStep;
    private float sinStep;
    /**
     * Nonzero only for a half turn: the piece rotates about its bottom-left origin, so at 180
     * degrees its body lies to the left of getX, and advance measures x from the far edge instead.
     */
    private float widthOffset;

    public StraightTrackPiece(GameScreen stage, int id, float x, float y, TextureRegion atlas,
                              String label, float angle) {
        // One tile, so the atlas is split into a single column and each row becomes one animation
        // frame.
        super(stage, id, x, y, atlas, label, 1,	angle);

        // Direction 0 plays the frames in reverse.
        setDirection(0);

        //cache the step factors for the angle
        double angleSine = MathUtils.degRad * angle;
        this.cosStep = Math.abs((float)Math.cos(angleSine));
        this.sinStep = Math.abs((float)Math.sin(angleSine));
        this.widthOffset = 0f;
        // Exact comparison, so only angles of exactly 180 or -180 get the offset; an angle such as
        // 179.9 does not.
        if (angle == 180f || angle == -180f) {
            this.widthOffset = getWidth();
        }
    }

    /**
     * Return the track piece which contains the cursor's point: this one or a neighbour
     * @param trackCursor
     * @return
     */
    @Override
    public TrackPiece findNeighborAt(TrackCursor trackCursor) {
        // The first match wins, in this order: this piece, previous, next, second previous, second
        // next; null when the point lies in none of them.
        if (this.isPointInside(trackCursor.x, trackCursor.y)) {
            return this;
        }
        if (this.prevTrack != null && this.prevTrack.isPointInside(trackCursor.x, trackCursor.y)) {
            return this.prevTrack;
        }
        if (this.nextTrack != null && this.nextTrack.isPointInside(trackCursor.x, trackCursor.y)) {
            return this.nextTrack;
        }
        if (this.prev2Track != null && this.prev2Track.isPointInside(trackCursor.x, trackCursor.y)) {
            return this.prev2Track;
        }
        if (this.next2Track != null && this.next2Track.isPointInside(trackCursor.x, trackCursor.y)) {
            return this.next2Track;
        }
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public TrackCursor advance(TrackCursor trackCursor, float realDistance, float distance, float parentAlpha) {
        // Also true on a cursor's first call, since it carries no id of this piece yet.
        if (trackCursor.trackId != getTrackId()) {
            //we've just moved onto another track (including the first one)
            trackCursor.trackId = getTrackId();
            float offsetX = Math.abs(this.getX() - trackCursor.getX());
            float offsetY = Math.abs(this.getY() - trackCursor.getY());
            // Snaps each offset to a multiple of 16, e.g. an offset of 75 gives 75/16 = 4.69,
            // rounded to 5, so 80. If neither set of pairs matches, stepY keeps the value it had
            // on the previous piece.
            float normX = Math.round(offsetX / 16f) * 16;
            float normY = Math.round(offsetY / 16f) * 16;
            trackCursor.bias = 0f;
            //start stepping upwards
            if ((normX == 0f && normY == 80f)
                    || (normX == 160f && normY == 16f)
                    || (normX == 80f && normY == 0f)
                    || (normX == 16f && normY == 160f)) {
                trackCursor.stepY = 1f;
            }
            //start stepping downwards
            if ((normX == 0f && normY == 16f)
                    || (normX == 16f && normY == 0f)
                    || (normX == 80f && normY == 160f)
                    || (normX == 160f && normY == 80f)) {
                trackCursor.stepY = -1f;
            }
        }
        // The cast truncates toward zero. For example, a piece at x=0 with angle 0 and a cursor at
        // x=10 gives cursorOffsetX 10 and cursorOffsetY 0, which takes the shortcut.
        int cursorOffsetX = (int) (Math.abs(getX() - trackCursor.getX() - widthOffset) * cosStep);
        int cursorOffsetY = (int) (Math.abs(getY() - trackCursor.getY()) * sinStep);

        //vertical/horizontal shortcut near the ends of the piece
        if ((cursorOffsetY == 0 && (cursorOffsetX <= 18 || cursorOffsetX >= 142))
                || (cursorOffsetX == 0 && (cursorOffsetY <= 18 || cursorOffsetY >= 142)) ){
            //just copy the deltas to x,y on the track
            trackCursor.setX(trackCursor.getX() + realDistance * cosStep);
            // x is scaled from realDistance but y from distance.
            trackCursor.setY(trackCursor.getY() + distance * sinStep);
        } else {
            //step sideways by the cursor's step direction
            if (getRotation() == -90f || getRotation() == 90f) {
                // In the vertical orientations the sideways move goes to x and follows stepY;
                // otherwise y moves against stepY and is scaled by realDistance.
                trackCursor.setX(trackCursor.getX() + trackCursor.stepY * 0.516129f * distance);
                trackCursor.setY(trackCursor.getY() + distance * sinStep);
            } else {
                trackCursor.setX(trackCursor.getX() + realDistance * cosStep);
                trackCursor.setY(trackCursor.getY() - trackCursor.stepY * 0.516129f * realDistance);
            }
        }
        // The same cursor object, mutated in place.
        return trackCursor;
    }

    @Override
    public Vector2[] getEndpoints() {
        // Left and right ends, 16 in from the bottom edge and 16 in from the top edge, each pushed
        // out by margin and rotated about the piece origin. Unlike the base class, they are not
        // sorted.
        Vector2[] vectors = new Vector2[4];
        vectors[0] = new Vector2(this.getX() - this.margin, this.getY() +16);
        TmxMapIo.rotatePoint(vectors[0], this.getX(), this.getY(), this.getRotation() * (float)(Math.PI / 180f));
        vectors[1] = new Vector2(this.getRight() + this.margin, this.getY() +16);
        TmxMapIo.rotatePoint(vectors[1], this.getX(), this.getY(), this.getRotation() * (float)(Math.PI / 180f));
        vectors[2] = new Vector2(this.getX() - this.margin, this.getTop() - 16);
        TmxMapIo.rotatePoint(vectors[2], this.getX(), this.getY(), this.getRotation() * (float)(Math.PI / 180f));
        vectors[3] = new Vector2(this.getRight() + this.margin, this.getTop() - 16);
        TmxMapIo.rotatePoint(vectors[3], this.getX(), this.getY(), this.getRotation() * (float)(Math.PI / 180f));
        return vectors;
    }

}
