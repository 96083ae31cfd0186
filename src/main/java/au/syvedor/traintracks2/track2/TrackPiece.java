/*
 * Base actor for a track piece. It turns its atlas into animation frames and holds previous, next
 * and second-neighbour links, a count of occupants per rank, and collision and bounds polygons
 * that are built once and repositioned on every read. In the MapEditor stage it also adds a
 * rotator overlay, loads three shaders and attaches a listener that runs a drag state: touchDown
 * sets 0, act switches to rotating (1) after a hold, touchDragged moves the piece in 32-unit snaps
 * (2) or rotates it, and touchUp snaps the rotation and asks the editor to mark overlaps. The drag
 * state, overlapCount and the highlight flag choose how draw tints the piece; subclasses supply
 * getType and advance.
 */
package au.syvedor.traintracks2.track2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.io.File;
import java.util.HashMap;

import au.syvedor.traintracks2.editor.MapEditor;
import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.sprites.AnimatedActor;
import au.syvedor.traintracks2.sprites.OverlaySprite;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

public abstract class TrackPiece extends AnimatedActor {

    protected TrackPiece prev2Track;
    protected TrackPiece next2Track;
    public Animation<TextureRegion> animation2;

	/**
	 * These shaders belong to this piece; setStage disposes them when it leaves a stage. Null
	 * means not loaded or failed to compile, and draw then falls back to a colour tint.
	 */
	private ShaderProgram overlapShader = null;
	private ShaderProgram highlightShader;
	private ShaderProgram mountainShader;
	/**
	 * Both polygons get their vertices from width, height and inset the first time they are read,
	 * so a later size change does not reach them; only position and rotation are refreshed.
	 */
	protected Polygon collisionPolygon;
	protected Polygon boundsPolygon;
	private Vector2 rotatorPosition;
	private OverlaySprite rotator;
	/**
	 * Counts the clashes this piece has seen through checkOverlap since the last
	 * resetOverlapCount; any value above zero draws the piece as overlapping.
	 */
	private int overlapCount = 0;
	/**
	 * Pushes the endpoints out past the piece's left and right edges.
	 */
	protected float margin = 1;
	private int trackId;
	private String label;
	/**
	 * (1,1) in the editor and (0,0) otherwise; it shrinks both polygons.
	 */
	protected Vector2 inset;
	public au.syvedor.traintracks2.track.TrackPiece owner;
	private Vector2 dragPoint;

	private Vector2 pressPoint;
    private float drawScale;



    //map of occupiable spots: rank -> count
    protected HashMap<Integer,Integer> occupants = new HashMap<Integer, Integer>();

    /**
     * -1 idle, 0 pressed, 1 rotating, 2 moved by at least one grid step.
     */
    private int dragState;
    /**
     * Time held in state 0; act compares it with the editor's zoom value.
     */
    private float dragTime;
    protected TrackPiece prevTrack;
    protected TrackPiece nextTrack;
    private boolean highlighted;
    public GameScreen stage;

	/**
	 * pressPoint, dragPoint, rotator and rotatorPosition are created only for a MapEditor stage
	 * and stay null elsewhere.
	 */
	public TrackPiece(GameScreen stage, int id, float x, float y,
			TextureRegion atlas, String label, int tiles, float angle) {
		this.stage = stage;
		this.trackId = id;

        this.label = label;

        // Columns are width/tiles wide and each is the full height, so tmp has a single row for a
        // one-row atlas.
        TextureRegion[][] tmp = atlas.split(atlas.getRegionWidth() / tiles,
				atlas.getRegionHeight());

		TextureRegion[] frames = new TextureRegion[tmp.length * tmp[0].length];
		int index = 0;
		for (int i = 0; i < tmp.length; i++) {
			for (int j = 0; j < tmp[0].length; j++) {
				frames[index++] = new TextureRegion(tmp[i][j]);
			}
		}
		// The frame duration is tiny, so any real frame delta moves past several frames.
		this.animation2 = new Animation<>(0.0001f, frames);
		setPosition(x, y);
		// Rotation is about the bottom-left corner, which matches every rotatePoint call here that
		// pivots on getX, getY.
		setOrigin(0, 0);
		setRotation(angle);
		setZIndex(2);
		this.drawScale = 1f;

		if (this.stage instanceof MapEditor) {

			this.dragState = -1;
			this.pressPoint = new Vector2(0, 0);
			this.dragPoint = new Vector2(0, 0);
            this.rotatorPosition = new Vector2(0, 0);
			this.rotator = new OverlaySprite(0, 0, GameManager.getInstance()
					.getRegion("rotator"));
			this.stage.addActor(rotator);

			loadShaders();

			this.highlighted = false;
			this.inset = new Vector2(1, 1);
			this.addListener(new InputListener() {

				@Override
				public boolean touchDown(InputEvent event, float x, float y,
						int pointer, int button) {
					int mode = ((MapEditor) TrackPiece.this.stage).getMode();
					// Returning false means, in scene2d, that this listener gets no touchDragged
					// or touchUp for the press.
					if (mode == 5 || mode == 3 || mode == 1) {
						return false;
					}
					//if we're blocked by another track, drag is not allowed
					if (isBlocked()) {
						// The touch is consumed but dragState stays -1, so touchDragged neither
						// moves nor rotates the piece.
						return true;
					}
					MessageManager.getInstance().dispatchMessage(33);
					TrackPiece.this.pressPoint.x = x;
					TrackPiece.this.pressPoint.y = y;
					//convert touch coords into world coords (i.e. rotate the point)
					TmxMapIo.rotatePoint(TrackPiece.this.pressPoint, 0, 0, TrackPiece.this.getRotation() * (float)(Math.PI / 180f));
					// Starting dragPoint equal to pressPoint lets touchUp spot a tap with no drag.
					TrackPiece.this.dragPoint.set(TrackPiece.this.pressPoint);
					TrackPiece.this.dragState = 0;
					TrackPiece.this.dragTime = 0f;
					return true;
				}

				@Override
				public void touchDragged(InputEvent event, float x, float y,
						int pointer) {
					TrackPiece.this.dragPoint.x = x;
					TrackPiece.this.dragPoint.y = y;
					//convert touch coords into world coords (i.e. rotate the point)
					TmxMapIo.rotatePoint(TrackPiece.this.dragPoint, 0, 0, TrackPiece.this.getRotation() * (float)(Math.PI / 180f));
					//rotate the edited item
					if (TrackPiece.this.dragState == 1) {
						// The new angle is the direction of the drag vector from the press point,
						// in degrees, so it lies between -180 and 180.
						TrackPiece.this.setRotation(MathUtils.atan2(
								TrackPiece.this.dragPoint.y - TrackPiece.this.pressPoint.y,
								TrackPiece.this.dragPoint.x - TrackPiece.this.pressPoint.x)
								* MathUtils.radiansToDegrees);
						//rotate the rotator
						Vector2 rotatorPosition = getRotatorPosition();
						TrackPiece.this.rotator.setPosition(rotatorPosition.x, rotatorPosition.y);
						TrackPiece.this.rotator.setRotation(TrackPiece.this.getRotation());
					} else if (TrackPiece.this.dragState == 0 || TrackPiece.this.dragState == 2) {
						//move the item, snapped to the 32 pixel grid
						float candidateX =  TrackPiece.this.getX()
								+ TrackPiece.this.dragPoint.x
								- TrackPiece.this.pressPoint.x;
						float candidateY = TrackPiece.this.getY() + TrackPiece.this.dragPoint.y
								- TrackPiece.this.pressPoint.y;
						// Rounds to the 32-unit grid, e.g. 47/32 = 1.47 rounds to 1, giving 32,
						// while 50/32 = 1.56 rounds to 2, giving 64.
						float roundedX = MathUtils.round(candidateX / 32) * 32;
						float roundedY = MathUtils.round(candidateY / 32) * 32;
						float prevX = TrackPiece.this.getX();
						float prevY = TrackPiece.this.getY();
						// Once the piece has moved a step, state 2 stops act from turning the hold
						// into a rotation.
						if (roundedX != prevX || roundedY != prevY) {
							TrackPiece.this.dragState = 2;
						}
						TrackPiece.this.setPosition(roundedX, roundedY);
					}
				}

				@Override
				public void touchUp(InputEvent event, float x, float y,
						int pointer, int button) {
					super.touchUp(event, x, y, pointer, button);
					// Message 32 is sent only when the press ended a rotation.
					if (TrackPiece.this.dragState == 1) {
						MessageManager.getInstance().dispatchMessage(32);
					}
					TrackPiece.this.dragState = -1;
					TrackPiece.this.rotator.setVisible(false);
					// Snaps to a quarter turn, e.g. 100 gives 1.11, rounded to 1, so 90, and 135
					// gives 1.5, rounded to 2, so 180.
					TrackPiece.this.setRotation(MathUtils.round(TrackPiece.this.getRotation() / 90f) * 90);
					// After a rotation drag a half turn could be -180, so it is folded to 180 and
					// a half turn is stored one way.
					if (TrackPiece.this.getRotation() == -180f) {
						TrackPiece.this.setRotation(180f);
					}
					if (TrackPiece.this.stage != null) {
						((MapEditor) TrackPiece.this.stage).markTrackOverlaps();
                    }
					//tapped
					if (pressPoint.x == dragPoint.x && pressPoint.y == dragPoint.y) {
						if (!isBlocked()) {
							onDragEnd();
						}
					}
				}
			});

		} else {
			this.inset = new Vector2(0, 0);
		}
		// setNeighbors ignores nulls, so these links can be set but never cleared through it.
		this.prevTrack = null;
		this.nextTrack = null;
		this.prev2Track = null;
		this.next2Track = null;
	}

	/**
	 * Centre of the piece horizontally, with the rotator centred vertically, rotated about the
	 * piece origin. The returned vector is shared and overwritten on each call.
	 */
	private Vector2 getRotatorPosition() {
		this.rotatorPosition.set(getX() + getWidth() * 0.5f,
                getY() + getHeight() * 0.5f - this.rotator.getHeight() * 0.5f);
		TmxMapIo.rotatePoint(this.rotatorPosition, getX(), getY(), getRotation() * (float)(Math.PI / 180.0f));
		return this.rotatorPosition;
	}

    public int getTileCount() {
        // Whole 32-unit tiles in the width; truncates, so a width of 70 gives 2.
        return (int)(this.getWidth() / 32f);
    }

    /**
     * Spans (0,0) to width and height less twice the inset. The position is offset by the inset
     * along the rotation: at 0 degrees with inset 1 it is (x+1, y), at 90 degrees (x, y+1).
     */
    public Polygon getCollisionPolygon() {
    	if (this.collisionPolygon == null) {
    		this.collisionPolygon = new Polygon(new float[] {0f,
                    0f,
                    getWidth() - this.inset.x * 2f,
                    0f,
                    getWidth() - this.inset.x * 2f,
                    getHeight() - this.inset.y * 2f,
                    0f,
                    getHeight() - this.inset.y * 2f});
    		this.collisionPolygon.setOrigin(0, 0);
    	}
    	this.collisionPolygon.setPosition(this.getX() + MathUtils.cos(getRotation() * MathUtils.degRad) * this.inset.x,
                this.getY() + MathUtils.sin(getRotation() * MathUtils.degRad) * this.inset.y);
    	this.collisionPolygon.setRotation(getRotation());
    	return this.collisionPolygon;
    }

	public au.syvedor.traintracks2.entities.TrackPiece getStartConnector() {
	    // Requires the stage to be an editor GameScreen, because of the cast.
	    return ((au.syvedor.traintracks2.editor.GameScreen)this.stage).findCarriageFor(this);
	}

    public au.syvedor.traintracks2.entities.TrackPiece getEndConnector() {
        return ((au.syvedor.traintracks2.editor.GameScreen)this.stage).findCarriageOn(this);
    }

    public String getLabel() {
		return this.label;
	}

	public void setHighlighted(boolean b) {
		this.highlighted = b;
	}

	public boolean isOverlapping() {
		return this.overlapCount > 0;
	}

	/**
	 * Requires a MapEditor stage; the touchDown listener calls it.
	 */
	public boolean isBlocked() {
		return ((MapEditor)this.stage).conflictsWithTracks(this);
	}

    public boolean isPinned() {
        return ((au.syvedor.traintracks2.editor.GameScreen)this.stage).hasCarriageOn(this);
    }

	/**
	 * Return the track piece which contains the cursor's point: this one or a neighbour
	 * @param cursor
	 * @return
	 */
	public TrackPiece findNeighborAt(TrackCursor cursor) {
		// Checks this piece, then next, then previous; StraightTrackPiece also checks second
		// neighbours.
		if (this.isPointInside(cursor.x, cursor.y)) {
			return this;
		}
		if (this.nextTrack != null && this.nextTrack.isPointInside(cursor.x, cursor.y)) {
			return this.nextTrack;
		}
		if (this.prevTrack != null && this.prevTrack.isPointInside(cursor.x, cursor.y)) {
			return this.prevTrack;
		}
		return null;
	}

	/**
	 * Gives the same result as isPointInside.
	 */
	public boolean containsPoint(float x, float y) {
		getBoundsPolygon();
		return this.boundsPolygon.contains(x, y);
	}

	/**
	 * A rank with no entry is ignored. The key is removed at zero, so getOccupantCount counts only
	 * ranks still present.
	 */
	public void removeOccupant(TrackCursor trackCursor) {
		Integer count = occupants.get(trackCursor.rank);
		if (count == null) return;
		Integer newCount = --count;
		if (newCount <= 0) {
			occupants.remove(trackCursor.rank);
		} else {
			occupants.put(trackCursor.rank, newCount);
		}
	}

	public void resetOverlapCount() {
		this.overlapCount = 0;
	}

	/**
	 * Compares absolute angles with 180 folded to 0, so 0 equals 180 and -90 equals 90, but 90 and
	 * 270 differ.
	 */
	public boolean hasSameRotation(TrackPiece other) {
		float otherRotation = Math.abs(other.getRotation()) == 180f ? 0 : Math.abs(other.getRotation());
		float thisRotation = Math.abs(this.getRotation()) == 180f ? 0 : Math.abs(this.getRotation());
		return thisRotation == otherRotation;
	}

	/**
	 * Null arguments keep the existing link.
	 */
	public void setNeighbors(TrackPiece prev, TrackPiece next) {
		if (prev != null) {
		    prevTrack = prev;
		}
		if (next != null) {
		    nextTrack = next;
        }
	}

	public void setSecondNeighbors(TrackPiece prev2, TrackPiece next2) {
		if (prev2 != null) {
		    prev2Track = prev2;
		}
		if (next2 != null) {
		    next2Track = next2;
        }
	}

	public void setOwner(au.syvedor.traintracks2.track.TrackPiece owner) {
		this.owner = owner;
	}

	/**
	 * 0 gives reversed playback and any other value normal; the animation is reassigned so the new
	 * play mode takes effect.
	 */
	public void setDirection(int dir) {
	    if (dir == 0) {
            animation2.setPlayMode(Animation.PlayMode.REVERSED);
        } else {
            animation2.setPlayMode(Animation.PlayMode.NORMAL);
        }
        setAnimation(animation2);
	}

	/**
	 * Sort the end points from smallest x to largest
     */
	public Vector2[] sortEnds(Vector2[] endpoints) {
		Vector2 tmp = new Vector2(endpoints[0]);
		if (endpoints[1].x < endpoints[0].x) {
			endpoints[0].x = endpoints[1].x;
			endpoints[0].y = endpoints[1].y;
			endpoints[1].x = tmp.x;
			endpoints[1].y = tmp.y;
		}
		return endpoints;
	}

	@Override
	public void act(float delta) {
		super.act(delta);
		if (this.dragState == 0) {
			//a long press switches to rotating
			if (this.stage instanceof MapEditor && (this.dragTime += delta) > ((MapEditor) this.stage).zoom && canRotate()) {
				// Entering rotation sends messages 26 and 31, then shows the rotator at the
				// piece's centre and angle.
				MessageManager.getInstance().dispatchMessage(26, "Rotate - slide your finger to the arrows to rotate.");
				MessageManager.getInstance().dispatchMessage(31);
				this.dragState = 1;
				Vector2 rotatorPos = getRotatorPosition();
				this.rotator.setPosition(rotatorPos.x, rotatorPos.y);
				this.rotator.setRotation(getRotation());
				this.rotator.setVisible(true);
			}
		}
	}

	@Override
	public void setLooping(boolean isLooping) {
		super.setLooping(isLooping);
	}

	@Override
	protected void setStage(Stage stage) {
		// Whether shaders are reloaded on joining a stage depends only on highlightShader being
		// null.
		super.setStage(stage);
		// The editor shaders belong to this piece alone, so they are held only while it is on a stage.
		if (stage == null) {
			if (this.highlightShader != null) {
				this.highlightShader.dispose();
				this.highlightShader = null;
			}
			if (this.overlapShader != null) {
				this.overlapShader.dispose();
				this.overlapShader = null;
			}
			if (this.mountainShader != null) {
				this.mountainShader.dispose();
				this.mountainShader = null;
			}
		} else if (this.highlightShader == null && this.stage instanceof MapEditor) {
			loadShaders();
		}
	}

	/**
	 * Each shader pair is read from internal files and compiled; a pair that fails is logged,
	 * disposed and left null.
	 */
	private void loadShaders() {
		String vertexShader;
		String fragmentShader;

		vertexShader = Gdx.files.internal("shaders" + File.separator + "highlight-vert.glsl").readString();
		fragmentShader = Gdx.files.internal("shaders" + File.separator + "highlight-frag.glsl").readString();
		this.highlightShader = new ShaderProgram(vertexShader, fragmentShader);
		if (!this.highlightShader.isCompiled()) {
			Gdx.app.error("TrainTracks2", "Failed to compile highlight shader");
			this.highlightShader.dispose();
			this.highlightShader = null;
		}

		vertexShader = Gdx.files.internal("shaders" + File.separator + "overlap-vert.glsl").readString();
		fragmentShader = Gdx.files.internal("shaders" + File.separator + "overlap-frag.glsl").readString();
		this.overlapShader = new ShaderProgram(vertexShader, fragmentShader);
		if (!this.overlapShader.isCompiled()) {
			Gdx.app.error("TrainTracks2", "Failed to compile overlap shader");
			this.overlapShader.dispose();
			this.overlapShader = null;
		}

		vertexShader = Gdx.files.internal("shaders" + File.separator + "mountain-vert.glsl").readString();
		fragmentShader = Gdx.files.internal("shaders" + File.separator + "mountain-frag.glsl").readString();
		this.mountainShader = new ShaderProgram(vertexShader, fragmentShader);
		if (!this.mountainShader.isCompiled()) {
			Gdx.app.error("TrainTracks2", "Failed to compile mountain shader");
			this.mountainShader.dispose();
			this.mountainShader = null;
		}
	}

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (this.stage instanceof MapEditor) {
            if (drawScale != 1f) {
                // When drawScale is not 1, it replaces the inherited alpha.
                parentAlpha = drawScale;
            }
            if (this.dragState == 1) {
                if (this.highlightShader != null) {
                    batch.setShader(this.highlightShader);
                    super.draw(batch, parentAlpha);
                    batch.setShader(null);
                } else {
                    setColor(Color.BLUE);
                    super.draw(batch, parentAlpha);
                }
            } else if (this.overlapCount > 0) {
                if (this.overlapShader != null) {
                    batch.setShader(this.overlapShader);
                    super.draw(batch, parentAlpha);
                    batch.setShader(null);
                } else {
                    setColor(Color.RED);
                    super.draw(batch, parentAlpha);
                }
            } else if (this.highlighted) {
                if (this.mountainShader != null) {
                    batch.setShader(this.mountainShader);
                    super.draw(batch, parentAlpha);
                    batch.setShader(null);
                } else {
                    setColor(Color.GREEN);
                    super.draw(batch, parentAlpha);
                }
            } else {
                setColor(Color.WHITE);
                super.draw(batch, parentAlpha);
            }
        } else {
            super.draw(batch, parentAlpha);
        }
    }


    /**
	 * Test equality using track ids
	 */
    @Override
	public boolean equals(Object other) {
		// Only the track id counts, so two pieces with the same id are equal whatever their
		// position. The argument must be a TrackPiece because of the cast.
		return this.getTrackId() == ((TrackPiece)other).getTrackId();
	}

    @Override
    public Actor hit(float x, float y, boolean touchable) {
        if (this.stage instanceof au.syvedor.traintracks2.editor.GameScreen) {
            Actor result = super.hit(x, y, touchable);
            if (result != null && isFixed()) {
                return null;
            }
            return result;
        } else {
            Actor result = super.hit(x, y, touchable);
            if (result != null && (getType() == 3 || getType() == 4 || isFixed())) {
                Vector2 local = new Vector2(this.getX() + x, this.getY() + y);
                TmxMapIo.rotatePoint(local, this.getX(), this.getY(), getRotation() * (float) (Math.PI / 180f));
                if (!containsPoint(local.x, local.y)) {
                    return null;
                } else {
                    return result;
                }
            }
            return result;

        }
    }

	/**
	 * Counts occupants per rank; a new rank starts at 1.
	 */
	public void addOccupant(TrackCursor trackCursor) {
		Integer count = occupants.get(trackCursor.rank);
		if (count == null) {
			occupants.put(trackCursor.rank, 1);
		} else {
			occupants.put(trackCursor.rank, count + 1);
		}
	}

	/**
	 * Count an overlap with the other piece. A fixed piece only clashes with
	 * another fixed piece or with a piece of the same rotation.
	 *
	 * @param other
	 */
	public void checkOverlap(TrackPiece other) {
        //test tracks on fixed pieces against other tracks on fixed pieces
        if (other.isFixed() && this.isFixed()) {
            getCollisionPolygon();
            if (Intersector.overlapConvexPolygons(this.collisionPolygon, other.getCollisionPolygon())) {
                this.overlapCount++;
            }
            return;
        }
        if (other.isFixed()) {
            if (!other.hasSameRotation(this)) {
                return;
            }
        } else if (this.isFixed()) {
            if (!hasSameRotation(other)) {
                return;
            }
        }
		getCollisionPolygon();
		if (Intersector.overlapConvexPolygons(this.collisionPolygon, other.getCollisionPolygon())) {
			this.overlapCount++;
		}
	}

	/**
	 * Test if the given point is inside the polygon bounds of this piece
	 * @param x
	 * @param y
	 * @return
	 */
	public boolean isPointInside(float x, float y) {
		getBoundsPolygon();
		return this.boundsPolygon.contains(x, y);
	}

	/**
	 * True if the given track piece overlaps with this one
	 * @param other
	 * @return
	 */
	public boolean overlapsPiece(au.syvedor.traintracks2.entities.TrackPiece other) {
	    // Only pieces at z index 3 are considered. The 200-unit box around the polygon positions
	    // is a cheap filter before the polygon test.
	    if (other.getZIndex() != 3) {
	        return false;
        }
		getBoundsPolygon();
		Polygon otherPolygon = other.getPolygon();
        float diffX = otherPolygon.getX() - boundsPolygon.getX();
        float diffY = otherPolygon.getY() - boundsPolygon.getY();
        //only nearby pieces get the polygon test
        if (diffX > -200f && diffX < 200f && diffY > -200f && diffY < 200f) {
            return Intersector.overlapConvexPolygons(boundsPolygon, otherPolygon);
        }
        return false;
	}

	public boolean overlapsPolygon(Polygon other) {
		getBoundsPolygon();
		return Intersector.overlapConvexPolygons(boundsPolygon, other);
	}

	@Override
	public String toString() {
		String result = "";
		if (this.prevTrack != null && this.nextTrack != null) {
			result = "Track: prev Id: " + prevTrack.getTrackId() + ", current id: "
					+ getTrackId() + ", next Id: " + nextTrack.getTrackId();
		} else if (this.prevTrack != null && this.nextTrack == null ) {
			result = "Track: prev Id: " + prevTrack.getTrackId() + ", current id: " + getTrackId() + ", next Id: null";
		}
		if (this.prevTrack == null && this.nextTrack != null) {
			result = "Track: prev Id: null, current id: " + getTrackId() + ", next Id: "+ nextTrack.getTrackId();
		}
		if (this.prevTrack == null && this.nextTrack == null ) {
			result = "Track: prev Id: null, current id: " + getTrackId() + ", next Id: null";
		}
		if (this.prev2Track != null) {
			result += " prev2 Id: " + this.prev2Track.getTrackId();
		}
		if (this.next2Track != null) {
			result += " next2 Id: " + this.next2Track.getTrackId();
		}

		return result;
	}

	/**
	 * The number of distinct ranks present, not the total number of occupants.
	 */
	public int getOccupantCount() {
		return this.occupants.size();
	}

	/**
	 * Same as the collision polygon except that the first vertex is (inset.x, inset.y) rather than
	 * (0,0); with zero inset the two shapes are identical.
	 */
	public Polygon getBoundsPolygon() {
		if (this.boundsPolygon == null) {
			this.boundsPolygon = new Polygon(new float[] {this.inset.x,
                    this.inset.y,
                    getWidth() - this.inset.x * 2f,
                    0f,
                    getWidth() - this.inset.x * 2f,
                    getHeight() - this.inset.y * 2f,
                    0f,
                    getHeight() - this.inset.y * 2f});
			this.boundsPolygon.setOrigin(0, 0);
		}
		this.boundsPolygon.setPosition(this.getX() + MathUtils.cos(getRotation() * MathUtils.degRad) * this.inset.x,
                this.getY() + MathUtils.sin(getRotation() * MathUtils.degRad) * this.inset.y);
		this.boundsPolygon.setRotation(getRotation());
		return this.boundsPolygon;
	}

	/**
	 * Move the cursor along this piece by the given deltas
	 */
	public abstract TrackCursor advance(TrackCursor trackCursor, float realDistance, float distance, float parentAlpha);


	//returns the points that represent the ends of the rails
	public Vector2[] getEndpoints() {
		// The left end lies 16 above the bottom edge and the right end 16 below the top edge, each
		// pushed out by margin. Both are rotated about the origin, then ordered by x.
		Vector2[] vectors = new Vector2[2];
		vectors[0] = new Vector2(this.getX() - this.margin, this.getY() + 16f);
		TmxMapIo.rotatePoint(vectors[0], this.getX(), this.getY(), this.getRotation() * (float)(Math.PI / 180f));
		vectors[1] = new Vector2(this.getRight() + this.margin, this.getTop() - 16f);
		TmxMapIo.rotatePoint(vectors[1], this.getX(), this.getY(), this.getRotation() * (float)(Math.PI / 180f));
		return sortEnds(vectors);
	}

	public String getKey() {
		// For example, type 0 at rotation 90 gives "0_90.0", since a float is concatenated.
		return this.getType() + "_" + this.getRotation();
	}

	public int getTrackId() {
		return this.trackId;
	}

	/**
	 * The type of track
	 *
	 * @return
	 */
	public abstract int getType();

	/**
	 * These defaults describe a plain piece that is movable, takes every occupant, has no
	 * direction and can rotate; subclasses may override them.
	 */
	public boolean isFixed() {
		return false;
	}

	public boolean acceptsOccupant(TrackCursor trackCursor) {
		return true;
	}

	public boolean isDirectional() {
		return false;
	}

	public void onStateChanged(int newState) {}

	public void onDragEnd() {};

	public boolean canRotate() {
		return true;
	}

}
