/*
 * Moves a scaled, shadowed sprite along a route of points by steering two wheel cursors and
 * placing the sprite between them. start asks a RouteBuilder to fill the route and gives the train
 * speed. Each act then runs a small state machine. While flying, the wheels advance one step per
 * frame. At the route's end the train stops for two seconds, then turns 180 degrees one degree per
 * frame and is placed on a fresh route. Scale actions grow the train near the first point and
 * shrink it near the last, which changes its draw layer and switches a cone light trail on or off.
 */
package au.syvedor.traintracks2.trains;

import au.syvedor.traintracks2.editor.MapEditor;
import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ai.RouteBuilder;
import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.track3.TrackPiece;
import au.syvedor.traintracks2.ui.ButtonFactory;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.PointHistory;
import au.syvedor.traintracks2.ui.TmxMapIo;

import box2dLight.ConeLight;
import box2dLight.RayHandler;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction;

public abstract class Train extends DepthActor {

	/**
	 * stopped waits at the route's end, rotate turns the train around, and fly moves it along the
	 * route.
	 */
	protected enum TrainState {
		stopped, rotate, fly
	}

	protected TrainState state = TrainState.fly;
	
	/**
	 * Points the wheels follow; each wheel's trackId indexes into it, and a trackId equal to its
	 * size means the route is done.
	 */
	private final PointHistory route;
	/**
	 * These move between the 0.75 resting scale and full scale over two seconds; chooseAction
	 * resets each one before adding it again.
	 */
	private final ScaleToAction growAction;
	private final ScaleToAction shrinkAction;

	private final GameScreen board;
	private final int kind;
	protected String label;

	protected TextureRegion region;
	private final Vector2 anchor;
	private final float halfWidth;
	private final float halfHeight;

	/**
	 * The scale that the z index currently reflects, 0.75 or 1; act compares it with the real
	 * scale to notice when a scale action crosses over.
	 */
	private float targetScale;

	private ConeLight trail;
	private Polygon bounds;

	/**
	 * Position of the train, derived from the midpoint of its wheels.
	 */
	public float baseX;
	public float baseY;

	public TrackCursor frontWheel;
	public TrackCursor rearWheel;

	/**
	 * Step multiplier for advanceWheels; act does nothing while it is zero, so the train stays
	 * still until start places it on a route.
	 */
	protected float speed;
	protected int direction;
	/**
	 * Degrees added to the angle between the wheels when setting rotation; act raises it by one
	 * per frame while turning.
	 */
	protected int angle;
	/**
	 * Seconds left before act picks the next step from the current state.
	 */
	private float timer;
	protected int targetAngle;
	private Sprite shadow;

	/**
	 * Set by start and used again by act to place the train on a fresh route after each turn.
	 */
	private RouteBuilder placementValidator;

	public Train(GameScreen board, int chapterId, float x, float y, TextureRegion region, String label, float angle) {
		this.route = new PointHistory();
		this.growAction = Actions.scaleTo(1f, 1f, 2f);
		this.shrinkAction = Actions.scaleTo(0.75f, 0.75f, 2f);
		this.board = board;
		this.kind = chapterId;
		this.label = label;
		this.region = region;
		this.anchor = new Vector2(0, 0);

		this.halfWidth = region.getRegionWidth() * 0.5f;
		this.halfHeight = region.getRegionHeight() * 0.5f;
		setWidth(region.getRegionWidth());
		setHeight(region.getRegionHeight());
		setPosition(x, y);
		setOrigin(halfWidth, halfHeight);
		setRotation(angle);

		setZIndex(16);

		setScale(0.75f);
		targetScale = 0.75f;

		// Wheels start on the sprite's horizontal centre line at 10% and 85% of its width; for a
		// 200-wide region at x=0, that is x=20 and x=170.
		frontWheel = new TrackCursor(x + (halfWidth * 2f) * 0.1f, y + halfHeight, 1f, 1f, 0f, 0);
		rearWheel = new TrackCursor(x + (halfWidth * 2f) * 0.85f, y + halfHeight, 1f, 1f, 0f, 0);

		// The editor only needs wheel positions; speed, angle and shadow are set up only for the
		// game board.
		if (board instanceof MapEditor) { // use this in MapEditor

			if (angle == 90f || angle == 270f || angle == -90f) {
				float[] c = { x + halfWidth, y + halfHeight };
				Vector2[] p = { new Vector2(frontWheel.getX(), frontWheel.getY()),
						new Vector2(rearWheel.getX(), rearWheel.getY()) };

				TmxMapIo.rotatePoint(p[0], c[0], c[1], MathUtils.HALF_PI);
				TmxMapIo.rotatePoint(p[1], c[0], c[1], MathUtils.HALF_PI);
				rearWheel.setPosition(p[0].x, p[0].y);
				frontWheel.setPosition(p[1].x, p[1].y);

			}
		} else { // use this in the game board

			speed = 0.0f;
			direction = 1;
			// set global angle
			if (angle == 90f || angle == 270f || angle == -90f) {

				// rotate both wheels a quarter turn about the centre and swap them.
				// wheel locations determine the direction in which the train rides.
				float[] c = { x + halfWidth, y + halfHeight };
				Vector2[] p = { new Vector2(frontWheel.getX(), frontWheel.getY()),
						new Vector2(rearWheel.getX(), rearWheel.getY()) };

				TmxMapIo.rotatePoint(p[0], c[0], c[1], MathUtils.HALF_PI);
				TmxMapIo.rotatePoint(p[1], c[0], c[1], MathUtils.HALF_PI);
				rearWheel.setPosition(p[0].x, p[0].y);
				frontWheel.setPosition(p[1].x, p[1].y);
				// Only 90 gets the half-turn offset here; 270 and -90 keep angle at 0 after the
				// wheels are swapped.
				if (angle == 90f) {
					this.angle = 180;
					direction = -1;
				}
			} else if (angle == 180f) {
				this.angle = 180;
				direction = -1;
			} else
				this.angle = (int) angle;

			timer = 0;
			direction = 1;
			// When the target angle matches the current angle, no rotation is pending.
			targetAngle = this.angle;

			// creates a shadow sprite for rendering, as it may be offset
			shadow = new Sprite(region);
			shadow.setColor(0f, 0f, 0f, 0.3f);
			shadow.setOrigin(halfWidth, halfHeight);
			shadow.setScale(0.75f);
			// Both actions are marked finished before first use; chooseAction resets them before
			// each run.
			growAction.finish();
			shrinkAction.finish();
		}

	}

	/**
	 * Rebuilds the wheel positions from the actor's current position and rotation after a turn,
	 * and sets angle to 0 or 180 for axis-aligned rotations. Rotation is reduced by 360 only once,
	 * so 450 becomes 90: the wheels are rotated and swapped, and angle becomes 180.
	 */
	private void syncWheels() {
		// reset wheel positions to current angle
		// syncing base origin of a train with front and rear wheels cursors
		frontWheel.setX(getX() + (halfWidth * 2f) * 0.1f);
		frontWheel.setY(getY() + halfHeight);
		rearWheel.setX(getX() + (halfWidth * 2f) * 0.9f);
		rearWheel.setY(getY() + halfHeight);

		float a = getRotation();

		if (a >= 360)
			a -= 360;

		if (a == 90f || a == 270f || a == -90f) {

			// swap the wheels
			float[] c = { getX() + halfWidth, getY() + halfHeight };
			Vector2[] p = { new Vector2(frontWheel.getX(), frontWheel.getY()),
					new Vector2(rearWheel.getX(), rearWheel.getY()) };

			TmxMapIo.rotatePoint(p[0], c[0], c[1], MathUtils.HALF_PI);
			TmxMapIo.rotatePoint(p[1], c[0], c[1], MathUtils.HALF_PI);
			rearWheel.setPosition(p[0].x, p[0].y);
			frontWheel.setPosition(p[1].x, p[1].y);
			if (a == 90f) {
				this.angle = 180;
			} else if (a == 270f) {
				this.angle = 0;
			}
		} else if (a == 180f) {
			this.angle = 180;
		} else if (a == 0f) {
			this.angle = 0;
		}

	}

	/**
	 * Gives the trail light its origin in light-world units: the front wheel when angle is 180,
	 * otherwise the rear wheel.
	 */
	private void updateAnchor() {
		if (angle == 180)
			anchor.set(ButtonFactory.toWorldUnits(frontWheel.getX()),
					ButtonFactory.toWorldUnits(frontWheel.getY()));
		else
			anchor.set(ButtonFactory.toWorldUnits(rearWheel.getX()),
					ButtonFactory.toWorldUnits(rearWheel.getY()));
	}

	private void updateTrail() {
		if (trail != null) {
			// The trail shows only while the train is flying below full scale, so it is off at
			// full size and while stopped or turning.
			if (getScaleX() < 1f && state == TrainState.fly) {
				trail.setActive(true);
				updateAnchor();
				trail.setPosition(anchor);
				trail.setDirection(getRotation());
			} else
				trail.setActive(false);

		}
	}

	/**
	 * Creates a hard-edged, static white cone light with 3 rays, a reach of 100 converted to world
	 * units and a 30-degree cone. Until this is called, updateTrail skips the trail.
	 */
	public void initTrail(RayHandler layer) {
		trail = new ConeLight(layer,3,Color.WHITE,
				ButtonFactory.toWorldUnits(100f),0f,0f,0f,30f);
		
		trail.setSoftnessLength(0f);
		trail.setSoft(false);
		trail.setStaticLight(true);
	}

	/**
	 * Returns 0 to keep flying, or 1 once either wheel's trackId equals the route size. With a
	 * 5-point route, a wheel at index 0 starts growing a 0.75-scale train, a wheel at index 4
	 * starts shrinking a full-size one, and a wheel at 5 means arrival. The exact scale checks
	 * stop an action from being added again while one is running.
	 */
	protected int chooseAction() {
		int size = route.size();
		if (frontWheel.trackId != size && rearWheel.trackId != size) {
			if ((frontWheel.trackId == 0 || rearWheel.trackId == 0) && getScaleX() == 0.75f) {
				growAction.reset();
				addAction(growAction);
			} else if ((frontWheel.trackId == size - 1 || rearWheel.trackId == size - 1) && getScaleX() == 1f) {
				shrinkAction.reset();
				addAction(shrinkAction);
			}
			return 0;
		} else {
			// this train has made it to its destination
			return 1;
		}
	}

	/**
	 * Runs after the actor's own actions have updated the scale. On timer expiry, routine comes
	 * from the state; while rotating, the frame on which angle reaches targetAngle ends the turn
	 * before the timer does.
	 */
	@Override
	public void act(float delta) {
		super.act(delta);

		if (speed != 0) {
			int routine = -1;
			// The fly branch resets timer to 0, so chooseAction runs on every flying frame.
			if ((timer = (timer - delta)) <= 0) {
				// the timer ran out: pick the next step from the current state
				if (state == TrainState.stopped) {
					routine = 2;
				} else if (state == TrainState.rotate) {
					routine = 3;
				} else {
					routine = chooseAction();
					timer = 0;
				}
			} else if (state == TrainState.rotate) {
				// The turn advances one degree per frame, and updateTransform redraws every
				// rotating frame.
				if (++angle == targetAngle) {
					routine = 3;
				}
					updateTransform();
			}
			// 0 == running along rail, 1 == stopped, 2 == rotating, 3 == completed
			if (routine == 0) {
				// this train is flying along the tracks..
				state = TrainState.fly;
				advanceWheels();
			} else if (routine == 1) {
				// train has reached destination
				state = TrainState.stopped;
				setScale(0.75f);
				timer = 2f;
			} else if (routine == 2) {
				// start turning the train around
				state = TrainState.rotate;
				// This is a half turn, for example 0 to 180 or 180 to 360; routine 3 folds 360
				// back to 0.
				targetAngle = angle + 180;
				// Ten seconds caps the turn; if angle has not reached targetAngle by then, routine
				// 3 snaps it there.
				timer = 10f;
			} else if (routine == 3) {
				// train has finished rotating
				timer = 0;
				state = TrainState.fly;
				angle = targetAngle;

				if (angle >= 360) {
					angle -= 360;
				}

				// place the train on its route again and restart from the first point
				if (placementValidator.drawEndpoints(route, this)) {
					// The wheels are rebuilt from the new rotation before their indices restart at
					// the route's first point.
					syncWheels();
					frontWheel.trackId = 0; // old cursor values no longer valid
					rearWheel.trackId = 0;
					// reset speed
					speed = 2;
				}

			}

			// handle when scale switches
			if (getScaleX() == 1f && targetScale == 0.75) {
				targetScale = 1f;
				// A full-size train draws at z 17, above resting ones at 16; board.sortChildren is
				// called after each z change.
				setZIndex(17);
				board.sortChildren();
			} else if (getScaleX() < 1f && targetScale == 1f) {
				targetScale = 0.75f;
				setZIndex(16);
				board.sortChildren();
			}
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		
		// The actor colour tints both the shadow and the train. The shadow is drawn first, so the
		// train covers it, and is skipped when the actor is fully transparent.
		batch.setColor(getColor());
		if (shadow != null && getColor().a > 0)
			shadow.draw(batch, parentAlpha);
		batch.draw(region, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(), getScaleX(), getScaleY(),
				getRotation());
	}
	
	/**
	 * getBounds is called for its side effect of refreshing the shared polygon, which the next
	 * line reads through the field.
	 */
	public boolean overlapsTrain(Train other) {
		getBounds();
		return Intersector.overlapConvexPolygons(bounds, other.getBounds());
	}
	
	public boolean overlapsShape(Polygon other) {
		getBounds();
		return Intersector.overlapConvexPolygons(bounds, other);
	}

	public Vector2 getFrontPosition() {
		return new Vector2(frontWheel.getX(), frontWheel.getY());
	}

	public Vector2 getRearPosition() {
		return new Vector2(rearWheel.getX(), rearWheel.getY());
	}

	/**
	 * The polygon is built once, two units smaller than the sprite each way and rotating about its
	 * centre. Later calls only move and rotate that same instance, so callers share one object
	 * that every call changes. The sin and cos terms shift it one unit in a direction set by the
	 * rotation.
	 */
	public Polygon getBounds() {
		if (bounds == null) {
			bounds = new Polygon(new float[] { 0, 0, getWidth() - 2, 0, getWidth() - 2, getHeight() - 2, 0,
					getHeight() - 2 });
			bounds.setOrigin(getWidth() * 0.5f, getHeight() * 0.5f);
		}

		bounds.setPosition(getX() + MathUtils.sin(getRotation() * MathUtils.degreesToRadians),
				getY() + MathUtils.cos(getRotation() * MathUtils.degreesToRadians));
		bounds.setRotation(getRotation());
		return bounds;
	}

	public int getKind() {
		return kind;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Puts both wheels on the road of the given track piece.
	 * 
	 * @param piece the track piece under the train
	 * @return false if there is no piece, true otherwise
	 */
	public boolean assignSegment(TrackPiece piece) {
		if (piece == null)
			return false;
		frontWheel.trackId = piece.getRoadId();
		frontWheel.direction = direction;
		rearWheel.trackId = piece.getRoadId();
		rearWheel.direction = direction;

		return true;
	}

	/**
	 * Refreshes the bounds before testing the point against the rotated polygon.
	 */
	public boolean containsPoint(float x, float y) {
		getBounds();
		return bounds.contains(x, y);
	}

	/**
	 * Places the sprite so its centre is the midpoint of the two wheels, and rotates it to the
	 * wheel line plus angle. With the front wheel at (100,50) and the rear at (180,50), xdiff is
	 * 80, the centre x is 140 and a is 0. With the wheels swapped, xdiff is -80 and a becomes 180.
	 */
	protected void updateTransform() {
		
		float xdiff = rearWheel.getX() - frontWheel.getX();
		float ydiff = rearWheel.getY() - frontWheel.getY();
		baseX = frontWheel.getX() + xdiff * 0.5f - halfWidth;
		baseY = frontWheel.getY() + ydiff * 0.5f - halfHeight;
		setPosition(baseX, baseY);
		
		// angle between the wheels in degrees
		float a = (float) (Math.atan(ydiff / xdiff)) * 57.295776f;
		
		// map to the full circle
		if ((xdiff < 0 && ydiff > 0) || (xdiff < 0 && ydiff <= 0))
			a += 180;
		else if (xdiff > 0 && ydiff < 0)
			a += 360;
		
		// set rotation
		setRotation(angle + a);
		
		// shadow offset
		if (shadow != null) {
			// The shadow offset grows with scale: none at 0.75 and (40, -25) at full size, so the
			// shadow drifts away as the train grows.
			float scale = getScaleX() - 0.75f;
			shadow.setPosition(baseX + (160f * scale), baseY - (scale * 100f));
			shadow.setRotation(a + angle);
		}
		
		updateTrail();
		
	}

	/**
	 * Must be called before the train can move. It stores the builder that act reuses after each
	 * turn, and only a successful drawEndpoints sets speed.
	 */
	public void start(RouteBuilder placementValidator) {
		this.placementValidator = placementValidator;
		if (placementValidator.drawEndpoints(route, this)) {
			frontWheel.trackId = 0;
			rearWheel.trackId = 0;
			speed = 2.0f;
		}
	}

	/**
	 * Moves both wheels one step along the route.
	 */
	protected void advanceWheels() {

		// move wheels along the rails

		if (rearWheel.trackId < route.size()) {
			// A zero direction means the wheel has reached point trackId, so it snaps there and
			// aims at the next point. Otherwise it steps by the route direction times the
			// direction sign times speed.
			Vector2 v = route.getDirection(rearWheel.getX(), rearWheel.getY(), rearWheel.trackId);
			if (v.x == 0 && v.y == 0) {
				Vector2 p = route.get(rearWheel.trackId);
				rearWheel.setX(p.x);
				rearWheel.setY(p.y);
				rearWheel.trackId++;


			} else {
				rearWheel.setX(rearWheel.getX()+v.x * direction * speed);
				rearWheel.setY(rearWheel.getY()+v.y * direction * speed);
			}

		}

		// The front wheel follows the same rule on its own, so the two wheels can sit on different
		// route indices.
		if (frontWheel.trackId < route.size()) {
			Vector2 v = route.getDirection(frontWheel.getX(), frontWheel.getY(), frontWheel.trackId);
			if (v.x == 0 && v.y == 0) {
				Vector2 p = route.get(frontWheel.trackId);
				frontWheel.setX(p.x);
				frontWheel.setY(p.y);
				frontWheel.trackId++;


			} else {
				frontWheel.setX(frontWheel.getX()+v.x * direction * speed);
				frontWheel.setY(frontWheel.getY()+v.y * direction * speed);
			}

		}
		
		// The sprite's position and rotation follow the new wheel positions.
		updateTransform();
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// The trail is switched with visibility, so hiding the train also hides its light.
		if(trail != null)
			trail.setActive(visible);
	}
	
}
