/*
 * Models one piece of track as a stage actor whose position and angle come from two end cursors
 * that travel along tiles. On the game board, updatePhysics moves the live ends (left, right)
 * through leftPort/rightPort with advance and findNeighborAt, and updateTransform then centres and
 * rotates the actor between them. updateConnection runs the same step on the saved copies (left2,
 * right2) and, when both ends land on tiles, clears left.dirty so the next updatePhysics adopts
 * that result. Pieces join prev/next chains through linkTo, which uses reusable ghost runs to
 * decide whether the other chain must be reversed. After markPendingRemoval, which needs
 * createPhysicsBody to have run because it pushes the Box2D body, act makes the actor follow that
 * body.
 */
package au.syvedor.traintracks2.entities;

import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.editor.MapEditor;
import au.syvedor.traintracks2.ui.ButtonFactory;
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
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.io.File;
import java.util.ArrayList;

public abstract class TrackPiece extends DepthActor {

	protected float posX, posY;
	private int yy;
	private int xx;
	/**
	 * Set only by checkOverlap while tracking the nearest piece; the connects* helpers and
	 * classifyConnection read it and treat null as no relation.
	 */
	public TrackPiece blocker;
	private int kind;
	protected Body body;
	protected TrackPiece prev;
	protected TrackPiece next;
	/**
	 * Tiles the live ends currently sit on; updatePhysics replaces them with the neighbouring
	 * tiles found after each advance.
	 */
	protected au.syvedor.traintracks2.track2.TrackPiece leftPort;
	protected au.syvedor.traintracks2.track2.TrackPiece rightPort;
	/**
	 * Tiles found for the saved ends by updateConnection; updatePhysics copies them into the ports
	 * when left.dirty is false.
	 */
	protected au.syvedor.traintracks2.track2.TrackPiece leftFlip;
	protected au.syvedor.traintracks2.track2.TrackPiece rightFlip;
	public boolean highlighted = false;
	private ShaderProgram shader = null;
	public boolean marked = false;
	public boolean animating = false;
	/**
	 * Created on first use by showGhost or previewRotation and reused afterwards, so each call
	 * refreshes its state with copyStateFrom.
	 */
	public JunctionTile ghost = null;
	/**
	 * Threshold for checkOverlap's nearest test; squared distances are never negative, so at its
	 * starting value of 0 no blocker is recorded until a caller raises it.
	 */
	public float nearestDistance = 0f;
	/**
	 * Squared distance from the leading end to the blocker's centre, written by distanceTo;
	 * classifyConnection compares it with 3600, which is 60 units squared.
	 */
	public float spacing = 0f;
	/**
	 * Midpoint between the two ends, kept up to date by updateTransform and read by other pieces
	 * in distanceTo.
	 */
	protected float pivotX = 0f, pivotY = 0f;
	protected int steps = 0;
	private Vector2 force = new Vector2(0, 0);
	public au.syvedor.traintracks2.ui.GameScreen board;
	private int typeId;
	protected String name;
	protected TextureRegion texture;
	/**
	 * Half the texture size; used as the rotation origin, for centring between ends, for the
	 * physics box and to turn the body centre back into a corner position.
	 */
	private float bw, bh;
	/**
	 * Editor drag state: touch offset, current drag point and the position at touch-down, all in
	 * the same rotated frame.
	 */
	private Vector2 drag;
	private Vector2 dragStart;
	private Vector2 off;
	protected boolean rotating;
	/**
	 * Reusable vectors; scratch is also the object getEndTrackIds returns, so that result changes
	 * whenever rotateAround runs or getEndTrackIds is called again.
	 */
	private Vector2 scratch;
	private Vector2 scratch2;
	private Vector2 scratch3;
	/**
	 * Live end cursors; their positions decide where the actor is placed and which way it faces.
	 */
	protected TrackCursor left;
	protected TrackCursor right;
	/**
	 * Box the size of one end cursor, built only on the game board and moved onto each end by
	 * overlapsExtended.
	 */
	private Polygon bounds;
	/**
	 * Saved copies of the ends: the starting point for rotateAround and the trial cursors advanced
	 * by updateConnection.
	 */
	protected TrackCursor left2;
	protected TrackCursor right2;
	protected int phase;
	/**
	 * Sign applied to each step of movement; linkTo flips it across a whole chain when two ghosts
	 * collide.
	 */
	public int direction;
	protected float speed;
	/**
	 * Travel direction of 1 or -1; -1 makes distanceTo lead with the left end, and the movement
	 * step is multiplied by it.
	 */
	protected int mpt;
	/**
	 * Angle offset added to the angle derived from the ends, so the texture faces correctly when
	 * the ends were swapped at construction.
	 */
	public float normalRotation;
	private Polygon poly;

	public TrackPiece(au.syvedor.traintracks2.ui.GameScreen board, int typeId, float startX, float startY, TextureRegion tex,
					  String trackName, float rotation) {

		this.board = board;
		this.typeId = typeId;
		name = trackName;
		texture = tex;

		// With a 100 by 20 region this gives 50 and 10, which become the origin so rotation turns
		// about the centre.
		bw = texture.getRegionWidth() * 0.5f;
		bh = texture.getRegionHeight() * 0.5f;

		setWidth(texture.getRegionWidth());
		setHeight(texture.getRegionHeight());
		setPosition(startX, startY);
		setOrigin(bw, bh);
		setRotation(rotation);
		setZIndex(3);
		assignKind(trackName);

		drag = new Vector2(0, 0);
		dragStart = new Vector2(0, 0);
		off = new Vector2(0, 0);

		rotating = false;
		scratch = new Vector2(0, 0);
		scratch2 = new Vector2(0, 0);
		scratch3 = new Vector2(0, 0);

		// both ends start on the horizontal centre line before being rotated
		float px = startX + texture.getRegionWidth() * 0.01f;
		// Ends sit 1% in from each side on the centre line: at startX 0 with width 100, left x is
		// 1 and right x is 99.
		left = new TrackCursor(px, startY + bh, 1, 1, 0f, this.typeId);
		float right1 = startX + texture.getRegionWidth() * 0.99f;
		right = new TrackCursor(right1, startY + bh, 1, 1, 0f, this.typeId);

		// Map editor pieces only get drag and tap handling and return before the movement state,
		// polygons and shader below are created.
		if (board instanceof MapEditor) {
			TrackPiece finalThis = this;
			addListener(new InputListener() {

				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

					// Returning false in modes 5 and 1 declines the touch, so this listener gets
					// no drag or touchUp for that gesture.
					int mac = ((MapEditor) finalThis.board).getMode();
					if (mac == 5 || mac == 1) {
						return false;
					}
					MessageManager.getInstance().dispatchMessage(33);

					// The touch point is turned by the actor's rotation so it matches the drag
					// point, which is turned the same way.
					off.x = x;
					off.y = y;
					TmxMapIo.rotatePoint(off, 0, 0, getRotation() * MathUtils.degreesToRadians);
					dragStart.x = getX();
					dragStart.y = getY();
					return true;
				}

				@Override
				public void touchDragged(InputEvent event, float x, float y, int pointer) {
					drag.x = x;
					drag.y = y;
					TmxMapIo.rotatePoint(drag, 0, 0, getRotation() * MathUtils.degreesToRadians);
					float gg = getX() + drag.x - off.x;
					float jj = getY() + drag.y - off.y;

					// Position before the move, kept so a blocked placement can be undone.
					Vector2 v2 = new Vector2(finalThis.getX(), finalThis.getY());
					// Pieces at 0 or 180 degrees slide only horizontally; any other angle slides
					// only vertically.
					if (getRotation() != 0f && getRotation() != 180f) {
						// only change one axis
						setPosition(getX(), jj);

					} else {
						setPosition(gg, getY());

					}

					// revert the move if it is not allowed
					if (((MapEditor) finalThis.board).isJointPlacementBlocked(finalThis)) {
						setPosition(v2.x, v2.y);
					}

					((MapEditor) finalThis.board).alignToNeighbor(finalThis);
					((MapEditor) finalThis.board).updateZIndex(finalThis);
				}

				// Counts as a tap when the piece moved less than 5 units on both axes since
				// touch-down; the piece then turns by 180, so 270 becomes 90.
				@Override
				public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
					// a tap without dragging flips the piece around
					if (Math.abs(Math.abs(dragStart.x) - Math.abs(getX())) < 5 && Math.abs(Math.abs(dragStart.y) - Math.abs(getY())) < 5) {

						float rot = getRotation() + 180;
						if (rot >= 360) rot -= 360;
						setRotation(rot);
					}
				}
			});

			// upright pieces get their ends rotated about the centre
			if (rotation == 90 || rotation == 270 || rotation == -90) {

				// Both ends are turned a quarter turn about the centre and then swapped, so the
				// turned left end becomes the right end.
				Vector2[] v = new Vector2[2];
				float[] pivot = new float[]{(startX + bw), (bh + startY)};

				float sx = left.getX(), sy = left.getY();
				v[0] = new Vector2(sx, sy);
				TmxMapIo.rotatePoint(v[0], pivot[0], pivot[1], MathUtils.PI / 2f);
				sx = right.getX();
				sy = right.getY();
				v[1] = new Vector2(sx, sy);
				TmxMapIo.rotatePoint(v[1], pivot[0], pivot[1], MathUtils.PI / 2f);
				right.setPosition(v[0].x, v[0].y);
				left.setPosition(v[1].x, v[1].y);
			}

			// Skips the game board setup that follows.
			return;
		}

		// On the game board a click is ignored while animating; in mode 1 a stopped piece
		// highlights its link to prev, mode 2 hands the piece to the board, and any other mode
		// toggles rotating.
		addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {

				if (animating) return;

				if (((GameScreen) TrackPiece.this.board).getMode() == 1) {
					if (speed == 0) highlightPrev();
				} else if (((GameScreen) TrackPiece.this.board).getMode() == 2) {
					returnToBoard();
				} else
					toggleRotating();
			}

		});

		float[] vertices =
			new float[]{0, 0, left.width, 0, left.width, left.height, 0, left.height};

		bounds = new Polygon(vertices);
		float x1 = left.getX();
		float y1 = left.getY();
		// Saved ends start equal to the live ends.
		left2 = new TrackCursor(x1, y1, 1, 1, 0f, this.typeId);
		x1 = right.getX();
		y1 = right.getY();
		right2 = new TrackCursor(x1, y1, 1, 1, 0f, this.typeId);

		phase = 1;
		direction = 1;
		speed = 0;
		mpt = 1;

		// Upright pieces have their ends turned and swapped so updateTransform derives the
		// vertical angle from them; only 90 also gets a 180 offset, while 270 and -90 keep an
		// offset of 0.
		if (rotation != 90 && rotation != 270 && rotation != -90) {
			normalRotation = rotation;
		} else {
			// upright pieces get their ends rotated about the centre
			Vector2[] v = new Vector2[2];
			float[] pivot = new float[]{(startX + bw), (bh + startY)};

			float sx = left.getX(), sy = left.getY();
			v[0] = new Vector2(sx, sy);
			TmxMapIo.rotatePoint(v[0], pivot[0], pivot[1], MathUtils.PI / 2f);
			sx = right.getX();
			sy = right.getY();
			v[1] = new Vector2(sx, sy);
			TmxMapIo.rotatePoint(v[1], pivot[0], pivot[1], MathUtils.PI / 2f);
			right.setPosition(v[0].x, v[0].y);
			left.setPosition(v[1].x, v[1].y);

			left2.copyFrom(left);
			right2.copyFrom(right);

			if (rotation == 90) {
				normalRotation = 180f;
			}
		}

		// Full-size hit box turning about its centre; getPolygon moves it onto the actor before
		// each test.
		float[] val = new float[]{0, 0, getWidth(), 0, getWidth(), getHeight(), 0, getHeight()};
		poly = new Polygon(val);
		poly.setOrigin(getWidth() * 0.5f, getHeight() * 0.5f);

		// Places and turns the actor from the ends now that they exist.
		updateTransform();

		scratch.set(0, 0);
		scratch2.set(0, 0);

		// Shader pair swapped in by draw while highlighted.
		String vertexShader = Gdx.files
			.internal("shaders" + File.separator + "overlap-vert.glsl")
			.readString();
		String fragmentShader = Gdx.files
			.internal("shaders" + File.separator + "overlap-frag.glsl")
			.readString();
		shader = new ShaderProgram(vertexShader, fragmentShader);
	}

	/**
	 * Builds a damped dynamic body at a world-space centre; the shape is disposed once attached,
	 * so each call needs a fresh FixtureDef from createFixtureDef.
	 */
	private Body createFixtureBody(World world, FixtureDef fix, float xx, float yy) {

		BodyDef bodyDef = new BodyDef();
		bodyDef.type = BodyDef.BodyType.DynamicBody;
		bodyDef.position.set(xx, yy);

		bodyDef.angularDamping = 5f;
		bodyDef.linearDamping = 2.5f;

		Body body = world.createBody(bodyDef);
		body.createFixture(fix);

		if (fix.shape != null) {
			fix.shape.dispose();
		}

		return body;
	}

	/**
	 * Links the given piece into this piece's chain on the prev (false) or next (true) side,
	 * reversing the existing chain on that side first if it is already taken.
	 */
	private void insertLink(TrackPiece piece, boolean b) {
		// Free side: just link. Taken side: swap prev and next on this piece and on every piece
		// reached along that side, then attach piece; this piece's old next ends up overwritten by
		// piece.
		if (!b && prev == null) {
			prev = piece;
		} else if (b && next == null) {
			next = piece;
		} else if (!b && prev != null) {
			// collect the prev chain, stopping at a loop
			ArrayList<TrackPiece> list = new ArrayList<>();
			list.add(this);
			TrackPiece ptr = prev;
			// The contains check stops the walk if the chain loops back on a piece already
			// collected.
			while (ptr != null && !list.contains(ptr)) {
				list.add(ptr);
				ptr = ptr.prev;
			}
			// Mirror links
			for (TrackPiece p : list) {
				TrackPiece swap = p.prev;
				p.prev = p.next;
				p.next = swap;
			}
			prev = piece;
		} else if (b && next != null) {
			// collect the next chain
			ArrayList<TrackPiece> list = new ArrayList<>();
			list.add(this);
			TrackPiece ptr = next;
			while (ptr != null && !list.contains(ptr)) {
				list.add(ptr);
				ptr = ptr.next;
			}
			// Mirror links
			for (TrackPiece p : list) {
				TrackPiece swap = p.prev;
				p.prev = p.next;
				p.next = swap;
			}
			next = piece;
		}
	}

	/**
	 * Returns true if this piece is connected to the given type but the blocker is not.
	 */
	private boolean connectsOnlyMine(int trackType) {
		// Uses the blocker recorded by checkOverlap; false when no blocker is set.
		return blocker != null
			&& !blocker.connectsTo(trackType)
			&&  connectsTo(trackType);
	}

	/**
	 * Returns true if both pieces are connected to this type.
	 */
	private boolean connectsBothPorts(int trackType) {
		return blocker != null
			&&  blocker.connectsTo(trackType)
			&&  connectsTo(trackType);
	}

	/**
	 * Returns true if the blocker is connected to this type (on its current or
	 * secondary ports) but this piece is not.
	 */
	private boolean connectsOnlyNeighbor(int trackType) {
		return blocker != null
			&& !connectsTo(trackType)
			&& (blocker.connectsTo(trackType) || blocker.connectsSecondary(trackType));
	}

	private FixtureDef createFixtureDef() {

		FixtureDef adef = new FixtureDef();

		adef.density = 1f;
		adef.friction = 0.1f;
		adef.restitution = 0.1f;

		// Because + binds tighter than |, the mask is 0x0001 | 0x000E, which is 0x000F.
		adef.filter.categoryBits = 0x0002;
		adef.filter.maskBits = 0x0001 | 0x0002 + 0x0004 + 0x0008;

		PolygonShape shape = new PolygonShape();
		// setAsBox takes half extents, so bw and bh give a box the size of the texture.
		shape.setAsBox(ButtonFactory.toWorldUnits(bw), ButtonFactory.toWorldUnits(bh));
		adef.shape = shape;

		return adef;
	}

	public TrackPiece getNext() {
		return next;
	}

	public int getGridCol() {
		return xx;
	}

	public TrackPiece getPrev() {
		return prev;
	}

	public int getGridRow() {
		return yy;
	}

	public float getSpeed() {
		return speed;
	}

	public int getKind() {
		return kind;
	}

	public String getTrackName() {
		return name;
	}

	/**
	 * Stops the piece and moves both ends sideways by the given offset.
	 */
	public void shiftAcross(float offset) {
		// Only exact multiples of 90 listed here move the ends; any other whole-degree angle
		// leaves them alone, though the transform is still refreshed.
		setSpeed(0f);
		int angle = (int) getRotation();
		switch (angle) {
			case -180:
			case 0:
			case 180:
			case 360:
				// Horizontal pieces move sideways along y and vertical ones along x, and the saved
				// ends follow so the next update does not undo the shift.
				left.y += offset;
				left2.copyFrom(left);
				right.y += offset;
				right2.copyFrom(right);
				break;
			case -90:
			case 90:
			case 270:
				left.x += offset;
				left2.copyFrom(left);
				right.x += offset;
				right2.copyFrom(right);
				break;
		}
		updateTransform();
	}

	/**
	 * Stops the piece and moves both ends sideways by the given offset.
	 */
	public void slideAcross(float offset) {
		// Same as shiftAcross except it stops through setSpeedOnly.
		setSpeedOnly(0f);
		int angle = (int) getRotation();
		switch (angle) {
			case -180:
			case 0:
			case 180:
			case 360:
				left.y += offset;
				left2.copyFrom(left);
				right.y += offset;
				right2.copyFrom(right);
				break;
			case -90:
			case 90:
			case 270:
				left.x += offset;
				left2.copyFrom(left);
				right.x += offset;
				right2.copyFrom(right);
				break;
		}
		updateTransform();
	}

	public boolean touchesId(int id) {
		// Compares the tile ids stored on the end cursors, not the port tiles.
		return left.trackId == id || right.trackId == id;
	}

	public boolean connectsTo(int trackId) {
		// Matches by tile type on either current port; null ports never match.
		return (leftPort != null && leftPort.getType() == trackId) || (rightPort != null && rightPort.getType() == trackId);
	}

	public boolean connectsToAny(int trackType) {
		return ((leftPort != null && leftPort.getType() == trackType)
			|| (rightPort != null && rightPort.getType() == trackType));
	}

	public boolean connectsSecondary(int trackId) {
		return (leftFlip != null && leftFlip.getType() == trackId) || (rightFlip != null && rightFlip.getType() == trackId);
	}

	public boolean setPorts(au.syvedor.traintracks2.track2.TrackPiece leftTile, au.syvedor.traintracks2.track2.TrackPiece rightTile) {
		// The left port is stored before any check, so a null left tile returns false with the
		// right side untouched, and a null right tile returns false after the left side is already
		// set.
		leftPort = leftTile;
		if (leftTile == null) {
			return false;
		}
		left.trackId = leftTile.getTrackId();
		left2.copyFrom(left);
		leftFlip = leftPort;

		rightPort = rightTile;
		if (rightTile == null) {
			return false;
		}
		right.trackId = rightTile.getTrackId();
		right2.copyFrom(right);
		rightFlip = rightPort;
		return true;
	}

	public void resetSteps() {
		steps = 0;
	}

	public boolean containsPoint(float x, float y) {
		// Refreshes poly's position and angle first.
		getPolygon();
		return poly.contains(x, y);
	}

	/**
	 * Rotates both ends from their saved positions about the anchor.
	 */
	public void rotateAround2(float rotation, Vector2 anchor) {
		// Angles above 180 drop by 180, so 270 acts as 90. The ends are rebuilt from the saved
		// copies, so repeated calls with a growing angle do not compound.
		if (rotation > 180) {
			rotation -= 180;
		}

		if (rotating) {
			MessageManager.getInstance().dispatchMessage(109);
		}

		scratch.set(left2.getX(), left2.getY());
		TmxMapIo.rotatePoint(scratch, anchor.x, anchor.y, rotation * MathUtils.degreesToRadians);
		this.left.x = scratch.x;
		this.left.y = scratch.y;
		scratch.set(right2.getX(), right2.getY());
		TmxMapIo.rotatePoint(scratch, anchor.x, anchor.y, rotation * MathUtils.degreesToRadians);
		this.right.x = scratch.x;
		this.right.y = scratch.y;

		updateTransform();
	}

	/**
	 * Rotates both ends from their saved positions about the anchor.
	 */
	public void rotateAround(float rotation, Vector2 anchor) {
		// Same steps as rotateAround2.
		if (rotation > 180) {
			rotation -= 180;
		}

		if (rotating) {
			MessageManager.getInstance().dispatchMessage(109);
		}

		scratch.set(left2.getX(), left2.getY());
		TmxMapIo.rotatePoint(scratch, anchor.x, anchor.y, (rotation) * MathUtils.degreesToRadians);
		this.left.x = scratch.x;
		this.left.y = scratch.y;
		scratch.set(right2.getX(), right2.getY());
		TmxMapIo.rotatePoint(scratch, anchor.x, anchor.y, (rotation) * MathUtils.degreesToRadians);
		this.right.x = scratch.x;
		this.right.y = scratch.y;

		updateTransform();
	}

	public boolean sameOrientation(TrackPiece trial) {

		// treat 0/180 and 90/270/-90 as the same orientation
		float rot = Math.abs(trial.getRotation()),
		rot2 = Math.abs(getRotation());

		if (rot == 180f) rot = 0f;
		if (rot2 == 180f) rot2 = 0f;

		if (rot2 == 270f) rot2 = 90f;
		if (rot == 270f) rot = 90f;

		if (rot == -90f) rot = 90f;
		if (rot2 == -90f) rot2 = 90f;

		return rot == rot2;
	}

	public void toggleRotating() {
		if (!rotating) {
			rotating = true;
		} else {
			stopRotating(true);
		}
	}

	@Override
	public void markPendingRemoval() {
		// The guard makes the push happen only once. The force points along rotation minus
		// normalRotation with size mpt times speed times 250: speed 2, mpt 1 at angle 0 gives
		// (500, 0).
		if (!pendingRemoval) {
			super.markPendingRemoval();

			float effective = mpt * speed;
			float dir = getRotation() - normalRotation;
			force.set(
				MathUtils.cosDeg(dir) * effective,
				effective * MathUtils.sinDeg(dir)
			).scl(250);

			body.applyForce(force, body.getWorldCenter(), true);
		}
	}

	/**
	 * Sets the same flag on the live and saved ends together.
	 */
	protected void setLocked(boolean secondary) {
		left.secondary = secondary;
		right.secondary = secondary;
		left2.secondary = secondary;
		right2.secondary = secondary;
	}

	@Override
	public void act(float delta) {
		// Until removal nothing here moves the piece; updatePhysics has to be called by other
		// code.
		if (pendingRemoval) updatePhysics();
	}

	public void setDirection(int move) {
		// Marks the ends dirty even when the direction is unchanged. On a real change, end signs
		// flip, cached tile ids reset to -1 and the saved ends are refreshed.
		left.dirty = true;
		if (mpt == move) return;

		if (left.sign != 0) left.sign = -left.sign;
		if (right.sign != 0) right.sign = -right.sign;
		left.trackId = -1;
		right.trackId = -1;

		left2.copyFrom(left);
		right2.copyFrom(right);

		mpt = move;
	}

	public void setFacing(int move) {
		// Same steps as setDirection.
		left.dirty = true;
		if (mpt == move) return;

		if (left.sign != 0) left.sign = -left.sign;
		if (right.sign != 0) right.sign = -right.sign;
		left.trackId = -1;
		right.trackId = -1;

		left2.copyFrom(left);
		right2.copyFrom(right);

		mpt = move;
	}

	/**
	 * Places and rotates the actor between the two ends (game board only).
	 */
	protected void updateTransform() {

		if (!(board instanceof GameScreen)) return;

		// Vector from the left end to the right end; the actor is centred on its midpoint.
		float w = right.getX() - left.getX();
		float h = right.getY() - left.getY();

		posX = left.getX() + w * 0.5f - bw;
		posY = left.getY() + h * 0.5f - bh;
		setPosition(posX, posY);

		pivotX = left.getX() + w * 0.5f;
		pivotY = left.getY() + h * 0.5f;

		final float angle = MathUtils.radiansToDegrees;
		// atan only covers -90 to 90, so the quadrant fix below maps the result into 0 to 360:
		// ends at (0,0) and (-10,10) give -45 plus 180, which is 135. With w at 0 the division
		// gives an infinite value, or NaN when h is also 0.
		float rotation = (float) Math.atan(h / w) * angle;
		// correct the angle for the quadrant of the ends
		if (w < 0 && h > 0 || w < 0 && h <= 0) {
			rotation += 180f;
		} else if (w > 0 && h < 0) {
			rotation += 360f;
		}

		setRotation(rotation + normalRotation);

		// The body sits at the actor centre in world units and takes the same angle.
		if (body != null) {

			float bodyX = ButtonFactory.toWorldUnits(getX() + getWidth() * 0.5f);
			float bodyY = ButtonFactory.toWorldUnits(getY() + getHeight() * 0.5f);

			body.setTransform(bodyX, bodyY, getRotation() * MathUtils.degreesToRadians);

		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		batch.setColor(this.getColor());
		// The overlap shader is used only while highlighted and reset to the default afterwards.
		if (highlighted)
			batch.setShader(shader);

		batch.draw(texture, this.getX(), this.getY(),
			this.getOriginX(),
			this.getOriginY(),
			this.getWidth(), this.getHeight(),
			this.getScaleX(), this.getScaleY(),
			this.getRotation());

		if (highlighted)
			batch.setShader(null);

	}

	public void setNext(TrackPiece o) {
		next = o;
	}

	protected void returnToBoard() {
		((GameScreen) board).startFollowing(this);
	}

	public void setGridPos(int q, int w) {
		xx = q;
		yy = w;
	}

	/**
	 * Runs the ghost copy of this piece for the given number of steps.
	 */
	public void showGhost(int multiplier, int stepCount, Color color) {

		// The ghost is created once and reused; copyStateFrom refreshes its state on every call.
		if (ghost == null) {
			// Editing the ghost never touches this piece's own state.
			ghost = new JunctionTile(board, getTypeId(), getX(), getY(), texture, "ghost", getRotation());
		}
		ghost.copyStateFrom(this);
		// Uses setDirection, which also flips the ghost's end signs; previewRotation sets mpt
		// directly instead.
		ghost.setDirection(multiplier);
		ghost.setSpeed(1f);
		for (int i = 0; i < stepCount; i++) {
			// A null pointer from a step is swallowed and the remaining steps still run.
			try {
				ghost.updatePhysics();
			} catch (NullPointerException e) {
				// the ghost ran off the track
			}
		}
	}

	public void setPrev(TrackPiece o) {
		prev = o;
	}

	/**
	 * Runs the ghost forward in the given direction and returns that direction,
	 * negated if the ghost then overlaps ptr, or -2 if the ghost gets stuck.
	 */
	public int previewRotation(TrackPiece ptr, int multiplier, boolean stopIfStuck) {

		if (ghost == null) {
			ghost = new JunctionTile(board, getTypeId(), getX(), getY(), texture, "ghost", getRotation());
		}
		ghost.copyStateFrom(this);
		ghost.mpt = multiplier;
		ghost.setSpeed(1f);
		float ghostX = ghost.getX(), ghostY = ghost.getY();

		int i = 0;
		try {
			// Runs at most 45 steps. With stopIfStuck, any step that leaves the ghost where it was
			// returns -2, as does a null pointer during a step.
			while (i < 45) {
				ghost.updatePhysics();

				if (stopIfStuck) {
					if (ghost.getX() != ghostX || ghost.getY() != ghostY) {
						ghostX = ghost.getX();
						ghostY = ghost.getY();
					} else return -2;
				}

				i++;
			}
		} catch (NullPointerException e) {
			return -2;
		}

		// Example: multiplier 1 with the ghost ending on ptr returns -1.
		if (ptr != null && ghost.overlaps(ptr)) {
			return multiplier * -1;
		}

		return multiplier;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
		left.dirty = true;
		// A zero speed leaves the stop flags as they were.
		if (speed != 0) {
			left.stop = false;
			right.stop = false;
		}
	}

	/**
	 * Advances the saved ends along their tiles and stores the tiles they reach.
	 * Returns true if both ends found a next tile.
	 */
	protected boolean updateConnection() {

		// Each axis step is mpt times speed times direction, negated when the right end lies below
		// or left of the left end: mpt 1, speed 2, direction 1 with right2.x under left2.x gives
		// lineX -2.
		float lineX = (right2.getX() < left2.getX() ? mpt * -speed : mpt * speed) * direction;
		float lineY = (right2.getY() < left2.getY() ? mpt * -speed : mpt * speed) * direction;

		if (leftPort != null && rightPort != null) {
			left2.stop = false;
			leftPort.advance(left2, lineX, lineY, speed);
			right2.stop = false;
			rightPort.advance(right2, lineX, lineY, speed);

			// If either saved end stopped, the live ends stay dirty and the trial is dropped.
			if (!right2.stop && !left2.stop) {
				leftFlip = leftPort.findNeighborAt(left2);
				rightFlip = rightPort.findNeighborAt(right2);

				if (leftFlip != null && rightFlip != null) {
					// Clearing dirty makes the next updatePhysics adopt left2, right2 and the flip
					// tiles instead of advancing again.
					left.dirty = false;
					boolean z = false;

					// pieces on rigid tiles are drawn above the others
					if (leftFlip.getType() != 17 && rightFlip.getType() != 17
						&& leftFlip.getType() != 22 && rightFlip.getType() != 22) {
						if (getZIndex() == 8) {
							setZIndex(3);
							z = true;
						}
					} else if (getZIndex() == 3) {
						setZIndex(8);
						z = true;
					}
					if (z) board.sortChildren();

					return true;
				}
				return false;
			}
			left.dirty = true;
		}
		return false;
	}

	public void setDirectionAndMove(int direction, float speed) {
		setDirection(direction);
		this.speed = speed;
		if (speed != 0) {
			left.stop = false;
			right.stop = false;
		}
	}

	public void clearHighlight() {
		highlighted = false;
	}

	public void setSpeedOnly(float speed) {
		this.speed = speed;
		left.dirty = true;
		if (speed != 0) {
			left.stop = false;
			right.stop = false;
		}
	}

	public boolean overlaps(TrackPiece subj) {
		return checkOverlap(subj, false);
	}

	protected void assignKind(String trackName) {

		// Names outside the two prefixes keep the previous kind; unlisted "rs" names get 3.
		if (trackName.startsWith("lo")) {

			switch (trackName) {
				case "lo0":
				case "lo4":
				case "lo11":
				case "lo15":
				case "lo23":

					kind = 1;
					break;
				default:
					kind = 0;
			}
		} else if (trackName.startsWith("rs")) {

			kind = 3;

			switch (trackName) {

				case "rs0":
				case "rs9":
				case "rs12":
				case "rs18":
				case "rs21":
				case "rs25":
				case "rs26":
				case "rs27":
				case "rs28":
				case "rs35":
					kind = 1;
					break;
				case "rs10":
				case "rs19":
				case "rs22":
				case "rs29":
				case "rs37":
				case "rs39":
					kind = 2;
					break;

			}

		}
	}

	/**
	 * Tests whether this piece overlaps another; optionally records the
	 * nearest piece seen so far as the blocker.
	 */
	public boolean checkOverlap(TrackPiece other, boolean trackNearest) {
		// Different depths never collide. With equal depth, two pieces both off depth 8 always go
		// on to the checks; otherwise they need the same orientation or a shared end tile id.
		if (other.getZIndex() != getZIndex()) {
			return false;
		}
		// pieces at depth 8 only collide when aligned or sharing a track id
		if (other.getZIndex() != 8 && getZIndex() != 8 || sameOrientation(other)
			|| other.touchesId(left.trackId) || other.touchesId(right.trackId)) {
			Vector2 ids = getEndTrackIds();
			Vector2 otherIds = other.getEndTrackIds();
			// The nearest piece is recorded before the tile-id test, so a piece can become the
			// blocker even when this returns false.
			if (trackNearest) {
				float d = distanceTo(other);
				if (d < nearestDistance) {
					nearestDistance = d;
					blocker = other;
				}
			}
			// Ends (3,4) and (5,6) share no id and return false; (3,4) and (4,7) go on to the
			// polygon test.
			if (ids != null && otherIds != null
				&& (ids.x != -1 || ids.y != -1) && (otherIds.y != -1 || otherIds.x != -1)
				&& ids.x != otherIds.x && ids.y != otherIds.y && ids.x != otherIds.y && ids.y != otherIds.x) {
				// both are on known tracks but share none
				return false;
			}
			getPolygon();
			return Intersector.overlapConvexPolygons(poly, other.getPolygon());
		}
		return false;
	}

	public void dispatchRotationBlocked() {
		if (rotating) {
			MessageManager.getInstance().dispatchMessage(109);
		}
	}

	public boolean overlapsPolygon(Polygon polygon) {
		getPolygon();
		return Intersector.overlapConvexPolygons(poly, polygon);
	}

	public void syncEnds() {
		left2.copyFrom(left);
		right2.copyFrom(right);
	}

	/**
	 * Returns true if a box at each end overlaps the polygon.
	 */
	public boolean overlapsBothEnds(Polygon polygon) {

		// Box the size of the left cursor, placed at each end in turn.
		float[] bbox = new float[8];

		bbox[0] = 0;
		bbox[1] = 0;
		bbox[2] = left.width;
		bbox[3] = 0;
		bbox[4] = left.width;
		bbox[5] = left.height;
		bbox[6] = 0;
		bbox[7] = left.height;

		Polygon p = new Polygon(bbox);
		p.setPosition(left.x, left.y);
		boolean s = Intersector.overlapConvexPolygons(p, polygon);
		p.setPosition(right.x, right.y);
		boolean e = Intersector.overlapConvexPolygons(p, polygon);

		// Both ends must touch; overlapsExtended needs only one.
		return s & e;
	}

	public void resyncEnds() {
		right2.copyFrom(right);
		left2.copyFrom(left);
	}

	/**
	 * Returns true if the box at either end overlaps the polygon.
	 */
	public boolean overlapsExtended(Polygon polygon) {

		// bounds exists only on the game board.
		bounds.setPosition(left.x, left.y);
		boolean a = Intersector.overlapConvexPolygons(bounds, polygon);

		bounds.setPosition(right.x, right.y);
		boolean b = Intersector.overlapConvexPolygons(bounds, polygon);

		return a | b;
	}

	/**
	 * Returns 0 when neither piece uses the track type, 1 when the pieces
	 * conflict there and 2 otherwise.
	 */
	public int classifyConnection(int w) {

		// Relies on blocker from checkOverlap and spacing from distanceTo; with no blocker every
		// helper is false and the result is 0.
		if (connectsOnlyNeighbor(w)) {

			if (left.bias != 2f && right.bias != 2f)
				return 1;
			else return 2;

		} else if (connectsOnlyMine(w)) {

			if (spacing < 3600)
				return 1;
			else return 2;

		} else if (connectsBothPorts(w)) {

			// Both branches that give 2 together cover every case where neither of this piece's
			// ends has bias 3, so this case returns 1 only when one of them does.
			if (left.bias == 0f && right.bias == 0f
			&& blocker.left.bias == 0f && blocker.right.bias == 0f) {
				return 2;
			} else if (!(left.bias == 3f || right.bias == 3f)) {
				return 2;
			} else return 1;
		}

		return 0;
	}

	/**
	 * Links this piece with another one, first matching the other chain's
	 * direction to this piece using ghost runs of both.
	 */
	public void linkTo(TrackPiece other) {

		// Both ghosts run with this piece's mpt; if they overlap, the other piece's chain heads
		// toward this one and is reversed.
		other.showGhost(mpt, 20, Color.BLUE);
		showGhost(mpt, 16, Color.YELLOW);

		boolean y = false, x = false;

		if (ghost.overlaps(other.ghost)) {
			other.direction *= -1;
			other.left.sign *= -1;
			other.right.sign *= -1;
			other.left2.sign *= -1;
			other.right2.sign *= -1;
			other.left.dirty = true;

			y = true;
			x = true;
		}

		// Every piece in the other chain takes its mpt and, when reversed, flips direction and all
		// end signs; the walk ends only at a null link, so it expects an acyclic chain.
		TrackPiece ptr = other.next;
		while (ptr != null) {
			ptr.mpt = other.mpt;
			if (y) ptr.direction = -ptr.direction;
			if (x) {
				ptr.left.sign *= -1;
				ptr.right.sign *= -1;
				ptr.left2.sign *= -1;
				ptr.right2.sign *= -1;
			}
			ptr = ptr.next;
		}
		ptr = other.prev;
		while (ptr != null) {
			ptr.mpt = other.mpt;
			if (y) ptr.direction = -ptr.direction;
			if (x) {
				ptr.left.sign *= -1;
				ptr.right.sign *= -1;
				ptr.left2.sign *= -1;
				ptr.right2.sign *= -1;
			}
			ptr = ptr.prev;
		}

		// Two loose pieces: this goes after the other when its left end is further left or higher,
		// otherwise before it.
		if (next == null && prev == null) {
			if (other.next == null && other.prev == null) {
				if (left.getX() < other.left.getX() || left.getY() > other.left.getY()) {
					prev = other;
					other.next = this;
				} else {
					next = other;
					other.prev = this;
				}
			} else {

				// Only this piece is loose, so it joins before the other when that one has a next,
				// otherwise after it.
				if (other.next != null) {
					next = other;
					other.prev = this;
				} else {
					prev = other;
					other.next = this;
				}
			}
		} else {
			// This piece fills its free side and the other attaches this on the matching side,
			// reversing its own chain if that side is taken; if both sides here are taken nothing
			// is linked.
			if (next == null) {
				next = other;
				other.insertLink(this, false);
			} else if (prev == null) {
				prev = other;
				other.insertLink(this, true);
			}
		}
	}

	/**
	 * Checks the tiles at both ends: 0 when nothing applies, 1 when a move is
	 * rejected, 2 when the tile state was set for the move.
	 */
	public int resolveConnections() {

		if (leftPort == null || rightPort == null) return 0;

		int decision1 = 0, decision2 = 0;

		// Each end: an unknown tile id or a non-directional type 1 or 2 tile makes no decision;
		// bias 1 on a directional tile or bias 2 on a non-directional one with more than one
		// occupant rejects; anything else updates the tile state and approves.
		if (((GameScreen) board).findTypeId(leftPort.getTrackId()) == -1) {

		} else if ((leftPort.getType() == 1 || leftPort.getType() == 2) && !leftPort.isDirectional()) {

		} else if (left.bias == 1.0f && leftPort.isDirectional() && leftPort.getOccupantCount() > 1) {
			decision1 = 1;
		} else if (left.bias == 2.0f && !leftPort.isDirectional() && leftPort.getOccupantCount() > 1) {
			decision1 = 1;
		} else {

			if (left.bias == 1.0f && leftPort.isDirectional())
				leftPort.onStateChanged(1);
			else if (left.bias == 2.0f && !leftPort.isDirectional())
				leftPort.onStateChanged(0);

			decision1 = 2;
		}

		// The right end is skipped once the left end rejects, so its tile state stays unchanged.
		if (((GameScreen) board).findTypeId(rightPort.getTrackId()) == -1) {

		} else if (decision1 == 1) {

		} else if ((rightPort.getType() == 1 || rightPort.getType() == 2) && !rightPort.isDirectional()) {

		} else if (right.bias == 1.0f && rightPort.isDirectional() && rightPort.getOccupantCount() > 1) {
			decision2 = 1;
		} else if (right.bias == 2.0f && !rightPort.isDirectional() && rightPort.getOccupantCount() > 1) {
			decision2 = 1;
		} else {
			if (right.bias == 1.0f && rightPort.isDirectional())
				rightPort.onStateChanged(1);
			else if (right.bias == 2.0f && !rightPort.isDirectional())
				rightPort.onStateChanged(0);

			decision2 = 2;
		}

		// Reject beats approve: if the left end approves and changes its tile but the right end
		// rejects, the result is still 1.
		if (decision1 == 1 || decision2 == 1) {
			return 1;
		} else if (decision1 == 2 || decision2 == 2) {
			return 2;
		} else {
			return 0;
		}
	}

	public void createPhysicsBody(World world) {
		body = createFixtureBody(world, createFixtureDef(),
			ButtonFactory.toWorldUnits(getX() + getWidth() * 0.5f),
			ButtonFactory.toWorldUnits(getY() + getHeight() * 0.5f));
		// Sets the angle here because createFixtureBody places the body without one.
		body.setTransform(body.getPosition(), getRotation() * MathUtils.degreesToRadians);
		// Lets physics callbacks get back to this piece from the body.
		body.setUserData(this);
	}

	public void stopRotating(boolean sideEffects) {
		rotating = false;
	}

	protected void highlightPrev() {

		if (prev != null) {
			highlighted = true;
			prev.highlighted = true;
			// Payload joins the two type ids, such as "5_3" for ids 5 and 3.
			MessageManager.getInstance().dispatchMessage(104, this.getTypeId() + "_" + prev.getTypeId());
		} else {
			((GameScreen) board).resetToIdle();
		}
	}

	/**
	 * Follows the physics body once removed; otherwise moves both ends along
	 * their tiles, or restores the saved ends when the last move was not applied.
	 */
	public void updatePhysics() {

		// After removal the actor follows the body, whose position is its centre, so the half size
		// is subtracted.
		if (pendingRemoval) {
			setPosition(ButtonFactory.toPixels(body.getPosition().x) - bw,
				ButtonFactory.toPixels(body.getPosition().y) - bh);
			setRotation(body.getAngle() * MathUtils.radiansToDegrees);

			return;
		}

		float lineX, lineY;
		boolean b = false;

		if (left.dirty) {
			// Without both ports the piece stays dirty and does not move.
			if (leftPort == null || rightPort == null) {
				left.dirty = true;

				return;
			}

			lineX = (right.getX() < left.getX() ? mpt * -speed : mpt * speed) * direction;
			lineY = (right.getY() < left.getY() ? mpt * -speed : mpt * speed) * direction;
			leftPort.advance(left, lineX, lineY, speed);
			rightPort.advance(right, lineX, lineY, speed);
			// A port can come back null; later calls then return early until setPorts is called
			// again.
			leftPort = leftPort.findNeighborAt(left);

			rightPort = rightPort.findNeighborAt(right);

			// pieces on rigid tiles are drawn above the others
			if ((leftPort != null && (leftPort.getType() == 17 || leftPort.getType() == 22)) ||
			(rightPort != null && (rightPort.getType() == 17 || rightPort.getType() == 22))) {
				if (getZIndex() == 3) {
					setZIndex(8);
					b = true;
				}
			} else {
				if (getZIndex() == 8) {
					setZIndex(3);
					b = true;
				}
			}
			if (b) board.sortChildren();

			// The saved ends follow the live ones, so updateConnection and rotateAround start from
			// here.
			left2.copyFrom(left);
			right2.copyFrom(right);

		} else {

			// Adopts the trial result from updateConnection and marks dirty again, so the
			// following call advances normally.
			leftPort = leftFlip;
			left.copyFrom(left2);
			left.dirty = true;

			rightPort = rightFlip;
			right.copyFrom(right2);
		}

		updateTransform();
	}

	public Vector2 getLeftPosition() {
		// A new vector each call, so callers may keep it.
		return new Vector2(left.getX(), left.getY());
	}

	public Vector2 getRightPosition() {
		return new Vector2(right.getX(), right.getY());
	}

	public Polygon getPolygon() {
		// The constructor creates poly on the game board, so this smaller box is built only for
		// editor pieces.
		if (poly == null) {
			poly = new Polygon(new float[]{0, 0, getWidth() - 2, 0, getWidth() - 2, getHeight() - 2,
				0, getHeight() - 2});
			poly.setOrigin(getWidth() * 0.5f, getHeight() * 0.5f);
		}
		// Placed one unit ahead along the facing direction, then turned about its centre.
		poly.setPosition(getX() + MathUtils.cos(getRotation() * MathUtils.degreesToRadians),
			getY() + MathUtils.sin(getRotation() * MathUtils.degreesToRadians));
		poly.setRotation(getRotation());
		return poly;
	}

	/**
	 * Returns the track ids of the left and right ends as x and y.
	 */
	public Vector2 getEndTrackIds() {
		if (left != null && right != null) {
			// Returns the shared scratch vector, so callers must read it before calling again on
			// the same piece.
			return scratch.set(left.trackId, right.trackId);
		}
		return null;
	}

	public int getMarker() {
		return mpt;
	}

	public int getTypeId() {
		return typeId;
	}

	/**
	 * Returns the smallest squared distance from the leading end to either end
	 * of the other piece (at most 10001) and stores the distance to its centre
	 * in spacing.
	 */
	public float distanceTo(TrackPiece other) {

		scratch3.set(right.getX(), right.getY());
		// The leading end is right unless mpt is -1.
		if (mpt == -1) {
			// moving backwards leads with the left end
			scratch3.set(left.getX(), left.getY());
		}

		// Caps the result: when both ends of the other piece are more than 10001 squared units
		// away, about 100 units, 10001 is returned.
		float best = 10001;
		final float cx = scratch3.x, cy = scratch3.y;
		float a = TmxMapIo.squaredDistance(cx, cy, other.left.getX(), other.left.getY());
		if (a < best) best = a;
		float b = TmxMapIo.squaredDistance(cx, cy, other.right.getX(), other.right.getY());
		if (b < best) {
			best = b;
		}
		spacing = TmxMapIo.squaredDistance(cx, cy, other.pivotX, other.pivotY);

		return best;
	}

	public abstract int getSubtype();

	@Override
	public int getPriority() {
		// Every track piece reports priority 0.
		return 0;
	}
}
