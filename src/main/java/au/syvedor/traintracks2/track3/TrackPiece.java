package au.syvedor.traintracks2.track3;

import au.syvedor.traintracks2.editor.MapEditor;
import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.sprites.OverlaySprite;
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

@SuppressWarnings("unused")
public abstract class TrackPiece extends DepthActor {
	/** Shader used to highlight this piece while it is being rotated. */
	private ShaderProgram highlightShader = null;

	/**
	 * Used to highlight if this piece is overlapping another piece.
	 */
	private ShaderProgram overlapShader = null;

	/** Number of times this piece overlaps another piece. */
	private int overlapCount = 0;

	/** Bounding box around this piece. This is reused and adjusted as needed. */
	protected Polygon bounds;

	public int selectedIndex = -1;

	/** If defined, this is the level this piece is on. */
	protected GameScreen level;

	/** Track piece id. */
	private final int roadId;

	public float sortKey;

	/** Key naming the type of this piece. */
	protected String type;

	/** The texture. */
	protected TextureRegion texture;

	/* ------------------------------------------------------------------------ */
	/* Editor support section. */

	/** If defined, use this overlay sprite as the rotation guide. */
	private OverlaySprite rotator;

	/** Used to compute positions on the rotator. */
	private Vector2 rotatorPosition;

	/**
	 * State of the current touch. -1 no touch, 0 pressed, 1 rotating, 2 moved.
	 */
	private int dragState;

	/** Initial start position for the drag state. */
	private Vector2 touchStart;

	/** Current position for a drag state. */
	private Vector2 touchCurrent;

	/** Time the current touch has been held. */
	private float holdTime;

	/* ------------------------------------------------------------------------ */

	protected Vector2 inset;

	protected TrackPiece prevTrack;

	protected TrackPiece nextTrack;

	protected TrackPiece prevTrack2;

	protected TrackPiece nextTrack2;

	/**
	 * Create a new trackPiece
	 * 
	 * @param level           level this actor resides on.
	 * @param id              track piece id.
	 * @param x               left side of this actor
	 * @param y               bottom side of this actor
	 * @param texture         texture to draw
	 * @param key             type of this piece
	 * @param rotationDegrees initial rotation in degrees
	 */
	public TrackPiece(GameScreen level, int id, float x, float y, TextureRegion texture, String key,
			float rotationDegrees) {
		this.level = level;
		this.roadId = id;
		type = key;
		this.texture = texture;
		setWidth(texture.getRegionWidth());
		setHeight(texture.getRegionHeight());
		setPosition(x, y);

		// Rotate about the bottom-left corner.
		setOrigin(0, 0);
		setRotation(rotationDegrees);
		setZIndex(1);

		/* Only pieces inside the editor can be dragged and rotated. */
		if (this.level instanceof MapEditor) {
			// Drag state starts at -1 so a piece is idle until a press lands on it.
			dragState = -1;
			touchStart = new Vector2(0, 0);
			touchCurrent = new Vector2(0, 0);
			rotatorPosition = new Vector2(0, 0);

			/* Rotation guide shown while rotating. */
			rotator = new OverlaySprite(0, 0, GameManager.getInstance().getRegion("rotator"));
			// The rotator is a separate actor on the level, so it keeps its own position and must
			// be moved along with this piece.
			this.level.addActor(rotator);

			loadShaders();

			// Editor pieces shrink their bounds by one unit on each side, so pieces that only
			// touch at an edge are not counted as overlapping.
			inset = new Vector2(1, 1);

			/* Listen for the rotation starting. */
			addListener(new InputListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					int mode = ((MapEditor) TrackPiece.this.level).getMode();
					// In these editor modes the touch is declined, so it can reach other actors.
					if (mode == 5 || mode == 10 || mode == 1) {
						return false;
					}

					// A blocked piece takes the touch without starting a drag.
					if (isBlockedByLevel()) {
						// Taking the touch without setting a drag state means later drag events do
						// nothing. Touch up still snaps the rotation and resolves switches.
						return true;
					}

					touchStart.x = x;
					touchStart.y = y;

					/* Transform by the current rotation to find true touch point. */
					TmxMapIo.rotatePoint(touchStart, 0, 0, getRotation() * com.badlogic.gdx.math.MathUtils.degreesToRadians);

					if (containsPoint(getX() + touchStart.x, getY() + touchStart.y)) {
						MessageManager.getInstance().dispatchMessage(33);
						// State 0 lets act() count the hold time until it switches to rotating.
						dragState = 0;
						holdTime = 0f;
						return true;
					} else {
						return false;
					}
				}

				@Override
				public void touchDragged(InputEvent event, float x, float y, int pointer) {
					touchCurrent.x = x;
					touchCurrent.y = y;
					/* Transform by the current rotation to find true touch point. */
					TmxMapIo.rotatePoint(touchCurrent, 0, 0, getRotation() * com.badlogic.gdx.math.MathUtils.degreesToRadians);

					// touchStart stays at the press point, so the piece points along the line from
					// the press to the current touch.
					if (dragState == 1) {
						/* Point the piece towards the touch. */
						setRotation(MathUtils.atan2(touchCurrent.y - touchStart.y, touchCurrent.x - touchStart.x)
								* 57.295776f);

						/* Rotate about the midpoint of a track piece. */
						Vector2 rp = computeRotatorPosition();
						rotator.setPosition(rp.x, rp.y);
						rotator.setRotation(getRotation());
					} else if (dragState == 0 || dragState == 2) {
						float newX = getX() + touchCurrent.x - touchStart.x;
						float newY = getY() + touchCurrent.y - touchStart.y;

						/* Snap newX and newY to a 32x32 grid */
						newX = MathUtils.round(newX / 32f) * 32f;
						newY = MathUtils.round(newY / 32f) * 32f;

						/* If the position actually changed, mark the piece as moved. */
						float old_x = getX();
						float old_y = getY();
						if (newX != old_x || newY != old_y) {
							dragState = 2;
						}

						setPosition(newX, newY);

					}
				}

				@Override
				public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
					/* Drag state of 1 is when the rotator was visible. */
					if (dragState == 1) {
						MessageManager.getInstance().dispatchMessage(32);
					}

					/* Drop is complete. */
					dragState = -1;
					rotator.setVisible(false);
					// The rotation snaps to the nearest right angle. Example: 134° gives 90°, and
					// 136° gives 180°.
					setRotation(MathUtils.round(getRotation() / 90f) * 90);

					/*
					 * If this actor is part of a level, then resolve it's current state.
					 */
					GameScreen currentLevel = TrackPiece.this.level;
					if (currentLevel != null) {
						((MapEditor) currentLevel).markRunwayOverlaps();
					}
				}
			});
		} else {
			inset = new Vector2(0, 0);
		}

		prevTrack = null;
		nextTrack = null;
		prevTrack2 = null;
		nextTrack2 = null;
	}

	/**
	 * Compute the final position of the rotator graphic based on the current
	 * position and
	 * current rotation.
	 *
	 * @return Vector2 position for the rotator graphic.
	 */
	private Vector2 computeRotatorPosition() {
		/* Attach the image below center. */
		rotatorPosition.set(getX() + (getWidth() * 0.5f),
				(getY() + (getHeight() * 0.5f)) - ((float) rotator.getHeight() * 0.5f));
		// The point is rotated about the piece's origin corner, so the rotator follows the piece's
		// rotation. The returned vector is shared and overwritten on the next call.
		TmxMapIo.rotatePoint(rotatorPosition, getX(), getY(), getRotation() * com.badlogic.gdx.math.MathUtils.degreesToRadians);

		return rotatorPosition;
	}

	@Override
	public void act(float delta) {
		super.act(delta);

		/*
		 * If a drag state is active track how long the mouse has been down if this is
		 * the editor
		 */
		if (dragState == 0) {
			if (level instanceof MapEditor) {
				holdTime += delta;

				if (holdTime > ((MapEditor) level).zoom) {
					/* A piece of track that can be connected has a rotator. */
					if (isConnectable()) {
						MessageManager.getInstance().dispatchMessage(26,
								"Rotate - slide your finger to the arrows to rotate.");
						MessageManager.getInstance().dispatchMessage(31);
						dragState = 1;

						/* Rotate about the midpoint of a track piece. */
						Vector2 rp = computeRotatorPosition();
						rotator.setPosition(rp.x, rp.y);
						rotator.setRotation(getRotation());
						rotator.setVisible(true);
					}
				}
			}
		}

	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		/*
		 * If we are drawing inside the level editor, use a shader to highlight the
		 * selected
		 * object.
		 */
		if (level instanceof MapEditor) {
			// The rotation highlight takes precedence over the overlap highlight.
			if (dragState == 1) {
				if (highlightShader != null) {
					batch.setShader(highlightShader);
					batch.setColor(getColor());
					batch.draw(texture, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(),
							getScaleX(),
							getScaleY(), getRotation());
					batch.setShader(null);
				} else {
					batch.setColor(Color.BLUE);
					batch.draw(texture, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(),
							getScaleX(), getScaleY(), getRotation());
				}
			} else if (overlapCount > 0) {
				if (overlapShader != null) {
					batch.setShader(overlapShader);
					batch.setColor(getColor());
					batch.draw(texture, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(),
							getScaleX(),
							getScaleY(), getRotation());
					batch.setShader(null);
				} else {
					batch.setColor(Color.RED);
					batch.draw(texture, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(),
							getScaleX(), getScaleY(), getRotation());
				}
			} else {
				batch.setColor(getColor());
				batch.draw(texture, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(),
						getScaleX(), getScaleY(), getRotation());
			}
		} else {
			batch.setColor(getColor());
			batch.draw(texture, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(),
					getScaleX(),
					getScaleY(), getRotation());
		}
	}

	/**
	 * Compare two pieces of track and determine if they are the same.
	 * The comparison is done based on the ID.
	 *
	 * @param track Object to compare to
	 * @return true if both pieces have the same id
	 */
	@Override
	public boolean equals(Object track) {
		TrackPiece piece = (TrackPiece) track;
		return getRoadId() == piece.getRoadId();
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
			if (overlapShader != null) {
				overlapShader.dispose();
				overlapShader = null;
			}
		} else if (highlightShader == null && this.level instanceof MapEditor) {
			loadShaders();
		}
	}

	private void loadShaders() {
		/* Load some shaders for this track piece. */
		String sep = File.separator;

		highlightShader = new ShaderProgram(
				Gdx.files.internal("shaders" + sep + "highlight-vert.glsl").readString(),
				Gdx.files.internal("shaders" + sep + "highlight-frag.glsl").readString());
		// If a shader fails to compile it is set to null, and draw falls back to a plain blue
		// or red tint.
		if (!highlightShader.isCompiled()) {
			Gdx.app.error("TrainTracks2", "Failed to compile highlight shader");
			highlightShader.dispose();
			highlightShader = null;
		}

		overlapShader = new ShaderProgram(
				Gdx.files.internal("shaders" + sep + "overlap-vert.glsl").readString(),
				Gdx.files.internal("shaders" + sep + "overlap-frag.glsl").readString());
		if (!overlapShader.isCompiled()) {
			Gdx.app.error("TrainTracks2", "Failed to compile overlap shader");
			overlapShader.dispose();
			overlapShader = null;
		}
	}

	/**
	 * Check if this TrackPiece overlaps another TrackPiece. If so, record it.
	 *
	 * @param piece TrackPiece to test against.
	 */
	public void markOverlap(TrackPiece piece) {
		// This call refreshes the position and rotation of bounds before the test.
		getPolygon();

		if (Intersector.overlapConvexPolygons(bounds, piece.getPolygon())) {
			// Each overlapping call adds one to the count. clearOverlap must run before a new
			// pass, or the counts build up.
			overlapCount++;
		}
	}

	/**
	 * A helpful getter to convert a track piece into something that can check for
	 * collisions.
	 *
	 * @return A polygon representing the piece in it's actual location.
	 */
	public Polygon getPolygon() {
		/*
		 * Bounding box for a piece is shrunk by the inset.
		 * This makes it easier to see when a track actually overlaps.
		 */
		if (bounds == null) {
			float[] vertices = new float[8];
			vertices[0] = inset.x;
			vertices[1] = inset.y;
			vertices[2] = getWidth() - inset.x * 2.f;
			vertices[3] = inset.y;
			vertices[4] = getWidth() - inset.x * 2.f;
			vertices[5] = getHeight() - inset.y * 2.f;
			vertices[6] = 0;
			vertices[7] = getHeight() - inset.y * 2.f;

			bounds = new Polygon(vertices);
			// The origin matches the actor's origin (0,0), so the polygon rotates the same way as
			// the drawn texture.
			bounds.setOrigin(0, 0);
		}
		// The inset offset is turned by the current rotation, so the shrunk box stays inside the
		// rotated piece.
		bounds.setPosition(getX() + com.badlogic.gdx.math.MathUtils.cos((com.badlogic.gdx.math.MathUtils.degreesToRadians * getRotation())) * inset.x,
				getY() + com.badlogic.gdx.math.MathUtils.sin((com.badlogic.gdx.math.MathUtils.degreesToRadians * getRotation())) * inset.y);
		bounds.setRotation(getRotation());

		return bounds;
	}

	public int getRoadId() {
		return roadId;
	}

	public String getType() {
		return type;
	}

	/**
	 * @return true if this piece is overlapping with another piece.
	 */
	public boolean isOverlapping() {
		return overlapCount > 0;
	}

	/**
	 * @return true if this piece is sitting on a blocked tile.
	 */
	public boolean isBlockedByLevel() {
		// This is only valid when the level is a MapEditor.
		MapEditor mapEditor = (MapEditor) level;
		return mapEditor.overlapsObstacle(this);
	}

	/**
	 * Check if a point is inside the bounding box for this piece.
	 *
	 * @param x x-ordinance
	 * @param y y-ordinance
	 * @return true if x,y is contained by this piece.
	 */
	public boolean containsPoint(float x, float y) {
		// This call brings bounds up to date with the current position and rotation before the
		// test.
		getPolygon();
		return bounds.contains(x, y);
	}

	public void clearOverlap() {
		overlapCount = 0;
	}

	@Override
	public String toString() {
		String output = "";
		if (prevTrack != null && nextTrack != null) {
			output = "Road: prev Id: " + prevTrack.getRoadId() + ", current id: " + getRoadId() + ", next Id: "
					+ nextTrack.getRoadId();
		}

		if (prevTrack != null && nextTrack == null) {
			output = "Road: prev Id: " + prevTrack.getRoadId() + ", current id: " + getRoadId() + ", next Id: "
					+ "null";
		}

		if (prevTrack == null && nextTrack != null) {
			output = "Road: prev Id: " + "null" + ", current id: " + getRoadId() + ", next Id: "
					+ nextTrack.getRoadId();
		}

		if (prevTrack == null && nextTrack == null) {
			output = "Road: prev Id: " + "null" + ", current id: " + getRoadId() + ", next Id: "
					+ "null";
		}

		if (prevTrack2 != null) {
			output += " prev2 Id: " + prevTrack2.getRoadId();
		}
		if (nextTrack2 != null)
			output += " next2 Id: " + nextTrack2.getRoadId();
		return output;
	}

	public boolean isConnectable() {
		return false;
	}

	/**
	 * @return the kind of this piece.
	 */
	public abstract int getKind();

}
