/*
 * Moves cursors across a turnout whose diverging route is a slanted straight line instead of an
 * arc. advance rounds the cursor's distance from the tile origin to multiples of 16 to classify
 * its entry. It sets the mode for a lone cursor, or stepX and stepY for one sharing the tile. It
 * then shifts the cursor along the tile axis, or diagonally in the middle stretch of the tile.
 * findNeighborAt and acceptsOccupant hand cursors between linked pieces; here the exit link
 * depends on mode alone.
 */
package au.syvedor.traintracks2.track2;

import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;
import au.syvedor.traintracks2.entities.TrackCursor;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class TurnoutStraight extends TrackPiece {

    private int mode = 1;
    private float cosFactor;
    private float sinFactor;
    private Vector2[] endpoints;
    /**
     * Zero, or the tile width at rotation ±180; advance subtracts it from the x distance, so the
     * straight end zones are measured from the opposite edge.
     */
    private float offset;

    public TurnoutStraight(GameScreen gameScreen, int entities, float x, float y, TextureRegion upDraw, String type, float rotation) {
        super(gameScreen, entities, x, y, upDraw, type, 2, rotation);
        this.setDirection(1);
        if (gameScreen instanceof au.syvedor.traintracks2.editor.GameScreen) {
            // Pinned pieces ignore clicks; otherwise message 22 is dispatched, then the mode
            // flips.
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent e, float x, float y) {
                    if (isPinned())
                        return;

                    MessageManager.getInstance().dispatchMessage(22);
                    if (mode == 0) {
                        applyMode(1);
                    } else {
                        applyMode(0);
                    }
                }
            });
            double cos = Math.abs(Math.cos(0.017453292F * rotation)); 
            double sin = Math.abs(Math.sin(0.017453292F * rotation));
            cosFactor = (float)cos;
            sinFactor = (float)sin;
            this.offset = 0;
            // Only rotation ±180 shifts the x measurement.
            if (rotation == 180 || rotation == -180 ) {
                this.offset = this.getWidth();
            }
            // Computed once and only on the play screen, like the factors above.
            endpoints = this.getEndpoints();
        }
    }

    private void applyMode(int mode) {
        this.mode = mode;
        this.setDirection(mode);
    }

    /**
     * Unlike the curved turnouts, stepX and stepY are ignored here. Mode 1 exits through prevTrack
     * or nextTrack, and any other mode through prev2Track or next2Track.
     */
    @Override
    public TrackPiece findNeighborAt(TrackCursor frontTrackCursor) {
        if (this.next2Track == null)
            this.next2Track = this.nextTrack;
        
        if (mode == 1) {
            if (this.isPointInside(frontTrackCursor.x, frontTrackCursor.y)) {
                return this;
            }
            
            this.removeOccupant(frontTrackCursor);
            frontTrackCursor.bias = 0;
            frontTrackCursor.stepX = 0;
            frontTrackCursor.stepY = 0;
            
            //Straight route: test for prevTrack then nextTrack
            if (this.prevTrack != null && this.prevTrack.isPointInside(frontTrackCursor.x, frontTrackCursor.y) && this.prevTrack.acceptsOccupant(frontTrackCursor)) {
                return this.prevTrack;
            }
            
            return this.nextTrack;
        } else {
            //Diverging route: test for prev2Track then next2Track
            if (this.isPointInside(frontTrackCursor.x, frontTrackCursor.y)) {
                return this;
            }
            
            this.removeOccupant(frontTrackCursor);
            frontTrackCursor.bias = 0;
            frontTrackCursor.stepX = 0;
            frontTrackCursor.stepY = 0;
            
            if (this.prev2Track != null && this.prev2Track.isPointInside(frontTrackCursor.x, frontTrackCursor.y) && this.prev2Track.acceptsOccupant(frontTrackCursor)) {
                return this.prev2Track;
            }
            
            return this.next2Track;
        }
    }
    
    /**
     * True within 16 units of endpoint 0, 1 or 2; endpoint 3 is not consulted.
     */
    @Override
    public boolean acceptsOccupant(TrackCursor frontTrackCursor) {
        if (TmxMapIo.distanceBetween(endpoints[0], new Vector2(frontTrackCursor.getX(), frontTrackCursor.getY())) < 16) 
            return true;
        if (TmxMapIo.distanceBetween(endpoints[1], new Vector2(frontTrackCursor.getX(), frontTrackCursor.getY())) < 16) 
            return true;
        if (TmxMapIo.distanceBetween(endpoints[2], new Vector2(frontTrackCursor.getX(), frontTrackCursor.getY())) < 16) 
            return true;
        return false;
    };

    @Override
    public boolean isDirectional() {
        // Any mode other than 1 counts as directional.
        return this.mode != 1;
    }
    
    @Override
    public void onStateChanged(int state) {
        // Stored as given with no range check.
        this.applyMode(state);
    }

    @Override
    public void onDragEnd() {
        // Toggle without the pinned check or message.
        if (mode == 0)
            applyMode(1);
        else
            applyMode(0);
    }
    
    /**
     * Classifies a cursor once on entry from another piece, then moves it one step and returns it.
     */
    @Override
    public TrackCursor advance(TrackCursor frontTrackCursor,float frontXDist,float frontYDist,float delta) {
        if (frontTrackCursor.trackId != this.getTrackId()) {
            // A cursor with trackId -1 skips addOccupant but is still classified, so the occupant
            // count read below excludes it.
            if (frontTrackCursor.trackId != -1) {
                this.addOccupant(frontTrackCursor);
            }
            frontTrackCursor.trackId = this.getTrackId();
            // A cursor 158 across and 83 up rounds to 160 and 80, the diverging case. One 158
            // across and 12 up rounds to 160 and 16, the straight case.
            float xAtTurn = Math.abs(this.getX() - frontTrackCursor.getX());
            float yAtTurn = Math.abs(this.getY() - frontTrackCursor.getY());
            float xNearest16 =  Math.round(xAtTurn / 16) * 16;
            float yNearest16 =  Math.round(yAtTurn / 16) * 16;
            int size = this.getOccupantCount();
            if (size == 1) {
                frontTrackCursor.stepX = 0;
                frontTrackCursor.stepY = 0;
            }
            // Diverging entry: bias 2; a lone cursor sets mode 0, a sharing one sets stepY.
            if (((xNearest16 == 160 && yNearest16 == 80) || (xNearest16 == 80 && yNearest16 == 160))) {
                frontTrackCursor.bias = 2;
                if (size > 1) {
                    frontTrackCursor.stepY = 1f; //send traffic profile 2
                } else {
                    this.applyMode(0);
                }
            } else if (((xNearest16 == 160 && yNearest16 == 16) || (xNearest16 == 16 && yNearest16 == 160))) {
                frontTrackCursor.bias = 1;
                if (size > 1) {
                    frontTrackCursor.stepX = 1f; //send traffic profile 1
                } else {
                    this.applyMode(1);
                }
            } else if (((xNearest16 == 0 && yNearest16 == 16) || (xNearest16 == 16 && yNearest16 == 0))) {
                // Near the origin bias and both flags are cleared, so only the mode decides the
                // path.
                frontTrackCursor.bias = 0;
                frontTrackCursor.stepX = 0;
                frontTrackCursor.stepY = 0;
            } else {
                // Other positions only set bias 1 and keep flags and mode.
                frontTrackCursor.bias = 1;
            }
        }
        
        //Path linear
        if ((mode == 1 && frontTrackCursor.stepY == 0) || (frontTrackCursor.stepX == 1 && mode == 0)) {
            // Same linear test as the curved turnouts.
            frontTrackCursor.setX(frontTrackCursor.getX() + (frontXDist * cosFactor));
            frontTrackCursor.setY(frontTrackCursor.getY() + (frontYDist * sinFactor));
        } 
        //path derived from turning
        else {
            // Scaled by the factors and truncated. At rotation 0 the sine is 0, so yAtDiverge is
            // always 0; at rotation 90 the tiny cosine makes xAtDiverge 0.
            int xAtDiverge = (int) (Math.abs(this.getX() - frontTrackCursor.getX() - this.offset) * cosFactor);
            int yAtDiverge = (int) (Math.abs(this.getY() - frontTrackCursor.getY()) * sinFactor);
            
            // Within 18 of the start, or 142 or more along the axis, the cursor still moves
            // straight. From 19 to 141 it takes the slanted step: at rotation 0 with xAtDiverge 50
            // and frontXDist 4, x grows by 4 and y by about 2.06.
            if ((yAtDiverge == 0 && (xAtDiverge <= 18 || xAtDiverge >= 142))
                    || (xAtDiverge == 0 && (yAtDiverge <= 18 || yAtDiverge >= 142))) {
                
                frontTrackCursor.setX(frontTrackCursor.getX() + (frontXDist * cosFactor));
                frontTrackCursor.setY(frontTrackCursor.getY() + (frontYDist * sinFactor));
            } else {
                // At ±90 the slope moves x, subtracting frontYDist * .516129; every other rotation
                // adds frontXDist * .516129 to y.
                if (this.getRotation() == 90 || this.getRotation() == -90) {
                    frontTrackCursor.setX(frontTrackCursor.getX() - (frontYDist * .516129f));
                    frontTrackCursor.setY(frontTrackCursor.getY() + (frontYDist * sinFactor));
                } else {
                    frontTrackCursor.setX(frontTrackCursor.getX() + (frontXDist * cosFactor));
                    frontTrackCursor.setY(frontTrackCursor.getY() + (frontXDist * .516129f));
                }
            }
        }
        return frontTrackCursor;
    }
    /**
     * Index 0 lies past the right edge, and indexes 1 and 3 past the left, at y + 16. Index 2 lies
     * past the right edge at getTop() - 16. Each point is rotated about the origin, and a new
     * array is returned.
     */
    @Override
    public Vector2[] getEndpoints() {
        Vector2[] endpoints = new Vector2[4];
        endpoints[1] = new Vector2(this.getX() - margin, this.getY() + 16);
        TmxMapIo.rotatePoint(endpoints[1], this.getX(), this.getY(), this.getRotation() * 0.017453292F);
        
        endpoints[0] = new Vector2(this.getRight() + margin, this.getY() + 16);
        TmxMapIo.rotatePoint(endpoints[0], this.getX(), this.getY(), this.getRotation() * 0.017453292F);
        
        endpoints[3] = new Vector2(this.getX() - margin, this.getY() + 16);
        TmxMapIo.rotatePoint(endpoints[3], this.getX(), this.getY(), this.getRotation() * 0.017453292F);
        
        endpoints[2] = new Vector2(this.getRight() + margin, this.getTop() - 16);
        TmxMapIo.rotatePoint(endpoints[2], this.getX(), this.getY(), this.getRotation() * 0.017453292F);
        
        return endpoints;
    }
    
    /**
     * Type code 6.
     */
    @Override
    public int getType() {
        return 6;
    }
}
