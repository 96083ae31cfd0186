package au.syvedor.traintracks2.track;

import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.sprites.OverlaySprite;
import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.editor.MapEditor;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.io.File;

/**
 * Abstract base class for placed track tiles.
 *
 * <p>
 * Responsibilities include:
 * <ul>
 * <li>Stores the tile's position, size, rotation, render region, and ID.</li>
 * <li>Maintains collision bounds (standard and extended) used for hit-testing and overlap tests.</li>
 * <li>Handles editor drag interactions (slide + rotate) via InputListener, including visual
 * feedback (shaders/tints) and the rotator handle.</li>
 * <li>Tracks neighbour relationships (first/second layer connections).</li>
 * <li>Leaves cursor movement on the tile and the type code to subclasses.</li>
 * </ul>
 *
 * @see TrackCursor
 * @see MapEditor
 * @see GameScreen
 */
public abstract class TrackPiece extends DepthActor {

    /**
     * Editor behaviour is switched on by this owner being a MapEditor; the constructor and
     * listener cast it to MapEditor without further checks.
     */
    protected GameScreen owner;

    public boolean enabled = false;

    /** margin to allow overlap by for endpoint on this tile */
    protected float margin = 1;

    /** track piece id */
    private int trackId;

    /** track piece label */
    private String label;

    /** track piece texture */
    protected TextureRegion region;

    /**
     * rotated bounds used for hit tests and overlap tests
     */
    protected Polygon bounds;

    /** larger bounds used by the extended overlap tests */
    protected Polygon extendedBounds;

    /**
     * When set, StraightTrack.applyMove leaves the cursor where it is and raises its stop flag.
     */
    public boolean locked;

    /**
     * The three shaders are built only for editor pieces. Each is null outside the editor or when
     * compiling failed, and draw() then uses a plain tint instead.
     */
    private ShaderProgram highlightShader = null;
    /**
     * Drag states: -1 idle, 0 pressed and waiting for the hold time, 1 rotating, 2 slid at least
     * one grid notch. Outside the editor it keeps its default 0, but act() checks the owner type
     * first, so the hold timer never runs there.
     */
    private int dragState;
    private Vector2 touchStart;
    private Vector2 touchCurrent;
    private Vector2 pivot;
    /**
     * Seconds the touch has been held in state 0. It is compared against the editor's zoom value
     * in act().
     */
    private float holdTime;
    private OverlaySprite rotatorHandle;
    private ShaderProgram overlapShader2 = null;
    /**
     * Raised by addOverlapWith and cleared only by resetOverlap. While above zero the editor draws
     * the overlap look.
     */
    private int overlapCount = 0;
    private ShaderProgram mountainShader = null;
    private boolean highlighted2;
    /**
     * Inset used when building the bounds polygons: (1,1) in the editor and (0,0) otherwise.
     */
    protected Vector2 padding;

    // neighbor connections - first layer

    /**
     * first neighbour of track piece
     */
    protected TrackPiece prev3;

    /**
     * second neighbour of track piece
     */
    protected TrackPiece next3;

    // neighbor connections - second layer

    /** prev neighbour for cross / junction pieces */
    protected TrackPiece prev2;

    /** next neighbour for cross / junction pieces */
    protected TrackPiece next2;

    // =========================================================================
    // Constructor.
    // =========================================================================

    public TrackPiece(GameScreen owner, int trackId, float x, float y, TextureRegion region, String label, float rotation) {

        this.owner = owner;
        this.trackId = trackId;
        this.label = label;
        this.region = region;

        // The tile size comes from the texture region, so bounds and endpoints scale with the art.
        this.setWidth(region.getRegionWidth());
        this.setHeight(region.getRegionHeight());

        this.setPosition(x, y);
        // Rotation pivots on the bottom-left corner. Every rotatePoint call below uses
        // getX()/getY() or (0,0) as the pivot to match this.
        this.setOrigin(0, 0);
        this.setRotation(rotation);

        this.setZIndex(1);
        this.locked = false;

        // Listener, rotator handle and shaders exist only in the editor. In-game pieces leave
        // touchStart, touchCurrent, pivot and rotatorHandle null.
        if (this.owner instanceof MapEditor) {
            this.dragState = -1;
            this.touchStart = new Vector2(0, 0);
            this.touchCurrent = new Vector2(0, 0);
            this.pivot = new Vector2(0, 0);

            this.rotatorHandle = new OverlaySprite(0, 0, GameManager.getInstance().getRegion("rotator"));
            this.owner.addActor(this.rotatorHandle);
            loadShaders();

            this.highlighted2 = false;
            this.padding = new Vector2(1, 1);

            this.addListener(new InputListener() {

                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                    int mode = ((MapEditor) TrackPiece.this.owner).getMode();

                    // touch selection is ignored in editor modes 5, 4 and 1
                    if ((mode != 5 &&
                            mode != 4 &&
                            mode != 1)) {

                        // When this returns true the touch is claimed but dragState stays -1.
                        // Drags then do nothing, and touchUp still snaps rotation and refreshes
                        // connections.
                        if (isMovable()) {
                            return true;
                        } else {

                            // x/y arrive in the piece's unrotated local space. Rotating them about
                            // (0,0) by the piece rotation gives an offset from the world origin of
                            // the piece.
                            touchStart.x = x;
                            touchStart.y = y;

                            TmxMapIo.rotatePoint(touchStart,
                                    0,
                                    0,
                                    (getRotation()) * MathUtils.degRad);

                            // The test uses the padded standard bounds, so a touch in the padding
                            // strip is passed on to other actors.
                            if (containsPoint(getX() + touchStart.x, getY() + touchStart.y, false)) {

                                MessageManager.getInstance().dispatchMessage(33);
                                dragState = 0; // possible dragging - wait for rotate hold time
                                holdTime = 0;
                                return true;
                            }
                        }

                    }

                    // Returning false lets the touch reach other actors. Returning true above
                    // routes this pointer's drag and up events to this listener.
                    return false;
                }

                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    // Rotated the same way as touchStart, so the two can be subtracted as
                    // world-space offsets.
                    touchCurrent.x = x;
                    touchCurrent.y = y;

                    TmxMapIo.rotatePoint(touchCurrent,
                            0,
                            0,
                            (getRotation()) * MathUtils.degRad);

                    if (dragState == 1) {
                        // Rotation is the angle of the drag from the grab point. A drag from (0,0)
                        // to (0,10) gives atan2(10,0) = 90 degrees.
                        setRotation(MathUtils.atan2(touchCurrent.y - touchStart.y, touchCurrent.x - touchStart.x) * MathUtils.radDeg);
                        Vector2 rotatorPivot = updateRotatorPosition();
                        rotatorHandle.setPosition(rotatorPivot.x, rotatorPivot.y);
                        rotatorHandle.setRotation(getRotation());

                    } else if (dragState == 0 || dragState == 2) {

                        // The grab offset is added to the current position and snapped to the 32
                        // px grid. A tempX of 47 becomes 32, and 50 becomes 64.
                        float tempX = getX() + touchCurrent.x - touchStart.x;
                        float tempY = getY() + touchCurrent.y - touchStart.y;

                        // force position to the nearest 32 px grid point
                        tempX = MathUtils.round(tempX / 32.0f) * 32.0f;
                        tempY = MathUtils.round(tempY / 32.0f) * 32.0f;

                        if (tempX != getX() || tempY != getY()) {
                            // act() only counts hold time in state 0, so a piece that has slid can
                            // no longer switch to rotating.
                            dragState = 2; // flag we've moved at least one grid notch - don't go to rotate mode
                        }
                        setPosition(tempX, tempY);
                    }
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    // Message 32 is sent only when a rotate drag ends.
                    if (dragState == 1) {
                        MessageManager.getInstance().dispatchMessage(32);
                    }

                    // The rotation is then rounded to a right angle: 100 becomes 90, 135 becomes
                    // 180 and -100 becomes -90. This runs on every touchUp, including when a piece
                    // was only slid.
                    dragState = -1;
                    rotatorHandle.setVisible(false);
                    // snap rotation to the nearest right angle
                    setRotation(MathUtils.round(getRotation() / 90) * 90);

                    // Connections are recomputed after every release, even when nothing moved.
                    if (owner != null) {
                        ((MapEditor) owner).markRoadOverlaps();
                    }
                }
            });

        } else {
            // Without padding, in-game bounds cover the whole tile.
            this.padding = new Vector2(0, 0);
        }

        this.prev3 = null;
        this.next3 = null;
        this.prev2 = null;
        this.next2 = null;
    }

    /**
     * update the position of the rotator
     */
    private Vector2 updateRotatorPosition() {
        // The handle is placed at the tile centre, lowered by half its own height, then turned
        // with the tile about its corner. The returned vector is the shared pivot field and is
        // overwritten on each call.
        this.pivot.set(
                this.getX() + (getWidth() * 0.5f),
                this.getY() + (getHeight() * 0.5f) - (rotatorHandle.getHeight() * 0.5f));

        TmxMapIo.rotatePoint(pivot,
                this.getX(),
                this.getY(),
                (getRotation()) * MathUtils.degRad);

        return pivot;
    }

    /**
     * @return the editor's blocker overlap result for this piece; when true a touch is consumed without dragging
     */
    public boolean isMovable() {
        // Result of the editor's blocker test. True makes touchDown consume the touch without
        // starting a drag.
        return ((MapEditor) owner).overlapsBlocker(this);
    }

    /**
     * For use with drawing train sprite on this tile.
     *
     * @param cursor - train cursor containing new position related data
     * @return prev, next or current track piece over which train cursor lies
     */
    public TrackPiece findPieceAt(TrackCursor cursor) {
        // Only this piece and the first-layer neighbours are checked, in the order self, next3,
        // prev3. Returns null when the cursor is over none of them.
        if (isOver(cursor.x, cursor.y)) {
            return this;
        } else if (next3 != null && next3.isOver(cursor.x, cursor.y)) {
            return next3;
        } else if (prev3 != null && prev3.isOver(cursor.x, cursor.y)) {
            return prev3;
        }
        return null;
    }

    /**
     * Test to see if point (x,y) lies in the *rotated* rectangle corresponding to this track piece.
     *
     * @param x        - world coordinate
     * @param y        - world coordinate
     * @param extended - if true, use extended bounds for test
     * @return true if point lies within track piece bounds
     */
    public boolean containsPoint(float x, float y, boolean extended) {
        // The extended flag is ignored here and the standard bounds are always used. StraightTrack
        // overrides this.
        updateBounds();
        return this.bounds.contains(x, y);
    }

    /**
     * @param trackPiece piece to test for overlap with this one
     */
    public void addOverlapWith(TrackPiece trackPiece) {
        updateBounds();
        // Both polygons are refreshed first. Only this piece's counter rises, and testing the same
        // piece twice counts twice.
        boolean overlap = Intersector.overlapConvexPolygons(bounds, trackPiece.updateBounds());
        if (overlap) {
            overlapCount++;
        }
    }

    /**
     * @param x - world coordinate
     * @param y - world coordinate
     * @return true if point (x,y) lies within standard track bounds (as opposed to extended bounds)
     */
    public boolean isOver(float x, float y) {

        updateBounds();

        return this.bounds.contains(x, y);
    }

    /**
     * @return true if the bounds overlap the hit box of the given decor piece
     */
    public boolean overlapsShape(au.syvedor.traintracks2.decor.TrackPiece piece) {

        // force update of bounds
        updateBounds();

        // Decor hit boxes are tested against the standard bounds here. StraightTrack uses its
        // extended bounds instead.
        boolean overlap = Intersector.overlapConvexPolygons(bounds, piece.getHitBox());

        return overlap;
    }

    /**
     * @return true if the bounds of the tile overlap with the given polygon.
     */
    public boolean overlapsPolygon(Polygon polygon) {
        updateBounds();

        boolean overlap = Intersector.overlapConvexPolygons(bounds, polygon);

        return overlap;
    }

    /**
     * @param displayShape - for overlap test
     * @return true if displayShape overlaps the extended bounds
     */
    public boolean overlapsExtended(Polygon displayShape) {
        updateExtendedBounds();
        boolean overlap = Intersector.overlapConvexPolygons(extendedBounds, displayShape);

        return overlap;
    }

    /**
     * Brings the bounding polygon up to date with the current position and rotation.
     *
     * <p>
     * The polygon is built from the {@link #padding} factors on first call and cached.
     *
     * @return the updated (or newly created) {@link Polygon} representing the current track tile bounds.
     */
    public Polygon updateBounds() {
        // Vertices are fixed on the first call from the size and padding at that moment. For a
        // 96x32 tile with padding 1 they are (1,1), (94,1), (94,30), (0,30).
        if (this.bounds == null) {
            //@formatter:off
            this.bounds = new Polygon(new float[] {
                    padding.x                           , padding.y,
                    getWidth() - padding.x * 2          , padding.y,
                    getWidth() - padding.x * 2          , getHeight() - padding.y * 2 ,
                    0                                   , getHeight() - padding.y * 2
            });
            //@formatter:on
            this.bounds.setOrigin(0, 0);
        }

        // The offset follows the rotation. At 0 degrees the polygon sits at (x+1, y), and at 90
        // degrees at (x, y+1), for padding 1.
        this.bounds.setPosition(this.getX() + MathUtils.cos(this.getRotation() * MathUtils.degRad) * padding.x,
                this.getY() + MathUtils.sin(this.getRotation() * MathUtils.degRad) * padding.y);

        // Rotates about the polygon origin (0,0), matching the actor origin set in the
        // constructor.
        this.bounds.setRotation(this.getRotation());
        return bounds;
    }

    /**
     * Postcondition: endpoints are ordered so that the first item in the endpoints array lies on the left
     *
     * @return the track piece endpoints adjusted for rotation and position.
     */
    public Vector2[] getEndpoints() {
        // For a 96x32 tile at the origin with margin 1, the unrotated endpoints are (-1,16) and
        // (97,16). The margin puts them just outside the tile so neighbouring endpoints can
        // overlap.
        Vector2[] endpoints = new Vector2[2];

        endpoints[0] = new Vector2(getX() - margin, getY() + 16);
        TmxMapIo.rotatePoint(endpoints[0],
                getX(),
                getY(),
                (getRotation()) * MathUtils.degRad);

        endpoints[1] = new Vector2(getRight() + margin, getTop() - 16);
        TmxMapIo.rotatePoint(endpoints[1],
                getX(),
                getY(),
                (getRotation()) * MathUtils.degRad);

        return orderEndpoints(endpoints);
    }

    /**
     * Swaps the first two endpoints so that the first one lies on the left.
     */
    public Vector2[] orderEndpoints(Vector2[] endpoints) {
        // postcondition - sort so that point 0 lies on the left (less x == left !!)

        Vector2 tmp = new Vector2(endpoints[0]);

        // Only entries 0 and 1 are compared. When the x values are equal the order is kept, and
        // any further entries are left as they are.
        if (endpoints[1].x < endpoints[0].x) {
            endpoints[0].x = endpoints[1].x;
            endpoints[0].y = endpoints[1].y;
            endpoints[1].x = tmp.x;
            endpoints[1].y = tmp.y;
        }

        return endpoints;
    }

    public String getKey() {
        // Type code plus float rotation, for example type 11 at 90 degrees gives "11_90.0".
        return this.getTypeCode() + "_" + this.getRotation();
    }

    public int getId() {
        return this.trackId;
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // The editor shaders belong to this piece alone, so they are held only while it is on a stage.
        if (stage == null) {
            if (highlightShader != null) {
                highlightShader.dispose();
                highlightShader = null;
            }
            if (overlapShader2 != null) {
                overlapShader2.dispose();
                overlapShader2 = null;
            }
            if (mountainShader != null) {
                mountainShader.dispose();
                mountainShader = null;
            }
        } else if (highlightShader == null && this.owner instanceof MapEditor) {
            loadShaders();
        }
    }

    private void loadShaders() {
        // A shader that fails to compile is disposed and nulled rather than kept half-built.
        highlightShader = new ShaderProgram(Gdx.files.internal("shaders" + File.separator + "highlight-vert.glsl").readString(),
                Gdx.files.internal("shaders" + File.separator + "highlight-frag.glsl").readString());
        if (!highlightShader.isCompiled()) {
            Gdx.app.error("TrainTracks2", "Failed to compile highlight shader");
            highlightShader.dispose();
            highlightShader = null;
        }
        overlapShader2 = new ShaderProgram(Gdx.files.internal("shaders" + File.separator + "overlap-vert.glsl").readString(),
                Gdx.files.internal("shaders" + File.separator + "overlap-frag.glsl").readString());
        if (!overlapShader2.isCompiled()) {
            Gdx.app.error("TrainTracks2", "Failed to compile overlap shader");
            overlapShader2.dispose();
            overlapShader2 = null;
        }

        mountainShader = new ShaderProgram(Gdx.files.internal("shaders" + File.separator + "mountain-vert.glsl").readString(),
                Gdx.files.internal("shaders" + File.separator + "mountain-frag.glsl").readString());
        if (!mountainShader.isCompiled()) {
            Gdx.app.error("TrainTracks2", "Failed to compile mountain shader");
            mountainShader.dispose();
            mountainShader = null;
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on the track id alone. o must be a non-null TrackPiece or the cast or
        // getId call throws.
        TrackPiece other = (TrackPiece) o;
        return (this.getId() == other.getId());
    }

    /**
     * @return true if holding a touch on this piece in the editor switches it to rotate mode
     */
    public boolean allowsSliding() {
        // Pieces that return false stay in state 0 after the hold time, so they can only be slid.
        return false;
    }

    @Override
    public void act(float deltaTime) {
        super.act(deltaTime);

        if (dragState == 0) {

            // holdTime grows only while in state 0 and in the editor. The short-circuit keeps it
            // unchanged elsewhere.
            if ((this.owner instanceof MapEditor) && (holdTime += deltaTime) > ((MapEditor) this.owner).zoom) {

                if (allowsSliding()) {
                    MessageManager.getInstance().dispatchMessage(26, "Rotate - slide your finger to the arrows to rotate.");
                    MessageManager.getInstance().dispatchMessage(31);

                    dragState = 1;
                    Vector2 rotatorPivot = updateRotatorPosition();
                    rotatorHandle.setPosition(rotatorPivot.x, rotatorPivot.y);
                    rotatorHandle.setRotation(getRotation());
                    rotatorHandle.setVisible(true);
                }
            }
        }

    }

    @Override
    public void draw(Batch ignore, float parentAlpha) {
        // Editor drawing priority: the rotating highlight first, then the overlap look, then the
        // highlighted flag, then plain.
        if (this.owner instanceof MapEditor) {
            if (this.dragState == 1) {
                if (highlightShader != null) {
                    ignore.setShader(highlightShader);
                    ignore.setColor(this.getColor());

                    ignore.draw(region, this.getX(), this.getY(), this.getOriginX(), this.getOriginY(), this.getWidth(),
                            this.getHeight(), this.getScaleX(), this.getScaleY(), this.getRotation());

                    // The default shader is restored so later actors in the same batch are not
                    // drawn with it.
                    ignore.setShader(null);
                } else {
                    // fallback: just tint the sprite blue
                    ignore.setColor(Color.BLUE);
                    ignore.draw(region, this.getX(), this.getY(), this.getOriginX(), this.getOriginY(), this.getWidth(),
                            this.getHeight(), this.getScaleX(), this.getScaleY(), this.getRotation());
                }
            } else if (this.overlapCount > 0) {

                if (overlapShader2 != null) {
                    ignore.setShader(overlapShader2);
                    ignore.setColor(this.getColor());

                    ignore.draw(region, this.getX(), this.getY(), this.getOriginX(), this.getOriginY(), this.getWidth(),
                            this.getHeight(), this.getScaleX(), this.getScaleY(), this.getRotation());

                    ignore.setShader(null);
                } else {
                    // fallback: just tint the sprite red
                    ignore.setColor(Color.RED);
                    ignore.draw(region, this.getX(), this.getY(), this.getOriginX(), this.getOriginY(), this.getWidth(),
                            this.getHeight(), this.getScaleX(), this.getScaleY(), this.getRotation());
                }

            } else if (this.highlighted2) {

                if (mountainShader != null) {
                    ignore.setShader(mountainShader);
                    ignore.setColor(this.getColor());

                    ignore.draw(region, this.getX(), this.getY(), this.getOriginX(), this.getOriginY(), this.getWidth(),
                            this.getHeight(), this.getScaleX(), this.getScaleY(), this.getRotation());

                    ignore.setShader(null);
                } else {
                    // fallback: just tint the sprite green
                    ignore.setColor(Color.GREEN);
                    ignore.draw(region, this.getX(), this.getY(), this.getOriginX(), this.getOriginY(), this.getWidth(),
                            this.getHeight(), this.getScaleX(), this.getScaleY(), this.getRotation());
                }
            } else {
                ignore.setColor(this.getColor());
                ignore.draw(region, this.getX(), this.getY(), this.getOriginX(), this.getOriginY(), this.getWidth(),
                        this.getHeight(), this.getScaleX(), this.getScaleY(), this.getRotation());
            }

        } else {
            ignore.setColor(this.getColor());
            ignore.draw(region, this.getX(), this.getY(), this.getOriginX(), this.getOriginY(), this.getWidth(),
                    this.getHeight(), this.getScaleX(), this.getScaleY(), this.getRotation());
        }

    }

    @Override
    public String toString() {
        // lists the ids of all neighbours, including next2 and prev2
        String junction = "";
        // Exactly one of these four cases matches. The second-layer ids are then appended only
        // when present.
        if (this.prev3 != null && this.next3 != null) {
            junction = "Road: prev Id: " + this.prev3.getId() + ", current id: " + this.getId() + ", next Id: " + this.next3.getId();
        }
        if (this.prev3 != null && this.next3 == null) {
            junction = "Road: prev Id: " + this.prev3.getId() + ", current id: " + this.getId() + ", next Id: null";
        }
        if (this.prev3 == null && this.next3 != null) {
            junction = "Road: prev Id: null, current id: " + this.getId() + ", next Id: " + this.next3.getId();
        }
        if (this.prev3 == null && this.next3 == null) {
            junction = "Road: prev Id: null, current id: " + this.getId() + ", next Id: null";
        }
        if (this.prev2 != null) {
            junction += " prev2 Id: " + this.prev2.getId();
        }
        if (this.next2 != null) {
            junction += " next2 Id: " + this.next2.getId();
        }
        return junction;
    }

    /**
     * Brings the extended bounds up to date with the current position and rotation, creating them on first call.
     */
    public Polygon updateExtendedBounds() {
        // Built once on the first call. For a 96x32 tile with padding 1 the vertices are (0,0),
        // (101,0), (91,27), (0,27).
        if (this.extendedBounds == null) {
            //@formatter:off
            this.extendedBounds = new Polygon(new float[] {
                0                                   , 0,
                getWidth() + padding.x * 5          , 0,
                getWidth() - padding.x * 5          , getHeight() - padding.y * 5,
                0                                   , getHeight() - padding.y * 5
            });
            //@formatter:on
            this.extendedBounds.setOrigin(0, 0);
        }

        // Both axes use the cosine of the rotation. With padding 1 this gives (x+1, y+1) at 0
        // degrees and (x, y) at 90 degrees.
        this.extendedBounds.setPosition(this.getX() + MathUtils.cos(this.getRotation() * MathUtils.degRad) * padding.x,
                this.getY() + MathUtils.cos(this.getRotation() * MathUtils.degRad) * padding.y);

        this.extendedBounds.setRotation(this.getRotation());
        return this.extendedBounds;
    }

    /**
     * Moves the cursor by (dX, dY) as allowed by this tile and returns the same cursor.
     */
    public abstract TrackCursor applyMove(TrackCursor trackCursor, float dX, float dY, float speed);

    public abstract int getTypeCode();

    public String getLabel() {
        return label;
    }

    /**
     * Drawn with the mountain shader, or a green tint, when no rotation or overlap look takes
     * priority.
     */
    public void setHighlighted(boolean flag) {
        this.highlighted2 = flag;
    }

    public boolean hasOverlap() {
        return this.overlapCount > 0;
    }

    public void resetOverlap() {
        this.overlapCount = 0;
    }

    /**
     * Null arguments leave the existing link in place, so this method can set links but never
     * clear them.
     */
    public void setNeighbors(TrackPiece newPrev, TrackPiece newNext) {

        if (newPrev != null) {
            this.prev3 = newPrev;
        }
        if (newNext != null) {
            this.next3 = newNext;
        }
    }

    /**
     * Same rule for the second layer: null keeps the current prev2/next2.
     */
    public void setSecondNeighbors(TrackPiece newPrev, TrackPiece newNext) {
        if (newPrev != null) {
            this.prev2 = newPrev;
        }
        if (newNext != null) {
            this.next2 = newNext;
        }
    }

}
