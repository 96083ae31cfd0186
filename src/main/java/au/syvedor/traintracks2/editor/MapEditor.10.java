package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.arrows.Arrow;
import au.syvedor.traintracks2.piece.DraggablePiece;
import au.syvedor.traintracks2.piece.StandardPiece;
import au.syvedor.traintracks2.rails.Rail;
import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.sprites.TiledWorld;
import au.syvedor.traintracks2.track2.TrackPiece;
import au.syvedor.traintracks2.trains.Train;
import au.syvedor.traintracks2.ui.Assets;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.IntBounds;
import au.syvedor.traintracks2.ui.ScreenConfig;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.HashMap;

public class MapEditor extends GameScreen implements Telegraph, GestureDetector.GestureListener {

	private enum Direction {
		UNKNOWN, N, S, E, W
	};

	private ArrayList<TrackPiece> tracks;
	private Array<DraggablePiece> connectors;
	private TiledWorld board;
	private int pieceCount;
	private boolean ready;

	private String mapPath;
	private int nextId;
	private HashMap<String, Boolean> flags;
	private int mode;
	private boolean locked;
	private PieceType command;
	private Vector3 touchPoint;
	private boolean initialized;
	private Vector2 dragStart;
	private Vector2 dragEnd;
	private Vector2 dragStart2;
	private ShapeRenderer debugRenderer;
	private boolean busy;

	private Direction direction;
	private Vector2 startCell;
	private Vector2 currentCell;
	private DepthActor selected;
	private boolean dragged;
	private Group[] layers;
	private ArrayList<Rail> rails;
	private IntBounds hoverTracker;
	private TextureRegion splashRegion;
	private String labelText;
	private Array<Arrow> arrows;
	private Array<Train> markers;
	private float dragOffsetX;
	private float autosaveTimer;

	/**
	 * Relinks every arrow to every other arrow, clearing old links first. Arrows sharing an id are
	 * never linked to each other. Cost grows with the square of the arrow count.
	 */
	public void linkArrows() {
		for (int i = 0; i < arrows.size; i++) {
			Arrow arrow = arrows.get(i);
			arrow.clearLinks();
			for (int j = 0; j < arrows.size; j++) {
				Arrow other = arrows.get(j);
				if (arrow.getId() != other.getId()) {
					arrow.link(other);
				}
			}
		}
	}

	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY) {
		super.pan(x, y, deltaX, deltaY);
		// The board may still be null before a map is loaded; otherwise the visible area follows
		// the camera.
		if (board != null) {
			board.updateVisibleArea();
		}
		return false;
	}

	public void updateConnections2() {
		// Each piece is refreshed and checked against water before linking. Every non-bridge piece
		// then connects to every other non-bridge piece, so each pair is visited from both sides.
		for (TrackPiece t : tracks) {
			t.refresh();
			updateTrackOverWater(t);

			// bridge pieces (types 4, 3 and 22) are not connected to neighbouring track
			if (t.getType() != 4 && t.getType() != 3 && t.getType() != 22) {
				for (TrackPiece p : tracks) {
					if (p.getId() == t.getId()) {
						continue;
					}
					if (p.getType() == 4 || p.getType() == 3 || p.getType() == 22) {
						continue;
					}
					t.connect(p);
				}
			}
		}
	}

	@Override
	public void render(float delta) {
		super.render(delta);
		// Until ready, only the splash is drawn, centred and scaled by the camera zoom, and the
		// rest of the frame is skipped.
		if (!ready) {
			float ds = ScreenConfig.getDeviceScale();
			float z = ((OrthographicCamera) getCamera()).zoom;
			getBatch().begin();
			getBatch().draw(splashRegion, (ScreenConfig.screenWidth - splashRegion.getRegionWidth()) * 0.5f * z,
					(ScreenConfig.screenHeight - splashRegion.getRegionHeight()) * 0.5f * z, 0f, 0f, splashRegion.getRegionWidth() * z,
					splashRegion.getRegionHeight() * z, ds, ds, 0f);
			getBatch().end();
			return;
		}
		getBatch().setProjectionMatrix(overlay.getCamera().combined);
		overlay.act(delta);
		overlay.draw();

		getBatch().begin();
		// The white rectangle outlines a mountain drag in progress or the busy state, in world
		// coordinates.
		if (initialized || busy) {
			debugRenderer.setProjectionMatrix(getCamera().combined);
			debugRenderer.begin(ShapeRenderer.ShapeType.Filled);
			debugRenderer.setColor(Color.WHITE);
			debugRenderer.rect(dragStart.x, dragStart.y, dragEnd.x - dragStart.x, dragEnd.y - dragStart.y);
			debugRenderer.end();
		}
		getBatch().end();

		// periodically autosave when the map has unsaved changes
		dragOffsetX += delta;
		// The accumulator is set back to zero rather than reduced by autosaveTimer, so any time
		// past the threshold is dropped and the interval restarts from this frame.
		if (dragOffsetX >= autosaveTimer) {
			dragOffsetX = 0f;
			// The changed flag is cleared before the save runs, and the auto-save indicator is
			// shown only around the ensureMapLoaded call.
			if (((MapEditorScreen) overlay).hasChanges()) {
				((MapEditorScreen) overlay).setMapChanged(false);
				((MapEditorScreen) overlay).setAutoSaveVisible(true);
				ensureMapLoaded();
				((MapEditorScreen) overlay).setAutoSaveVisible(false);
			}
		}
	}

	public boolean overlapsBoard(Rectangle cell) {
		return board.overlaps(cell);
	}

	@Override
	public boolean touchDown(float x, float y, int pointer, int button) {
		switch (mode) {
			case 2:
				// Snaps the screen point down to the 8-unit grid, e.g. x = 21 gives 16, as the
				// reference for deciding whether the touch became a drag.
				dragStart2.set((int) (x / 8f) * 8f, (int) (y / 8f) * 8f);
				dragged = false;
				if (command.name.startsWith("mountain")) {
					snapToGrid(x, y);
					dragStart.set(touchPoint.x, touchPoint.y);
					dragEnd.set(touchPoint.x, touchPoint.y);
					initialized = true;
				} else if (command.name.startsWith("paint")) {
					snapToGrid(x, y);
					dragStart.set(touchPoint.x, touchPoint.y);
					dragEnd.set(touchPoint.x, touchPoint.y);
				} else if (command.name.startsWith("fill")) {
					snapToGrid(x, y);
					dragStart.set(0f, 0f);
					hoverTracker.set(0, 0, 0, 0);
					cycleBackgroundTile();
				} else if (command.name.startsWith("dig")) {
					snapToGrid(x, y);
					hoverTracker.set(0, 0, 0, 0);
					placeShadow();
				}
				break;
			case 4:
				dragStart2.set((int) (x / 8f) * 8f, (int) (y / 8f) * 8f);
				dragged = false;
				if (command.name.startsWith("mountain")) {
					snapToGrid(x, y);
					dragStart.set(touchPoint.x, touchPoint.y);
					dragEnd.set(touchPoint.x, touchPoint.y);
					initialized = true;
				} else if (command.name.startsWith("paint")) {
					snapToGrid(x, y);
					dragStart.set(touchPoint.x, touchPoint.y);
					dragEnd.set(touchPoint.x, touchPoint.y);
				} else if (command.name.startsWith("fill")) {
					snapToGrid(x, y);
					dragStart.set(0f, 0f);
					hoverTracker.set(0, 0, 0, 0);
					cycleBackgroundTile();
				} else if (command.name.startsWith("dig")) {
					snapToGrid(x, y);
					hoverTracker.set(0, 0, 0, 0);
					placeShadow();
				}
				break;
			case 5:
				dragStart.set(x, y);
				break;
			case 8:
				if (locked) {
					break;
				}
				snapToGrid(x, y);
				selected = null;
				direction = Direction.UNKNOWN;
				startCell.set((int) touchPoint.x / 32f, (int) touchPoint.y / 32f);
				layoutActors();
				break;
			case 9:
				if (locked) {
					break;
				}
				snapToGrid(x, y);
				selected = null;
				direction = Direction.UNKNOWN;
				startCell.set((int) touchPoint.x / 32f, (int) touchPoint.y / 32f);
				layoutActors();
				break;
		}
		return super.touchDown(x, y, pointer, button);
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		switch (mode) {
			case 2:
				snapToGrid(screenX, screenY);
				// A successful ground placement consumes the drag, skipping the superclass
				// handler.
				boolean result = tryPlaceGround();
				if (result) {
					return true;
				}
				if (command.name.startsWith("dig")) {
					placeShadow();
				} else if (command.name.startsWith("fill")) {
					cycleBackgroundTile();
				} else {
					if (initialized || busy) {
						dragEnd.set(touchPoint.x, touchPoint.y);
						return true;
					}
				}
				// Both axes must leave the 8-unit start cell; a purely horizontal or vertical drag
				// leaves dragged false, so touchUp still treats it as a tap.
				if ((int) (screenX / 8f) * 8f != dragStart2.x && (int) (screenY / 8f) * 8f != dragStart2.y) {
					dragged = true;
				}
				break;
			case 4:
				snapToGrid(screenX, screenY);
				result = tryPlaceGround();
				if (result) {
					return true;
				}
				if (command.name.startsWith("dig")) {
					placeShadow();
				} else if (command.name.startsWith("fill")) {
					cycleBackgroundTile();
				} else {
					if (initialized || busy) {
						dragEnd.set(touchPoint.x, touchPoint.y);
						return true;
					}
				}
				if ((int) (screenX / 8f) * 8f != dragStart2.x && (int) (screenY / 8f) * 8f != dragStart2.y) {
					dragged = true;
				}
				break;
			case 5:
				// Erasing is throttled: it repeats only after the pointer moves more than 8 screen
				// units on either axis from the last erase point. In mode 5 dragStart holds screen
				// coordinates, not world ones.
				if (Math.abs(dragStart.x - screenX) > 8f || Math.abs(dragStart.y - screenY) > 8f) {
					touchPoint.set(screenX, screenY, 0f);
					getCamera().unproject(touchPoint);
					eraseAtTouch();
					dragStart.set(screenX, screenY);
				}
				break;
			case 8:
				if (locked) {
					break;
				}
				snapToGrid(screenX, screenY);
				currentCell.set((int) touchPoint.x / 32f, (int) touchPoint.y / 32f);
				if (!startCell.equals(currentCell)) {
					placeTrack();
				}
				break;
			case 9:
				if (locked) {
					break;
				}
				snapToGrid(screenX, screenY);
				currentCell.set((int) touchPoint.x / 32f, (int) touchPoint.y / 32f);
				if (!startCell.equals(currentCell)) {
					placeFromDrag();
				}
				break;
		}
		return super.touchDragged(screenX, screenY, pointer);
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		switch (mode) {
			case 2:
				snapToGrid(screenX, screenY);
				if (locked) {
					dragged = true;
				}
				if (command.name.startsWith("dig")) {
					snapToGrid(screenX, screenY);
					board.applyDig(flags, hoverTracker);
					break;
				} else if (command.name.startsWith("fill")) {
					snapToGrid(screenX, screenY);
					board.applyFill(flags, hoverTracker);
					break;
				} else {
					// Tap-only placements are tried in this fixed order, and the first that
					// succeeds consumes the event. A locked touch sets dragged above, so none of
					// them run.
					if (!dragged && tryPlaceTrack()) {
						return true;
					}
					if (!dragged && placeRail()) {
						return true;
					}
					if (!dragged && tryPlaceRail()) {
						return true;
					}
					if (!dragged && tryPlaceTree()) {
						return true;
					}
					if (!dragged && placeStructure()) {
						return true;
					}
					if (!dragged && tryPlaceShadow()) {
						return true;
					}
					if (!dragged && placeStation()) {
						return true;
					}

					if (initialized) {
						initialized = false;
						// Widens the dragged rectangle by one 32-unit cell on every side before
						// the mountain is added, e.g. a drag from (64,64) to (128,96) becomes
						// (32,32) to (160,128).
						dragStart.x -= 32f;
						dragStart.y -= 32f;
						dragEnd.x += 32f;
						dragEnd.y += 32f;
						board.addMountain(dragStart, dragEnd);
						((MapEditorScreen) overlay).setMapChanged(true);

						// Track connections are rebuilt after the terrain changes, and the
						// vegetation tool and command are reset so the next touch does not start
						// another mountain.
						updateConnections2();
						updateConnections();
						((MapEditorScreen) overlay).resetVegetationTool();
						command.reset();
						return true;
					} else if (busy) {
						MessageManager.getInstance().dispatchMessage(26, "Select ground vegetation or touch to exit.");
						return true;
					}
				}
				break;
			case 4:
				if (!locked && !dragged) {
					touchPoint.set(screenX, screenY, 0f);
					getCamera().unproject(touchPoint);
					if (placeAtTouch()) {
						return true;
					}
				}
				break;
			case 3:
				if (!locked) {
					touchPoint.set(screenX, screenY, 0f);
					getCamera().unproject(touchPoint);
					if (tryPlaceOnTrack()) {
						return true;
					}
				}
				break;
			case 10:
				if (!locked) {
					touchPoint.set(screenX, screenY, 0f);
					getCamera().unproject(touchPoint);
					if (placePlane()) {
						return true;
					}
				}
				break;
			case 6:
				if (!locked) {
					touchPoint.set(screenX, screenY, 0f);
					getCamera().unproject(touchPoint);
					placeLabel(labelText);
					// Dropping back to mode 0 places one label per selection of the label tool.
					mode = 0;
					return true;
				}
				break;
			case 5:
				touchPoint.set(screenX, screenY, 0f);
				getCamera().unproject(touchPoint);
				eraseAtTouch();
				break;
			case 8:
			case 9:
				selected = null;
				hideTiles();
				break;
		}
		// Reached only when no branch returned early, so the lock ends with the gesture that
		// reached this line.
		locked = false;
		return super.touchUp(screenX, screenY, pointer, button);
	}

	/**
	 * Fills the rectangle between two world points with one piece per 32-unit cell, each taking a
	 * fresh id from nextId.
	 */
	public void fillArea(Vector2 from, Vector2 to, String texture) {
		int fromX = (int) (from.x / 32f);
		int fromY = (int) (from.y / 32f);
		int toX = (int) ((to.x - from.x) / 32f);
		int toY = (int) ((to.y - from.y) / 32f);
		// A negative span moves the origin back and flips the span, e.g. from.x = 64, to.x = 0
		// gives fromX = 0, toX = 2.
		if (toX < 0) {
			fromX += toX;
			toX = Math.abs(toX);
		}
		if (toY < 0) {
			fromY += toY;
			toY = Math.abs(toY);
		}
		// Areas narrower than two cells on either axis are ignored.
		if (toX < 2 || toY < 2) {
			return;
		}

		TextureRegion r = Assets.getInstance().getTexture(texture);

		for (int x = 0; x < toX; x++) {
			for (int y = 0; y < toY; y++) {
				DraggablePiece p = new StandardPiece(this, nextId++, (fromX + x) * 32f, (fromY + y) * 32f, r, texture, 0f);
				connectors.add(p);
				layers[p.getZIndex()].addActor(p);
			}
		}
		((MapEditorScreen) overlay).setMapChanged(true);
	}

	public int getMode() {
		return mode;
	}

	@Override
	public boolean zoom(float initialDistance, float distance) {
		super.zoom(initialDistance, distance);
		if (board != null) {
			board.updateVisibleArea();
		}
		return true;
	}

}
