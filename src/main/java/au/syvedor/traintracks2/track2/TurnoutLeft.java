/*
 * Moves a track cursor across a two-route turnout tile. advance classifies where a cursor enters,
 * then either sets the turnout mode or sets the cursor's stepX and stepY route flags. It then
 * moves the cursor in a straight line or along a quarter-circle arc about a rotated pivot.
 * findNeighborAt runs the same route test to decide when the cursor has left the tile and which
 * linked piece takes it. acceptsOccupant answers that question for cursors arriving from
 * neighbours by measuring against cached endpoints. The mode field is shared by all of these and
 * is flipped by clicks, drag ends and onStateChanged.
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

public class TurnoutLeft extends TrackPiece {

    /**
     * Route selector read by advance, findNeighborAt and isDirectional: 1, the start value, keeps
     * cursors on the straight line, and 0 sends them along the arc. applyMode is its only writer.
     */
    private int mode = 1;
    /**
     * Connection points built by getEndpoints; acceptsOccupant reads only indexes 0 to 2.
     */
    private Vector2[] endpoints; 
    /**
     * arcRadius is the cursor's distance from pivot while turning; angularSpeed is the angle
     * change in radians per unit of delta.
     */
    private float arcRadius,angularSpeed;
    /**
     * Centre of the diverging arc, in the same rotated coordinates as the cursor.
     */
    private Vector2 pivot;
    /**
     * cosFactor and sinFactor are the absolute cosine and sine of the rotation and scale the x and
     * y parts of straight moves. At rotation 0 they are 1 and 0, so only x changes; at 90 the
     * roles swap. Travel direction comes from the caller's distances, not from these.
     */
    private float cosFactor;
    private float sinFactor;

    /**
     * Starts with setDirection(1) so the superclass direction matches the initial mode 1 before
     * any click.
     */
    public TurnoutLeft(GameScreen gameScreen, int entities, float x, float y, TextureRegion upDraw, String type, float rotation) {
        super(gameScreen, entities, x, y, upDraw, type, 2, rotation);
        this.setDirection(1);
        
        // The listener, arc geometry, factors and endpoints are set only on the play screen. On
        // any other screen pivot and endpoints stay null and both factors stay 0, yet advance and
        // acceptsOccupant read them.
        if (gameScreen instanceof au.syvedor.traintracks2.editor.GameScreen) {
            // A pinned piece ignores clicks. Otherwise message 22 is dispatched through the shared
            // MessageManager before the toggle, so a receiver handling it immediately still sees
            // the old mode.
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
            
            // With delta 1 a turning cursor moves PI/360 radians per call, half a degree.
            angularSpeed = (float)(Math.PI/360);
            arcRadius = 112;
            // Before rotation the pivot is 128 right of and 128 above x, y. At rotation 0 with
            // radius 112, angle 3*PI/2 puts the cursor at (x + 128, y + 16), the straight line's
            // height. Angle PI puts it at (x + 16, y + 128), so the arc is a quarter circle
            // between those points.
            pivot  = new Vector2(x + 128, y + 128);
            // The pivot is passed to TmxMapIo.rotatePoint with the piece origin and the rotation
            // in radians, so the arc turns with the tile.
            TmxMapIo.rotatePoint(pivot, this.getX(), this.getY(), this.getRotation() * 0.017453292F);
            // Math.abs drops the sign, so rotations 0 and 180 yield the same factors.
            double cos = Math.abs(Math.cos(rotation * 0.017453292F)); 
            double sin = Math.abs(Math.sin(rotation * 0.017453292F));
            cosFactor = (float)cos;
            sinFactor = (float)sin;
            
            if (rotation == 180 || rotation == -180 ) {
                this.getWidth();
            }
            
            // Computed once here. Nothing in this class recomputes them, so acceptsOccupant keeps
            // these points even if position or rotation later change.
            endpoints = this.getEndpoints();
        }
    }

    /**
     * Also calls setDirection with the same value, so the superclass direction never disagrees
     * with the mode that advance uses.
     */
    private void applyMode(int mode) {
        this.mode = mode;
        this.setDirection(mode);
    }
    
    /**
     * Decides which piece owns the cursor after a move. The route test matches advance's
     * straight-motion test, so a cursor moving straight is offered to prevTrack or nextTrack, and
     * one on the arc to prev2Track or next2Track.
     */
    @Override
    public TrackPiece findNeighborAt(TrackCursor frontTrackCursor) {
        // An unset second link falls back to nextTrack, and the fallback is stored in next2Track.
        if (this.next2Track == null)
            this.next2Track = this.nextTrack;
        
        if ((mode == 1 && frontTrackCursor.stepY == 0) 
                || (mode == 0 && frontTrackCursor.stepX == 1)) {
            // While the point is still inside this tile the cursor stays here with its state
            // untouched.
            if (this.isPointInside(frontTrackCursor.x, frontTrackCursor.y)) {
                return this;
            }
            
            // On exit the cursor leaves the occupant list and its bias and route flags are cleared
            // before a neighbour is chosen, so no stepX or stepY override carries into the next
            // piece.
            this.removeOccupant(frontTrackCursor);
            frontTrackCursor.bias = 0;
            frontTrackCursor.stepX = 0;
            frontTrackCursor.stepY = 0;
            
            //Straight route: test for prevTrack then nextTrack
            if (this.prevTrack != null && this.prevTrack.isPointInside(frontTrackCursor.x, frontTrackCursor.y) && this.prevTrack.acceptsOccupant(frontTrackCursor)) {
                return this.prevTrack;
            }

            // Returned when prevTrack is missing, does not contain the point or refuses it through
            // its own acceptsOccupant; nextTrack itself is not checked and may be null.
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

            // Same fallback on the diverging side; next2Track already equals nextTrack if it was
            // unset.
            return this.next2Track;
        }
    }
    
    /**
     * Accepts a cursor closer than 16 units to endpoint 0, 1 or 2; endpoints[3] is never tested
     * and a distance of exactly 16 is refused. findNeighborAt calls this on a candidate previous
     * piece.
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
        // True only in the diverging mode 0, as in TurnoutRight.
        return this.mode != 1;
    }

    /**
     * state goes to applyMode unchecked. With a value other than 0 or 1, advance moves the cursor
     * by neither path and isDirectional returns true.
     */
    @Override
    public void onStateChanged(int state) {
        this.applyMode(state);
    }
    
    /**
     * Toggles like a click, but skips the pinned check and message 22.
     */
    @Override
    public void onDragEnd() {
        if (mode == 0)
            applyMode(1);
        else
            applyMode(0);
    }

    /**
     * Moves the cursor one step on this tile and returns the same, mutated cursor. Entry from
     * another piece registers the cursor as an occupant and classifies its position; the path test
     * at the end then moves it linearly or along the arc.
     */
    @Override
    public TrackCursor advance(TrackCursor frontTrackCursor,float frontXDist,float frontYDist,float delta) {
        // trackId -1 marks an unplaced cursor. It is claimed without addOccupant or entry
        // classification, so its route follows the current mode and any flags it already holds.
        if (frontTrackCursor.trackId == -1) {
            frontTrackCursor.trackId = this.getTrackId();
        } else if (frontTrackCursor.trackId != this.getTrackId()) {
            //it's a new tile. set initial stepping values.
            frontTrackCursor.trackId = this.getTrackId();
            this.addOccupant(frontTrackCursor);
            // The count includes the cursor just added, so 1 means the tile was empty. Only then
            // may the cursor throw the switch with applyMode; a cursor joining others leaves the
            // mode alone and sets stepX or stepY to force its own route.
            int size = this.getOccupantCount();
          
            // A lone cursor drops carried-over route flags so the mode alone picks its path.
            if (size == 1) {
                frontTrackCursor.stepX = 0;
                frontTrackCursor.stepY = 0;               
            }
            
            // Exact float comparisons. Only rotations 0, 360, 90, ±180, 270 and -90 are
            // classified; any other value leaves angle, sign and bias as they were.
            if (this.getRotation() == 0 || this.getRotation() == 360) {
                // At rotation 0, a cursor at or right of pivot.x - 15 is at the arc's lower end.
                // With mode 0 it sweeps from 3*PI/2 with sign -1 towards PI, up and left; with
                // mode 1 its cleared flags keep it straight.
                if (frontTrackCursor.getX() >= pivot.x - 15) {
                    frontTrackCursor.angle = (float)(3 * Math.PI / 2);
                    frontTrackCursor.sign = -1;
                    frontTrackCursor.stepX = 0;
                    frontTrackCursor.stepY = 0;
                    frontTrackCursor.bias = 1;
                } else if (frontTrackCursor.getY() <= getY() + 32) {
                    frontTrackCursor.bias = 1;
                    if (size > 1) {
                        frontTrackCursor.stepX = 1f; //send traffic profile 1
                    } else {
                        this.applyMode(1);
                    }
                } else if (frontTrackCursor.getY() <= pivot.y + 15) {
                    frontTrackCursor.angle = (float)Math.PI;
                    frontTrackCursor.sign = 1;
                    frontTrackCursor.bias = 2;
                    if (size > 1) {
                        frontTrackCursor.stepY = 1f; //send traffic profile 2
                    } else {
                        this.applyMode(0);
                    }
                }
            } else if (this.getRotation() == 90) {
                // Rotation 90 applies the same three cases. At or above pivot.y - 15 is the arc
                // end at angle 0 with sign -1; at or below getY() + 15 is straight; above that is
                // a diverging entry at 3*PI/2 with sign 1.
                if (frontTrackCursor.getY() >= pivot.y - 15) {
                    frontTrackCursor.angle = 0;
                    frontTrackCursor.sign = -1;
                    frontTrackCursor.stepX = 0;
                    frontTrackCursor.stepY = 0;
                    frontTrackCursor.bias = 1;
                } else if (frontTrackCursor.getY() <= getY() + 15) { //We are on the straight section of the rail
                    frontTrackCursor.bias = 1;
                    if (size > 1) {
                        frontTrackCursor.stepX = 1f; //send traffic profile 1
                    } else {
                        this.applyMode(1);
                    }
                } else if (frontTrackCursor.getY() >= getY() + 15) {
                    frontTrackCursor.angle = (float)(3 * Math.PI / 2);
                    frontTrackCursor.sign = 1;
                    frontTrackCursor.bias = 2;
                    if (size > 1) {
                        frontTrackCursor.stepY = 1f; //send traffic profile 2
                    } else {
                        this.applyMode(0);
                    }
                }
            } else if (this.getRotation() == 180 || this.getRotation() == -180) {
                // At ±180, x at or left of pivot.x + 15 is the arc end at PI/2. The straight band
                // is x above getX() - 15, and the diverging entry starts at angle 0.
                if (frontTrackCursor.getX() <= pivot.x + 15) {
                    frontTrackCursor.angle = (float)(Math.PI/2);
                    frontTrackCursor.sign = -1;
                    frontTrackCursor.stepX = 0;
                    frontTrackCursor.stepY = 0;
                    frontTrackCursor.bias = 1;
                } else if (frontTrackCursor.getX() > getX() - 15) {
                    frontTrackCursor.bias = 1;
                    if (size > 1) {
                        frontTrackCursor.stepX = 1f; //send traffic profile 1
                    } else {
                        this.applyMode(1);
                    }
                } else if (frontTrackCursor.getY() <= pivot.y + 15) {
                    frontTrackCursor.angle = 0;
                    frontTrackCursor.sign = 1;
                    frontTrackCursor.bias = 2;
                    if (size > 1) {
                        frontTrackCursor.stepY = 1f; //send traffic profile 2
                    } else {
                        this.applyMode(0);
                    }
                }
            } else if (this.getRotation() == 270 || this.getRotation() == -90) {
                
                // At 270 or -90, y is tested first: at or below pivot.y + 15 is the arc end at PI.
                // The straight band is x at or below getX() + 32, and the diverging entry starts
                // at PI/2.
                if (frontTrackCursor.getY() <= pivot.y + 15) {
                    frontTrackCursor.angle = (float)Math.PI;
                    frontTrackCursor.sign = -1;
                    frontTrackCursor.stepX = 0;
                    frontTrackCursor.stepY = 0;
                    frontTrackCursor.bias = 1;
                } else if (frontTrackCursor.getX() <= getX() + 32) {
                    frontTrackCursor.bias = 1;
                    if (size > 1) {
                        frontTrackCursor.stepX = 1f; //send traffic profile 1
                    } else {
                        this.applyMode(1);
                    }
                } else if (frontTrackCursor.getX() >= pivot.x - 15) {
                    frontTrackCursor.angle = (float)(Math.PI/2);
                    frontTrackCursor.sign = 1;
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
            // Runs in mode 1 without stepY, or in mode 0 with stepX. At rotation 0 a frontXDist of
            // 4 adds 4 to x, and frontYDist is scaled to nothing.
            frontTrackCursor.setX(frontTrackCursor.getX() + (frontXDist * cosFactor));
            frontTrackCursor.setY(frontTrackCursor.getY() + (frontYDist * sinFactor));
        } 
      //Path turning
        else if (mode == 0 || (frontTrackCursor.stepY == 1 && mode == 1)) {
            // Runs in mode 0, or in mode 1 with stepY set. The position is recomputed from pivot
            // and angle rather than accumulated, so the cursor stays on the circle. Angle 3*PI/2
            // gives (pivot.x, pivot.y - 112). The distance arguments are unused here.
            frontTrackCursor.angle +=  (float) (frontTrackCursor.sign * angularSpeed * delta);
            frontTrackCursor.setX(arcRadius * (float) Math.cos(frontTrackCursor.angle) + pivot.x);
            frontTrackCursor.setY(arcRadius * (float) Math.sin(frontTrackCursor.angle) + pivot.y);
        }
        return frontTrackCursor;
        
    }
    
    /**
     * Builds four points in unrotated tile space and rotates each about the piece origin. Index 0
     * lies margin past the left edge and index 1 margin past the right, both at y + 16. Index 2
     * lies margin above the top at x + 16, by the arc's upper end, and index 3 repeats index 1. A
     * new array is returned on each call.
     */
    @Override
    public Vector2[] getEndpoints() {
        Vector2[] endpoints = new Vector2[4];
        endpoints[0] = new Vector2(this.getX() - margin, this.getY() + 16);
        TmxMapIo.rotatePoint(endpoints[0], this.getX(), this.getY(), this.getRotation() * 0.017453292F);
        
        endpoints[1] = new Vector2(this.getRight() + margin, this.getY() + 16);
        TmxMapIo.rotatePoint(endpoints[1], this.getX(), this.getY(), this.getRotation() * 0.017453292F);
        
        endpoints[2] = new Vector2(this.getX() + 16, this.getTop() + margin);
        TmxMapIo.rotatePoint(endpoints[2], this.getX(), this.getY(), this.getRotation() * 0.017453292F);
        
        endpoints[3] = new Vector2(this.getRight() + margin, this.getY() + 16);
        TmxMapIo.rotatePoint(endpoints[3], this.getX(), this.getY(), this.getRotation() * 0.017453292F);
        
        return endpoints;
    }
    
    /**
     * Type code 20; TurnoutRight returns 21 and TurnoutStraight 6.
     */
    @Override
    public int getType() {
        return 20;
    }
}
