/*
 * Runs a piece that either rides the track or is placed in the map editor, depending on which
 * scene it is built for. In a MapEditor it reacts to touches: a tap flips it half a turn, a drag
 * moves it, and a hold followed by a drag rotates it around a handle. Each change is undone if it
 * would overlap a blocker or touch a switch. In any other scene, act() calls step() on a timer,
 * and step() tries the move on the shadow copies of the two end cursors and classifies the result.
 * Only a MOVE_ADVANCED result lets advance() copy the shadow state into endA and endB, after which
 * updateFromEnds() places the actor, the cone light and the Box2D body between the ends.
 * createPhysicsBody() must run before the piece moves or is removed, and connect() must run before
 * it moves; after markPendingRemoval() the actor simply follows its physics body.
 */
package au.syvedor.traintracks2.decor;

import static au.syvedor.traintracks2.ui.TmxMapIo.rotatePoint;

import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.editor.MapEditor;
import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.sprites.OverlaySprite;
import au.syvedor.traintracks2.ui.ButtonFactory;
import au.syvedor.traintracks2.ui.GameManager;

import box2dLight.ConeLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Shares its simple name with au.syvedor.traintracks2.track.TrackPiece, so every track-segment
 * field and parameter below uses the fully qualified name.
 */
public abstract class TrackPiece extends DepthActor {
    /**
     * Bottom-left corner last computed by updateFromEnds; it is chosen so that the actor's centre
     * sits at the midpoint between endA and endB.
     */
    public float posX;
    public float posY;

    protected Body body;

    /**
     * Segments under endB (R) and endA (Q); step() only tries a move when both are non-null and
     * returns MOVE_COLLISION otherwise.
     */
    protected au.syvedor.traintracks2.track.TrackPiece trackAtR;
    protected au.syvedor.traintracks2.track.TrackPiece trackAtQ;

    /**
     * Sign (+1 or -1) that multiplies each per-axis displacement; the constructor, setDirection
     * and the turn in act() are what change it.
     */
    protected int direction;
    protected float speed;
    /**
     * Degrees added to the end-to-end heading in updateFromEnds (0, 180 or the truncated starting
     * angle); 180 also moves the light to endA in computeEndPoint.
     */
    protected int angle;

    /**
     * Created only by addEffect, and skipped for types vh20 and vh21, so every use checks for
     * null.
     */
    private ConeLight particles;
    /**
     * Holds either a MapEditor or a game screen; the listeners, act() and step() cast it to
     * whichever class they need.
     */
    private au.syvedor.traintracks2.ui.GameScreen scene;
    private boolean selected = false;
    private OverlaySprite rotator;

    /**
     * Holds one of the DRAG_* constants; it starts at DRAG_NONE.
     */
    private int dragState;
    /**
     * Touch points in actor-local coordinates, rotated by the current rotation so their
     * differences line up with the parent's axes; they are reused on every event.
     */
    private Vector2 dragStart, dragPos;
    /**
     * Shared vector returned by getHandlePosition, so a caller has to copy its values before the
     * next call overwrites them.
     */
    private Vector2 handleCenter;
    /**
     * Countdown in seconds before step() is tried again; the step results reset it to 0.25, 0.5 or
     * 1.
     */
    private float moveTimer;
    /**
     * Counts down only on frames where step() reported MOVE_WAITING, by delta*20 each time; at 60
     * fps and one try every 0.5 s it loses about 0.33 per try, so 10 lasts about 30 tries.
     */
    private float pauseTimer;
    /**
     * Set to -1 when no waiting notice is outstanding; message 200 records endA's track id here,
     * and the next advance sends 201 with that id and clears it, so each wait produces one pair.
     */
    private int lastEndId = -1;

    private Vector2 force = new Vector2(0, 0);

    /**
     * Polygons are built on first use with sizes taken from the actor's width and height at that
     * moment, and are repositioned on every call.
     */
    private Polygon hitBox;
    private Polygon lowerHitBox;
    private Polygon outline;
    private Vector2 endPosition;
    private float halfHeight;
    private float halfWidth;

    protected TextureRegion texture;

    /**
     * The two cursors that ride the track, linked to each other as partners; their positions
     * decide where the actor sits and how it is rotated.
     */
    public TrackCursor endA;
    public TrackCursor endB;
    /**
     * Trial copies that step() moves; they exist only outside the editor, so connect,
     * setDirection, step and advance need a non-editor scene.
     */
    public TrackCursor shadowEndA;
    public TrackCursor shadowEndB;

    /**
     * Segments that step() found under the moved shadow ends; advance() adopts them when it
     * commits the move.
     */
    protected au.syvedor.traintracks2.track.TrackPiece nextTrackQ;
    protected au.syvedor.traintracks2.track.TrackPiece nextTrackR;

    /**
     * Seconds since a touch-down on a selected piece; act() compares it with the editor's zoom
     * value to switch into rotate mode.
     */
    private float holdTime;

    private int typeIndex;

    protected String pieceType;

    public TrackPiece(au.syvedor.traintracks2.ui.GameScreen scene, int typeIndex, float x, float y, TextureRegion texture, String pieceType,
            float startingAngle) {
        this.scene = scene;
        this.typeIndex = typeIndex;
        this.pieceType = pieceType;
        this.texture = texture;
        // Allocated here because their declarations further down have no initializer.
        trackEndsA = new Vector2(0, 0);
        trackEndsB = new Vector2(0, 0);
        endPosition = new Vector2(0, 0);
        halfWidth = texture.getRegionWidth() * .5f;
        halfHeight = texture.getRegionHeight() * .5f;
        setWidth(texture.getRegionWidth());
        setHeight(texture.getRegionHeight());
        setPosition(x, y);
        // Centred origin makes every rotation pivot on the middle of the texture, which the
        // editor's 16-pixel flips and the hit-box origins rely on.
        setOrigin(halfWidth, halfHeight);
        setRotation(startingAngle);
        setZIndex(10);

        // Ends are placed at 1% and 99% of the width at mid height, using unrotated coordinates:
        // for a width of 32 at x = 0 they sit at 0.32 and 31.68.
        endA = new TrackCursor(x + texture.getRegionWidth() * .01f, y + halfHeight, 1, 1, 0, 0);
        endB = new TrackCursor(x + texture.getRegionWidth() * .99f, y + halfHeight, 1, 1, 0, 1);
        endA.partner = endB;
        endB.partner = endA;

        dragState = -1;
        dragStart = new Vector2(0, 0);
        dragPos = new Vector2(0, 0);
        handleCenter = new Vector2(0, 0);

        // The editor path creates no shadow ends and leaves speed and direction at their defaults.
        if (scene instanceof MapEditor) {
            rotator = new OverlaySprite(0, 0, GameManager.getInstance().getRegion("rotator"));
            this.scene.addActor(rotator);
            addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    // Returning false in these two modes leaves the touch unhandled, so this
                    // listener gets no drag or up events for it.
                    int action = ((MapEditor) scene).getMode();
                    if (action == 5)
                        return false;
                    if (action == 1)
                        return false;
                    // A selected piece starts as a pending move; act() turns that into a rotation
                    // if the touch is held long enough.
                    if (selected) {
                        MessageManager.getInstance().dispatchMessage(33);
                        dragStart.x = x;
                        dragStart.y = y;
                        rotatePoint(dragStart, 0, 0, getRotation() * MathUtils.degreesToRadians);
                        dragState = DRAG_MOVE_PENDING;
                        holdTime = 0;
                    }
                    else {
                        // An unselected piece flips half a turn (-90 and 90 swap, 0 and 180 swap)
                        // and shifts 16 pixels, for example from 0 to 180 while moving up by 16;
                        // any other angle, including 270, is left unchanged.
                        float oldAngle = getRotation();
                        float oldX = getX();
                        float oldY = getY();
                        MessageManager.getInstance().dispatchMessage(33);
                        float rotation = getRotation();
                        float newAngle = rotation;
                        float adjustedX = 0;
                        float adjustedY = 0;
                        switch ((int) rotation) {
                            case -90:
                                newAngle = 90;
                                adjustedX = 16;
                                break;
                            case 0:
                                newAngle = 180;
                                adjustedY = 16;
                                break;
                            case 90:
                                newAngle = -90;
                                adjustedX = -16;
                                break;
                            case 180:
                                newAngle = 0;
                                adjustedY = -16;
                                break;
                            default:
                                break;
                        }
                        setRotation(newAngle);
                        setPosition(getX() + adjustedX, getY() + adjustedY);
                        // If the flipped piece overlaps a blocker, both the position and the
                        // rotation are put back.
                        if (((MapEditor) scene).overlapsAnyBlocker(getHitBox(), getTypeIndex())) {
                            setPosition(oldX, oldY);
                            setRotation(oldAngle);
                        }
                    }
                    // Returning true makes scene2d send the following drag and up events for this
                    // pointer to this listener.
                    return true;
                }

                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    if (!selected)
                        return;
                    dragPos.x = x;
                    dragPos.y = y;
                    rotatePoint(dragPos, 0, 0, getRotation() * MathUtils.degreesToRadians);
                    // Rotation follows the angle of the vector from the start touch to the current
                    // touch; dragging straight up gives 90 degrees. The handle follows, and both
                    // are reverted if the piece then touches a switch.
                    if (dragState == DRAG_ROTATE_ACTIVE) {
                        float oldRotation = getRotation();
                        // Copied into floats because the second getHandlePosition call overwrites
                        // the shared vector.
                        Vector2 handle = getHandlePosition();
                        float handleX = handle.x;
                        float handleY = handle.y;
                        setRotation(MathUtils.atan2(dragPos.y - dragStart.y,
                                    dragPos.x - dragStart.x) * MathUtils.radiansToDegrees);
                        Vector2 handlePos = getHandlePosition();
                        rotator.setPosition(handlePos.x, handlePos.y);
                        rotator.setRotation(getRotation());
                        if (isBlocked()) {
                            setRotation(oldRotation);
                            rotator.setPosition(handleX, handleY);
                            rotator.setRotation(oldRotation);
                        }
                    }
                    else if (dragState == DRAG_MOVE_PENDING || dragState == DRAG_MOVE_ACTIVE) {
                        // Adds the whole offset between the current and the start touch on every
                        // event; because the touch is local and the actor moves with it, the start
                        // point stays fixed under the finger.
                        float newX = getX() + dragPos.x - dragStart.x;
                        float newY = getY() + dragPos.y - dragStart.y;
                        float oldX = getX();
                        float oldY = getY();
                        // Moving more than 3 pixels on either axis, for example 4 in x, makes this
                        // an active move, which stops act() from turning the hold into a rotation.
                        if (Math.abs(newX - oldX) > 3 || Math.abs(newY - oldY) > 3)
                            dragState = DRAG_MOVE_ACTIVE;
                        oldX = getX();
                        oldY = getY();
                        setPosition(newX, newY);
                        if (isBlocked()) {
                            setPosition(oldX, oldY);
                        }
                    }
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    // Snaps the rotation to the nearest multiple of 90: 130 becomes 90 and 136
                    // becomes 180. The snapped rotation is not checked against switches.
                    super.touchUp(event, x, y, pointer, button);
                    if (!selected)
                        return;
                    if (dragState == DRAG_ROTATE_ACTIVE) {
                        // Message 32 is sent only when the touch ends a rotation.
                        MessageManager.getInstance().dispatchMessage(32);
                    }
                    dragState = DRAG_NONE;
                    rotator.setVisible(false);
                    setRotation((MathUtils.round(getRotation() / 90f) * 90));
                }
            });
            // For vertical starting angles, both ends go through rotatePoint with a quarter-turn
            // angle about the centre and are then swapped, so endB takes the result computed from
            // endA.
            if (startingAngle == 90 || startingAngle == 270 || startingAngle == -90) {
                float rotationOrigin[] = new float[] { x + halfWidth, y + halfHeight };
                Vector2 temp[] = new Vector2[2];
                temp[0] = new Vector2(endA.getX(), endA.getY());
                rotatePoint(temp[0], rotationOrigin[0], rotationOrigin[1], MathUtils.PI / 2f);
                temp[1] = new Vector2(endB.getX(), endB.getY());
                rotatePoint(temp[1], rotationOrigin[0], rotationOrigin[1], MathUtils.PI / 2f);
                endB.setPosition(temp[0].x, temp[0].y);
                endA.setPosition(temp[1].x, temp[1].y);
            }
        }
        else {
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Clicks only reach notifyClicked while the game screen reports mode 2.
                    if (((GameScreen) scene).getMode() == 2) {
                        notifyClicked();
                    }
                }
            });

            // The shadow ends start as copies of the unrotated ends; the vertical case below
            // copies them again after the rotation.
            shadowEndA = new TrackCursor(endA.getX(), endA.getY(), 1, 1, 0, 0);
            shadowEndB = new TrackCursor(endB.getX(), endB.getY(), 1, 1, 0, 1);
            shadowEndA.partner = shadowEndB;
            shadowEndB.partner = shadowEndA;

            // Starting angle 90 gives direction -1 and angle 180; 270 and -90 keep direction 1 and
            // angle 0; 180 gives direction -1 and angle 180; any other value is truncated into
            // angle, for example 45 becomes 45.
            speed = 0;
            direction = 1;
            if (startingAngle == 90 || startingAngle == 270 || startingAngle == -90) {
                float rotationOrigin[] = new float[] { x + halfWidth, y + halfHeight };
                Vector2 temp[] = new Vector2[2];
                temp[0] = new Vector2(endA.getX(), endA.getY());
                rotatePoint(temp[0], rotationOrigin[0], rotationOrigin[1], MathUtils.PI / 2f);
                temp[1] = new Vector2(endB.getX(), endB.getY());
                rotatePoint(temp[1], rotationOrigin[0], rotationOrigin[1], MathUtils.PI / 2f);
                endB.setPosition(temp[0].x, temp[0].y);
                endA.setPosition(temp[1].x, temp[1].y);
                shadowEndA.copyFrom(endA);
                shadowEndB.copyFrom(endB);

                if (startingAngle == 90) {
                    direction = -1;
                    angle = 180;
                }
            }
            else if (startingAngle == 180) {
                direction = -1;
                angle = 180;
            }
            else
                angle = (int) startingAngle;
            // A zero timer makes the first act() with a non-zero speed try step() at once.
            moveTimer = 0;
            pauseTimer = 10;
        }
    }

    /**
     * Places the handle half the rotator's height from the centre, perpendicular to the piece: at
     * rotation 0, with origin (16,8), the actor at (0,0) and a rotator 20 high, it lands at
     * (16,-2); at 90 it lands to the right of the centre.
     */
    private Vector2 getHandlePosition() {
        handleCenter.set(getX() + getOriginX() +
                (float) Math.sin(getRotation() * MathUtils.degreesToRadians) * rotator.getHeight() * .5f,
                getY() + getOriginY() -
                        (float) Math.cos(getRotation() * MathUtils.degreesToRadians) * rotator.getHeight() * .5f);
        return handleCenter;
    }

    /**
     * Only used by the editor drag handlers, so the MapEditor cast always matches the scene there.
     */
    private boolean isBlocked() {
        return ((MapEditor) scene).touchesSwitch(this);
    }

    /**
     * Makes a dynamic body with damping 2.5 on both motion and spin, so a pushed piece slows down.
     * The shape is disposed after createFixture, which copies it into the fixture.
     */
    private Body createBody(World world, FixtureDef angles, float x, float y) {
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.DynamicBody;
        bodyDef.position.set(x, y);
        bodyDef.angularDamping = 2.5f;
        bodyDef.linearDamping = 2.5f;

        Body body = world.createBody(bodyDef);
        body.createFixture(angles);

        if (angles.shape != null) {
            angles.shape.dispose();
        }

        return body;
    }

    /**
     * The light goes at endA when angle is 180 and at endB otherwise, converted to physics world
     * units.
     */
    private void computeEndPoint() {
        if (angle == 180) {
            endPosition.set(ButtonFactory.toWorldUnits(endA.getX()),
                    ButtonFactory.toWorldUnits(endA.getY()));
        }
        else {
            endPosition.set(ButtonFactory.toWorldUnits(endB.getX()),
                    ButtonFactory.toWorldUnits(endB.getY()));
        }
    }

    /**
     * Only moves and aims the cone light, and does nothing before addEffect; the body transform is
     * set by updateFromEnds itself.
     */
    private void updateBodyTransform() {
        if (particles != null) {
            computeEndPoint();
            particles.setPosition(endPosition);
            particles.setDirection(getRotation());
        }
    }

    /**
     * Category 0x4 with mask 0xf: under Box2D filtering it collides only with fixtures whose
     * category shares one of the low four bits and whose mask includes 0x4.
     */
    private FixtureDef createFixtureDef() {
        FixtureDef def = new FixtureDef();
        def.density = 1.0f;
        def.friction = 0.2f;
        def.restitution = 0.1f;

        def.filter.categoryBits = 0x4;
        def.filter.maskBits = 0xf;

        PolygonShape shape = new PolygonShape();
        // setAsBox takes half extents, so the box matches the full texture size in world units.
        shape.setAsBox(ButtonFactory.toWorldUnits(halfWidth), ButtonFactory.toWorldUnits(halfHeight));
        def.shape = shape;
        return def;
    }

    public float getSpeed() {
        return speed;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The outline is 2 pixels wider and 10 pixels taller than the actor and rotates about the
     * actor's centre; its position is nudged by (sin r, cos r) pixels, which is 1 up at 0 degrees
     * and 1 right at 90.
     */
    public Polygon getOutline() {
        if (outline == null) {
            outline = new Polygon(new float[] { 0, 0, getWidth() + 2, 0, getWidth() + 2, getHeight() + 10, 0,
                    getHeight() + 10 });
            outline.setOrigin(getWidth() * .5f, getHeight() * .5f);
        }
        outline.setPosition(getX() + MathUtils.sin(getRotation() * MathUtils.degreesToRadians),
                getY() + MathUtils.cos(getRotation() * MathUtils.degreesToRadians));
        outline.setRotation(getRotation());
        return outline;
    }

    public String getPieceType() {
        return pieceType;
    }

    /**
     * True when either end currently records this track id; ends cleared to -1 match no real id
     * unless -1 is passed.
     */
    public boolean connectsTo(int id) {
        return endA.trackId == id || endB.trackId == id;
    }

    /**
     * Assigns trackAtQ and endA before it checks trackR, so a null trackR returns false with the Q
     * side already set. The z-index is only lowered to 6 here and never raised.
     */
    public boolean connect(au.syvedor.traintracks2.track.TrackPiece trackQ,
            au.syvedor.traintracks2.track.TrackPiece trackR) {
        trackAtQ = trackQ;
        if (trackQ == null) {
            return false;
        }
        endA.trackId = trackQ.getId();
        endA.direction = direction;
        shadowEndA.copyFrom(endA);
        trackAtR = trackR;
        if (trackR == null) {
            return false;
        }
        endB.trackId = trackR.getId();
        endB.direction = direction;
        shadowEndB.copyFrom(endB);

        if (trackQ.enabled || trackR.enabled) {
            setZIndex(6);
        }

        return true;
    }

    /**
     * Works only on a real change of direction: it clears both end track ids to -1 and copies the
     * new direction into the ends and the shadows.
     */
    public void setDirection(int dir) {
        if (direction != dir) {
            endA.trackId = -1;
            endB.trackId = -1;
            direction = dir;
            endA.direction = dir;
            endB.direction = dir;
            shadowEndA.copyFrom(endA);
            shadowEndB.copyFrom(endB);
        }
    }

    /**
     * Needs the body from createPhysicsBody. Example: with endA at (10,20), endB at (40,20),
     * halfWidth 16 and halfHeight 8, it gives posX = 10 + 15 - 16 = 9 and posY = 12.
     */
    protected void updateFromEnds() {
        float deltaX = endB.getX() - endA.getX();
        float deltaY = endB.getY() - endA.getY();

        posX = endA.getX() + deltaX * .5f - halfWidth;
        posY = endA.getY() + deltaY * .5f - halfHeight;
        setPosition(posX, posY);
        float angle;
        // atan plus quadrant fixes gives a heading from -90 to 360: deltaX -30 with deltaY 0 gives
        // 180; deltaX 30 with deltaY -10 gives -18.4 + 360 = 341.6; deltaX 0 gives 90 or -90 from
        // the infinite ratio.
        angle = (float) Math.atan(deltaY / deltaX) * MathUtils.radiansToDegrees;
        if (deltaX < 0 && deltaY > 0 || deltaX < 0 && deltaY <= 0)
            angle = angle + 180;
        else if (deltaX > 0 && deltaY < 0) {
            angle += 360;
        }
        angle += this.angle;
        setRotation(angle);
        updateBodyTransform();
        body.setTransform(ButtonFactory.toWorldUnits(getX() + getWidth() * .5f),
                ButtonFactory.toWorldUnits(getY() + getHeight() * .5f), getRotation() * MathUtils.degreesToRadians);
    }

    public void setSpeed(float speedToSet) {
        setDirectionAndSpeed(direction, speedToSet);
    }

    public void setDirectionAndSpeed(int dir, float speedToSet) {
        setDirection(dir);
        // Types vh20 to vh23 get one added to any non-zero speed, so 1.5 becomes 2.5, while 0
        // stays 0. A non-zero speed also clears the stop flags on the real ends, but not on the
        // shadows.
        if (pieceType.equals("vh20") || pieceType.equals("vh21") || pieceType.equals("vh22") || pieceType.equals("vh23"))
            speed = speedToSet == 0 ? 0 : 1f + speedToSet;
        else
            speed = speedToSet;
        if (speedToSet != 0) {
            endA.stop = false;
            endB.stop = false;
        }
    }

    /**
     * Nothing in this class clears the flag, and a selected piece skips all track movement in
     * act().
     */
    public void select() {
        selected = true;
    }

    protected void advance() {
        // A piece pending removal copies the physics body's pose, turning the body centre back
        // into the bottom-left pixel corner, and switches its light off; the ends are left
        // untouched.
        if (pendingRemoval) {
            setPosition(ButtonFactory.toPixels(body.getPosition().x) - halfWidth,
                    ButtonFactory.toPixels(body.getPosition().y) - halfHeight);
            setRotation(body.getAngle() * MathUtils.radiansToDegrees);
            if (particles != null)
                particles.setActive(false);
            return;
        }

        // With endA dirty, the real ends are pushed directly and the segments are looked up again.
        // Null segments return early, before updateFromEnds, and leave the flag set.
        if (endA.dirty) {
            if (trackAtQ == null || trackAtR == null) {
                endA.dirty = true;
                return;
            }
            // Each axis gets plus or minus speed, depending on which side endB lies relative to
            // endA; equal coordinates count as positive, so with speed 1 and direction 1 a level
            // pair gives (+1,+1).
            float deltaX = (direction * (endB.getX() < endA.getX() ? -speed : speed));
            float deltaY = (direction * (endB.getY() < endA.getY() ? -speed : speed));
            trackAtQ.applyMove(endA, deltaX, deltaY, speed);
            trackAtR.applyMove(endB, deltaX, deltaY, speed);
            trackAtQ = trackAtQ.findPieceAt(endA);
            trackAtR = trackAtR.findPieceAt(endB);
            shadowEndA.copyFrom(endA);
            shadowEndB.copyFrom(endB);
        }
        else {
            // Commits the trial from step(): it adopts the next segments and the shadow positions,
            // then sets endA dirty again so the next successful step() has to clear it.
            trackAtQ = nextTrackQ;
            endA.copyFrom(shadowEndA);
            endA.dirty = true;
            trackAtR = nextTrackR;
            endB.copyFrom(shadowEndB);
        }

        updateFromEnds();
    }

    @Override
    public void markPendingRemoval() {
        // Runs once. The push follows the heading without the angle offset, scaled by
        // direction*speed*50: rotation 0, angle 0, speed 1 and direction -1 give the force
        // (-50,0).
        if (pendingRemoval)
            return;
        super.markPendingRemoval();
        float animSpeed = direction * speed;
        force.set(MathUtils.cosDeg(getRotation() - angle) * animSpeed,
                animSpeed * MathUtils.sinDeg(getRotation() - angle)).scl(50);
        body.applyForce(force, body.getWorldCenter(), true);
    }

    @Override
    public void act(float delta) {
        // While selected, only the editor's hold-to-rotate check runs, and holdTime grows only
        // while the drag is still pending.
        super.act(delta);
        if (selected) {
            if (dragState == DRAG_MOVE_PENDING) {
                if (scene instanceof MapEditor) {
                    // Once the hold passes the editor's zoom value, the drag becomes a rotation
                    // and the handle appears at the piece's current angle.
                    if ((holdTime += delta) > ((MapEditor) scene).zoom) {
                        MessageManager.getInstance().dispatchMessage(26, "Rotate - slide your finger to the arrows to rotate.");
                        MessageManager.getInstance().dispatchMessage(31);
                        dragState = DRAG_ROTATE_ACTIVE;
                        Vector2 p = getHandlePosition();
                        rotator.setPosition(p.x, p.y);
                        rotator.setRotation(getRotation());
                        rotator.setVisible(true);
                    }
                }
            }
        }
        else if (speed != 0) {
            int result;
            // Until the timer runs out the result stays -1, which matches no MOVE_* code, so
            // nothing happens on that frame.
            if ((moveTimer -= delta) <= 0) {
                result = step();
                moveTimer = 0;
            }
            else {
                result = -1;
            }
            // A successful move refills the wait budget and, if a waiting notice was sent, sends
            // 201 with the same id before committing.
            if (result == MOVE_ADVANCED) {
                pauseTimer = 10;
                if (lastEndId != -1) {
                    MessageManager.getInstance().dispatchMessage(201, "" + lastEndId);
                    lastEndId = -1;
                }
                advance();
            }
            else if (result == MOVE_TURN) {
                // If the screen reports the piece as not free, the turn is retried half a second
                // later.
                if (!((GameScreen) scene).isFree(this)) {
                    moveTimer = .5f;
                }
                else {
                    // Reversing flips angle between 0 and 180 and shifts both ends 16 pixels:
                    // horizontal ends go up when angle was 0 and down when it was 180, and ends
                    // sharing an x value move -16 or +16 in x instead. For other angles the
                    // offsets stay 0 and only the direction flips.
                    float offsetX = 0;
                    float offsetY = 0;
                    switch (angle) {
                        case 0:
                            offsetY = 16;
                            angle = 180;
                            if (endA.getX() == endB.getX()) {
                                offsetY = 0;
                                offsetX = -16;
                            }
                            break;
                        case 180:
                            offsetY = -16;
                            angle = 0;
                            if (endA.getX() == endB.getX()) {
                                offsetX = 16;
                                offsetY = 0;
                            }
                            break;
                    }
                    // The shift is mirrored by end order. Example: angle 0, endA at (0,8) and endB
                    // at (32,8) give an offset of (0,16), endB is neither left of nor below endA,
                    // so both ends move to y = 24.
                    if (endB.getX() < endA.getX()) {
                        offsetY *= -1;
                    }
                    else if (endB.getY() < endA.getY()) {
                        offsetX *= -1;
                    }
                    endB.setPosition(endB.getX() + offsetX, endB.getY() + offsetY);
                    endA.setPosition(endA.getX() + offsetX, endA.getY() + offsetY);
                    endA.trackId = -1;
                    endB.trackId = -1;
                    direction = -direction;
                    endA.direction = direction;
                    endB.direction = direction;
                    shadowEndB.copyFrom(endB);
                    shadowEndA.copyFrom(endA);

                    // A fixed speed replaces the current one, so a vh20 that got 4 from
                    // setSpeed(3) continues at 2 after turning.
                    if (pieceType.equals("vh20") || pieceType.equals("vh21") || pieceType.equals("vh22") || pieceType.equals("vh23"))
                        speed = 2;
                    else
                        speed = 1;
                    moveTimer = .5f;
                }
            }
            else if (result == MOVE_COLLISION) {
                // After a collision the next try waits one second; after a nearby-car result it
                // waits a quarter second.
                moveTimer = 1f;
            }
            else if (result == MOVE_DETECT_CAR) {
                moveTimer = .25f;
            }
            else if (result == MOVE_WAITING) {
                // Each waiting try costs delta*20; when the budget runs out the horn sounds, the
                // budget refills, and a single 200 message sends endA's track id and position,
                // such as "12:96.0:48.0".
                moveTimer = .5f;

                if ((pauseTimer -= delta * 20) <= 0) {
                    ((GameScreen) scene).playCarHorn();
                    pauseTimer = 10;
                    if (lastEndId == -1) {
                        lastEndId = endA.trackId;
                        MessageManager.getInstance().dispatchMessage(200,
                                "" + lastEndId + ":" + getX() + ":" +
                                        getY());
                    }
                }
            }
        }
    }

    @Override
    public void draw(Batch batch, float alpha) {
        // Draws the region tinted by the actor colour, scaled and rotated about the centred
        // origin.
        batch.setColor(getColor());
        batch.draw(texture, getX(), getY(), getOriginX(), getOriginY(),
                getWidth(), getHeight(), getScaleX(), getScaleY(),
                getRotation());
    }

    /**
     * Adds a 3-ray white cone light reaching 100 pixels in world units with a 30-degree cone. It
     * starts at (0,0) facing 0 until updateFromEnds moves it, and types vh20 and vh21 get none.
     */
    public void addEffect(RayHandler layer) {
        if (!pieceType.equals("vh20") && !pieceType.equals("vh21")) {
            particles = new ConeLight(layer, 3, Color.WHITE, ButtonFactory.toWorldUnits(100f), 0, 0, 0, 30);
            particles.setSoftnessLength(0);
            particles.setSoft(false);
            particles.setStaticLight(true);
        }
    }

    /**
     * Hands this piece to the game screen's startFollowing; it is reached through the click
     * listener only in mode 2.
     */
    protected void notifyClicked() {
        ((GameScreen) scene).startFollowing(this);
    }

    /**
     * Saves the shadows, moves them through the current segments, then sorts the result in order:
     * a stop flag gives MOVE_WAITING, a missing next segment gives MOVE_TURN, a screen check on
     * type codes 7 or 10 gives MOVE_DETECT_CAR, a blocked screen gives MOVE_COLLISION, and
     * anything else gives MOVE_ADVANCED.
     */
    protected int step() {
        float deltaX;
        float deltaY;
        int result;
        // Returning MOVE_ADVANCED while removal is pending makes act() call advance(), which then
        // follows the physics body.
        if (pendingRemoval) {
            return MOVE_ADVANCED;
        }

        deltaX = (direction * (shadowEndB.getX() < shadowEndA.getX() ? -speed : speed));
        deltaY = (direction * (shadowEndB.getY() < shadowEndA.getY() ? -speed : speed));

        result = MOVE_COLLISION;
        if (trackAtQ != null && trackAtR != null) {
            result = MOVE_ADVANCED;

            shadowEndA.save();
            shadowEndB.save();

            trackAtQ.applyMove(shadowEndA, deltaX, deltaY, speed);
            trackAtR.applyMove(shadowEndB, deltaX, deltaY, speed);

            if (shadowEndB.stop || shadowEndA.stop) {
                result = MOVE_WAITING;
            }
            else {
                nextTrackQ = trackAtQ.findPieceAt(shadowEndA);
                nextTrackR = trackAtR.findPieceAt(shadowEndB);
                if (nextTrackQ == null || nextTrackR == null) {
                    result = MOVE_TURN;
                }
                else {
                    boolean nearOccupied = false;
                    // Only the first of these four checks that matches is asked; if trackAtQ has
                    // code 7 with phase 1, the R side is not checked at all.
                    if (trackAtQ.getTypeCode() == 7 && shadowEndA.phase == 1) {
                        nearOccupied = ((GameScreen) scene).wouldCollide(this, trackAtQ);
                    }
                    else if (trackAtR.getTypeCode() == 7 && shadowEndB.phase == 1) {
                        nearOccupied = ((GameScreen) scene).wouldCollide(this, trackAtR);
                    }
                    else if (trackAtQ.getTypeCode() == 10 && shadowEndA.phase == 1) {
                        nearOccupied = ((GameScreen) scene).hasNearbyCarAhead(this, trackAtQ);
                    }
                    else if (trackAtR.getTypeCode() == 10 && shadowEndB.phase == 1) {
                        nearOccupied = ((GameScreen) scene).hasNearbyCarAhead(this, trackAtR);
                    }
                    if (nearOccupied) {
                        result = MOVE_DETECT_CAR;
                    }
                    else if (((GameScreen) scene).isBlocked(this)) {
                        result = MOVE_COLLISION;
                    }
                    else {
                        // Clearing the dirty flag makes the following advance() take its commit
                        // branch.
                        endA.dirty = false;
                        boolean zDirty = false;
                        // The z-index swaps between 10 and 6 depending on whether either current
                        // segment is enabled, and the children are re-sorted only when it actually
                        // changes.
                        if (trackAtQ.enabled || trackAtR.enabled) {
                            if (getZIndex() == 10) {
                                setZIndex(6);
                                zDirty = true;
                            }
                        }
                        else {
                            if (getZIndex() == 6) {
                                setZIndex(10);
                                zDirty = true;
                            }
                        }
                        if (zDirty) {
                            scene.sortChildren();
                        }
                    }
                }
            }

            // only a successful move keeps the shadow ends where they were pushed
            if (result != MOVE_ADVANCED) {
                shadowEndA.restore();
                shadowEndB.restore();
            }
        }

        return result;
    }

    /**
     * Results returned by step(); act() treats -1 as "no step tried this frame".
     */
    public static final int MOVE_ADVANCED = 0;
    public static final int MOVE_TURN = 1;
    public static final int MOVE_COLLISION = 2;
    public static final int MOVE_WAITING = 3;
    public static final int MOVE_DETECT_CAR = 4;

    /**
     * Drag states: touchDown on a selected piece moves NONE to MOVE_PENDING; a drag of more than 3
     * pixels makes it MOVE_ACTIVE, or a long hold in act() makes it ROTATE_ACTIVE; touchUp returns
     * it to NONE.
     */
    private static final int DRAG_NONE = -1;
    private static final int DRAG_MOVE_PENDING = 0;
    private static final int DRAG_ROTATE_ACTIVE = 1;
    private static final int DRAG_MOVE_ACTIVE = 2;

    /**
     * Returns a new vector, so callers can keep it without it being changed later.
     */
    public Vector2 getStartPoint() {
        return new Vector2(endA.getX(), endA.getY());
    }

    public boolean overlapsPiece(TrackPiece piece) {
        // Called first so the cached polygon gets the current position and rotation before the
        // field is read.
        getHitBox();
        return Intersector.overlapConvexPolygons(hitBox, piece.getHitBox());
    }

    public boolean overlapsPolygon(Polygon hitBox2) {
        getHitBox();
        return Intersector.overlapConvexPolygons(hitBox, hitBox2);
    }

    /**
     * Centres the body on the actor in world units, copies the current rotation, and stores this
     * actor as user data; updateFromEnds, advance and markPendingRemoval all need the body.
     */
    public void createPhysicsBody(World world) {
        body = createBody(world, createFixtureDef(), ButtonFactory.toWorldUnits(getX() + getWidth() * .5f),
                ButtonFactory.toWorldUnits(getY() + getHeight() * .5f));
        body.setTransform(body.getPosition(), getRotation() * MathUtils.degreesToRadians);
        body.setUserData(this);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Keeps the light's active state matched to the actor's visibility.
        if (particles != null)
            particles.setActive(visible);
    }

    public Vector2 getEndPoint() {
        return new Vector2(endB.getX(), endB.getY());
    }

    /**
     * The hit box is 2 pixels smaller than the actor on each axis, so a 32x16 piece gets a 30x14
     * box, with the same one-pixel sin/cos nudge as the outline.
     */
    public Polygon getHitBox() {
        if (hitBox == null) {
            hitBox = new Polygon(new float[] { 0, 0, getWidth() - 2, 0, getWidth() - 2, getHeight() - 2, 0,
                    getHeight() - 2 });
            hitBox.setOrigin(getWidth() * .5f, getHeight() * .5f);
        }
        hitBox.setPosition(getX() + MathUtils.sin(getRotation() * MathUtils.degreesToRadians),
                getY() + MathUtils.cos(getRotation() * MathUtils.degreesToRadians));
        hitBox.setRotation(getRotation());
        return hitBox;
    }

    /**
     * The lower box is 2 pixels wider and 6 pixels shorter and starts at the local bottom, so a
     * 32x16 piece gets a 34x10 box.
     */
    public Polygon getLowerHitBox() {
        if (lowerHitBox == null) {
            lowerHitBox = new Polygon(new float[] { 0, 0, getWidth() + 2, 0, getWidth() + 2, getHeight() - 6, 0,
                    getHeight() - 6 });
            lowerHitBox.setOrigin(getWidth() * .5f, getHeight() * .5f);
        }
        lowerHitBox.setPosition(getX() + MathUtils.sin(getRotation() * MathUtils.degreesToRadians),
                getY() + MathUtils.cos(getRotation() * MathUtils.degreesToRadians));
        lowerHitBox.setRotation(getRotation());
        return lowerHitBox;
    }

    public int getTypeIndex() {
        return typeIndex;
    }

    /**
     * Shared vectors overwritten by each call of the getters below; both getters need trackAtQ and
     * trackAtR to be non-null, and they store ids and type codes as floats.
     */
    private Vector2 trackEndsA;
    private Vector2 trackEndsB;

    public Vector2 getTrackEndPoints() {
        return trackEndsA.set(trackAtQ.getId(), trackAtR.getId());
    }

    public Vector2 getTrackEndTypes() {
        return trackEndsB.set(trackAtQ.getTypeCode(), trackAtR.getTypeCode());
    }

    @Override
    public int getPriority() {
        return 1;
    }

}
