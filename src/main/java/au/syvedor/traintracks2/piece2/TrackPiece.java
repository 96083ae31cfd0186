/*
 * Represents a placed track piece as a scene2d actor that draws its own copy of a texture region,
 * rotated about its bottom-left corner, and on map editor screens lets the user move and rotate it
 * by touch. On an editor screen a touch listener drives a small state machine: touchDown arms it,
 * act turns a long enough hold into rotation mode with a visible rotator handle, touchDragged
 * either rotates or moves the piece (snapping most types to a 32-pixel grid), and touchUp resets
 * it and squares the angle for most types. For play, createBody adds a static Box2D box over the
 * rotated footprint, and addDecorations attaches static cone lights whose pixel offsets and
 * directions depend on the type string. Every placement turns a pixel offset from the corner into
 * world units by the same steps: rotate with the piece, then divide by 32. The scratch vector is
 * shared by createBody and computeRotatorPosition.
 */
package au.syvedor.traintracks2.piece2;

import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.sprites.OverlaySprite;
import au.syvedor.traintracks2.editor.MapEditor;
import au.syvedor.traintracks2.ui.ButtonFactory;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import box2dLight.ConeLight;
import box2dLight.Light;
import box2dLight.RayHandler;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.io.File;

public abstract class TrackPiece extends DepthActor {
    /**
     * Index given at construction and only handed back by getIndex; this class does not interpret
     * it.
     */
    private int index;
    /**
     * Type code that selects grid snapping, the release-time rotation rule and which light
     * decorations are added; compared as exact strings or by prefix.
     */
    private String type;
    /**
     * Own TextureRegion built from the one passed in, so this piece draws from a separate region
     * object rather than the caller's.
     */
    private TextureRegion region;
    protected Polygon outline;
    // -1 idle, 0 pressed, 1 rotating, 2 moved
    private int state;
    /**
     * Seconds accumulated by act while the piece stays pressed (state 0); reset on each touchDown
     * and compared with the editor's zoom value to decide when rotation mode starts.
     */
    private float holdTime;
    /**
     * Press point in the actor's local coordinates after rotatePoint with the piece's angle; only
     * allocated on editor screens, so null elsewhere.
     */
    private Vector2 touchStart;
    /**
     * Latest drag point, transformed the same way as touchStart so the two can be subtracted
     * directly.
     */
    private Vector2 touchCurrent;
    /**
     * Reusable vector for computed positions; computeRotatorPosition returns this same instance,
     * so a caller must read it before createBody or another rotator update overwrites it.
     */
    private Vector2 scratch;
    /**
     * Static physics body made by createBody; null until that is called.
     */
    private Body body;
    /**
     * Highlight shader used while rotating; null when not on a stage, on non-editor screens, or
     * when compilation failed, in which case draw tints blue instead.
     */
    private ShaderProgram highlightShader = null;
    /**
     * Owning screen; its runtime type decides editor behaviour in the constructor, act, draw, hit
     * and setStage.
     */
    private GameScreen screen;
    /**
     * Arrow sprite shown while rotating; added to the screen in the constructor and afterwards
     * only hidden and shown, not removed.
     */
    private OverlaySprite rotatorHandle;

    /**
     * Sizes the actor from the region's pixel size and places it, with rotation in degrees. On an
     * editor screen it also allocates the touch vectors, creates the rotator handle, loads the
     * shader and attaches the touch listener, so those members stay null on other screens.
     */
    public TrackPiece(GameScreen screen, int index, float x, float y, TextureRegion trackLayer, String type, float rotation) {
        this.screen = screen;
        this.index = index;
        this.type = type;
        region = new TextureRegion(trackLayer);
        setWidth(trackLayer.getRegionWidth());
        setHeight(trackLayer.getRegionHeight());
        setPosition(x, y);
        // A (0,0) origin makes rotation pivot on the bottom-left corner, which is why every
        // rotated point elsewhere uses getX/getY as its pivot.
        setOrigin(0, 0);
        setRotation(rotation);
        setZIndex(2);
        this.state = -1;
        // Only map editor screens get interaction; other screens skip the listener entirely.
        if (screen instanceof MapEditor) {
            this.touchStart = new Vector2(0, 0);
            this.touchCurrent = new Vector2(0, 0);
            this.scratch = new Vector2(0, 0);
            this.rotatorHandle = new OverlaySprite(0, 0, GameManager.getInstance().getRegion("rotator"));
            this.screen.addActor(rotatorHandle);
            loadHighlightShader();
            addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    int mode = ((MapEditor) screen).getMode();
                    // Returning false in these two editor modes declines the touch, so scene2d
                    // sends this listener no drag or release for that pointer and the piece stays
                    // put.
                    if (mode == 5 || mode == 1) {
                        return false;
                    }
                    // A message with id 33 goes out on every accepted press, before any move or
                    // rotation starts.
                    MessageManager.getInstance().dispatchMessage(33);
                    touchStart.x = x;
                    touchStart.y = y;
                    // temp aliases touchStart, so rotatePoint works on the stored press point
                    // itself; it is turned by the piece's angle about the local origin, and
                    // touchCurrent gets the same treatment so their difference is comparable.
                    Vector2 temp = touchStart;
                    float originx = 0;
                    float originy = 0;
                    float radians = MathUtils.degRad * getRotation();
                    TmxMapIo.rotatePoint(temp, originx, originy, radians);
                    // Pressing arms the state machine; act starts counting holdTime from zero.
                    state = 0;
                    holdTime = 0;
                    return true;
                }

                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                    // Overwritten on every drag event; only its difference from touchStart is
                    // used.
                    touchCurrent.x = x;
                    touchCurrent.y = y;

                    Vector2 temp = touchCurrent;
                    float originx = 0;
                    float originy = 0;
                    float radians = MathUtils.degRad * getRotation();
                    TmxMapIo.rotatePoint(temp, originx, originy, radians);
                    // In rotation mode the piece's angle becomes the direction of the finger's
                    // travel from the press point, not an offset added to the old angle.
                    if (state == 1) {
                        // Example: start (0,0) and current (10,10) give atan2(10,10) = 0.785 rad,
                        // which times 57.3 is 45°.
                        float newRotation = MathUtils.atan2(touchCurrent.y - touchStart.y, touchCurrent.x - touchStart.x) * MathUtils.radiansToDegrees;
                        setRotation(newRotation);
                        // The handle follows: its position is recomputed from the new angle and it
                        // takes the same angle.
                        Vector2 newRotationPoint = computeRotatorPosition();
                        rotatorHandle.setPosition(newRotationPoint.x, newRotationPoint.y);
                        rotatorHandle.setRotation(getRotation());
                    } else if (state == 0 || state == 2) {
                        float newX, newY;
                        if (snapsToGrid(getType())) {
                            // Because x and y arrive in the actor's local coordinates, the delta
                            // since the press is how far the finger now sits from the grabbed
                            // point, so adding it to the position keeps that point under the
                            // finger.
                            float px = getX() + touchCurrent.x - touchStart.x;
                            float py = getY() + touchCurrent.y - touchStart.y;
                            // Rounds to the nearest 32-pixel multiple: with getX 64 and a delta of
                            // 20, px is 84, 84/32 = 2.625 rounds to 3, so newX is 96.
                            newX = MathUtils.round(px / 32f) * 32f;
                            newY = MathUtils.round(py / 32f) * 32f;
                            float curX = getX();
                            float curY = getY();
                            // Any change of grid cell marks the piece as moved.
                            if ((newX != curX) || (newY != curY)) {
                                state = 2; // track moved
                            }
                        } else {
                            // Free types follow the finger exactly, without rounding.
                            newX = getX() + touchCurrent.x - touchStart.x;
                            newY = getY() + touchCurrent.y - touchStart.y;
                            float curX = getX();
                            float curY = getY();
                            // A shift over 3 pixels on either axis counts as a move; smaller
                            // jitter still moves the piece but leaves state unchanged, so the hold
                            // can still become a rotation.
                            if ((Math.abs(newX - curX) > 3) || (Math.abs(newY - curY) > 3)) {
                                state = 2; // track moved
                            }
                        }
                        // Applied in both branches, even when snapping lands on the current
                        // position.
                        setPosition(newX, newY);
                    }
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    super.touchUp(event, x, y, pointer, button);
                    // Message 32 is sent only when a rotation gesture ends, not after a move or a
                    // plain tap.
                    if (state == 1) {
                        MessageManager.getInstance().dispatchMessage(32);
                    }
                    // Any release returns to idle and hides the handle, whatever state it was in.
                    state = -1;
                    rotatorHandle.setVisible(false);
                    // Types starting with hs18, and all types not starting with hs, end on a
                    // multiple of 90°; other hs types keep their free angle. Example: 137° / 90 =
                    // 1.52 rounds to 2, giving 180°; -50° gives -0.56, which rounds to -1, giving
                    // -90°.
                    if (getType().startsWith("hs18") || !getType().startsWith("hs")) {
                        setRotation(MathUtils.round(getRotation() / 90f) * 90);
                    }
                }
            });
        }
        else {
            // Outside the editor only scratch is needed, for createBody.
            this.scratch = new Vector2(0, 0);
        }
    }

    /**
     * Two static cone lights for hs9: the offsets (38,84) and (90,84) from the bottom-left corner
     * are rotated with the piece, divided by 32, and aimed 90° past the piece's angle with a 90°
     * cone and a 50-pixel reach.
     */
    private void addSteamPlumesPair(RayHandler lights) {
        ConeLight[] effects = new ConeLight[2];
        Vector2 worldCoords = new Vector2(this.getX() + 38 , this.getY() + 84);
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        // Multiplying by 0.03125 divides by 32, taking the rotated pixel position into world
        // units.
        worldCoords.scl(0.03125f);
        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() + 90, 90);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 90 , this.getY() + 84);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[1] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() + 90, 90);
        effects[1].setSoftnessLength(0);
        effects[1].setSoft(false);
        effects[1].setStaticLight(true);
    }

    /**
     * Three lights for pl13: (30,22) and (108,22) aim 90° back from the piece's angle, and
     * (122,77) aims along it; each has a 90° cone.
     */
    private void addSteamPlumesTriple(RayHandler lights) {
        ConeLight[] effects = new ConeLight[3];
        Vector2 worldCoords = new Vector2(this.getX() + 30 , this.getY() + 22);
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 90, 90);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 108 , this.getY() + 22);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[1] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 90, 90);
        effects[1].setSoftnessLength(0);
        effects[1].setSoft(false);
        effects[1].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 122 , this.getY() + 77);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[2] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() , 90);
        effects[2].setSoftnessLength(0);
        effects[2].setSoft(false);
        effects[2].setStaticLight(true);
    }

    /**
     * Two lights for pl16 at (85,21) and (85,75), both aimed along the piece's angle with 90°
     * cones.
     */
    private void addSmokePair(RayHandler lights) {
        ConeLight[] effects = new ConeLight[2];
        Vector2 worldCoords = new Vector2(this.getX() + 85 , this.getY() + 21);
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation(), 90);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 85 , this.getY() + 75);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[1] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation(), 90);
        effects[1].setSoftnessLength(0);
        effects[1].setSoft(false);
        effects[1].setStaticLight(true);
    }

    /**
     * One light for sl1 at (16,16), aimed 90° back from the piece's angle with a 90° cone.
     */
    private void addSmokeSingle(RayHandler lights) {
        Vector2 worldCoords = new Vector2(this.getX() + 16 , this.getY() + 16);
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        Light effect = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 90, 90);
        effect.setSoftnessLength(0);
        effect.setSoft(false);
        effect.setStaticLight(true);
    }

    /**
     * Four lights for st1: (106,48), (106,207) and (101,130) aim along the piece's angle, while
     * (35,128) aims opposite it (angle minus 180); all use 90° cones.
     */
    private void addSteamQuad(RayHandler lights) {
        ConeLight[] effects = new ConeLight[4];
        Vector2 worldCoords = new Vector2(this.getX() + 106 , this.getY() + 48);
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation(), 90);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 106 , this.getY() + 207);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[1] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation(), 90);
        effects[1].setSoftnessLength(0);
        effects[1].setSoft(false);
        effects[1].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 101 , this.getY() + 130);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[2] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation(), 90);
        effects[2].setSoftnessLength(0);
        effects[2].setSoft(false);
        effects[2].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 35 , this.getY() + 128);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[3] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 180, 90);
        effects[3].setSoftnessLength(0);
        effects[3].setSoft(false);
        effects[3].setStaticLight(true);
    }

    /**
     * Two narrow lights for ww1 with 45° cones: (50,201) aimed 135° back and (50,24) aimed 135°
     * forward from the piece's angle. One vector is reused through set, which works because each
     * position is rebuilt from getX/getY before it is rotated.
     */
    private void addSparksPair(RayHandler lights) {
        ConeLight[] effects = new ConeLight[2];
        Vector2 worldCoords = new Vector2(0 , 0);
        worldCoords.set((this.getX() + 50 ), (this.getY() + 201));
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 135, 45);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);
        worldCoords.set((this.getX() + 50 ), (this.getY() + 24));
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[1] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() + 135, 45);
        effects[1].setSoftnessLength(0);
        effects[1].setSoft(false);
        effects[1].setStaticLight(true);
    }

    /**
     * The handle sits at the piece's horizontal centre and half its own height below the vertical
     * centre, then turns with the piece about the bottom-left corner. Example for an unrotated
     * 64×32 piece at (0,0) with a 16-pixel handle: (32, 16 - 8) = (32, 8). The returned vector is
     * scratch itself.
     */
    private Vector2 computeRotatorPosition() {
        scratch.set(getX() + (getWidth() * 0.5f), getY() + (getHeight() * 0.5f) - (rotatorHandle.getHeight() * 0.5f));
        float pivotx = getX();
        float pivoty = getY();
        float rotation = getRotation() * MathUtils.degRad;
        TmxMapIo.rotatePoint(scratch, pivotx, pivoty, rotation);
        return scratch;
    }

    /**
     * Half-extents are half the piece's size in world units, so setAsBox yields a box exactly the
     * piece's size centred on the body origin. Box2D lets two fixtures collide only when each
     * one's category bits overlap the other's mask bits, here category 8 and mask 15.
     */
    private FixtureDef createFixtureDef() {
        FixtureDef singlePipeFixtureDef = new FixtureDef();
        singlePipeFixtureDef.filter.categoryBits = 8;
        singlePipeFixtureDef.filter.maskBits = 15;
        Shape highFriction = new PolygonShape();
        float width = ButtonFactory.toWorldUnits(getWidth() * 0.5f);
        float height = ButtonFactory.toWorldUnits(getHeight() * 0.5f);
        ((PolygonShape) highFriction).setAsBox(width, height);
        singlePipeFixtureDef.shape = highFriction;
        return singlePipeFixtureDef;
    }

    /**
     * The shape is disposed right after createFixture; Box2D copies the shape into the fixture, so
     * the body keeps working but this FixtureDef must not be used again.
     */
    private Body createStaticBody(World world, FixtureDef singlePipeFixtureDef, float x, float y) {
        BodyDef bodyDef = new BodyDef();
        bodyDef.type = BodyDef.BodyType.StaticBody;
        bodyDef.position.set(x, y);
        Body newBody = world.createBody(bodyDef);
        newBody.createFixture(singlePipeFixtureDef);
        if (singlePipeFixtureDef.shape != null) {
            singlePipeFixtureDef.shape.dispose();
        }
        return newBody;
    }

    /**
     * Six types move freely; any other type, including unlisted ones, snaps to 32-pixel cells. A
     * null type would throw NullPointerException in the String switch.
     */
    private boolean snapsToGrid(String type) {
        switch (type) {
        case "sl1":
        case "cr1":
        case "hs14":
        case "hs15":
        case "hs16":
        case "hs19":
            return false;
        }
        return true;
    }

    /**
     * Single-light helper: x and y are pixel offsets from the unrotated bottom-left corner, angle
     * is added to the piece's rotation to aim the light, size is the reach in pixels, and spread
     * is the cone angle in degrees. The cone light gets 3 rays, white colour, zero softness length
     * and hard edges, and is marked static, as in every helper here.
     */
    private void addEmitter(RayHandler lights, int x, int y, int angle, int size, float spread) {
        Vector2 worldCoords = new Vector2(this.getX() + x , this.getY() + y);

        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        // Turning the offset with the piece keeps the light on the same spot of the art at any
        // angle. Example: hs3 passes (51,32); a piece at (64,128) with rotation 0 gives (115,160),
        // which becomes (3.59375, 5.0) after scaling, aimed at 0°.
        TmxMapIo.rotatePoint(worldCoords, pivotX, pivotY, radians);
        // Positions are divided by 32 directly, while size goes through ButtonFactory.toWorldUnits.
        worldCoords.scl(0.03125f);

        Light effect = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(size), worldCoords.x, worldCoords.y, this.getRotation() + angle, spread);

        effect.setSoftnessLength(0);
        effect.setSoft(false);
        effect.setStaticLight(true);
    }

    /**
     * One light for pl3 and pl7 on the middle of the left edge, aimed along the piece's angle with
     * a 45° cone.
     */
    private void addRightSmoke(RayHandler lights) {
        Vector2 worldCoords = new Vector2(this.getX(), this.getY() + (this.getHeight() * 0.5f));

        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        TmxMapIo.rotatePoint(worldCoords, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);

        Light effect = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation(), 45);

        effect.setSoftnessLength(0);
        effect.setSoft(false);
        effect.setStaticLight(true);
    }

    /**
     * Mirror of addRightSmoke: the light sits on the middle of the right edge and aims opposite
     * the piece's angle.
     */
    private void addLeftSmoke(RayHandler lights) {
        Vector2 worldCoords = new Vector2(this.getX() + this.getWidth(), this.getY() + (this.getHeight() * 0.5f));

        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        TmxMapIo.rotatePoint(worldCoords, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);

        Light effect = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 180, 45);

        effect.setSoftnessLength(0);
        effect.setSoft(false);
        effect.setStaticLight(true);
    }

    /**
     * Four lights for cp1 with 100-pixel reach and 45° cones, 23 pixels in from the bottom and top
     * on both side edges. Bottom-left aims +45, bottom-right +135, top-right -135 and top-left -45
     * from the piece's angle, so at rotation 0 each points diagonally into the piece.
     */
    private void addCornerSparksQuad(RayHandler lights) {
        ConeLight[] effects = new ConeLight[4];
        Vector2 worldCoords = new Vector2(0, 0);
        worldCoords.set(this.getX(), this.getY() + 23);

        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        TmxMapIo.rotatePoint(worldCoords, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);

        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(100), worldCoords.x, worldCoords.y, this.getRotation() + 45, 45);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);

        worldCoords.set(this.getX() + this.getWidth(), this.getY() + 23);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        TmxMapIo.rotatePoint(worldCoords, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);

        effects[1] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(100), worldCoords.x, worldCoords.y, this.getRotation() + 135, 45);
        effects[1].setSoftnessLength(0);
        effects[1].setSoft(false);
        effects[1].setStaticLight(true);

        worldCoords.set(this.getX() + this.getWidth(), this.getY() + this.getHeight() - 23);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        TmxMapIo.rotatePoint(worldCoords, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);

        effects[2] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(100), worldCoords.x, worldCoords.y, this.getRotation() - 135, 45);
        effects[2].setSoftnessLength(0);
        effects[2].setSoft(false);
        effects[2].setStaticLight(true);

        worldCoords.set(this.getX(), this.getY() + this.getHeight() - 23);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        TmxMapIo.rotatePoint(worldCoords, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);

        effects[3] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(100), worldCoords.x, worldCoords.y, this.getRotation() - 45, 45);
        effects[3].setSoftnessLength(0);
        effects[3].setSoft(false);
        effects[3].setStaticLight(true);
    }

    /**
     * Two lights for cp2 at the top corners with 100-pixel reach: top-left aims -45 and top-right
     * -135 from the piece's angle, so at rotation 0 both point down and inward.
     */
    private void addCornerSparksPair(RayHandler lights) {
        ConeLight[] effects = new ConeLight[2];
        Vector2 worldCoords = new Vector2(0, 0);
        worldCoords.set(this.getX(), this.getY() + this.getHeight());

        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        TmxMapIo.rotatePoint(worldCoords, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);

        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(100), worldCoords.x, worldCoords.y, this.getRotation() - 45, 45);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);

        worldCoords.set(this.getX() + this.getWidth(), this.getY() + this.getHeight());
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        TmxMapIo.rotatePoint(worldCoords, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);

        effects[1] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(100), worldCoords.x, worldCoords.y, this.getRotation() - 135, 45);
        effects[1].setSoftnessLength(0);
        effects[1].setSoft(false);
        effects[1].setStaticLight(true);
    }

    /**
     * Four lights for cr1 at (15,19), (15,87), (170,87) and (170,19), aimed +45, -45, -135 and
     * +135 from the piece's angle; at rotation 0 each points diagonally inward from its corner.
     */
    private void addSparkQuad(RayHandler lights) {
        ConeLight[] effects = new ConeLight[4];
        Vector2 worldCoords = new Vector2(this.getX() + 15 , this.getY() + 19);
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() + 45, 45);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 15 , this.getY() + 87);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[1] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 45, 45);
        effects[1].setSoftnessLength(0);
        effects[1].setSoft(false);
        effects[1].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 170 , this.getY() + 87);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[2] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 135, 45);
        effects[2].setSoftnessLength(0);
        effects[2].setSoft(false);
        effects[2].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 170 , this.getY() + 19);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[3] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() + 135, 45);
        effects[3].setSoftnessLength(0);
        effects[3].setSoft(false);
        effects[3].setStaticLight(true);
    }

    /**
     * Three lights for hs17 with 45° cones: (10,65) and (110,65) aim 90° past the piece's angle
     * and (60,279) aims 90° back.
     */
    private void addSteamTriple(RayHandler lights) {
        ConeLight[] effects = new ConeLight[3];
        Vector2 worldCoords = new Vector2(this.getX() + 10 , this.getY() + 65);
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() + 90, 45);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 110 , this.getY() + 65);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[1] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() + 90, 45);
        effects[1].setSoftnessLength(0);
        effects[1].setSoft(false);
        effects[1].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 60 , this.getY() + 279);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[2] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 90, 45);
        effects[2].setSoftnessLength(0);
        effects[2].setSoft(false);
        effects[2].setStaticLight(true);
    }

    /**
     * Two lights for hs20 on either side at height 64: (-20,64) lies left of the corner and aims
     * along the piece's angle, (148,64) aims opposite, so at rotation 0 both point back toward the
     * piece.
     */
    private void addSteamPairWide(RayHandler lights) {
        ConeLight[] effects = new ConeLight[2];
        Vector2 worldCoords = new Vector2(this.getX() - 20 , this.getY() + 64);
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() , 45);

        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 148 , this.getY() + 64);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[1] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() + 180, 45);
        effects[1].setSoftnessLength(0);
        effects[1].setSoft(false);
        effects[1].setStaticLight(true);
    }

    /**
     * Same layout as addSteamPairWide but nearer the piece, at (-6,64) and (134,64).
     */
    private void addSteamPairNarrow(RayHandler lights) {
        ConeLight[] effects = new ConeLight[2];
        Vector2 worldCoords = new Vector2(this.getX() - 6 , this.getY() + 64);
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() , 45);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 134 , this.getY() + 64);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[1] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() + 180, 45);
        effects[1].setSoftnessLength(0);
        effects[1].setSoft(false);
        effects[1].setStaticLight(true);

    }

    /**
     * One light for hs22 at (-8,80), just left of the corner, aimed along the piece's angle with a
     * 45° cone.
     */
    private void addSteamSingle(RayHandler lights) {
        ConeLight[] effects = new ConeLight[1];
        Vector2 worldCoords = new Vector2(this.getX() - 8 , this.getY() + 80);
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() , 45);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);
    }

    /**
     * One light for hs23 at (64,16), aimed 90° back from the piece's angle with a 45° cone.
     */
    private void addSteamSingleLeft(RayHandler lights) {
        ConeLight[] effects = new ConeLight[1];
        Vector2 worldCoords = new Vector2(this.getX() + 64 , this.getY() + 16);
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 90, 45);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);
    }

    /**
     * Three lights for hs24 in a column at x 46: y 53 and y 275 aim 90° back from the piece's
     * angle, y 125 aims 90° past it.
     */
    private void addSmokeTriple(RayHandler lights) {
        ConeLight[] effects = new ConeLight[3];
        Vector2 worldCoords = new Vector2(this.getX() + 46 , this.getY() + 53);
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 90, 45);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 46 , this.getY() + 125);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[1] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() + 90, 45);
        effects[1].setSoftnessLength(0);
        effects[1].setSoft(false);
        effects[1].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 46 , this.getY() + 275);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[2] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 90, 45);
        effects[2].setSoftnessLength(0);
        effects[2].setSoft(false);
        effects[2].setStaticLight(true);

    }

    /**
     * Two lights for hs25 at (20,18) and (140,18), both aimed 90° back from the piece's angle.
     */
    private void addSmokePairLow(RayHandler lights) {
        ConeLight[] effects = new ConeLight[2];
        Vector2 worldCoords = new Vector2(this.getX() + 20 , this.getY() + 18);
        float pivotX = this.getX();
        float pivotY = this.getY();
        float radians = MathUtils.degRad * this.getRotation();
        Vector2 temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[0] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 90, 45);
        effects[0].setSoftnessLength(0);
        effects[0].setSoft(false);
        effects[0].setStaticLight(true);
        worldCoords = new Vector2(this.getX() + 140 , this.getY() + 18);
        pivotX = this.getX();
        pivotY = this.getY();
        radians = MathUtils.degRad * this.getRotation();
        temp = worldCoords;
        TmxMapIo.rotatePoint(temp, pivotX, pivotY, radians);
        worldCoords.scl(0.03125f);
        effects[1] = new ConeLight(lights, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), worldCoords.x, worldCoords.y, this.getRotation() - 90, 45);
        effects[1].setSoftnessLength(0);
        effects[1].setSoft(false);
        effects[1].setStaticLight(true);
    }

    /**
     * Price of this kind of piece, supplied by each concrete subclass.
     */
    public abstract int getCost();

    /**
     * Finds the rotated centre by turning the unrotated centre about the bottom-left corner,
     * converts it to world units for the body position, then sets the body angle to the piece's
     * rotation so the centred box from createFixtureDef lines up with the drawn art. Example at
     * rotation 0: a 96×64 piece at (32,32) has its centre at (80,64) in pixels.
     */
    public void createBody(World world) {
        scratch.set(getX() + (getWidth() * 0.5f), getY() + (getHeight() * 0.5f));
        float pivotx = getX();
        float pivoty = getY();
        float rotation = getRotation() * MathUtils.degRad;
        TmxMapIo.rotatePoint(scratch, pivotx, pivoty, rotation);

        FixtureDef singlePipeFixtureDef = createFixtureDef();
        body = createStaticBody(world, singlePipeFixtureDef, ButtonFactory.toWorldUnits(scratch.x), ButtonFactory.toWorldUnits(scratch.y));
        // The position is kept as created; only the angle changes, converted from degrees to
        // radians.
        body.setTransform(body.getPosition(), getRotation() * MathUtils.degRad);
    }

    public int getIndex() {
        return index;
    }

    public String getType() {
        return type;
    }

    /**
     * In the editor, a press that has neither moved nor been released grows holdTime each frame.
     * Once it passes the editor's zoom value and canRotate allows it, the piece enters rotation
     * mode, sends a hint text with id 26 and message 31, and shows the handle at its rotated spot;
     * state 1 keeps this from repeating.
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        if (state == 0 && screen instanceof MapEditor) {
            holdTime += delta;
            if (holdTime > ((MapEditor) screen).zoom && canRotate()) {
                MessageManager.getInstance().dispatchMessage(26, "Rotate - slide your finger to the arrows to rotate.");
                MessageManager.getInstance().dispatchMessage(31);
                state = 1;
                Vector2 newRotationPoint = computeRotatorPosition();
                rotatorHandle.setPosition(newRotationPoint.x, newRotationPoint.y);
                rotatorHandle.setRotation(getRotation());
                rotatorHandle.setVisible(true);
            }
        }
    }

    /**
     * The rotation state in the editor draws with the highlight shader, or with a blue tint when
     * no shader is loaded; every other case draws with the actor's colour. Each call passes
     * origin, scale and rotation, so the region turns about the same corner used for bodies and
     * lights.
     */
    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (screen instanceof MapEditor) {
            if (state == 1) {
                if (highlightShader != null) {
                    batch.setShader(highlightShader);
                    batch.setColor(getColor());
                    batch.draw(region, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
                    // Restores the batch's default shader so later actors are not drawn with the
                    // highlight.
                    batch.setShader(null);
                }
                else {
                    batch.setColor(Color.BLUE);
                    batch.draw(region, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());

                }
            }
            else {
                batch.setColor(getColor());
                batch.draw(region, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
            }
        }
        else {
            batch.setColor(getColor());
            batch.draw(region, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
        }
    }

    /**
     * On screens of the editor package's GameScreen type the piece reports no hit, so touches pass
     * to whatever lies beneath; elsewhere the normal bounds test applies.
     */
    @Override
    public Actor hit(float x, float y, boolean touchable) {
        if (screen instanceof au.syvedor.traintracks2.editor.GameScreen) {
            return null;
        }
        else {
            return super.hit(x, y, touchable);
        }
    }

    /**
     * Ties the shader's GPU lifetime to stage membership: removal disposes it, and re-adding on an
     * editor screen loads it again. The constructor's load comes first, so the first add finds it
     * non-null and does not load twice.
     */
    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);
        // The highlight shader is held only while the piece is on a stage.
        if (stage == null) {
            if (highlightShader != null) {
                highlightShader.dispose();
                highlightShader = null;
            }
        }
        else if (highlightShader == null && screen instanceof MapEditor) {
            loadHighlightShader();
        }
    }

    /**
     * Compiles the program from two GLSL files read from the internal shaders folder.
     */
    private void loadHighlightShader() {
        highlightShader = new ShaderProgram(Gdx.files.internal("shaders" + File.separator + "highlight-vert.glsl").readString(), Gdx.files.internal("shaders" + File.separator
                + "highlight-frag.glsl").readString());
        // On a compile failure the error is logged and the program is disposed and nulled, so draw
        // falls back to the blue tint.
        if (!highlightShader.isCompiled()) {
            Gdx.app.error("TrainTracks2", "Failed to compile highlight shader");
            highlightShader.dispose();
            highlightShader = null;
        }
    }

    /**
     * Picks at most one decoration helper by exact type match, the first match winning; types not
     * listed get no lights. The lights are static and placed from getX, getY and getRotation at
     * call time, so this must run once the piece is at its final position and angle.
     */
    public void addDecorations(RayHandler lights) {
        if (getType().equals("pl3") || getType().equals("pl7")) {
            addRightSmoke(lights);
        }
        else if (getType().equals("pl4") || getType().equals("pl8")) {
            addLeftSmoke(lights);
        }
        else if (getType().equals("hs2")) {
            // hs2 to hs11 use addEmitter directly; the arguments are offset x, offset y, extra
            // angle, reach in pixels and cone degrees.
            addEmitter(lights, 30, 54, 90, 50, 90);
        }
        else if (getType().equals("hs3")) {
            addEmitter(lights, 51, 32, 0, 50, 90);
        }
        else if (getType().equals("hs4")) {
            addEmitter(lights, 20, 20, -90, 50, 90);
        }
        else if (getType().equals("hs5")) {
            addEmitter(lights, 48, 38, 0, 25, 90);
        }
        else if (getType().equals("hs6")) {
            addEmitter(lights, 33, 16, -90, 25, 90);
        }
        else if (getType().equals("hs7")) {
            addEmitter(lights, 51, 75, 90, 50, 90);
        }
        else if (getType().equals("hs9")) {
            addSteamPlumesPair(lights);
        }
        else if (getType().equals("hs10")) {
            addEmitter(lights, 62, 101, -225, 50, 45);
        }
        else if (getType().equals("hs11")) {
            addEmitter(lights, 47, 107, 90, 50, 90);
        }
        else if (getType().equals("hs17")) {
            addSteamTriple(lights);
        }
        else if (getType().equals("hs20")) {
            addSteamPairWide(lights);
        }
        else if (getType().equals("hs21")) {
            addSteamPairNarrow(lights);
        }
        else if (getType().equals("hs22")) {
            addSteamSingle(lights);
        }
        else if (getType().equals("hs23")) {
            addSteamSingleLeft(lights);
        }
        else if (getType().equals("hs24")) {
            addSmokeTriple(lights);
        }
        else if (getType().equals("hs25")) {
            addSmokePairLow(lights);
        }
        else if (getType().equals("pl13")) {
            addSteamPlumesTriple(lights);
        }
        else if (getType().equals("pl16")) {
            addSmokePair(lights);
        }
        else if (getType().equals("st1")) {
            addSteamQuad(lights);
        }
        else if (getType().equals("cp1")) {
            addCornerSparksQuad(lights);
        }
        else if (getType().equals("cp2")) {
            addCornerSparksPair(lights);
        }
        else if (getType().equals("ww1")) {
            addSparksPair(lights);
        }
        else if (getType().equals("cr1")) {
            addSparkQuad(lights);
        }
        else if (getType().equals("sl1")) {
            addSmokeSingle(lights);
        }
    }

    /**
     * Rotation is allowed by default; act checks this before entering rotation mode, so a subclass
     * returning false stops a long press from starting a rotation.
     */
    public boolean canRotate() {
        return true;
    }

}
