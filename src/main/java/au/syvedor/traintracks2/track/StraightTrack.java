package au.syvedor.traintracks2.track;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;

/**
 * Handles straight track tiles.
 * <p>
 * Uses {@code alignX} and {@code alignY} multipliers to allow movement along the tile's axis.
 * Has two endpoints, one at each end of the tile.
 */
public class StraightTrack extends TrackPiece {

    // =========================================================================
    // Fields.
    // =========================================================================

    /**
     * rounded absolute cosine (alignY) and sine (alignX) of the rotation
     */
    private float alignY;
    private float alignX;

    // =========================================================================
    // Constructor.
    // =========================================================================

    public StraightTrack(GameScreen owner, int trackId, float x, float y, TextureRegion region, String label, float rotation) {

        super(owner, trackId, x, y, region, label, rotation);

        // Computed once from the constructor rotation, so later rotation changes do not update
        // them. At 0 degrees alignY is 1 and alignX is 0, so only Y moves. At 90 degrees only X
        // moves. At 45 degrees both round to 1.
        this.alignY = Math.round((float) Math.abs(Math.cos(rotation * MathUtils.degRad)));
        this.alignX = Math.round((float) Math.abs(Math.sin(rotation * MathUtils.degRad)));
    }

    // =========================================================================
    // Overrides.
    // =========================================================================

    /**
     * Test to see if point (x,y) lies in the *rotated* rectangle corresponding to this track piece.
     *
     * @param x        - world coordinate
     * @param y        - world coordinate
     * @param extended - if true, use extended bounds for test
     * @return true if point lies within track piece bounds
     */

    @Override
    public boolean containsPoint(float x, float y, boolean extended) {

        // Straight pieces honour the flag, unlike the base class.
        if (extended) {
            updateExtendedBounds();
            return this.extendedBounds.contains(x, y);
        } else {
            updateBounds();
            return this.bounds.contains(x, y);
        }

    }

    /**
     * @return true if the extended bounds overlap the hit box of the given decor piece
     */
    @Override
    public boolean overlapsShape(au.syvedor.traintracks2.decor.TrackPiece piece) {

        // force update of extended bounds
        updateExtendedBounds();

        // The decor test uses the extended bounds, which span a fixed 32 px width.
        boolean overlap = Intersector.overlapConvexPolygons(extendedBounds, piece.getHitBox());

        return overlap;
    }

    /**
     * For straight tiles this makes no changes to direction of travel
     */
    @Override
    public TrackCursor applyMove(TrackCursor trackCursor, float dX, float dY, float speed) {

        // The cursor is claimed by this piece as soon as it moves here.
        if (trackCursor.trackId != this.getId()) {
            trackCursor.trackId = this.getId();
        }

        // A locked piece halts the cursor without moving it. Unlocking clears stop on the next
        // move.
        if (!locked) {

            trackCursor.stop = false;
            // Each delta is masked by its axis factor, so the cursor stays on the track's axis.
            trackCursor.setX(trackCursor.getX() + dX * alignX);
            trackCursor.setY(trackCursor.getY() + dY * alignY);

        } else {
            trackCursor.stop = true;
        }

        return trackCursor;
    }

    /**
     * Straight tracks allow for overlap past the end points by {@link TrackPiece#margin}
     *
     * @return track piece endpoints adjusted for rotation and position
     */
    @Override
    public Vector2[] getEndpoints() {

        // 16 is the offset from the tile edge to the track centre line. For a tile at the origin,
        // 96 high, with margin 1, the endpoints are (16,-1) and (16,97) before rotation.
        int width = 16;
        Vector2[] endpoints = new Vector2[2];

        // get endpoints adjusted for rotation
        endpoints[0] = new Vector2(getX() + width, getY() - margin);
        TmxMapIo.rotatePoint(endpoints[0],
                getX(),
                getY(),
                (getRotation()) * MathUtils.degRad);

        endpoints[1] = new Vector2(getX() + width, getY() + getHeight() + margin);
        TmxMapIo.rotatePoint(endpoints[1],
                getX(),
                getY(),
                (getRotation()) * MathUtils.degRad);

        // After rotation, orderEndpoints decides which endpoint is first by x alone.
        return orderEndpoints(endpoints);

    }

    @Override
    public Polygon updateExtendedBounds() {
        // A 32 px wide strip inset by padding on two sides. With padding 1 and height 96 the
        // vertices are (0,0), (30,0), (30,94), (0,94).
        if (this.extendedBounds == null) {
            //@formatter:off
            this.extendedBounds = new Polygon(new float[] {
                0                                   , 0,
                32 - padding.x * 2                  , 0,
                32 - padding.x * 2                  , getHeight() - padding.y * 2 ,
                0                                   , getHeight() - padding.y * 2
            });
            //@formatter:on
            this.extendedBounds.setOrigin(0, 0);
        }

        // Placed with the same formula as the standard bounds, so both polygons stay aligned.
        this.extendedBounds.setPosition(this.getX() + MathUtils.cos(this.getRotation() * MathUtils.degRad) * padding.x,
                this.getY() + MathUtils.sin(this.getRotation() * MathUtils.degRad) * padding.y);

        this.extendedBounds.setRotation(this.getRotation());
        return this.extendedBounds;
    }

    // =========================================================================
    // Accessors.
    // =========================================================================

    @Override
    public boolean allowsSliding() {
        // Lets a held touch in the editor switch this piece to rotate mode.
        return true;
    }

    @Override
    public int getTypeCode() {
        // Appears in getKey, for example "11_0.0".
        return 11;
    }
}
