package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.arrows.WaterTrackPiece;
import au.syvedor.traintracks2.track2.Bridge;
import au.syvedor.traintracks2.piece.DraggablePiece;
import au.syvedor.traintracks2.decals.TrackPiece3;
import au.syvedor.traintracks2.effects.Shelter;
import au.syvedor.traintracks2.joints.Joint;
import au.syvedor.traintracks2.trains.Train;
import au.syvedor.traintracks2.rails.TrackPiece2;
import au.syvedor.traintracks2.sprites.SimpleSprite;
import au.syvedor.traintracks2.sprites.TextPopup;
import au.syvedor.traintracks2.sprites.TiledWorld;
import au.syvedor.traintracks2.track2.TrackPiece;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.ScreenType;
import au.syvedor.traintracks2.ui.TmxMapIo;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.HashMap;

public class MapEditor extends GameScreen implements Telegraph, GestureDetector.GestureListener {

	private Array<Bridge> bridges;
	private Array<Joint> joints;
	private Array<Shelter> effects;
	private ArrayList<TrackPiece2> rails;
	private Array<WaterTrackPiece> arrows;
	private Array<DraggablePiece> connectors;
	private ArrayList<TrackPiece> tracks;
	private Array<TrackPiece3> decals;
	private Array<TextPopup> markers2;
	private Array<Train> markers;
	private Group[] layers;

	private SimpleSprite[] dots;
	private MessageManager messages;
	private int nextId;

	private TiledWorld board;
	private boolean busy;
	private Vector3 touchPoint;
	private String mapPath;
	private int pieceCount;
	private boolean active;
	private int mode;
	private float dragOffsetX;
	private Vector2 dragStart;
	private Vector2 dragEnd;
	private Slot command;
	private int columns;
	private int gridHeight;
	private HashMap<String, Boolean> flags;
	private boolean locked;
	private String pendingPiece;

	@Override
	public boolean handleMessage(Telegram msg) {
		boolean eventHandled = true;

		switch (msg.message) {
			case 0:
				active = true;
				mode = 0;
				break;

			case 1:
				mode = 1;
				break;

			case 10: {
				// The payload is "tag:scale". A missing colon or a non-numeric scale throws here.
				// The "fdraw" tag switches to freehand drawing instead and leaves the command
				// untouched.
				String[] splitRail = ((String) msg.extraInfo).split(":");
				if (splitRail[0].equals("fdraw")) {
					active = false;
					mode = 9;
					messages.dispatchMessage(26, "Use your finger to trace the path for tracks (dots show possible end-points).");
					break;
				}
				active = true;
				mode = 2;
				// The command index base tells later placement code which family the tag belongs
				// to. Rails use 0, roads 200, ground 300, and so on up to 900.
				command.index = 0;
				command.tag = splitRail[0];
				command.scale = Integer.parseInt(splitRail[1]);
				break;
			}

			case 11:
				active = true;
				mode = 3;
				command.tag = (String) msg.extraInfo;
				command.index = 100;
				command.scale = 0f;
				break;

			case 13: {
				String[] splitRoad = ((String) msg.extraInfo).split(":");
				if (splitRoad[0].equals("fdraw")) {
					active = false;
					mode = 8;
					messages.dispatchMessage(26, "Use your finger to trace the path for roads (dots show possible end-points).");
					break;
				}
				active = true;
				command.index = 200;
				command.tag = splitRoad[0];
				command.scale = Integer.parseInt(splitRoad[1]);
				mode = 2;
				break;
			}

			case 15: {
				active = true;
				mode = 2;
				String[] splitGround = ((String) msg.extraInfo).split(":");
				command.index = 300;
				command.scale = Integer.parseInt(splitGround[1]);
				command.tag = splitGround[0];
				if (command.tag.startsWith("ground")) {
					active = false;
				}
				// A paint message toggles fill mode. The first one arms a drag and clears the
				// rectangle, and a second one cancels it.
				if (command.tag.startsWith("paint")) {
					active = false;
					if (!busy) {
						MessageManager.getInstance().dispatchMessage(26, "Touch and drag to create fill area.");
						busy = true;
						dragStart.set(0, 0);
						dragEnd.set(0, 0);
					} else {
						busy = false;
						dragStart.set(0, 0);
						dragEnd.set(0, 0); // clear
					}
				} else if (command.tag.startsWith("dig")) {
					MessageManager.getInstance().dispatchMessage(26, "Touch and drag to excavate.");
					active = false;
				} else if (command.tag.startsWith("fill")) {
					MessageManager.getInstance().dispatchMessage(26, "Touch and drag to create mountains.");
					active = false;
				} else if (busy) {
					busy = false;
					active = true;
					if (command.tag.startsWith("ground") && !command.tag.equals("ground8_Off") && !command.tag.equals("ground9_Off") && !command.tag.equals("ground10_Off")) {
						board.fillArea(dragStart, dragEnd, (int) command.scale);
						((MapEditorScreen) screen).setMapChanged(true);
					} else if (command.tag.startsWith("tr")) {
						placeTiles(dragStart, dragEnd, command.tag);
						((MapEditorScreen) screen).setMapChanged(true);
					}
					((MapEditorScreen) screen).resetVegetationTool();
					command.reset();
					dragStart.set(0, 0);
					dragEnd.set(0, 0); // clear
				}
				break;
			}

			case 14:
				active = true;
				mode = 2;
				command.index = 400;
				command.tag = (String) msg.extraInfo;
				break;

			case 12:
				active = true;
				mode = 4;
				command.index = 500;
				command.tag = (String) msg.extraInfo;
				break;

			case 16: {
				active = true;
				mode = 2;
				String[] spl = ((String) msg.extraInfo).split(":");
				command.index = 600;
				command.tag = spl[0];
				command.scale = Integer.parseInt(spl[1]);
				break;
			}

			case 300:
				active = true;
				mode = 2;
				command.index = 700;
				command.tag = (String) msg.extraInfo;
				break;

			case 34: {
				String[] info = ((String) msg.extraInfo).split(":");
				active = true;
				command.index = 800;
				command.tag = info[0];
				command.scale = Integer.parseInt(info[1]);
				mode = 2;
				// These cases leave eventHandled false, so the telegram is reported as not handled
				// even though state was changed.
				eventHandled = false;
				break;
			}

			case 35: {
				String[] deets = ((String) msg.extraInfo).split(":");
				active = true;
				command.index = 900;
				command.tag = deets[0];
				command.scale = 0;
				mode = 10;
				eventHandled = false;
				break;
			}

			case 2:
				active = false;
				mode = 5;
				break;

			case 19:
				board.clearUnvisited(flags);
				((MapEditorScreen) screen).setMapChanged(true);
				break;
			case 18: {
				// The payload is "zoom_snap" in percent. For example, "150_50" gives 1.5 and 0.5.
				String[] size = ((String) msg.extraInfo).split("_");
				float zoom = Integer.parseInt(size[0]) / 100f;
				float snap = Integer.parseInt(size[1]) / 100f;
				board.generate(zoom, snap);
				// Connections are rebuilt because generating replaces the board under every placed
				// piece.
				updateConnections();
				updateConnections2();
				((MapEditorScreen) screen).setMapChanged(true);
				break;
			}
			case 9:
				GameManager.getInstance().dispose();
				GameManager.getInstance().switchScreen(ScreenType.MENU);
				eventHandled = false;
				break;

			case 100:
				centerCamera();
				break;
			case 8:
				// A map that has never been named gets a fresh name, so the play screen can load
				// it from the saved file.
				if (mapPath.length() == 0) {
					mapPath = TmxMapIo.newMapName();
				}
				// The map is saved and played only when linkJoints succeeds. Otherwise nothing is
				// written and the screen stays.
				if (linkJoints()) {
					saveMap(false);
					GameManager.getInstance().switchScreen(ScreenType.PLAY, "%%%_" + mapPath);
				} else {
					messages.dispatchMessage(26, "Map contains errors, correct errors before trying again.");
				}
				break;

			case 5: {
				mapPath = (String) msg.extraInfo;
				if (linkJoints()) {
					saveMap(false);
				} else {
					messages.dispatchMessage(26, "Map contains errors, correct errors before trying again.");
				}
				break;
			}
			case 6: {
				mapPath = (String) msg.extraInfo;
				((MapEditorScreen) screen).setMapName(mapPath);
				scheduleReady();
				break;
			}
			case 7:
				mapPath = "";
				scheduleReady();
				break;
			case 4: {
				String[] tool = ((String) msg.extraInfo).split("_");
				rebuildMap(Integer.parseInt(tool[0]), Integer.parseInt(tool[1]));
				break;
			}
			case 31:
				// This stores the current mode so message 32 can restore it after the temporary
				// mode 7. A second 31 before a 32 overwrites the stored mode with 7.
				pieceCount = mode;
				mode = 7;
				eventHandled = false;
				break;
			case 32:
				mode = pieceCount;
				eventHandled = false;
				break;
			case 30: {
				active = true;
				pendingPiece = (String) msg.extraInfo;
				mode = 6;
				((MapEditorScreen) screen).setMapChanged(true);
				break;
			}

			case 33:
				locked = true;
				((MapEditorScreen) screen).setMapChanged(true);
				break;

			default:
				eventHandled = false;
				break;
		}

		return eventHandled;
	}

	public void load() {
		GameManager.getInstance().onStart();
		// The board must exist before the zoom limits are computed and before the piece layers are
		// added. Adding it first keeps it drawn beneath the layers.
		board = new TiledWorld((OrthographicCamera) getCamera(), mapPath, columns, gridHeight, true);
		minZoom = board.computeZoom();
		maxZoom = board.computeAndCacheZoom();
		addActor(board);
		centerCamera();
		screen.buildUi();
		((MapEditorScreen) screen).setMapSize(columns, gridHeight);
		// The lists are allocated before registerListeners and loading, because both can reach
		// them.
		tracks = new ArrayList<TrackPiece>();

		rails = new ArrayList<TrackPiece2>();
		arrows = new Array<WaterTrackPiece>();
		bridges = new Array<Bridge>();
		joints = new Array<Joint>();
		markers = new Array<Train>();
		connectors = new Array<DraggablePiece>();
		effects = new Array<Shelter>();
		decals = new Array<TrackPiece3>();
		markers2 = new Array<TextPopup>();
		flags = new HashMap<String, Boolean>();

		registerListeners();

		// Every loaded piece indexes this array by its z-index, so each z-index must be below
		// layers.length.
		for (int n = 0; n < layers.length; n++) {
			addActor(layers[n]);
		}

		if (mapPath.length() > 0) {
			TmxMapIo.loadMapObjects(board.getMap(), this, tracks, joints, rails, arrows, connectors, bridges, markers, effects, markers2, decals, flags, screen.hud);
			for (TrackPiece rail : tracks) {
				layers[rail.getZIndex()].addActor(rail);
				// nextId tracks the largest id across every piece kind and is incremented once at
				// the end. For example, a highest id of 41 makes the next new piece 42.
				if (rail.getTrackId() > nextId) {
					nextId = rail.getTrackId();
				}
			}
			for (Joint joint : joints) {
				// a joint lying along a type 17 track with the same orientation is drawn above it
				for (TrackPiece base : tracks) {
					if (base.overlapsPiece(joint)) {
						if (base.getType() == 17) {
							// Joint angles fold 180 to 0 and 270 to 90, but the track only folds
							// 180. Both must end equal for the joint to be drawn above the track
							// on layer 8.
							float angle1 = Math.abs(joint.getRotation());
							float angle2 = Math.abs(base.getRotation());
							if (angle1 == 270) {
								angle1 = 90;
							} else if (angle1 == 180) {
								angle1 = 0;
							}
							if (angle2 == 180) {
								angle2 = 0;
							}
							if (angle1 == angle2) {
								joint.setZIndex(8);
								break;
							}
						}
					}
				}
				layers[joint.getZIndex()].addActor(joint);
				if (joint.getTypeId() > nextId) {
					nextId = joint.getTypeId();
				}
			}
			for (TrackPiece2 lines : rails) {
				layers[lines.getZIndex()].addActor(lines);
				if (lines.getId() > nextId) {
					nextId = lines.getId();
				}
			}
			for (WaterTrackPiece arrow : arrows) {
				layers[arrow.getZIndex()].addActor(arrow);
				if (arrow.getRoadId() > nextId) {
					nextId = arrow.getRoadId();
				}
			}

			for (Bridge b : bridges) {

				for (TrackPiece t : tracks) {
					if (b.overlapsPolygon(t.getCollisionPolygon())) {
						// A bridge crossing any fixed track goes to layer 6. The first such track
						// decides.
						if (t.isFixed()) {
							b.setZIndex(6);
							break;
						}
					}
				}
				layers[b.getZIndex()].addActor(b);
				if (b.getTypeIndex() > nextId) {
					nextId = b.getTypeIndex();
				}
			}
			for (Train m : markers) {
				layers[m.getZIndex()].addActor(m);
				if (m.getKind() > nextId) {
					nextId = m.getKind();
				}
			}
			for (Shelter e : effects) {
				layers[e.getZIndex()].addActor(e);
				if (e.getIndex() > nextId) {
					nextId = e.getIndex();
				}
			}
			for (TrackPiece3 e : decals) {
				layers[e.getZIndex()].addActor(e);
				if (e.getType() > nextId) {
					nextId = e.getType();
				}
			}
			for (DraggablePiece cp : connectors) {
				layers[cp.getZIndex()].addActor(cp);
				if (cp.getIndex() > nextId) {
					nextId = cp.getIndex();
				}
			}
			for (TextPopup m : markers2) {
				layers[m.getZIndex()].addActor(m);
				if (m.getIndex() > nextId) {
					nextId = m.getIndex();
				}
			}
			nextId++;
			updateConnections2();
			updateConnections();
			dragOffsetX = 0f;
		}

		// This is a pool of 28 hidden dot sprites created once and shown when needed.
		dots = new SimpleSprite[28];
		for (int x = 0; x < dots.length; x++) {
			dots[x] = new SimpleSprite(0, 0, GameManager.getInstance().getRegion("dot"));
			dots[x].setVisible(false);
			addActor(dots[x]);
		}
	}

	/**
	 * This snaps a joint end to end with the first other joint of the same folded orientation
	 * whose facing end lies closer than 32 units.
	 */
	public void alignToNeighbor(Joint piece) {
		float angle = Math.abs(piece.getRotation());
		if (angle == 180) {
			angle = 0;
		} else if (angle == 90 || angle == 270) {
			angle = 90;
		}
		Vector2[] pieceXY = new Vector2[2];
		// touchPoint is reused as scratch for the rotation centre. Its previous value is
		// overwritten.
		touchPoint.x = piece.getX() + piece.getWidth() * 0.5f;
		touchPoint.y = piece.getY() + piece.getHeight() * 0.5f;
		// The two bottom corners, rotated about the centre, are the joint's end points.
		pieceXY[0] = new Vector2(piece.getX() - 0f, piece.getY());
		TmxMapIo.rotatePoint(pieceXY[0], touchPoint.x, touchPoint.y, angle * MathUtils.degRad);
		pieceXY[1] = new Vector2(piece.getX() + piece.getWidth() + 0f, piece.getY());
		TmxMapIo.rotatePoint(pieceXY[1], touchPoint.x, touchPoint.y, angle * MathUtils.degRad);
		Vector2[] trackXY = new Vector2[2];
		for (Joint t : joints) {
			// This skips the moved joint itself, matched by type id.
			if (t.getTypeId() == piece.getTypeId()) {
				continue;
			}
			float angle1 = Math.abs(t.getRotation());
			if (angle1 == 180) {
				angle1 = 0;
			} else if (angle1 == 90 || angle1 == 270) {
				angle1 = 90;
			}
			if (angle != angle1) {
				continue;
			}
			touchPoint.x = t.getX() + t.getWidth() * 0.5f;
			touchPoint.y = t.getY() + t.getHeight() * 0.5f;
			trackXY[0] = new Vector2(t.getX() - 0f, t.getY());
			TmxMapIo.rotatePoint(trackXY[0], touchPoint.x, touchPoint.y, angle1 * MathUtils.degRad);
			trackXY[1] = new Vector2(t.getX() + t.getWidth() + 0f, t.getY());
			TmxMapIo.rotatePoint(trackXY[1], touchPoint.x, touchPoint.y, angle1 * MathUtils.degRad);
			float[] distances = new float[2];
			// distance between end 1 of the moved joint and end 0 of the other joint
			distances[0] = TmxMapIo.distanceBetween(pieceXY[1], trackXY[0]);
			// distance between end 0 of the moved joint and end 1 of the other joint
			distances[1] = TmxMapIo.distanceBetween(pieceXY[0], trackXY[1]);
			float shortest = 32;
			int picked = -1;
			for (int n = 0; n < 2; n++) {
				if (distances[n] < shortest) {
					shortest = distances[n];
					picked = n;
				}
			}
			// For example, if the moved end 1 is at (100,50) and the other end 0 is at (110,52),
			// the distance is about 10.2. That is under 32, so the joint shifts by (10,2).
			float x = piece.getX();
			float y = piece.getY();
			switch (picked) {
				case 0:
					x += (trackXY[0].x - pieceXY[1].x);
					y += (trackXY[0].y - pieceXY[1].y);
					break;
				case 1:
					x += (trackXY[1].x - pieceXY[0].x);
					y += (trackXY[1].y - pieceXY[0].y);
					break;
			}
			if (picked != -1) {
				// The position is truncated to whole units.
				piece.setPosition((int) x, (int) y);
				break;
			}
		}
	}

	@Override
	public boolean keyDown(int keycode) {
		if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
			// The editor is left only when confirmDiscardChanges returns false.
			if (!((MapEditorScreen) screen).confirmDiscardChanges()) {
				GameManager.getInstance().dispose();
				GameManager.getInstance().switchScreen(ScreenType.MENU);
			}
		}

		if (keycode == Input.Keys.T) {
			mode = 6;
		}
		// This always returns false, so other input processors still see the key.
		return false;
	}

	public void updateZIndex(Joint piece) {
		int start = piece.getZIndex();
		// Layer 3 is the default. Any overlapping open type 17 track with the same folded rotation
		// lifts the joint to layer 8, and nothing lowers it again within the loop.
		int changedZ = 3;
		// first check if piece crosses a line
		for (int n = 0; n < tracks.size(); n++) {
			float ang = Math.abs(piece.getRotation());
			float ang2 = Math.abs(tracks.get(n).getRotation());
			if (ang == 270) {
				ang = 90;
			} else if (ang == 180) {
				ang = 0;
			}
			if (ang2 == 180) {
				ang2 = 0;
			}
			if (ang == ang2) { // same rotation
				if (TmxMapIo.isOpenState(tracks.get(n).getType(), tracks.get(n).isDirectional())) {
					if (piece.overlapsPolygon2(tracks.get(n).getCollisionPolygon())) {
						if (tracks.get(n).getType() == 17) {
							changedZ = 8;
						}
					}
				}
			} // if
		} // for
		// The actor is moved between layer groups only when its layer changes.
		if (piece.getZIndex() != changedZ) {
			moveActorToLayer(start, changedZ, piece);
			piece.setZIndex(changedZ);
		}
	}

	/**
	 * Overlaps are rebuilt from scratch, pairing every rail with every other, so the cost grows
	 * with the square of the rail count. Type codes 2 and 10 never gain overlaps and are never
	 * added to others.
	 */
	public void updateConnections() {
		for (TrackPiece2 tp1 : rails) {
			tp1.resetOverlap();
			updateRailOverWater(tp1);
			if (tp1.getTypeCode() != 2 && tp1.getTypeCode() != 10) {
				for (TrackPiece2 tp2 : rails) {
					if (tp2.getId() != tp1.getId() && tp2.getTypeCode() != 2 && tp2.getTypeCode() != 10) {
						tp1.addOverlapWith(tp2);
					}
				}
			}
		}
	}
}
