/*
 * Moves cursors across a two-route turnout whose arc pivot lies on the tile's left edge instead of
 * 128 to the right as in TurnoutLeft. advance sorts an entering cursor by its position relative to
 * the pivot and the tile bounds. A cursor alone on the tile switches the mode to its route; one
 * sharing the tile forces its route with stepX or stepY. Each call then moves the cursor straight
 * or recomputes it on the arc. findNeighborAt hands the cursor on by the same route test,
 * consulting neighbours' acceptsOccupant. acceptsOccupant compares positions with endpoints cached
 * at construction.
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

public class TurnoutRight extends TrackPiece {

    /**
     * 1 is the straight route and 0 the diverging one; written only through applyMode.
     */
    private int mode = 1;
    /**
     * Cached by the constructor; only indexes 0 to 2 are tested.
     */
    private Vector2[] endpoints; 
    /**
     * Set in the constructor: radius 112, and PI/360 radians per unit of delta.
     */
    private float arcRadius,angularSpeed;
    /**
     * Arc centre; before rotation it lies at the constructor x, 128 above y.
     */
    private Vector2 pivot;
    /**
     * Absolute cosine and sine of the rotation; they decide which axis a straight move changes.
     */
    private float cosFactor;
    private float sinFactor;

    /**
     * Begins in mode 1 with a matching setDirection(1).
     */
    public TurnoutRight(GameScreen gameScreen, int entities, float x, float y, TextureRegion upDraw, String type, float rotation) {
        super(gameScreen, entities, x, y, upDraw, type, 2, rotation);
        this.setDirection(1);
        
        // Everything below is set only on the play screen. Elsewhere pivot and endpoints stay null
        // and both factors stay 0, yet advance and acceptsOccupant read them.
        if (gameScreen instanceof au.syvedor.traintracks2.editor.GameScreen) {
            // Clicks on a pinned piece do nothing. Otherwise message 22 goes out before the
            // toggle.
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
            
            angularSpeed = (float)(Math.PI/360);
            arcRadius = 112;
            // At rotation 0, angle 3*PI/2 gives (x, y + 16) at the straight line's left end, and
            // angle 0 gives (x + 112, y + 128). With a 128-wide tile, that meets endpoint 2 at
            // getRight() - 16.
            pivot  = new Vector2(x, y + 128);
            // Rotated about the piece origin with the rotation in radians, so the arc follows the
            // tile.
            TmxMapIo.rotatePoint(pivot, this.getX(), this.getY(), this.getRotation() * 0.017453292F);
            // Absolute values make rotations 90 and 270 share factors, cosine near 0 and sine 1,
            // so straight moves use only frontYDist.
            double cos = Math.abs(Math.cos(rotation * 0.017453292F)); 
            double sin = Math.abs(Math.sin(rotation * 0.017453292F));
            cosFactor = (float)cos;
            sinFactor = (float)sin;
            
            endpoints = this.getEndpoints();
        }
    }

    /**
     * Keeps the superclass direction equal to mode.
     */
    private void applyMode(int mode) {
        this.mode = mode;
        this.setDirection(mode);
    }

    /**
     * Uses advance's straight-motion test, so the links tried on exit match the route just
     * travelled: prevTrack and nextTrack after straight motion, prev2Track and next2Track after
     * the arc.
     */
    @Override
    public TrackPiece findNeighborAt(TrackCursor frontTrackCursor) {
        // Unset second link falls back to nextTrack, and the fallback is stored.
        if (this.next2Track == null)
            this.next2Track = this.nextTrack;
        
        if ((mode == 1 && frontTrackCursor.stepY == 0) 
                || (mode == 0 && frontTrackCursor.stepX == 1)) {
            if (this.isPointInside(frontTrackCursor.x, frontTrackCursor.y)) {
                return this;
            }
            // Removing the occupant lowers the count that advance reads when the next cursor
            // enters. Clearing bias and flags keeps them out of the next piece.
            this.removeOccupant(frontTrackCursor);
            frontTrackCursor.bias = 0;
            frontTrackCursor.stepX = 0;
            frontTrackCursor.stepY = 0;
            
            //Straight route: test for prevTrack then nextTrack
            if (this.prevTrack != null && this.prevTrack.isPointInside(frontTrackCursor.x, frontTrackCursor.y) && this.prevTrack.acceptsOccupant(frontTrackCursor)) {
                return this.prevTrack;
            }

            // Not checked; null if unlinked.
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

            // May be nextTrack through the fallback above.
            return this.next2Track;
        }
    }
    
    /**
     * True within 16 units of endpoint 0, 1 or 2. For this piece those are the right end, the left
     * end and the arc's upper end; exactly 16 is refused.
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
        // True only in the diverging mode 0, like TurnoutLeft and TurnoutStraight.
        return this.mode != 1;
    }

    /**
     * No range check; state becomes the mode as given.
     */
    @Override
    public void onStateChanged(int state) {
        this.applyMode(state);
    }
    
    /**
     * Toggles the mode without the pinned check or message.
     */
    @Override
    public void onDragEnd() {
        if (mode == 0)
            applyMode(1);
        else
            applyMode(0);
    }

    /**
     * Advances the cursor one step and returns it. A cursor arriving from another piece is added
     * as an occupant and classified once. Later calls on the same piece skip straight to the path
     * test.
     */
    @Override
    public TrackCursor advance(TrackCursor frontTrackCursor,float frontXDist,float frontYDist,float delta) {
        // An unplaced cursor is claimed without being counted as an occupant.
        if (frontTrackCursor.trackId == -1) {
            frontTrackCursor.trackId = this.getTrackId();
        } else if (frontTrackCursor.trackId != this.getTrackId()) {
            frontTrackCursor.trackId = this.getTrackId();
            this.addOccupant(frontTrackCursor);
            // Includes the cursor just added; 1 means it is alone and may set the mode.
            int size = this.getOccupantCount();
            if (size == 1) {
                frontTrackCursor.stepX = 0;
                frontTrackCursor.stepY = 0;
            }
            
            // At rotation 0, a cursor at or left of pivot.x + 15 is at the arc's lower end.
            // Starting at 3*PI/2 with sign 1, the angle grows towards 2*PI, so the arc rises to
            // the right.
            if (this.getRotation() == 0 || this.getRotation() == 360) {
                if (frontTrackCursor.getX() <= pivot.x + 15) {
                    frontTrackCursor.angle = (float)(3 * Math.PI / 2);
                    frontTrackCursor.sign = 1;
                    frontTrackCursor.stepX = 0;
                    frontTrackCursor.stepY = 0;
                    frontTrackCursor.bias = 1;
                } else if (frontTrackCursor.getX() >= pivot.x + 15 && frontTrackCursor.getY() < getY() + 32) {
                    frontTrackCursor.bias = 1;
                    if (size > 1) {
                        frontTrackCursor.stepX = 1f; //send traffic profile 1
                    } else {
                        this.applyMode(1);
                    }
                } else if (frontTrackCursor.getY() <= pivot.y + 15) {
                    frontTrackCursor.angle = 0;
                    frontTrackCursor.sign = -1;
                    frontTrackCursor.bias = 2;
                    if (size > 1) {
                        frontTrackCursor.stepY = 1f; //send traffic profile 2
                    } else {
                        this.applyMode(0);
                    }
                }
            } else if (this.getRotation() == 90) {
                // Rotation 90: at or below pivot.y + 15 is the arc end at angle 0 with sign 1; x
                // at least pivot.x + 32 is straight; from pivot.x - 15 it is a diverging entry at
                // PI/2.
                if (frontTrackCursor.getY() <= pivot.y + 15) {
                    frontTrackCursor.angle = (float)0;
                    frontTrackCursor.sign = 1;
                    frontTrackCursor.stepX = 0;
                    frontTrackCursor.stepY = 0;
                    frontTrackCursor.bias = 1;
                } else if (frontTrackCursor.getX() >= pivot.x + 32) {
                    frontTrackCursor.bias = 1;
                    if (size > 1) {
                        frontTrackCursor.stepX = 1f; //send traffic profile 1
                    } else {
                        this.applyMode(1);
                    }
                } else if (frontTrackCursor.getX() >= pivot.x - 15) {
                  frontTrackCursor.angle = (float)(Math.PI/2);
                  frontTrackCursor.sign = -1;
                  frontTrackCursor.bias = 2;
                    if (size > 1) {
                        frontTrackCursor.stepY = 1f; //send traffic profile 2
                    } else {
                        this.applyMode(0);
                    }
                }
            } else if (this.getRotation() == 180 || this.getRotation() == -180) {
                // At ±180, x at or right of pivot.x - 15 is the arc end at PI/2. y above pivot.y +
                // 15 is straight, and lower positions enter the arc at PI.
                if (frontTrackCursor.getX() >= pivot.x - 15) {
                    frontTrackCursor.angle = (float)(Math.PI/2);
                    frontTrackCursor.sign = 1;
                    frontTrackCursor.stepX = 0;
                    frontTrackCursor.stepY = 0;
                    frontTrackCursor.bias = 1;
                } else if (frontTrackCursor.getY() > pivot.y + 15) {
                    frontTrackCursor.bias = 1;
                    if (size > 1) {
                        frontTrackCursor.stepX = 1f; //send traffic profile 1
                    } else {
                        this.applyMode(1);
                    }
                } else if (frontTrackCursor.getY() <= pivot.y + 15) {
                    frontTrackCursor.angle = (float)Math.PI;
                    frontTrackCursor.sign = -1;
                    frontTrackCursor.bias = 2;
                    if (size > 1) {
                        frontTrackCursor.stepY = 1f; //send traffic profile 2
                    } else {
                        this.applyMode(0);
                    }
                }
            } else if (this.getRotation() == 270 || this.getRotation() == -90) {
                // At 270 or -90: at or above pivot.y - 15 is the arc end at PI; x below pivot.x -
                // 15 is straight; otherwise a diverging entry at 3*PI/2.
                if (frontTrackCursor.getY() >= pivot.y - 15) {
                    frontTrackCursor.angle = (float)Math.PI;
                    frontTrackCursor.sign = 1;
                    frontTrackCursor.stepX = 0;
                    frontTrackCursor.stepY = 0;
                    frontTrackCursor.bias = 1;
                } else if (frontTrackCursor.getX() < pivot.x - 15) {
                    frontTrackCursor.bias = 1;
                    if (size > 1) {
                        frontTrackCursor.stepX = 1f; //send traffic profile 1
                    } else {
                        this.applyMode(1);
                    }
                } else if (frontTrackCursor.getX() >= pivot.x - 15) {
                    frontTrackCursor.angle = (float)(3 * Math.PI / 2);
                    frontTrackCursor.sign = -1;
                    frontTrackCursor.bias = 2;
                    if (size > 1) {
                        frontTrackCursor.stepY = 1f; //send traffic profile 2
                    } else {
                        this.applyMode(0);
                    }
                }
            }
        }
        
        //Path linear
        if ((mode == 1 && frontTrackCursor.stepY == 0) || (frontTrackCursor.stepX == 1 && mode == 0)) {
            // At rotation 90 a frontYDist of 4 adds 4 to y and x barely changes.
            frontTrackCursor.setX(frontTrackCursor.getX() + (frontXDist * cosFactor));
            frontTrackCursor.setY(frontTrackCursor.getY() + (frontYDist * sinFactor));
        } else if (mode == 0 || (frontTrackCursor.stepY == 1 && mode == 1)) {
            //Path turning
            frontTrackCursor.angle +=  (float)(frontTrackCursor.sign * angularSpeed * delta);
            // Each call turns by sign * PI/360 * delta; with delta 2 and sign 1 that is PI/180,
            // one degree.
            frontTrackCursor.setX(arcRadius * (float) Math.cos(frontTrackCursor.angle) + pivot.x);
            frontTrackCursor.setY(arcRadius * (float) Math.sin(frontTrackCursor.angle) + pivot.y);
        }
        return frontTrackCursor;
    }
    
    /**
     * Index 0 lies past the right edge and index 1 past the left, both at y + 16, swapped compared
     * with TurnoutLeft. Index 2 lies above the top at getRight() - 16, and index 3 repeats index
     * 1. Each point is rotated about the piece origin, and a new array is returned.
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
        
        endpoints[2] = new Vector2(this.getRight() - 16, this.getTop() + margin);
        TmxMapIo.rotatePoint(endpoints[2], this.getX(), this.getY(), this.getRotation() * 0.017453292F);
      
        return endpoints;
    }
    
    /**
     * Type code 21.
     */
    @Override
    public int getType() {
        return 21;
    }
}
