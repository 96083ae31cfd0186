/*
 * Runs the map editor screen, turning touch and gesture input and telegrams from the overlay UI
 * into placing, erasing and reshaping pieces on a TiledWorld board. handleMessage picks a tool by
 * setting mode and the command slot (index, tag, scale), and touchDown, touchDragged and touchUp
 * then route by mode to the tryPlace and place methods. Those methods build pieces with ids from
 * nextId and check them against the board bounds and against each other. Every placed piece is
 * kept in one of ten collections and is also a child of layers[getZIndex()], so each removal must
 * drop it from both. init posts load to run later, and the board, collections and listeners stay
 * null until it has run; rebuildMap reloads the same state from mapPath in the same way. Saving
 * goes through TmxMapIo, and the save and play messages call linkJoints first and save only if it
 * succeeds.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.decor.AltPiece;
import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.entities.SignalTile;
import au.syvedor.traintracks2.piece.DraggablePiece;
import au.syvedor.traintracks2.piece.StandardPiece;
import au.syvedor.traintracks2.piece2.FixedPiece;
import au.syvedor.traintracks2.signals.SignalPiece;
import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.sprites.SimpleSprite;
import au.syvedor.traintracks2.sprites.TiledWorld;
import au.syvedor.traintracks2.sprites.TipDialog;
import au.syvedor.traintracks2.track.AngledTrack;
import au.syvedor.traintracks2.track.CurveTrack;
import au.syvedor.traintracks2.track.SlopedTrack;
import au.syvedor.traintracks2.track2.ArcTrackLarge;
import au.syvedor.traintracks2.track2.ArcTrackSmall;
import au.syvedor.traintracks2.track2.Bridge;
import au.syvedor.traintracks2.track2.BridgeTrack;
import au.syvedor.traintracks2.track2.BufferStop;
import au.syvedor.traintracks2.track2.CrossTrack;
import au.syvedor.traintracks2.track2.Dispenser;
import au.syvedor.traintracks2.track2.DoubleTurnout;
import au.syvedor.traintracks2.track2.HomingSeeker;
import au.syvedor.traintracks2.track2.LeftTurnout;
import au.syvedor.traintracks2.track2.RightTurnout;
import au.syvedor.traintracks2.track2.RotatedTrack;
import au.syvedor.traintracks2.track2.SnapRunner;
import au.syvedor.traintracks2.track2.SnapWalker;
import au.syvedor.traintracks2.track2.StraightTrackPiece;
import au.syvedor.traintracks2.track2.ToggleSwitch;
import au.syvedor.traintracks2.track2.TrackPiece;
import au.syvedor.traintracks2.track2.TurnoutLeft;
import au.syvedor.traintracks2.track2.TurnoutRight;
import au.syvedor.traintracks2.track2.TurnoutStraight;
import au.syvedor.traintracks2.track2.Turntable;
import au.syvedor.traintracks2.track2.TurntableButton;
import au.syvedor.traintracks2.trains.BasicTrain;
import au.syvedor.traintracks2.trains.Train;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.IntBounds;
import au.syvedor.traintracks2.ui.ScreenConfig;
import au.syvedor.traintracks2.ui.ScreenType;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MapEditor extends GameScreen implements Telegraph, GestureDetector.GestureListener {

	/**
	 * Track type tested only in rebuildMap, where a carriage lying on a track of this type along
	 * the same axis is raised to layer 8. load, tryPlaceOnTrack and updateZIndex test the literal
	 * 17 for the same rule, so changing this constant moves rebuildMap out of step with them.
	 */
	private static final int SCREW = 17;

	/**
	 * Cell size in pixels, used only by eraseAtTouch and cycleBackgroundTile. The rest of this
	 * screen divides and multiplies by the literal 32, so the two must stay equal for erased and
	 * cycled cells to line up with placed pieces.
	 */
	private static final float GRID_SIZE = 32f;

	/**
	 * Selects what touch input does. handleMessage sets it to 2 for tap placement and ground
	 * tools, 3 for on-track pieces and signal pieces, 4 for placeAtTouch, 5 for erasing, 6 for
	 * labels, 8 and 9 for traced roads and tracks, 10 for planes, and 7 while message 31 holds. A
	 * value with no case in the touch handlers makes them only call the superclass.
	 */
	private int mode;

	/**
	 * The constructor strips a leading "%%%_", the prefix message 8 adds when it switches to the
	 * play screen. autosaveMap and message 8 give an empty path a name from TmxMapIo.nextMapName
	 * before saving, and with an empty path load and rebuildMap read no objects.
	 */
	private String mapPath;
	/**
	 * Seconds counted in render toward autosaveTimer. load and rebuildMap reset it when they read
	 * a named map, so the first autosave after such a load comes a full interval later.
	 */
	private float autosaveElapsed;
	/**
	 * Hint dots built in load, 28 of them, the most layoutActors ever shows (mode 9 with
	 * Direction.UNKNOWN fills all 28). A smaller array would make layoutActors throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private SimpleSprite[] actors;
	/**
	 * Pieces placed onto track by tryPlaceOnTrack, either Locomotive or SignalTile. linkJoints
	 * links neighbours in this list through setNext and setPrev, and getTypeId serves as their id.
	 * Like every collection below, it is created in load and stays null until then.
	 */
	private Array<au.syvedor.traintracks2.entities.TrackPiece> carriages;
	/**
	 * Planes from placePlane. overlapsObstacle tests runways against these, and getKind supplies
	 * their id when nextId is recomputed.
	 */
	private Array<Train> planes;
	/**
	 * Text notes from placeLabel. Erasing a note arrives as a hit on its Table or on a Label
	 * inside it, which eraseAtTouch maps back to the TipDialog through getParent.
	 */
	private Array<TipDialog> labels;
	/**
	 * Pieces from placeAtTouch and from loaded maps. They stop roads being erased through
	 * overlapsBlocker, are raised to layer 6 when they overlap a fixed track, and getTypeIndex
	 * serves as their id.
	 */
	private Array<au.syvedor.traintracks2.decor.TrackPiece> vehicles;
	/**
	 * Pieces placed by placeAction for command index 700, at the grid-snapped touch point.
	 */
	private Array<SignalPiece> actions;
	/**
	 * Pieces placed by placeStructure for command index 400; their layer follows the tag prefix.
	 */
	private Array<au.syvedor.traintracks2.piece2.TrackPiece> structures;
	/**
	 * Track pieces from tap placement (index 0) and from tracing in mode 9. Being an ArrayList,
	 * removal while scanning has to go through an Iterator, as removeOtherLayerTracks and
	 * removeTracksFor do.
	 */
	private ArrayList<TrackPiece> tracks;
	/**
	 * Road pieces from tap placement (index 200) and from tracing in mode 8. getId is their id,
	 * and getTypeCode drives the crossing, segment and stop rules.
	 */
	private ArrayList<au.syvedor.traintracks2.track.TrackPiece> roads;
	/**
	 * Pieces placed by tryPlaceRunway for index 800; placePlane drops planes only onto one whose
	 * getKind is 1.
	 */
	private Array<au.syvedor.traintracks2.track3.TrackPiece> runways;
	/**
	 * Scenery from tryPlaceTree and from fillArea, which adds one piece per grid cell of a filled
	 * area.
	 */
	private Array<DraggablePiece> vegetation;
	/**
	 * Shared MessageManager, set in registerListeners during load. saveMap, placePlane and
	 * showStartPrompt dispatch through it, so they need load to have run first.
	 */
	private MessageManager messages;
	/**
	 * Set by touchDown when a "mountain" tool touches and cleared by touchUp once carveRoute has
	 * run. While true, render draws the dragStart to dragEnd rectangle and touchDragged keeps
	 * moving dragEnd.
	 */
	private boolean initialized;

	/**
	 * Increased by every piece that is built, whether or not it is finally placed, so pieces that
	 * end up not placed leave gaps in the sequence.
	 */
	private int nextId;

	/**
	 * Draws the white drag rectangle in render while initialized or busy is set.
	 */
	private ShapeRenderer debugRenderer;
	/**
	 * False until load, or a posted rebuildMap, has run. render then draws only the loading image
	 * and returns, which also holds back the autosave timer.
	 */
	private boolean ready;
	/**
	 * Shared by several tools with different meanings: the snapped world corner of an area drag,
	 * the last cycled cell (column, row) in cycleBackgroundTile, and the last screen point while
	 * erasing in mode 5. Each tool resets it in touchDown, so a value left by one tool means
	 * nothing to another.
	 */
	private Vector2 dragStart;
	/**
	 * Opposite corner of the area drag, in snapped world coordinates. touchUp grows both corners
	 * by one cell before carveRoute, and message 15 uses both for the area fill.
	 */
	private Vector2 dragEnd;


	/**
	 * Cell bounds touched during a dig or fill drag. touchDown resets it, placeShadow and
	 * cycleBackgroundTile extend it cell by cell, and touchUp hands it to revealRegion or
	 * hideUnseenInRegion so only that area is processed.
	 */
	private IntBounds hoverTracker;

	private String notice;
	/**
	 * Set when a mode 2 or 4 drag has moved, and tested in touchUp so a drag does not also count
	 * as a tap placement. touchDown clears it.
	 */
	private boolean dragged;
	/**
	 * Returned by isInputEnabled in every mode but 1. Tools that work by dragging, such as
	 * tracing, erasing and most ground tools, set it false in handleMessage.
	 */
	private boolean active;
	/**
	 * Screen point of touchDown rounded down to 8 pixels, e.g. (203, 97) gives (200, 96).
	 * touchDragged rounds the current point the same way and compares it with this to decide
	 * whether the touch is a drag.
	 */
	private Vector2 dragStart2;
	/**
	 * Set by message 33. It blocks placement in touchUp for modes 3, 4, 6 and 10, blocks tracing
	 * in modes 8 and 9, and turns a mode 2 touch into a drag. touchUp clears it on the paths that
	 * reach its last lines.
	 */
	private boolean locked;
	/**
	 * Last piece placed by tracing, or the straight that became the selection after a switch was
	 * laid. placeFromDrag stores track2 pieces and placeTrack road pieces, matching the casts in
	 * isConnectable and placeTrack; touchDown and touchUp reset it to null in the tracing modes.
	 */
	private DepthActor selected;
	/**
	 * Direction of the last drag, part of the connectable key. UNKNOWN lays out the hints of all
	 * four directions at once. Null matches no branch, so every sprite is hidden.
	 */
	private Direction direction;
	/**
	 * Grid cell where the current traced segment starts. It moves to currentCell after each
	 * placement on the board, so a trace continues from the end of the last piece.
	 */
	private Vector2 startCell;
	/**
	 * Grid cell under the finger during tracing. Crossings, switches and slopes shift it past the
	 * piece just built before it is copied into startCell.
	 */
	private Vector2 currentCell;
	/**
	 * Loading image shown while ready is false; its texture is created in the constructor and
	 * disposed in dispose.
	 */
	private TextureRegion cursorRegion;
	/**
	 * Text for the next label, set by message 30; mode 6 places it at the next touchUp.
	 */
	private String labelText;
	/**
	 * Current tool. index chooses which placement method acts (0 track, 100 on-track piece, 200
	 * road, 300 ground or tree, 400 structure, 500 placeAtTouch, 600 shadow, 700 signal piece, 800
	 * runway, 900 plane). tag picks texture and class by prefix, and scale carries a rotation for
	 * pieces and a tile id for ground and shadow tiles.
	 */
	private Slot command;
	/**
	 * World point shared by all placement code. snapToGrid and unproject write it, placement
	 * methods add offsets to it, and alignToNeighbor and linkJoints overwrite it with piece
	 * centres, so after any of them it no longer holds the touch.
	 */
	private Vector3 touchPoint;
	/**
	 * Twenty draw layers indexed by z-index. load adds them to the stage in index order, so a
	 * higher index draws later, and every piece's getZIndex must lie from 0 to 19.
	 */
	private Group[] layers;
	/**
	 * Toggled by message 15 for "paint" tags: the first message starts an area and the second
	 * cancels it. While set, a message 15 with another tag completes the fill over dragStart to
	 * dragEnd.
	 */
	private boolean busy;
	/**
	 * Holds the mode saved by message 31 until message 32 restores it.
	 */
	private int pieceCount;
	/**
	 * Board rows from preferences, raised in init to at least the screen height in 32-pixel cells.
	 */
	private int gridHeight;
	/**
	 * Board columns from preferences, raised in init to at least the screen width in 32-pixel
	 * cells.
	 */
	private int columns;
	private TiledWorld board;
	/**
	 * Shadow cells keyed "column:row" in 32-pixel cells, e.g. a touch at (100, 70) gives "3:2". It
	 * is saved with the map, loses keys on erase, and is pruned when the board shrinks.
	 */
	private HashMap<String, Boolean> shadowMap;
	/**
	 * Autosave interval in seconds, from preferences with a default of 60.
	 */
	private float autosaveTimer;
	/**
	 * Read in init as the "hold_time" preference divided by 100, e.g. 50 gives 0.5.
	 */
	public float zoom;

	private enum Direction { UNKNOWN, N, S, E, W }

	/**
	 * Sets up only what needs neither the board nor the stage children: the board, piece lists and
	 * listeners come from load, which init posts. The twenty layers are built here but are added
	 * to the stage only in load.
	 */
	public MapEditor(String mapPath)
	{
		initialized = false;
		busy = false;
		debugRenderer = new ShapeRenderer();
		dragStart = new Vector2(0,0);
		dragEnd = new Vector2(0,0);
		hoverTracker = new IntBounds(0,0,0,0);
		notice = "";
		dragged = false;
		active = true;
		dragStart2 = new Vector2(0,0);
		locked = false;
		selected = null;
		direction = Direction.UNKNOWN;
		startCell = new Vector2(0,0);
		currentCell = new Vector2(0,0);
		// Linear filtering keeps the loading image smooth when render scales it by camera zoom and
		// device scale.
		cursorRegion = new TextureRegion(new Texture(Gdx.files.internal("gfx/loading.png")));
		cursorRegion.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		// The prefix must be at the very start of the path; only then are its four characters
		// removed.
		if (mapPath.indexOf("%%%_") == 0) mapPath = mapPath.substring(4);
		overlay = new MapEditorScreen(new ScreenViewport(new OrthographicCamera()), (SpriteBatch) getBatch(), this);
		((MapEditorScreen) overlay).setMapName(mapPath);
		touchPoint = new Vector3(0,0,0);
		// Index -1 matches none of the placement checks, so touches place nothing until a message
		// picks a tool.
		command = new Slot(-1,0);
		mode = 0;
		nextId = 0;
		this.mapPath = mapPath;
		layers = new Group[20];
		for (int i=0; i<layers.length; i++) {
			layers[i] = new Group();
		}
	}

	/**
	 * touchUp calls this when a trace in mode 8 or 9 ends, hiding every hint dot.
	 */
	private void hideTiles() {
		for (SimpleSprite actor : actors) actor.setVisible(false);
	}

	// message codes handled by this screen
	private void registerListeners() {
		// Codes not listed in these calls never reach handleMessage, so a new case there also
		// needs its code added here.
		messages = MessageManager.getInstance();
		messages.addListeners(this, 11, 10, 13, 34, 35, 12, 14, 15, 16, 300);
		messages.addListeners(this, 0, 1, 100, 2, 5, 4, 8, 6, 7, 18, 19, 9);
		messages.addListeners(this, 30, 31, 32, 33);
	}

	// Whether the connection key fits the selected piece (type 9: track pieces, type 8: river pieces)
	private boolean isConnectable(String key, int type) {
		// Callers build key from dx, dy and direction, e.g. a drag 4 cells east after direction N
		// gives "4.00.0_N". When key is in the table for the selected piece's key, the caller
		// returns and this drag event builds nothing. For "0_0.0", "4.00.0_N" matches, while
		// "4.00.0_E" does not, so a further straight east is built.
		if (type == 9) {
			// Type 9 assumes selected is a TrackPiece and type 8 assumes a road piece. A mismatch
			// throws ClassCastException and a null selection throws NullPointerException.
			String k = ((TrackPiece) selected).getKey();
			switch (k)
			{
				case "0_0.0":
					if (key.equals("0.0-4.0_E")) return true;
					if (key.equals("0.0-4.0_W")) return true;
					if (key.equals("4.00.0_N")) return true;
					if (key.equals("4.00.0_S")) return true;
					if (key.equals("-4.00.0_N")) return true;
					if (key.equals("-4.00.0_S")) return true;
					if (key.equals("0.04.0_E")) return true;
					if (key.equals("0.04.0_W")) return true;
					break;
				case "3_0.0":
				case "4_0.0":
					if (key.equals("0.0-4.0_W")) return true;
					if (key.equals("-4.0-3.0_W")) return true;
					if (key.equals("-4.03.0_W")) return true;
					if (key.equals("-6.05.0_W")) return true;
					if (key.equals("-6.0-5.0_W")) return true;
					if (key.equals("0.04.0_W")) return true;
					if (key.equals("4.00.0_S")) return true;
					if (key.equals("-4.00.0_S")) return true;
					if (key.equals("5.0-6.0_S")) return true;
					if (key.equals("3.0-4.0_S")) return true;
					break;
				case "3_90.0":
				case "4_90.0":
					if (key.equals("0.04.0_E")) return true;
					if (key.equals("6.05.0_E")) return true;
					if (key.equals("6.0-5.0_E")) return true;
					if (key.equals("4.03.0_E")) return true;
					if (key.equals("4.0-3.0_E")) return true;
					if (key.equals("0.0-4.0_E")) return true;
					if (key.equals("4.00.0_S")) return true;
					if (key.equals("-4.00.0_S")) return true;
					if (key.equals("-5.0-6.0_S")) return true;
					if (key.equals("-3.0-4.0_S")) return true;
					break;
				case "3_180.0":
				case "4_180.0":
					if (key.equals("0.04.0_E")) return true;
					if (key.equals("4.03.0_E")) return true;
					if (key.equals("4.0-3.0_E")) return true;
					if (key.equals("6.05.0_E")) return true;
					if (key.equals("6.0-5.0_E")) return true;
					if (key.equals("-3.04.0_N")) return true;
					if (key.equals("4.00.0_N")) return true;
					if (key.equals("-4.00.0_N")) return true;
					if (key.equals("0.0-4.0_E")) return true;
					if (key.equals("-5.06.0_N")) return true;
					break;
				case "3_270.0":
				case "4_270.0":
					if (key.equals("0.04.0_W")) return true;
					if (key.equals("-6.05.0_W")) return true;
					if (key.equals("-6.0-5.0_W")) return true;
					if (key.equals("-4.03.0_W")) return true;
					if (key.equals("-4.0-3.0_W")) return true;
					if (key.equals("0.0-4.0_W")) return true;
					if (key.equals("4.00.0_N")) return true;
					if (key.equals("-4.00.0_N")) return true;
					if (key.equals("3.04.0_N")) return true;
					if (key.equals("5.06.0_N")) return true;
					break;
				case "10_0.0":
				case "11_0.0":
				case "12_0.0":
				case "13_0.0":
					// For these pieces only the offset before "_" is compared, so every direction
					// matches, e.g. "6.05.0_W" yields "6.05.0" and returns true. A key without "_"
					// would make substring throw, and both callers always add one.
					String prefix2 = key.substring(0, key.indexOf("_"));
					switch (prefix2)
					{
						case "-6.0-5.0":
						case "-6.05.0":
						case "-4.0-3.0":
						case "-4.03.0":
						case "0.04.0":
						case "0.0-4.0":
						case "4.03.0":
						case "4.0-3.0":
						case "6.0-5.0":
						case "6.05.0":
							return true;
					}
					break;
				case "10_90.0":
				case "11_90.0":
				case "12_90.0":
				case "13_90.0":
					String prefix = key.substring(0, key.indexOf("_"));
					switch (prefix)
					{
						case "4.00.0":
						case "-4.00.0":
						case "3.04.0":
						case "3.0-4.0":
						case "5.06.0":
						case "5.0-6.0":
						case "-3.04.0":
						case "-5.06.0":
						case "-5.0-6.0":
						case "-3.0-4.0":
							return true;
					}
					break;
			}
		} else if (type == 8) {
			// Same rule for road pieces traced in mode 8, where offsets are one or two cells, e.g.
			// 2 cells east and 1 north gives "2.01.0".
			String k = ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey();
			switch (k)
			{
				case "2_0.0":
					switch (key)
					{
						case "-2.0-1.0_W":
							return true;
						case "-2.01.0_W":
							return true;
						case "1.0-2.0_S":
							return true;
					}
					break;
				case "1_0.0":
					switch (key)
					{
						case "1.02.0_N":
							return true;
						case "-1.02.0_N":
							return true;
						case "-2.0-1.0_W":
							return true;
						case "2.0-1.0_E":
							return true;
						case "2.01.0_E":
							return true;
						case "-2.01.0_W":
							return true;
						case "-1.0-2.0_S":
							return true;
						case "1.0-2.0_S":
							return true;
					}
					break;
				case "2_90.0":
					switch (key)
					{
						case "2.0-1.0_E":
							return true;
						case "2.01.0_E":
							return true;
						case "-1.0-2.0_S":
							return true;
					}
					break;
				case "2_180.0":
					switch (key)
					{
						case "-1.02.0_N":
							return true;
						case "2.0-1.0_E":
							return true;
						case "2.01.0_E":
							return true;
					}
					break;
				case "2_270.0":
					switch (key)
					{
						case "1.02.0_N":
							return true;
						case "-2.0-1.0_W":
							return true;
						case "-2.01.0_W":
							return true;
					}
					break;
				case "3_0.0":
				case "6_0.0":
					// Only the offset is compared for these keys, so for "3_0.0" any drag 2 cells
					// sideways and 1 up or down matches whatever the direction.
					switch (key.substring(0, key.indexOf("_")))
					{
						case "-2.01.0":
							return true;
						case "2.0-1.0":
							return true;
						case "-2.0-1.0":
							return true;
						case "2.01.0":
							return true;
					}
					break;
				case "7_0.0":
					switch (key)
					{
						case "1.02.0_N":
							return true;
						case "-1.02.0_N":
							return true;
						case "-1.0-2.0_S":
							return true;
						case "1.0-2.0_S":
							return true;
					}
					break;
				case "3_90.0":
				case "6_90.0":
					switch (key.substring(0, key.indexOf("_")))
					{
						case "-1.02.0":
							return true;
						case "-1.0-2.0":
							return true;
						case "1.02.0":
							return true;
						case "1.0-2.0":
							return true;
					}
					break;
				case "7_90.0":
					switch (key)
					{
						case "-2.0-1.0_W":
							return true;
						case "2.0-1.0_E":
							return true;
						case "2.01.0_E":
							return true;
						case "-2.01.0_W":
							return true;
					}
					break;
				case "7_180.0":
					switch (key)
					{
						case "1.02.0_N":
							return true;
						case "-1.02.0_N":
							return true;
						case "-2.0-1.0_W":
							return true;
						case "2.0-1.0_E":
							return true;
						case "2.01.0_E":
							return true;
						case "-2.01.0_W":
							return true;
						case "-1.0-2.0_S":
							return true;
						case "1.0-2.0_S":
							return true;
					}
					break;
				case "7_270.0":
					switch (key)
					{
						case "-2.0-1.0_W":
							return true;
						case "2.0-1.0_E":
							return true;
						case "2.01.0_E":
							return true;
						case "-2.01.0_W":
							return true;
						case "1.0-2.0_S":
							return true;
					}
					break;
			}
		}
		return false;
	}

	/**
	 * Clears ready and runs rebuildMap on the next frame through postRunnable, and render shows
	 * only the loading image meanwhile. Messages 6 and 7 use it after changing mapPath.
	 */
	private void scheduleReady() {
		ready = false;
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				rebuildMap();
				ready = true;
			}
		});
	}

   /**
    * Drops every piece from its layer and list, reloads the board from mapPath, then reads the
    * map's objects and puts each on its layer. nextId ends one past the highest id read, but it is
    * not reset first, so it only grows across reloads. With an empty path the object pass is
    * skipped and nextId is kept.
    */
   private void rebuildMap() {
        for (TrackPiece actor : tracks) {
            actor.remove();
        }
        tracks.clear();

        for (au.syvedor.traintracks2.entities.TrackPiece actor : carriages) {
            actor.remove();
        }
        carriages.clear();

        for (au.syvedor.traintracks2.track.TrackPiece actor : roads) {
            actor.remove();
        }
        roads.clear();

        for (au.syvedor.traintracks2.track3.TrackPiece actor : runways) {
            actor.remove();
        }
        runways.clear();

        for (au.syvedor.traintracks2.decor.TrackPiece actor : vehicles) {
            actor.remove();
        }
        vehicles.clear();

        for (Train actor : planes) {
            actor.remove();
        }
        planes.clear();

        for (au.syvedor.traintracks2.piece2.TrackPiece actor : structures) {
            actor.remove();
        }
        structures.clear();

        for (DraggablePiece actor : vegetation) {
            actor.remove();
        }
        vegetation.clear();

        for (SignalPiece actor : actions) {
            actor.remove();
        }
        actions.clear();

        for (TipDialog actor : labels) {
            actor.remove();
        }
        labels.clear();

        // Shadow keys belong to the old map, so they go too; loadMapObjects refills them for the
        // new one.
        shadowMap.clear();

        // Uses the board size from preferences, columns by gridHeight.
        board.loadMap(mapPath, columns, gridHeight);
        if (mapPath.length() != 0) {
            // Fills each list passed in; they were emptied above, so nothing is duplicated.
            TmxMapIo.loadMapObjects(board.getMap(), this, tracks, carriages, roads, runways, vegetation, vehicles, planes, structures, labels, actions, shadowMap, overlay.skin);
            for (TrackPiece piece : tracks) {
                if (piece.getTrackId() > nextId) {
                    nextId = piece.getTrackId();
                }
                layers[piece.getZIndex()].addActor(piece);
            }

            for (au.syvedor.traintracks2.entities.TrackPiece turnoutPiece : carriages) {
                if (turnoutPiece.getTypeId() > nextId) {
                    nextId = turnoutPiece.getTypeId();
                }
                // A carriage lying on a track of type SCREW along the same axis is moved to layer
                // 8. Rotations are compared by absolute value with 180 folded to 0, e.g. a
                // carriage at -180 and a track at 180 both give 0 and match.
                for (TrackPiece other : tracks) {
                    if (!other.overlapsPiece(turnoutPiece) || other.getType() != SCREW) {
                        continue;
                    }
                    // compare orientations regardless of direction
                    float rot1 = Math.abs(turnoutPiece.getRotation());
                    float rot2 = Math.abs(other.getRotation());
                    if (rot1 == 270) {
                        rot1 = 90;
                    } else if (rot1 == 180) {
                        rot1 = 0;
                    }
                    if (rot2 == 180) {
                        rot2 = 0;
                    }
                    if (rot1 != rot2) {
                        continue;
                    }
                    // The layer is set before the addActor below, so the piece goes straight into
                    // layer 8; break stops at the first matching track.
                    turnoutPiece.setZIndex(8);
                    break;
                }
                layers[turnoutPiece.getZIndex()].addActor(turnoutPiece);
            }

            for (au.syvedor.traintracks2.track.TrackPiece railPiece : roads) {
                if (railPiece.getId() > nextId) {
                    nextId = railPiece.getId();
                }
                layers[railPiece.getZIndex()].addActor(railPiece);
            }
            for (au.syvedor.traintracks2.track3.TrackPiece turnoutPiece : runways) {
                if (turnoutPiece.getRoadId() > nextId) {
                    nextId = turnoutPiece.getRoadId();
                }
                layers[turnoutPiece.getZIndex()].addActor(turnoutPiece);
            }
            // A vehicle overlapping the collision polygon of any fixed track is raised to layer 6,
            // decided before it is added to a layer.
            for (au.syvedor.traintracks2.decor.TrackPiece scenePiece : vehicles) {
                for (TrackPiece actor : tracks) {
                    if (!scenePiece.overlapsPolygon(actor.getCollisionPolygon()) || !actor.isFixed()) {
                        continue;
                    }
                    scenePiece.setZIndex(6);
                    break;
                }

                if (scenePiece.getTypeIndex() > nextId) {
                    nextId = scenePiece.getTypeIndex();
                }
                layers[scenePiece.getZIndex()].addActor(scenePiece);
            }

            for (Train train : planes) {
                layers[train.getZIndex()].addActor(train);
                if (train.getKind() > nextId) {
                    nextId = train.getKind();
                }
            }
            for (au.syvedor.traintracks2.piece2.TrackPiece seeker : structures) {
                if (seeker.getIndex() > nextId) {
                    nextId = seeker.getIndex();
                }
                layers[seeker.getZIndex()].addActor(seeker);
            }
            for (DraggablePiece puzzlePiece : vegetation) {
                if (puzzlePiece.getIndex() > nextId) {
                    nextId = puzzlePiece.getIndex();
                }
                layers[puzzlePiece.getZIndex()].addActor(puzzlePiece);
            }
            for (SignalPiece bridge : actions) {
                if (bridge.getIndex() > nextId) {
                    nextId = bridge.getIndex();
                }
                layers[bridge.getZIndex()].addActor(bridge);
            }
            for (TipDialog dialog : labels) {
                if (dialog.getIndex() > nextId) {
                    nextId = dialog.getIndex();
                }
                layers[dialog.getZIndex()].addActor(dialog);
            }
           // Makes nextId one past the highest id read, e.g. highest 41 gives 42, so the next
           // piece built cannot reuse a loaded id.
           nextId++;
            // Recomputes overlap marks and water highlights for the loaded tracks and roads.
            markTrackOverlaps();
            markRoadOverlaps();
            autosaveElapsed = 0f;
        }
        ((MapEditorScreen) overlay).setMapSize(board.getCols(), board.getRows());
        // Zoom limits depend on board size, so they are recomputed after each load, and
        // centerCamera starts at maxZoom.
        minZoom = board.computeZoom();
        maxZoom = board.computeAndCacheZoom();
        centerCamera();

        ((MapEditorScreen) overlay).setMapChanged(false);
    }

    /**
     * Adds segments to each road overlapping this one. Roads sharing its id are skipped unless
     * their type code is 6. No road is removed here.
     */
    private void segmentRoadsUnder(au.syvedor.traintracks2.track.TrackPiece road) {
        Array<au.syvedor.traintracks2.track.TrackPiece> toSegment = new Array<au.syvedor.traintracks2.track.TrackPiece>();
        for (au.syvedor.traintracks2.track.TrackPiece piece : roads) {
            if (((piece.getId() == road.getId()) && (piece.getTypeCode() != 6)) || !piece.overlapsPolygon(road.updateBounds())) {
                continue;
            }
            toSegment.add(piece);
        }
        // addRoadSegments removes from and adds to roads, so the matches are collected first;
        // changing roads inside the loop above would make its for-each throw
        // ConcurrentModificationException.
        for (au.syvedor.traintracks2.track.TrackPiece railPiece : toSegment) {
            addRoadSegments(railPiece);
        }
        toSegment.clear();
    }

    private void removeConflictingTracks(TrackPiece track) {
        // Collects every other-id track overlapping the piece's bounds. addTrackSupports then
        // replaces only those of type 10 to 13 with a nonzero tile count by rows of "trs1" pieces
        // and leaves the rest. The list is built first because addTrackSupports changes tracks.
        Array<TrackPiece> toSegment = new Array<TrackPiece>();
        for (TrackPiece piece : tracks) {
            if (!(((piece.getTrackId() == track.getTrackId()) && ((piece.getType() != 11) || (piece.getType() != 12) || (piece.getType() != 13))) || !piece.overlapsPolygon(track.getBoundsPolygon()))) {
                toSegment.add(piece);
            }
        }
        for (TrackPiece trackPiece : toSegment) {
            addTrackSupports(trackPiece, trackPiece.getTileCount());
        }
        toSegment.clear();
    }

    /**
     * Roads of type code 6 under the track first get their segments. Then, only if at least one
     * was found, every road under the track is removed, whatever its type.
     */
    private void removeRoadsUnder(TrackPiece track) {
        Array<au.syvedor.traintracks2.track.TrackPiece> toSegment = new Array<au.syvedor.traintracks2.track.TrackPiece>();
        for (au.syvedor.traintracks2.track.TrackPiece piece : roads) {
            // Collects roads of type code 6 overlapping the track's bounds.
            if (!((piece.getTypeCode() != 6) || !piece.overlapsPolygon(track.getBoundsPolygon()))) {
                toSegment.add(piece);
            }
        }
        for (au.syvedor.traintracks2.track.TrackPiece railPiece : toSegment) {
            addRoadSegments(railPiece);
        }
        // The Iterator allows removal from roads during the scan; this pass removes every
        // overlapping road, including any segments addRoadSegments just added that overlap.
        if (toSegment.size > 0) {
            for (Iterator<au.syvedor.traintracks2.track.TrackPiece> iterator = roads.iterator(); iterator.hasNext(); ) {
                au.syvedor.traintracks2.track.TrackPiece piece = iterator.next();
                if (!piece.overlapsPolygon(track.getBoundsPolygon())) {
                    continue;
                }
                piece.remove();
                iterator.remove();
            }
        }
        toSegment.clear();
    }

    /**
     * Tracks of type 11, 12 or 13 under the road get supports. Then, only if any were found, every
     * track under the road is removed from its layer and the list.
     */
    private void removeTracksFor(au.syvedor.traintracks2.track.TrackPiece road) {
        Array<TrackPiece> toSegment = new Array<TrackPiece>();
        for (TrackPiece piece : tracks) {
            if (!(((piece.getType() != 11) && (piece.getType() != 12) && (piece.getType() != 13)) || !piece.overlapsPolygon(road.updateBounds()))) {
                toSegment.add(piece);
            }
        }
        if (toSegment.size > 0) {
            for (TrackPiece trackPiece : toSegment) {
                addTrackSupports(trackPiece, trackPiece.getTileCount());
            }
            // Segments just added by addTrackSupports are already in tracks, so any of them under
            // the road is removed in this same pass.
            for (Iterator<TrackPiece> iterator = tracks.iterator(); iterator.hasNext(); ) {
                TrackPiece piece = iterator.next();
                if (!piece.overlapsPolygon(road.updateBounds())) {
                    continue;
                }
                piece.remove();
                iterator.remove();
            }
        }
    }

    /**
     * Always returns true, so a hit on a signal piece ends eraseAtTouch before any tile is
     * touched.
     */
    private boolean removeAction(SignalPiece piece) {
        actions.removeValue(piece, false);
        piece.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    /**
     * Erases one thing per call: the topmost actor hit if its remover accepts, else a shadow tile,
     * else a background tile. Removers for roads, runways and tracks can refuse, and then the tile
     * under the touch is erased instead. Only the first matching instanceof branch runs.
     */
    private void eraseAtTouch() {
        // hit with touchable false also finds actors that are not touchable, so pieces are found
        // whatever their touch setting.
        Actor actor = hit(touchPoint.x, touchPoint.y, false);
        if (actor != null) {
            if (actor instanceof Table) {
                // A hit on a note lands on its Table or on a Label inside it; the casts take the
                // Table's parent, or the Label's grandparent, to be the TipDialog.
                if (removeNote((TipDialog) actor.getParent())) {
                    return;
                }
            } else if (actor instanceof Label) {
                if (removeNote((TipDialog) actor.getParent().getParent())) {
                    return;
                }
            } else if (actor instanceof au.syvedor.traintracks2.piece2.TrackPiece) {
                if (removeStructure((au.syvedor.traintracks2.piece2.TrackPiece) actor)) {
                    return;
                }
            } else if (actor instanceof SignalPiece) {
                if (removeAction((SignalPiece) actor)) {
                    return;
                }
            } else if (actor instanceof DraggablePiece) {
                if (removeScenery((DraggablePiece) actor)) {
                    return;
                }
            } else if (actor instanceof au.syvedor.traintracks2.entities.TrackPiece) {
                if (removeCarriage((au.syvedor.traintracks2.entities.TrackPiece) actor)) {
                    return;
                }
            } else if (actor instanceof au.syvedor.traintracks2.decor.TrackPiece) {
                if (removeVehicle((au.syvedor.traintracks2.decor.TrackPiece) actor)) {
                    return;
                }
            } else if (actor instanceof Train) {
                if (removePlane((Train) actor)) {
                    return;
                }
            } else if (actor instanceof TrackPiece) {
                if (removeTrackAt((TrackPiece) actor)) {
                    return;
                }
            } else if (actor instanceof au.syvedor.traintracks2.track.TrackPiece) {
                if (removeRoad((au.syvedor.traintracks2.track.TrackPiece) actor)) {
                    return;
                }
            } else if (actor instanceof au.syvedor.traintracks2.track3.TrackPiece) {
                if (removeRunway((au.syvedor.traintracks2.track3.TrackPiece) actor)) {
                    return;
                }
            }
        }
        // A shadow cell holding any tile other than 27 is reset to 27 and its key dropped from
        // shadowMap, e.g. a touch at (100, 70) clears "3:2". The return keeps the same call from
        // also erasing the background tile.
        TiledMapTileLayer.Cell cell = this.board.getCell2((int) (this.touchPoint.x / GRID_SIZE), (int) (this.touchPoint.y / GRID_SIZE), "shadow");
        if (!((cell == null) || (cell.getTile() == null) || (cell.getTile().getId() == 27))) {
            this.board.setTileAt(this.touchPoint.x, this.touchPoint.y, "shadow", 27);
            ((MapEditorScreen) overlay).setMapChanged(true);
            shadowMap.remove(((int) (this.touchPoint.x / GRID_SIZE)) + ":" + ((int) (this.touchPoint.y / GRID_SIZE)));
            return;
        }
        // Reached only when no shadow was erased: a background tile other than 2 is reset to 2.
        TiledMapTileLayer.Cell cell2 = this.board.getCell2((int) (this.touchPoint.x / GRID_SIZE), (int) (this.touchPoint.y / GRID_SIZE), "background");
        if (!((cell2 == null) || (cell2.getTile() == null) || (cell2.getTile().getId() == 2))) {
            this.board.setTileAt(this.touchPoint.x, this.touchPoint.y, "background", 2);
            ((MapEditorScreen) overlay).setMapChanged(true);
        }
    }

    /**
     * Always returns true, so the tile under a structure is not erased in the same call.
     */
    private boolean removeStructure(au.syvedor.traintracks2.piece2.TrackPiece structure) {
        structures.removeValue(structure, false);
        structure.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    /**
     * Always returns true; the note leaves both its list and its layer.
     */
    private boolean removeNote(TipDialog toRemove) {
        labels.removeValue(toRemove, false);
        toRemove.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    /**
     * Planes can always be erased, and once gone the runway under them can be erased by
     * removeRunway.
     */
    private boolean removePlane(Train plane) {
        planes.removeValue(plane, false);
        plane.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    /**
     * Returns false when the road overlaps a blocker. The road is kept and the erase falls through
     * to the tiles.
     */
    private boolean removeRoad(au.syvedor.traintracks2.track.TrackPiece road) {
        if (!overlapsBlocker(road)) {
            roads.remove(road);
            road.remove();
            // Runs after the removal so the remaining roads are no longer marked against the
            // removed one.
            markRoadOverlaps();
            ((MapEditorScreen) overlay).setMapChanged(true);
            return true;
        }
        return false;
    }

    /**
     * Removes every road with a different id that overlaps this one. Roads sharing its id are
     * kept.
     */
    private void removeOtherRoads(au.syvedor.traintracks2.track.TrackPiece road) {
        for (Iterator<au.syvedor.traintracks2.track.TrackPiece> iterator = roads.iterator(); iterator.hasNext(); ) {
            au.syvedor.traintracks2.track.TrackPiece piece = iterator.next();
            if (piece.getId() != road.getId()) {
                if (!piece.overlapsPolygon(road.updateBounds())) {
                    continue;
                }
                piece.remove();
                iterator.remove();
            }
        }
    }

    /**
     * Carriages can always be erased; once gone, the track under them can be erased through
     * removeTrackAt.
     */
    private boolean removeCarriage(au.syvedor.traintracks2.entities.TrackPiece carriage) {
        carriages.removeValue(carriage, false);
        carriage.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    /**
     * Like removeRoad, this refuses while the runway overlaps an obstacle.
     */
    private boolean removeRunway(au.syvedor.traintracks2.track3.TrackPiece runway) {
        if (!overlapsObstacle(runway)) {
            runways.removeValue(runway, false);
            runway.remove();
            // Recomputed after the removal so the remaining runways lose their marks against this
            // one.
            markRunwayOverlaps();
            ((MapEditorScreen) overlay).setMapChanged(true);
            return true;
        }
        return false;
    }

    /**
     * Removes the track only when the touch lies inside it and no carriage overlaps it; otherwise
     * it returns false and the erase moves on to tiles.
     */
    private boolean removeTrackAt(TrackPiece track) {
        if (!(!track.containsPoint(this.touchPoint.x, this.touchPoint.y) || conflictsWithTracks(track))) {
            tracks.remove(track);
            track.remove();
            markTrackOverlaps();
            ((MapEditorScreen) overlay).setMapChanged(true);
            return true;
        }
        return false;
    }

    /**
     * Removes without any test; addTrackSupports uses it to replace a track by a row of short
     * pieces.
     */
    private void deleteTrack(TrackPiece piece) {
        tracks.remove(piece);
        piece.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
    }

    /**
     * Removes every other-id track overlapping this one, except when both are of type 3 or 4, e.g.
     * a type 4 piece over a type 3 piece stays, while a type 0 piece over a type 3 piece goes. The
     * Iterator allows removal during the scan.
     */
    private void removeOtherLayerTracks(TrackPiece track) {
        for (Iterator<TrackPiece> iterator = tracks.iterator(); iterator.hasNext(); ) {
            TrackPiece piece = iterator.next();
            if (!((piece.getTrackId() == track.getTrackId()) || (((piece.getType() == 4) || (piece.getType() == 3)) && ((track.getType() == 4) || (track.getType() == 3))) || !piece.overlapsPolygon(track.getBoundsPolygon()))) {
                piece.remove();
                iterator.remove();
            }
        }
    }

    /**
     * Always returns true, so eraseAtTouch stops at a hit scenery piece.
     */
    private boolean removeScenery(DraggablePiece scenic) {
        vegetation.removeValue(scenic, false);
        scenic.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    /**
     * A path that is empty or "Sample Map" gets a fresh name before saving, so a map opened under
     * that name is written under a new one, and the overlay shows the new name.
     */
    private void autosaveMap() {
        if ((this.mapPath.length() == 0) || (this.mapPath.equals("Sample Map"))) {
            this.mapPath = TmxMapIo.nextMapName();
            ((MapEditorScreen) overlay).setMapName(this.mapPath);
        }
        saveMap(true);
    }

    /**
     * Vehicles can always be erased; afterwards the roads they covered can be erased by
     * removeRoad.
     */
    private boolean removeVehicle(au.syvedor.traintracks2.decor.TrackPiece vehicle) {
        vehicles.removeValue(vehicle, false);
        vehicle.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    // cycles the touched background tile through 9 -> 46 -> 31
    private void cycleBackgroundTile() {
        // Column and row of the touched cell; touchPoint is already snapped, e.g. (96, 64) gives
        // (3, 2).
        int col = (int) (touchPoint.x / GRID_SIZE);
        int row = (int) (touchPoint.y / GRID_SIZE);
        // dragStart holds the last cycled cell, so further drag events inside the same cell leave
        // it alone and each cell cycles once as the finger passes.
        if (!(dragStart.x == col && dragStart.y == row)) {
            this.hoverTracker.extend(col, row);
            this.dragStart.set(col, row);
            TiledMapTileLayer.Cell cell = this.board.getCell2((float) col, (float) row, "background");
            if (cell != null) {
                // Any tile other than 9, 46 or 31 becomes 9; 31 has no branch of its own, so it
                // stays as it is.
                if (!((cell.getTile().getId() == 9) || (cell.getTile().getId() == 46) || (cell.getTile().getId() == 31))) {
                    cell.setTile(this.board.getMap().getTileSets().getTile(9));
                } else if (cell.getTile().getId() == 9) {
                    cell.setTile(this.board.getMap().getTileSets().getTile(46));
                } else if (cell.getTile().getId() == 46) {
                    cell.setTile(this.board.getMap().getTileSets().getTile(31));
                }
                ((MapEditorScreen) overlay).setMapChanged(true);
            }
        }
    }

	/**
	 * Resizes the board to hCells by vCells and keeps the current pieces. Each piece is taken off
	 * its layer, and after the resize only those whose x and y lie below the new width and height
	 * go back; the rest leave their lists. Pieces are not moved, and one that starts inside but
	 * reaches past the edge stays.
	 */
	private void rebuildMap(int hCells, int vCells) {
		for (TrackPiece track: tracks) {
			track.remove();
		}
		for (au.syvedor.traintracks2.entities.TrackPiece p: carriages) {
			p.remove();
		}
		for (au.syvedor.traintracks2.track.TrackPiece p: roads) {
			p.remove();
		}
		for (au.syvedor.traintracks2.track3.TrackPiece a: runways) {
			a.remove();
		}
		for (au.syvedor.traintracks2.decor.TrackPiece e: vehicles) {
			e.remove();
		}
		for (Train marker: planes) {
			marker.remove();
		}
		for (au.syvedor.traintracks2.piece2.TrackPiece s: structures) {
			s.remove();
		}
		for (DraggablePiece c: vegetation) {
			c.remove();
		}
		for (SignalPiece d: actions) {
			d.remove();
		}
		for (TipDialog m: labels) {
			m.remove();
		}

		// rebuild the board
		board.resizeMap(hCells, vCells);

		// Zoom limits follow the new board size.
		minZoom = board.computeZoom();
		maxZoom = board.computeAndCacheZoom();

		// rebuild map items, dropping those now outside the map
		Iterator<TrackPiece> it = tracks.iterator();
		while (it.hasNext()) {
			TrackPiece track = it.next();
			// Only the piece's origin is tested, e.g. shrinking to a board 1280 pixels wide drops
			// a track at x = 1280 and keeps one at x = 1248.
			if (track.getX() >= board.getWidth() || track.getY() >= board.getHeight())
				it.remove();
			else layers[track.getZIndex()].addActor(track);
		}

		// re-add the rest
		Iterator<au.syvedor.traintracks2.entities.TrackPiece> it2 = carriages.iterator();
		while (it2.hasNext()) {
			au.syvedor.traintracks2.entities.TrackPiece point = it2.next();
			if (point.getX() >= board.getWidth() || point.getY() >= board.getHeight()) it2.remove();
			else layers[point.getZIndex()].addActor(point);
		}
		Iterator<au.syvedor.traintracks2.track.TrackPiece> it4 = roads.iterator();
		while (it4.hasNext()) {
			au.syvedor.traintracks2.track.TrackPiece point = it4.next();
			if (point.getX() >= board.getWidth() || point.getY() >= board.getHeight()) it4.remove();
			else layers[point.getZIndex()].addActor(point);
		}
		Iterator<au.syvedor.traintracks2.track3.TrackPiece> it3 = runways.iterator();
		while (it3.hasNext()) {
			au.syvedor.traintracks2.track3.TrackPiece a = it3.next();
			if (a.getX() >= board.getWidth() || a.getY() >= board.getHeight()) it3.remove();
			else layers[a.getZIndex()].addActor(a);
		}
		Iterator<au.syvedor.traintracks2.decor.TrackPiece> it10 = vehicles.iterator();
		while (it10.hasNext()) {
			au.syvedor.traintracks2.decor.TrackPiece e = it10.next();
			if (e.getX() >= board.getWidth() || e.getY() >= board.getHeight()) it10.remove();
			else layers[e.getZIndex()].addActor(e);
		}
		Iterator<Train> it6 = planes.iterator();
		while (it6.hasNext()) {
			Train marker = it6.next();
			if (marker.getX() >= board.getWidth() || marker.getY() >= board.getHeight()) it6.remove();
			else layers[marker.getZIndex()].addActor(marker);
		}
		Iterator<au.syvedor.traintracks2.piece2.TrackPiece> it8 = structures.iterator();
		while (it8.hasNext()) {
			au.syvedor.traintracks2.piece2.TrackPiece s = it8.next();
			if (s.getX() >= board.getWidth() || s.getY() >= board.getHeight()) it8.remove();
			else layers[s.getZIndex()].addActor(s);
		}
		Iterator<DraggablePiece> it9 = vegetation.iterator();
		while (it9.hasNext()) {
			DraggablePiece c = it9.next();
			if (c.getX() >= board.getWidth() || c.getY() >= board.getHeight()) it9.remove();
			else layers[c.getZIndex()].addActor(c);
		}
		Iterator<SignalPiece> it11 = actions.iterator();
		while (it11.hasNext()) {
			SignalPiece d = it11.next();
			if (d.getX() >= board.getWidth() || d.getY() >= board.getHeight()) it11.remove();
			else layers[d.getZIndex()].addActor(d);
		}
		Iterator<TipDialog> it5 = labels.iterator();
		while (it5.hasNext()) {
			TipDialog m = it5.next();
			if (m.getX() >= board.getWidth() || m.getY() >= board.getHeight()) it5.remove();
			else layers[m.getZIndex()].addActor(m);
		}

		// flag keys are "column:row"
		Iterator<String> it12 = shadowMap.keySet().iterator();
		while (it12.hasNext()) {
			String key = it12.next();
			String[] bits = key.split(":");
			// e.g. with 40 columns the key "45:3" is dropped; removal through the key-set iterator
			// also removes the entry from shadowMap.
			if (Integer.parseInt(bits[0]) >= board.getCols() || Integer.parseInt(bits[1]) >= board.getRows()) it12.remove();
		}

		// The camera is recentred at maxZoom for the new size.
		centerCamera();

		((MapEditorScreen)overlay).setMapChanged(true);
	}

	/**
	 * The changed flag is cleared only when the write succeeds. On failure a message is sent and
	 * the flag is set again, and autosave only alters the message wording.
	 */
	private void saveMap(boolean autosave) {
		if (!TmxMapIo.saveMapFile(board.getMap(), tracks, carriages, roads, runways, vegetation, vehicles, planes, structures, labels, actions, shadowMap, mapPath)) {
			messages.dispatchMessage(27, "Unable to "+(autosave?"auto-":"")+"save the map. Check that you have space on your device and try again.");
			((MapEditorScreen)overlay).setMapChanged(true);
		}
		else ((MapEditorScreen)overlay).setMapChanged(false);
	}

	/**
	 * Finds the actor by equals among the old layer's children and moves it to the new layer; if
	 * it is not a child there, nothing moves.
	 */
	private void moveActorToLayer(int originalLayer, int newLayer, Actor actor) {
		SnapshotArray<Actor> list = layers[originalLayer].getChildren();
		boolean foundIt = false;
		for (int i = 0; i < list.size; i++) {
			if (list.get(i).equals(actor)) {
				list.removeIndex(i);
				foundIt = true;
				break;
			}
		}
		if (foundIt) layers[newLayer].addActor(actor);
	}

	/**
	 * Any existing road for this piece is removed first, then one 32-pixel segment is laid per
	 * whole 32 pixels of width. A width of 100 gives 3 segments, and the remainder is dropped.
	 */
	private void addRoadSegments(au.syvedor.traintracks2.track.TrackPiece track) {
		// removeRoad keeps the road when a vehicle overlaps it; the segments are added in either
		// case.
		removeRoad(track);

		float offX = 0;
		float offY = 0;
		// Type code 1 shifts the whole row 32 pixels across the road: rotation 0 gives offX 0 and
		// offY 32, rotation 90 gives offX 32 and offY 0.
		if (track.getTypeCode() == 1) {
			offX = 32f * MathUtils.sinDeg(track.getRotation());
			offY = 32f * MathUtils.cosDeg(track.getRotation());
		}
		int howMany = (int)(track.getWidth() / 32f);
		TextureRegion r = GameManager.getInstance().getTexture("rd32");
		// Segment i sits i*32 pixels along the rotation, e.g. rotation 0 and x = 64 give segments
		// at x = 64, 96 and 128; each takes its own id.
		for (int i = 0; i < howMany; i++) {
			au.syvedor.traintracks2.track.AngledTrack wb = new au.syvedor.traintracks2.track.AngledTrack(this, nextId++,
					track.getX() + i*32f*MathUtils.cosDeg(track.getRotation()) + offX,
					track.getY() + i*32f*MathUtils.sinDeg(track.getRotation()) + offY,
					r, "rd32", track.getRotation());
			roads.add(wb);
			layers[wb.getZIndex()].addActor(wb);
		}
	}

	/**
	 * Highlights the road when any corner of its bounds lies in a background cell holding tile 9,
	 * 46 or 31, the ids cycleBackgroundTile produces. The int cast truncates toward zero, so a
	 * corner at x = -10 reads column 0.
	 */
	private void updateRoadOverWater(au.syvedor.traintracks2.track.TrackPiece riverTrack) {
		float[] rawBits = riverTrack.updateBounds().getTransformedVertices();
		for (int i = 0; i < rawBits.length; i+=2) {
			int bx = (int) (rawBits[i] / 32f);
			int by = (int) (rawBits[i+1] / 32f);
			TiledMapTile tile = board.getTileAt(bx, by, "background");
			if (tile != null && (tile.getId() == 9 || tile.getId() == 46 || tile.getId() == 31)) {
				riverTrack.setHighlighted(true);
				return;
			}
		}
		riverTrack.setHighlighted(false);
	}

	/**
	 * A zero count, or a type outside 10–13, leaves the track untouched. Otherwise the track is
	 * deleted and replaced by howMany "trs1" pieces spaced 32 pixels apart along its rotation.
	 */
	private void addTrackSupports(TrackPiece track, int howMany) {
		if (howMany == 0) return;
		if ((track.getType() != 10) && (track.getType() != 11) && (track.getType() != 12) && (track.getType() != 13)) return;

		deleteTrack(track);
		TextureRegion earth = GameManager.getInstance().getTexture("trs1");
		// The old track has left tracks before these are built, so callers scanning tracks
		// afterwards meet the new pieces and not the old one.
		for (int i = 0; i < howMany; i++) {
			TrackPiece stopper = new SnapWalker(this, nextId++,
					track.getX() + i*32f*MathUtils.cosDeg(track.getRotation()),
					track.getY() + i*32f*MathUtils.sinDeg(track.getRotation()), earth, "trs1", track.getRotation());
			tracks.add(stopper);
			layers[stopper.getZIndex()].addActor(stopper);
		}
	}

	/**
	 * Same test as updateRoadOverWater, over the track's bounds polygon.
	 */
	private void updateTrackOverWater(TrackPiece riverTrack) {
		float[] rawBits = riverTrack.getBoundsPolygon().getTransformedVertices();
		for (int i = 0; i < rawBits.length; i+=2) {
			int bx = (int) (rawBits[i] / 32f);
			int by = (int) (rawBits[i+1] / 32f);
			TiledMapTile tile = board.getTileAt(bx, by, "background");
			if (tile != null && (tile.getId() == 9 || tile.getId() == 46 || tile.getId() == 31)) {
				riverTrack.setHighlighted(true);
				return;
			}
		}
		riverTrack.setHighlighted(false);
	}

	/**
	 * Index 700 only. touchUp snaps touchPoint before calling this, so the piece lands on a cell
	 * corner; no bounds or overlap test is made.
	 */
	private boolean placeAction() {
		if (command.index == 700) {
			TextureRegion r = GameManager.getInstance().getTexture(command.tag);
			SignalPiece station = new SignalPiece(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, 0);
			actions.add(station);
			layers[station.getZIndex()].addActor(station);
			((MapEditorScreen)overlay).setMapChanged(true);
			return true;
		}
		return false;
	}

	/**
	 * Index 400 only. The layer follows the tag prefix: "bb" 0, "bt" and "ww" 13, "cp", "tu", "cr"
	 * and "sl" 14, while other tags keep the piece's own z-index. No bounds or overlap test is
	 * made.
	 */
	private boolean placeStructure() {
		if (command.index == 400) {
			TextureRegion r = GameManager.getInstance().getTexture(command.tag);
			au.syvedor.traintracks2.piece2.TrackPiece structure = new FixedPiece(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, 0);
			structures.add(structure);
			if (command.tag.startsWith("bb")) structure.setZIndex(0);
			else if (command.tag.startsWith("bt") || command.tag.startsWith("ww")) structure.setZIndex(13);
			else if (command.tag.startsWith("cp") || command.tag.startsWith("tu")) structure.setZIndex(14);
			else if (command.tag.startsWith("cr") || command.tag.startsWith("sl")) structure.setZIndex(14);
			layers[structure.getZIndex()].addActor(structure);

			((MapEditorScreen)overlay).setMapChanged(true);
			return true;
		}
		return false;
	}

	/**
	 * Places the note at the unprojected touch point without snapping, and does not mark the map
	 * changed; message 30 did that when the tool was chosen.
	 */
	private void placeLabel(String label) {
		TipDialog marker = new TipDialog(this, nextId++, label, overlay.skin, touchPoint.x, touchPoint.y);
		labels.add(marker);
		layers[marker.getZIndex()].addActor(marker);
	}

	/**
	 * Index 900 only. A plane is dropped only inside a runway whose getKind is 1, offset by the
	 * runway's rotation and turned to rotation + 180. It is refused without a message if it
	 * overlaps an existing plane; when no such runway holds the touch, the message is sent and
	 * false returned.
	 */
	private boolean placePlane() {
		if (command.index == 900) {
			TextureRegion r = GameManager.getInstance().getTexture(command.tag);
			// Need to know it's dropped on a runway
			for (au.syvedor.traintracks2.track3.TrackPiece checkMark: runways) {
				if (checkMark.containsPoint(touchPoint.x, touchPoint.y) && checkMark.getKind() == 1) {
					float x = checkMark.getX();
					float y = checkMark.getY();
					float rotation = checkMark.getRotation();
					// e.g. rotation 0, runway width 256 and region height 40 give y + 128 - 20,
					// that is y + 108. Rotations other than 0, 90, -90 and ±180, such as 270, get
					// no offset.
					if (rotation == 0f) {
						y += checkMark.getWidth()*0.5f - r.getRegionHeight()*0.5f;
					} else if (rotation == 90f) {
						x -= checkMark.getHeight()*0.5f + r.getRegionWidth()*0.5f;
						y += checkMark.getWidth()*0.5f - r.getRegionWidth()*0.5f;
					} else if (rotation == 180f || rotation == -180f) {
						x -= r.getRegionWidth();
						y -= checkMark.getHeight()*0.5f + r.getRegionHeight()*0.5f;
					} else if (rotation == -90f) {
						x -= (r.getRegionWidth() - checkMark.getWidth())*0.5f;
						y -= checkMark.getHeight() + r.getRegionWidth()*0.25f;
					}
					BasicTrain plane = new BasicTrain(this, nextId++, x, y, r, command.tag, rotation + 180f);
					for (int i = 0; i < planes.size; i++) {
						// The id taken for a refused plane is not given back, so it leaves a gap.
						if (planes.get(i).overlapsTrain(plane)) return false;
					}
					planes.add(plane);
					layers[plane.getZIndex()].addActor(plane);
					((MapEditorScreen)overlay).setMapChanged(true);
					return true;
				}
			}
			messages.dispatchMessage(27, "Planes can only be placed on the runway threshold.");
		}
		return false;
	}

	/**
	 * Puts tile 30 on the shadow layer of the touched cell and records it, e.g. a touch at (100,
	 * 70) sets "3:2". hoverTracker grows by that cell so touchUp can reveal the dragged area.
	 */
	private void placeShadow() {
		int tx = (int)(touchPoint.x / 32f);
		int ty = (int)(touchPoint.y / 32f);
		hoverTracker.extend(tx, ty);
		board.setTileAt(touchPoint.x, touchPoint.y, "shadow", 30);
		((MapEditorScreen)overlay).setMapChanged(true);

		shadowMap.put(tx+":"+ty, Boolean.TRUE);
	}

	/**
	 * Index 200 only. Each tag prefix moves touchPoint to the piece's origin before building it,
	 * so touchPoint no longer holds the touch afterwards. The plain "rd" test comes last because
	 * every other tag here also starts with "rd".
	 */
	private boolean placeRoad() {
		if (command.index == 200) {
			au.syvedor.traintracks2.track.TrackPiece road = null;

			TextureRegion r = GameManager.getInstance().getTexture(command.tag);

			if (command.tag.startsWith("rdcu")) {
				// For curves the origin depends on the rotation, e.g. a 96 by 96 region at scale
				// 270 gives x - 64 and y + 96 - 32, that is y + 64.
				if (command.scale == 270) {
					touchPoint.x -= r.getRegionWidth()-32f;
					touchPoint.y += r.getRegionHeight();
				} else if (command.scale == 180) {
					touchPoint.x += r.getRegionWidth();
					touchPoint.y += r.getRegionHeight();
				} else if (command.scale == 90) {
					touchPoint.x += 32f;
				}
				touchPoint.y -= 32f;
				road = new au.syvedor.traintracks2.track.CurveTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rdcr")) {
				touchPoint.y -= 32f;
				touchPoint.x -= 32f;
				road = new au.syvedor.traintracks2.track.CrossTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rdtl")) {
				touchPoint.y -= 32f;
				touchPoint.x -= 32f;
				road = new au.syvedor.traintracks2.track.SwitchTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rdti")) {
				touchPoint.y -= 32f;
				road = new au.syvedor.traintracks2.track.SlopedTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rdrb")) {
				touchPoint.y -= 32f;
				touchPoint.x -= 32f;
				road = new au.syvedor.traintracks2.track.PlainTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rdra")) {
				touchPoint.y -= 96f;
				touchPoint.x -= 96f;
				road = new au.syvedor.traintracks2.track.CurveTrack2(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rdcp")) {
				touchPoint.y -= 96f;
				touchPoint.x -= 96f;
				road = new au.syvedor.traintracks2.track.StraightTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rd")) {
				if (command.scale == 90) {
					touchPoint.x += 32f;
				}
				road = new au.syvedor.traintracks2.track.AngledTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			}

			// The road is kept only if its bounding rectangle is clear. A rejected road has still
			// used up an id.
			if (road != null && overlapsBoard(road.updateBounds().getBoundingRectangle())) {
				roads.add(road);
				layers[road.getZIndex()].addActor(road);
				// Runs after the road is in the list and on its layer, so the new piece takes part
				// in the connection pass.
				markRoadOverlaps();
				((MapEditorScreen)overlay).setMapChanged(true);
				return true;
			}
		}
		return false;
	}

    // Places the hint sprites around startCell for the current mode and direction,
    // shows the ones used and hides the rest.
    private void layoutActors() {
    	int actorCount = 0;

    	// Positions are cell * 32 + 12, a point inside the target cell, e.g. startCell (10, 5)
    	// with offset (4, 0) gives (460, 172). Each direction lists the end cells placeFromDrag
    	// accepts that way, and UNKNOWN shows all four groups, 28 dots.
    	if (mode == 9) {
    		if (direction == Direction.UNKNOWN) {
    			actors[actorCount++].setPosition(12 + (startCell.x + 5f) * 32, 12 + (startCell.y + 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 3f) * 32, 12 + (startCell.y + 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y + 1f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 4f) * 32, 12 + (startCell.y) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y - 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 3f) * 32, 12 + (startCell.y - 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 5f) * 32, 12 + (startCell.y - 6f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 5f) * 32, 12 + (startCell.y + 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 3f) * 32, 12 + (startCell.y + 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y + 1f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 4f) * 32, 12 + (startCell.y) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y - 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 3f) * 32, 12 + (startCell.y - 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 5f) * 32, 12 + (startCell.y - 6f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y + 5f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 4f) * 32, 12 + (startCell.y + 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y + 6f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x) * 32, 12 + (startCell.y + 4f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y + 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 4f) * 32, 12 + (startCell.y + 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y + 5f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y - 5f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 4f) * 32, 12 + (startCell.y - 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y - 6f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x) * 32, 12 + (startCell.y - 4f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y - 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 4f) * 32, 12 + (startCell.y - 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y - 5f) * 32);

    		} else if (direction == Direction.E) {
    			actors[actorCount++].setPosition(12 + (startCell.x + 5f) * 32, 12 + (startCell.y + 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 3f) * 32, 12 + (startCell.y + 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y + 1f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 4f) * 32, 12 + (startCell.y) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y - 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 3f) * 32, 12 + (startCell.y - 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 5f) * 32, 12 + (startCell.y - 6f) * 32);

    		} else if (direction == Direction.W) {
    			actors[actorCount++].setPosition(12 + (startCell.x - 5f) * 32, 12 + (startCell.y + 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 3f) * 32, 12 + (startCell.y + 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y + 1f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 4f) * 32, 12 + (startCell.y) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y - 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 3f) * 32, 12 + (startCell.y - 4f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 5f) * 32, 12 + (startCell.y - 6f) * 32);

    		} else if (direction == Direction.N) {
    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y + 5f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 4f) * 32, 12 + (startCell.y + 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y + 6f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x) * 32, 12 + (startCell.y + 4f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y + 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 4f) * 32, 12 + (startCell.y + 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y + 5f) * 32);

    		} else if (direction == Direction.S) {
    			actors[actorCount++].setPosition(12 + (startCell.x - 6f) * 32, 12 + (startCell.y - 5f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 4f) * 32, 12 + (startCell.y - 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y - 6f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x) * 32, 12 + (startCell.y - 4f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y - 6f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 4f) * 32, 12 + (startCell.y - 3f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 6f) * 32, 12 + (startCell.y - 5f) * 32);

    		}
    	} else if (mode == 8) {
    		// Road tracing shows the one- and two-cell ends placeTrack accepts: 12 dots for
    		// UNKNOWN and 5 for each direction.
    		if (direction == Direction.UNKNOWN) {
    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y - 2f) * 32);
    			
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y - 2f) * 32);
    			
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y + 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 0f) * 32, 12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y + 1f) * 32);
    			
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y - 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 0f) * 32, 12 + (startCell.y - 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y - 1f) * 32);

    		} else if (direction == Direction.E) {
    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 1f) * 32, 12 + (startCell.y - 2f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 0f) * 32, 12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 0f) * 32, 12 + (startCell.y - 2f) * 32);

    		} else if (direction == Direction.W) {
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 1f) * 32, 12 + (startCell.y - 2f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 0f) * 32, 12 + (startCell.y - 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 0f) * 32, 12 + (startCell.y + 2f) * 32);

    		} else if (direction == Direction.N) {
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y + 1f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x) * 32,      12 + (startCell.y + 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y + 1f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y) * 32);

    		} else if (direction == Direction.S) {
    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y - 1f) * 32);
    			actors[actorCount++].setPosition(12 +(startCell.x) * 32,       12 + (startCell.y - 2f) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y - 1f) * 32);

    			actors[actorCount++].setPosition(12 + (startCell.x + 2f) * 32, 12 + (startCell.y) * 32);
    			actors[actorCount++].setPosition(12 + (startCell.x - 2f) * 32, 12 + (startCell.y) * 32);

    		}
    	}

    	// Dots past the count used are hidden, so a direction with fewer ends clears the dots of
    	// the previous layout.
    	for (int i = 0; i < actorCount; i++) {
    		actors[i].setVisible(true);
    	}
    	for (int i = actorCount; i < actors.length; i++) {
    		actors[i].setVisible(false);
    	}
    }

    /**
     * Index 800 only. A rotation of 90 moves the runway one cell right, and it is kept only if its
     * bounding rectangle lies on the board.
     */
    private boolean tryPlaceRunway() {
        if (command.index == 800) {
            au.syvedor.traintracks2.track3.StandardTrack runway = null;
            TextureRegion tile = GameManager.getInstance().getTexture(command.tag);
            if (command.tag.startsWith("rw")) {

                if (command.scale == 90) {
                    touchPoint.x += 32;
                }
                runway = new au.syvedor.traintracks2.track3.StandardTrack(this, nextId++, touchPoint.x,
                        touchPoint.y, tile, command.tag, command.scale);
            }
            // Only "rw" tags build a runway. Any other tag with index 800 returns false.
            if (runway != null && overlapsBoard(runway.getPolygon().getBoundingRectangle())) {
                // add to world + add to screen
                runways.add(runway);
                layers[runway.getZIndex()].addActor(runway);
                // Runs after the add so the new runway is included in the runway overlap pass.
                markRunwayOverlaps();

                ((MapEditorScreen)overlay).setMapChanged(true);
                return true;
            }

        }
        return false;
    }

    /**
     * Index 600 only. scale is the tile id put on the shadow layer, and the cell's key is
     * recorded, e.g. a touch at (100, 70) gives "3:2"; nothing under the cell is tested.
     */
    private boolean tryPlaceShadow() {
        if (command.index == 600) {
            board.setTileAt(touchPoint.x, touchPoint.y, "shadow", (int) command.scale);

            ((MapEditorScreen)overlay).setMapChanged(true);
            shadowMap.put((int) (touchPoint.x / 32) + ":" + (int) (touchPoint.y / 32), true);
            return true;
        }
        return false;
    }

    /**
     * Index 0 only. The tag picks the class by prefix, longer prefixes tested before their shorter
     * forms ("trsb3" before "trsb", "trptl2" before "trptl", "trcp2" before "trcp", "trcr2" before
     * "trcr"). The piece is kept if its bounds lie on the board; overlaps are only marked
     * afterwards, not refused.
     */
    private boolean tryPlaceTrack() {
        if (command.index == 0) {
            TrackPiece trackPiece = null;
            TextureRegion body = null;
            // Only the two turntable tags are looked up with getRegion, and their pieces are built
            // with the tags "tt1" and "tt2".
            if (command.tag.equals("tt1b") || command.tag.equals("tt2b")) {
                body = GameManager.getInstance().getRegion(command.tag);
            } else {
                body = GameManager.getInstance().getTexture(command.tag);
            }
            if (command.tag.startsWith("trsb3")) {

                // Lowers the origin by the region height minus 64, e.g. a 160-pixel-high region
                // moves it down 96 pixels.
                touchPoint.y -= (body.getRegionHeight() - 64);
                trackPiece = new BridgeTrack(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trsb")) {

                if (command.scale == 90) {
                    touchPoint.x += 32;
                }
                touchPoint.y -= 32;
                trackPiece = new Bridge(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trswl")) {
                trackPiece = new HomingSeeker(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trswr")) {
                trackPiece = new RotatedTrack(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trs")) { // must follow the longer "trs" prefixes
                if (command.scale == 90) {
                    touchPoint.x += 32;
                }
                trackPiece = new SnapWalker(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("troc")) {
                if (command.scale == 270) {
                    touchPoint.x -= (body.getRegionWidth() - 32);
                    touchPoint.y += body.getRegionHeight();
                } else if (command.scale == 180) {
                    touchPoint.x += body.getRegionWidth();
                    touchPoint.y += body.getRegionHeight();
                } else if (command.scale == 90) {
                    touchPoint.x += 32;
                }
                touchPoint.y -= (body.getRegionHeight() - 32);
                trackPiece = new ArcTrackLarge(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("tric")) {
                if (command.scale == 270) {
                    touchPoint.x -= (body.getRegionWidth() - 32);
                    touchPoint.y += (body.getRegionHeight());
                } else if (command.scale == 180) {
                    touchPoint.x += body.getRegionWidth();
                    touchPoint.y += (body.getRegionHeight());
                } else if (command.scale == 90) {
                    touchPoint.x += 32;
                }

                touchPoint.y -= (body.getRegionHeight() - 32);
                trackPiece = new ArcTrackSmall(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trptl2")) {
                trackPiece = new TurnoutLeft(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trptl")) {
                trackPiece = new DoubleTurnout(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trptr2")) {
                trackPiece = new TurnoutRight(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trptr")) {
                trackPiece = new TurnoutStraight(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.equals("tt1b")) {
                trackPiece = new Turntable(this, nextId++, touchPoint.x, touchPoint.y, body, "tt1", command.scale);
            } else if (command.tag.equals("tt2b")) {
                trackPiece = new TurntableButton(this, nextId++, touchPoint.x, touchPoint.y, body, "tt2", command.scale);
            } else if (command.tag.startsWith("dbll")) {
                trackPiece = new LeftTurnout(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("dblr")) {
                trackPiece = new RightTurnout(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("term")) {
                trackPiece = new BufferStop(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trcp2")) {
                trackPiece = new StraightTrackPiece(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trcp")) {

                touchPoint.y -= 32;
                trackPiece = new CrossTrack(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("stp")) {
                trackPiece = new Dispenser(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trrb")) {

                touchPoint.y -= 32;
                trackPiece = new SnapRunner(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trcr2")) {

                touchPoint.y -= 32;
                trackPiece = new ToggleSwitch(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, 2, command.scale);
            } else if (command.tag.startsWith("trcr")) {

                touchPoint.y -= 32;
                trackPiece = new ToggleSwitch(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, 3, command.scale);
            } else {
                // An unknown tag builds nothing, takes no id and returns false, so touchUp goes on
                // to the other placement methods.
                Gdx.app.error("TrainTracks2", "Unknown track type: " + command.tag);
            }

            if (trackPiece != null && overlapsBoard(trackPiece.getBoundsPolygon().getBoundingRectangle())) {
                // add to world + add to screen
                tracks.add(trackPiece);
                layers[trackPiece.getZIndex()].addActor(trackPiece);
                markTrackOverlaps();

                ((MapEditorScreen)overlay).setMapChanged(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Drag path for index 300, called from touchDragged. "ground" tags paint the background tile
     * given by scale, and "mountain" tags highlight the first track and first road under the cell
     * centre; it returns false in both cases.
     */
    private boolean tryPlaceGround() {
        if (command.index == 300) {
            if (command.tag.startsWith("ground")) {
                board.setTileAt(touchPoint.x, touchPoint.y, "background", (int) command.scale);

                ((MapEditorScreen)overlay).setMapChanged(true);
            } else if (command.tag.startsWith("mountain")) {
                for (TrackPiece track : tracks) {
                    // position at grid
                    float setX = (16 + (MathUtils.round((touchPoint.x / 32)) * 32f));
                    float setY = (16 + (MathUtils.round((touchPoint.y / 32)) * 32f));
                    if (track.isPointInside(setX, setY)) {
                        track.setHighlighted(true);
                        break;
                    }
                }
                for (au.syvedor.traintracks2.track.TrackPiece track : roads) {
                    // position at grid
                    float setX = (16 + (MathUtils.round((touchPoint.x / 32)) * 32f));
                    float setY = (16 + (MathUtils.round((touchPoint.y / 32)) * 32f));
                    if (track.isOver(setX, setY)) {
                        track.setHighlighted(true);
                        break;
                    }
                }
                ((MapEditorScreen)overlay).setMapChanged(true);
                // markTrackOverlaps and markRoadOverlaps, run when touchUp finishes the mountain
                // drag, recompute these highlights from the water tiles.
                return false;
            }
        }
        return false;
    }

    /**
     * Index 100 only. The first track containing the touch that TmxMapIo.isOpenState accepts
     * decides the outcome: the piece is offset by that track's type and rotation, snapped to a
     * neighbouring carriage, and kept only if it overlaps no carriage and both its end points lie
     * inside open tracks. Tracks that are not open are passed over while looking for it.
     */
    private boolean tryPlaceOnTrack() {
        if (command.index == 100) { // position locomotives+signals

            for (TrackPiece track : tracks) {
                if (track.containsPoint(touchPoint.x, touchPoint.y)) {

                    if (TmxMapIo.isOpenState(track.getType(), track.isDirectional())) {

                        float currentX = touchPoint.x;
                        float currentY = touchPoint.y;
                        TextureRegion tile = GameManager.getInstance().getTexture(command.tag);
                        au.syvedor.traintracks2.entities.TrackPiece tile2 = null;
                        // Default y is 2 pixels below the track; types 17 and 18 raise it by 32
                        // and 96 pixels.
                        touchPoint.y = (track.getY() - 2);
                        if (track.getType() == 17) {
                            touchPoint.y = (track.getY() + 32 - 2);
                        }
                        if (track.getType() == 18) {
                            touchPoint.y = (track.getY() + (96) - 2);
                        }

                        // At rotation 90 the piece is centred left of the track origin by a gap
                        // set by type (16, 48 for types 17 and 8, 112 for type 18) and keeps the
                        // touch y, e.g. type 17 at x = 320 with a 64-wide region gives 320 - 32 -
                        // 48 = 240.
                        if (track.getRotation() == 90) { // fix offsets
                            if (track.getType() == 5 || track.getType() == 6) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f - 16;
                            } else if (track.getType() == 17) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f - 48;
                            } else if (track.getType() == 8) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f - 48;
                            } else if (track.getType() == 18) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f - 112;
                            } else {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f - 16;
                            }
                            touchPoint.y = currentY;
                        } else if (track.getRotation() == -90) {
                            if (track.getType() == 5 || track.getType() == 6) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f + 16;
                            } else if (track.getType() == 17) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f + 48;
                            } else if (track.getType() == 8) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f + 48;
                            } else if (track.getType() == 18) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f + 112;
                            } else {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f + 16;
                            }
                            touchPoint.y = currentY;
                        } else if (track.getRotation() == 180 || track.getRotation() == -180) {
                            if (track.getType() == 5 || track.getType() == 6 || track.getType() == 20 || track.getType() == 21) {
                                touchPoint.x = currentX;
                                touchPoint.y = (track.getY() - 32 - 2);
                            } else if (track.getType() == 17) {
                                touchPoint.x = currentX;
                                touchPoint.y = (track.getY() - tile.getRegionHeight() * 2 + 6);
                            } else if (track.getType() == 8) {
                                touchPoint.x = currentX;
                                touchPoint.y = (track.getY() - tile.getRegionHeight() * 2 + 6);
                            } else if (track.getType() == 18) {
                                touchPoint.y = (track.getY() - 128 - 2);
                            } else {
                                touchPoint.y = (track.getY() - tile.getRegionHeight() + 2);
                            }
                        }
                        // Tags starting "lo" build a Locomotive and all others a SignalTile; both
                        // take the track's rotation.
                        if (command.tag.startsWith("lo")) {
                            tile2 = new Locomotive(this, nextId++, touchPoint.x, touchPoint.y, tile, command.tag, track.getRotation());
                        } else {
                            tile2 = new SignalTile(this, nextId++, touchPoint.x, touchPoint.y, tile, command.tag, track.getRotation());
                        }

                        // May move the piece so one end meets a parallel carriage less than 32
                        // pixels away; it also overwrites touchPoint.
                        alignToNeighbor(tile2);
                        boolean isOverlaying = false;
                        // first check against the items already placed
                        for (int t = 0; t < carriages.size; t++) {
                            if (carriages.get(t).overlaps(tile2)) {
                                return false;
                            }
                        }
                        // checks if a position is available for the tile2
                        for (int t = 0; t < tracks.size(); t++) {
                            // Each overlapping open track sets isOverlaying and each overlapping
                            // closed one clears it, so the last overlapping track in the list
                            // decides. An open type 17 track along the same axis also moves the
                            // piece to layer 8.
                            if (TmxMapIo.isOpenState(tracks.get(t).getType(), tracks.get(t).isDirectional())) {
                                if (tracks.get(t).overlapsPiece(tile2)) { // does overlap
                                    if (tracks.get(t).getType() == 17) {
                                        float rot1 = Math.abs(tile2.getRotation());
                                        float rot2 = Math.abs(tracks.get(t).getRotation());
                                        if (rot1 == 270) {
                                            rot1 = 90;
                                        } else if (rot1 == 180) {
                                            rot1 = 0;
                                        }
                                        if (rot2 == 180) {
                                            rot2 = 0;
                                        }
                                        if (rot1 == rot2) {
                                            tile2.setZIndex(8);
                                        }
                                    }
                                    isOverlaying = true;
                                }
                            } else {
                                if (tracks.get(t).overlapsPiece(tile2)) {
                                    isOverlaying = false;
                                }
                            }
                        }
                        if (isOverlaying) { // test against key positions
                            // both key points must be counted inside open tracks, counted over all tracks
                            isOverlaying = false;
                            int counter = 0;
                            for (int t = 0; t < tracks.size(); t++) {
                                if (TmxMapIo.isOpenState(tracks.get(t).getType(), tracks.get(t).isDirectional())) {
                                    Polygon b1 = tracks.get(t).getBoundsPolygon();
                                    if (b1.contains(tile2.getLeftPosition())) {
                                        counter++;
                                    }
                                    if (b1.contains(tile2.getRightPosition())) {
                                        counter++;
                                    }
                                }
                                // The count runs across tracks, so both ends may lie in one track
                                // or one each in two.
                                if (counter==2) {
                                    isOverlaying = true;
                                    break;
                                }
                            }

                        }

                        // A refused piece has still used an id.
                        if (isOverlaying) {
                            carriages.add(tile2);
                            layers[tile2.getZIndex()].addActor(tile2);

                            ((MapEditorScreen)overlay).setMapChanged(true);
                            return true;

                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Zooms to maxZoom and centres on the board, e.g. a board 1280 by 960 pixels centres at (640,
     * 480).
     */
    private void centerCamera() {
        OrthographicCamera camera = (OrthographicCamera) getCamera();
        camera.zoom = maxZoom;
        camera.position.x = board.getWidth() * 0.5F;
        camera.position.y = board.getHeight() * 0.5F;
        getCamera().update();
    }

    /**
     * Tap path for index 300. "ground" tags paint the background tile but return false, letting
     * touchUp go on; "tr" tags build a scenery piece at the snapped touch with no bounds or
     * overlap test.
     */
    private boolean tryPlaceTree() {
        if (command.index == 300) {

            DraggablePiece tile2 = null;
            if (command.tag.startsWith("ground")) {
                board.setTileAt(touchPoint.x, touchPoint.y, "background", (int) command.scale);
                ((MapEditorScreen)overlay).setMapChanged(true);
            } else if (command.tag.startsWith("tr")) {

                TextureRegion tile = GameManager.getInstance().getTexture(command.tag);
                tile2 = new StandardPiece(this, nextId++, touchPoint.x, touchPoint.y, tile, command.tag, 0);
                ((MapEditorScreen)overlay).setMapChanged(true);
            }

            if (tile2 != null) {
                vegetation.add(tile2);
                layers[tile2.getZIndex()].addActor(tile2);

                ((MapEditorScreen)overlay).setMapChanged(true);
                return true;

            }
        }
        return false;
    }

	/**
	 * Road tracing for mode 8. The drag offset in cells from startCell picks the piece: one-by-two
	 * and two-by-one offsets build curves, two cells straight build a straight, and slopes come
	 * from the selected road's key. A piece on the board becomes the selection and startCell moves
	 * to currentCell, so the next cell reached extends the road from there.
	 */
	private void placeTrack() {
		float ex = currentCell.x - startCell.x;
		float ey = currentCell.y - startCell.y;
		
		// The key reads e.g. "2.00.0_E" for a drag 2 cells east after direction E; when it matches
		// the selected road's table, nothing is built for this drag event.
		if (selected != null && isConnectable(""+ex+ey+"_"+direction, 8)) {
			return;
		}
		au.syvedor.traintracks2.track.TrackPiece a = null;
		// e.g. startCell (10, 5) and a drag to (11, 7) give a "rdcu" curve at (320, 224) with
		// rotation 270.
		if (ex == 1 && ey == 2) {
			// NE
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, startCell.x * 32, (startCell.y + 2) * 32, t, "rdcu", 270);
		}
		else if (ex == -1 && ey == 2) {
			// NW
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, (startCell.x + 1) * 32, (startCell.y + 2) * 32, t, "rdcu", 180);
		}
		else if (ex == -2 && ey == 1) {
			// WNW
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, (startCell.x - 1) * 32, startCell.y * 32, t, "rdcu", 0);
		}
		else if (ex == 1 && ey == -2) {
			// SE
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, startCell.x * 32, (startCell.y - 1) * 32, t, "rdcu", 0);
		}
		else if (ex == -1 && ey == -2) {
			// SW
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, (startCell.x + 1) * 32, (startCell.y - 1) * 32, t, "rdcu", 90);
		}
		else if (ex == 2 && ey == -1) {
			// ESE
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y + 1) * 32, t, "rdcu", 180);
		}
		else if (ex == 2 && ey == 1) {
			// ENE
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, (startCell.x + 2) * 32, startCell.y * 32, t, "rdcu", 90);
		}
		else if (ex == -2 && ey == -1) {
			// WSW
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y + 1) * 32, t, "rdcu", 270);
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("6_0.0")) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			if (direction == Direction.W) {
				a = new SlopedTrack(this, nextId++, startCell.x * 32, (startCell.y - 1) * 32, t, "rdti", 0);

				TextureRegion r = GameManager.getInstance().getTexture("rd32");
				AngledTrack c = new AngledTrack(this, nextId++, (selected.getX() + 32), selected.getY(), r, "rd32", 0);
				
				removeRoad((au.syvedor.traintracks2.track.TrackPiece) selected);
				roads.add(c);
				layers[a.getZIndex()].addActor(c);
			} else {
				a = new SlopedTrack(this, nextId++, (startCell.x + 1) * 32, (startCell.y + 2) * 32, t, "rdti", 180);
				
				TextureRegion r = GameManager.getInstance().getTexture("rd32");
				AngledTrack c = new AngledTrack(this, nextId++, selected.getX(), selected.getY(), r, "rd32", 0);

				removeRoad((au.syvedor.traintracks2.track.TrackPiece) selected);
				roads.add(c);
				layers[a.getZIndex()].addActor(c);
			}
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("6_90.0")) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			if (direction == Direction.N) {
				a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y + 1) * 32, t, "rdti", 270);

				TextureRegion r = GameManager.getInstance().getTexture("rd32");
				AngledTrack c = new AngledTrack(this, nextId++, selected.getX(), selected.getY(), r, "rd32", 90);

				removeRoad((au.syvedor.traintracks2.track.TrackPiece) selected);
				roads.add(c);
				layers[a.getZIndex()].addActor(c);
			} else {
				a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, startCell.y * 32, t, "rdti", 90);
				
				TextureRegion r = GameManager.getInstance().getTexture("rd32");
				AngledTrack c = new AngledTrack(this, nextId++, selected.getX(), selected.getY() + 32, r, "rd32", 90);

				removeRoad((au.syvedor.traintracks2.track.TrackPiece) selected);
				roads.add(c);
				layers[a.getZIndex()].addActor(c);
			}
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("2_0.0") && direction == Direction.S) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y - 1) * 32, t, "rdti", 90);
			currentCell.y -= 1;
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("2_0.0") && direction == Direction.W) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y - 1) * 32, t, "rdti", 0);
			currentCell.x -= 1;
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("2_90.0") && direction == Direction.S) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y - 1) * 32, t, "rdti", 90);
			currentCell.y -= 1;
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("2_90.0") && direction == Direction.E) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y + 2) * 32, t, "rdti", 180);
			currentCell.x += 1;
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("2_180.0") && direction == Direction.N) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y + 2) * 32, t, "rdti", 270);
			currentCell.y += 1;
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("2_180.0") && direction == Direction.E) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y + 2) * 32, t, "rdti", 180);
			currentCell.x += 1;
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("2_270.0") && direction == Direction.N) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y + 2) * 32, t, "rdti", 270);
			currentCell.y += 1;
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("2_270.0") && direction == Direction.W) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y - 1) * 32, t, "rdti", 0);
			currentCell.x -= 1;
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && (((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("7_0.0") || ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("7_180.0")) && direction == Direction.N) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y + 2) * 32, t, "rdti", 270);
			currentCell.y += 1;
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && (((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("7_0.0") || ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("7_180.0")) && direction == Direction.S) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y - 1) * 32, t, "rdti", 90);
			currentCell.y -= 1;
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && (((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("7_90.0") || ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("7_270.0")) && direction == Direction.E) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y + 2) * 32, t, "rdti", 180);
			currentCell.x += 1;
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && (((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("7_270.0") || ((au.syvedor.traintracks2.track.TrackPiece) selected).getKey().equals("7_90.0")) && direction == Direction.W) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y - 1) * 32, t, "rdti", 0);
			currentCell.x -= 1;
		}
		else if (ey == 0 && ex == 2) {
			// E
			TextureRegion t = GameManager.getInstance().getTexture("rd64");
			// A two-cell straight east. A road of type code 3 or 6 crossing it at another rotation
			// turns it into a "rdcr" crossing; otherwise a track of type 11 to 13 under it gets a
			// "trcr" switch instead and the straight is not placed.
			a = new AngledTrack(this, nextId++, startCell.x * 32, startCell.y * 32, t, "rd64", 0);
			
			Actor otherPiece = findMatchingSwitch(a);
			if (otherPiece == null) {
				// nothing to cross: look for a track to put a crossing on
				TrackPiece s = findCompatibleTrack(a);
				if (s != null) {
					addTrackSupports(s, s.getTileCount());
					
					TextureRegion st = GameManager.getInstance().getTexture("trcr");
					// e.g. a track at x = 320 with startCell.y = 5 gives a switch at (352, 128)
					// and currentCell.x = 11.
					ToggleSwitch sw = new ToggleSwitch(this, nextId++, s.getX() + 32, (startCell.y - 1) * 32, st, "trcr", 3, 90);
					currentCell.x = (sw.getX() / 32f);
					
					// These run before sw joins tracks, so their scans never meet sw itself.
					removeRoadsUnder(sw);
					removeConflictingTracks(sw);
					removeOtherLayerTracks(sw);
					
					tracks.add(sw);
					layers[sw.getZIndex()].addActor(sw);

					startCell.set(currentCell);
					// The straight here only becomes the selection. It is not added to roads, and
					// clearing a skips the placement block below.
					selected = a;
					if (ey == 2) {
						direction = Direction.N;
					} else if (ey == -2) {
						direction = Direction.S;
					} else if (ex == -2) {
						direction = Direction.W;
					} else if (ex == 2) {
						direction = Direction.E;
					}
					layoutActors();
					a = null;
				}
			}
			else {
				TextureRegion ct = GameManager.getInstance().getTexture("rdcr");
				au.syvedor.traintracks2.track.CrossTrack ax = new au.syvedor.traintracks2.track.CrossTrack(this, nextId++, otherPiece.getX() - 64, startCell.y * 32 - 32, ct, "rdcr", 0);
				// e.g. a crossing road at x = 640 gives currentCell.x = 21, so the trace resumes
				// one cell past the crossing.
				currentCell.x = (otherPiece.getX() / 32f) + 1;
				a = ax;
			}
		}
		else if (ey == 0 && ex == -2) {
			// W
			TextureRegion t = GameManager.getInstance().getTexture("rd64");
			a = new AngledTrack(this, nextId++, (startCell.x - 1) * 32, startCell.y * 32, t, "rd64", 0);

			Actor otherPiece = findMatchingSwitch(a);
			if (otherPiece == null) {
				// nothing to cross: look for a track to put a crossing on
				TrackPiece s = findCompatibleTrack(a);
				if (s != null) {
					addTrackSupports(s, s.getTileCount());
					
					TextureRegion st = GameManager.getInstance().getTexture("trcr");
					ToggleSwitch sw = new ToggleSwitch(this, nextId++, s.getX() + 32, startCell.y * 32 - 32, st, "trcr", 3, 90);
					currentCell.x = (sw.getX() / 32f) - 4;
					
					removeRoadsUnder(sw);
					removeConflictingTracks(sw);
					removeOtherLayerTracks(sw);
					
					tracks.add(sw);
					layers[sw.getZIndex()].addActor(sw);

					startCell.set(currentCell);
					selected = a;
					if (ey == 2) {
						direction = Direction.N;
					} else if (ey == -2) {
						direction = Direction.S;
					} else if (ex == -2) {
						direction = Direction.W;
					} else if (ex == 2) {
						direction = Direction.E;
					}
					layoutActors();
					a = null;
				}
			}
			else {
				TextureRegion ct = GameManager.getInstance().getTexture("rdcr");
				au.syvedor.traintracks2.track.CrossTrack ax = new au.syvedor.traintracks2.track.CrossTrack(this, nextId++, otherPiece.getX() - 64, startCell.y * 32 - 32, ct, "rdcr", 0);
				currentCell.x = (otherPiece.getX() / 32f) - 3;
				a = ax;
			}
		}
		else if (ex == 0 && ey == 2) {
			// N
			TextureRegion t = GameManager.getInstance().getTexture("rd64");
			a = new AngledTrack(this, nextId++, (startCell.x + 1) * 32, startCell.y * 32, t, "rd64", 90);
			
			Actor otherPiece = findMatchingSwitch(a);
			if (otherPiece == null) {
				// nothing to cross: look for a track to put a crossing on
				TrackPiece s = findCompatibleTrack(a);
				if (s != null) {
					addTrackSupports(s, s.getTileCount());
					
					TextureRegion st = GameManager.getInstance().getTexture("trcr");
					ToggleSwitch sw = new ToggleSwitch(this, nextId++, startCell.x * 32 - 32, s.getY() - 32, st, "trcr", 3, 0);
					currentCell.y = (sw.getY() / 32f) + 3;
					
					removeRoadsUnder(sw);
					removeConflictingTracks(sw);
					removeOtherLayerTracks(sw);
					
					tracks.add(sw);
					layers[sw.getZIndex()].addActor(sw);

					startCell.set(currentCell);
					selected = a;
					if (ey == 2) {
						direction = Direction.N;
					} else if (ey == -2) {
						direction = Direction.S;
					} else if (ex == -2) {
						direction = Direction.W;
					} else if (ex == 2) {
						direction = Direction.E;
					}
					layoutActors();
					a = null;
				}
			}
			else {
				TextureRegion ct = GameManager.getInstance().getTexture("rdcr");
				au.syvedor.traintracks2.track.CrossTrack ax = new au.syvedor.traintracks2.track.CrossTrack(this, nextId++, startCell.x * 32 - 32, otherPiece.getY() - 32, ct, "rdcr", 0);
				currentCell.y = (otherPiece.getY() / 32f) + 2;
				a = ax;
			}
			
		}
		else if (ex == 0 && ey == -2) {
			// S
			TextureRegion t = GameManager.getInstance().getTexture("rd64");
			a = new AngledTrack(this, nextId++, (startCell.x + 1) * 32, (startCell.y - 1) * 32, t, "rd64", 90);

			Actor otherPiece = findMatchingSwitch(a);
			// The south case tests for a crossing road first, the reverse order of the other three
			// straights, with the same outcome.
			if (otherPiece != null) {
				TextureRegion ct = GameManager.getInstance().getTexture("rdcr");
				a = new au.syvedor.traintracks2.track.CrossTrack(this, nextId++, startCell.x * 32 - 32, otherPiece.getY() - 32, ct, "rdcr", 0);
				currentCell.y = (otherPiece.getY() / 32f) - 2;
			}
			else {
				// nothing to cross: look for a track to put a crossing on
				TrackPiece s = findCompatibleTrack(a);
				if (s != null) {
					addTrackSupports(s, s.getTileCount());
					
					TextureRegion st = GameManager.getInstance().getTexture("trcr");
					ToggleSwitch sw = new ToggleSwitch(this, nextId++, startCell.x * 32 - 32, s.getY() - 32, st, "trcr", 3, 0);
					currentCell.y = (sw.getY() / 32) - 1;
					
					removeRoadsUnder(sw);
					removeConflictingTracks(sw);
					removeOtherLayerTracks(sw);
					
					tracks.add(sw);
					layers[sw.getZIndex()].addActor(sw);

					startCell.set(currentCell);
					selected = a;
					if (ey == 2) {
						direction = Direction.N;
					} else if (ey == -2) {
						direction = Direction.S;
					} else if (ex == -2) {
						direction = Direction.W;
					} else if (ex == 2) {
						direction = Direction.E;
					}
					layoutActors();
					a = null;
				}
			}
		}

		// Runs only when a road was built and not replaced by a switch. Type code 1 segments the
		// roads under it and type code 6 removes tracks under it; both happen before the board
		// test, so they take effect even when the road is then refused for lying off the board.
		if (a != null) {

			if (a.getTypeCode() == 1) {
				segmentRoadsUnder(a);
			} else if (a.getTypeCode() == 6) {
				removeTracksFor(a);
			}
			
			if (overlapsBoard(a.updateBounds().getBoundingRectangle())) {
				removeOtherRoads(a);
				
				// place this track
				startCell.set(currentCell);
				selected = a;
				roads.add(a);
				layers[a.getZIndex()].addActor(a);
				markRoadOverlaps();
				((MapEditorScreen) overlay).setMapChanged(true);
			}
			
			// direction and the hint dots follow the drag even when the road was refused, while
			// startCell stays where it was.
			if (ey == 2) {
				direction = Direction.N;
			} else if (ey == -2) {
				direction = Direction.S;
			} else if (ex == -2) {
				direction = Direction.W;
			} else if (ex == 2) {
				direction = Direction.E;
			}
			layoutActors();
		}
	}

	// Places the selected piece at the touch point, snapping it onto a rail where one is touched.
	private boolean placeAtTouch() {
		// Index 500 only. Roads are scanned in order and the first that contains the touch
		// decides: a stop-type road (TmxMapIo.isStopType) snaps the piece onto it and checks it,
		// and a type code 11 road passing the second containsPoint test places it crosswise with
		// no checks. With no such road, the piece goes at the touch with rotation 0 unless it
		// overlaps any road.
		if (command.index == 500) {
			TextureRegion tr = GameManager.getInstance().getTexture(command.tag);
			AltPiece p = null;
			Iterator<au.syvedor.traintracks2.track.TrackPiece> iter = roads.iterator();
			while (iter.hasNext()) {
				au.syvedor.traintracks2.track.TrackPiece track = iter.next();
				if (track.containsPoint(touchPoint.x, touchPoint.y, true) && TmxMapIo.isStopType(track.getTypeCode())) {
					float ax = touchPoint.x;
					float ay = track.getY();
					float brot = track.getRotation();
					float frot = brot;
					// A road at rotation 90 keeps the touch y and centres the piece on the road's
					// x; other rotations keep the touch x and the road's y.
					if (brot == 90) {
						ax = track.getX() - 16 - (tr.getRegionWidth()-tr.getRegionHeight())*.5f;
						ay = touchPoint.y;
					}
					switch (track.getTypeCode()) {
					case 11:
						// Type code 11 overrides by the road's rotation cast to int: 0 and ±180
						// lay the piece at rotation 90, while ±90 and 270 lay it at 0. e.g.
						// rotation 0, road x 320 and a 64 by 32 region give ax = 320 + 16 - 16 =
						// 320.
						switch ((int)track.getRotation()) {
						case -180:
							ax = track.getX() - 16 - (tr.getRegionWidth()-tr.getRegionHeight())*.5f;
							ay = touchPoint.y;
							frot = 90f;
							break;
						case -90:
							ax = touchPoint.x;
							ay = track.getY() - 32f;
							frot = 0;
							break;
						case 0:
							ax = track.getX() + 16 - (tr.getRegionWidth()-tr.getRegionHeight())*.5f;
							ay = touchPoint.y;
							frot = 90f;
							break;
						case 90:
							ax = touchPoint.x;
							ay = track.getY();
							frot = 0;
							break;
						case 180:
							ax = track.getX() - 16 - (tr.getRegionWidth()-tr.getRegionHeight())*.5f;
							ay = touchPoint.y;
							frot = 90f;
							break;
						case 270:
							ax = touchPoint.x;
							ay = track.getY() - 32f;
							frot = 0;
							break;
						}
						break;
					}
					p = new AltPiece(this, nextId++, ax, ay, tr, command.tag, frot);
					// Refused when it overlaps any vehicle or any road that is not a stop type; a
					// refusal still uses an id.
					for (int i=0; i < vehicles.size; ++i) {
						if (vehicles.get(i).overlapsPiece(p)) {
							p = null;
							break;
						}
					}
					if (p == null)
						return false;
					for (int i=0; i < roads.size(); ++i) {
						if (!TmxMapIo.isStopType(roads.get(i).getTypeCode())) {
							if (roads.get(i).overlapsShape(p)) {
								p = null;
								break;
							}
						}
					}
					if (p == null)
						return false;

					// both ends of the piece must lie on stop-type roads
					int count = 0;
					for (int i=0; i<roads.size(); ++i) {
						if (TmxMapIo.isStopType(roads.get(i).getTypeCode())) {

							Polygon poly = roads.get(i).updateBounds();
							if (poly.contains(p.getStartPoint()))
								++count;
							if (poly.contains(p.getEndPoint()))
								++count;
						}
						if (count == 2)
							break;
					}
					// Over a fixed track the piece is raised to layer 6 before it joins its layer.
					if (count == 2) {
						for (TrackPiece tp : tracks) {
							if (p.overlapsPolygon(tp.getCollisionPolygon())
									  && tp.isFixed()) {
								p.setZIndex(6);
								break;
							}
						}
						vehicles.add(p);
						layers[p.getZIndex()].addActor(p);
						((MapEditorScreen)overlay).setMapChanged(true);
						return true;
					}
					return false;
				} else
				if (track.getTypeCode() == 11 && track.containsPoint(touchPoint.x, touchPoint.y, false)) {
					float frot = track.getRotation()+90f;
					p = new AltPiece(this, nextId++, touchPoint.x, touchPoint.y, tr, command.tag, frot);
					p.select();
					vehicles.add(p);
					layers[p.getZIndex()].addActor(p);
					((MapEditorScreen)overlay).setMapChanged(true);
					return true;
				}
				
			}
			// Free placement away from roads, refused if the piece overlaps any road at all.
			p = new AltPiece(this, nextId++, touchPoint.x, touchPoint.y, tr, command.tag, 0);
			iter = roads.iterator();
			while (iter.hasNext()) {
				au.syvedor.traintracks2.track.TrackPiece track = iter.next();
				if (track.overlapsShape(p))
					return false;
			}
			p.select();
			vehicles.add(p);
			layers[p.getZIndex()].addActor(p);
			((MapEditorScreen)overlay).setMapChanged(true);
			return true;
		}
		return false;
	}

	// Builds a track piece from the drag distance in grid cells between the start and current cell.
	private void placeFromDrag() {
		// e.g. startCell (10, 5) and currentCell (13, 9) give dx 3 and dy 4, a "tric" arc at (320,
		// 288) with rotation 270. Offsets with no branch build nothing and leave startCell in
		// place, so the trace waits until the finger reaches a listed end.
		float dx = currentCell.x - startCell.x;
		float dy = currentCell.y - startCell.y;
		// When the key built from the offset and direction is in the selected piece's table,
		// nothing is built.
		if (selected != null) {
			if (isConnectable(""+dx+dy+"_"+direction, 9))
				return;
		}
		TrackPiece track = null;
		TextureRegion tr;
		if (dx == 3 && dy == 4) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, startCell.x * 32, (startCell.y+4) * 32, tr, "tric", 270);
		} else
		if (dx == -3 && dy == 4) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x+1) * 32, (startCell.y+4) * 32, tr, "tric", 180);
		} else
		if (dx == -4 && dy == 3) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x-3) * 32, (startCell.y) * 32, tr, "tric", 0);
		} else
		if (dx == 3 && dy == -4) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x) * 32, (startCell.y-3) * 32, tr, "tric", 0);
		} else
		if (dx == -3 && dy == -4) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x + 1) * 32, (startCell.y-3) * 32, tr, "tric", 90);
		} else
		if (dx == 4 && dy == -3) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x + 4) * 32, (startCell.y+1) * 32, tr, "tric", 180);
		} else
		if (dx == 4 && dy == 3) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x + 4) * 32, (startCell.y) * 32, tr, "tric", 90);
		} else
		if (dx == -4 && dy == -3) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x-3) * 32, (startCell.y+1) * 32, tr, "tric", 270);
		} else

		if (dx == 5 && dy == 6) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, startCell.x * 32, (startCell.y+6) * 32, tr, "troc", 270);
		} else
		if (dx == -5 && dy == 6) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x + 1) * 32, (startCell.y+6) * 32, tr, "troc", 180);
		} else
		if (dx == -6 && dy == 5) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x-5) * 32, (startCell.y) * 32, tr, "troc", 0);
		} else
		if (dx == 5 && dy == -6) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x) * 32, (startCell.y-5) * 32, tr, "troc", 0);
		} else
		if (dx == -5 && dy == -6) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x + 1) * 32, (startCell.y-5) * 32, tr, "troc", 90);
		} else
		if (dx == 6 && dy == -5) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x + 6) * 32, (startCell.y+1) * 32, tr, "troc", 180);
		} else
		if (dx == 6 && dy == 5) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x + 6) * 32, (startCell.y) * 32, tr, "troc", 90);
		} else
		if (dx == -6 && dy == -5) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x-5) * 32, (startCell.y+1) * 32, tr, "troc", 270);

		} else

		if (dy == 0 && dx == 4) {
			// A four-cell straight. If it crosses a track of type 11 to 13 with another id and
			// rotation, a "trcp" crossing replaces it; else if a road of type code 3 or 6 crosses
			// it, a "trcr" switch does. addTrackSupports is called on the unplaced straight first
			// and acts only if its type is 10 to 13.
			tr = GameManager.getInstance().getTexture("trs4");
			track = new SnapWalker(this, nextId++, startCell.x * 32, startCell.y*32, tr, "trs4", 0);
			Actor dtrack = findPartnerTrack(track);
			if (dtrack != null) {
				addTrackSupports(track, track.getTileCount());
				tr = GameManager.getInstance().getTexture("trcp");
				track = new CrossTrack(this, nextId++, dtrack.getX()-64, (startCell.y-1) * 32, tr, "trcp", 0);
				// currentCell is pushed to at least the cell past the crossing, e.g. a partner at
				// x = 480 puts the crossing at 416 and currentCell.x at 16 or more.
				if (currentCell.x < (track.getX()+96)/32f)
					currentCell.x = (track.getX()+96)/32f;
			} else {
				dtrack = findOppositeSwitch(track);
				if (dtrack != null) {
					addTrackSupports(track, track.getTileCount());
					tr = GameManager.getInstance().getTexture("trcr");
					track = new ToggleSwitch(this, nextId++, dtrack.getX()-64, (startCell.y-1) * 32, tr, "trcr", 3, 0);
					if (currentCell.x < (track.getX()+96)/32f)
						currentCell.x = (track.getX()+96)/32f;
				}
			}
		} else
		if (dy == 0 && dx == -4) {
			tr = GameManager.getInstance().getTexture("trs4");
			track = new SnapWalker(this, nextId++, (startCell.x-3)*32, startCell.y*32, tr, "trs4", 0);
			Actor dtrack = findPartnerTrack(track);
			if (dtrack != null) {
				addTrackSupports(track, track.getTileCount());
				tr = GameManager.getInstance().getTexture("trcp");
				track = new CrossTrack(this, nextId++, dtrack.getX()-64, (startCell.y-1) * 32, tr, "trcp", 0);
				// Westward the push goes the other way, to at most the cell before the crossing.
				if (currentCell.x > (track.getX()-32)/32f)
					currentCell.x = (track.getX()-32)/32f;
			} else {
				dtrack = findOppositeSwitch(track);
				if (dtrack != null) {
					addTrackSupports(track, track.getTileCount());
					tr = GameManager.getInstance().getTexture("trcr");
					track = new ToggleSwitch(this, nextId++, dtrack.getX()-64, (startCell.y-1) * 32, tr, "trcr", 3, 0);
					if (currentCell.x > (track.getX()-32)/32f)
						currentCell.x = (track.getX()-32)/32f;
				}
			}
		} else
		if (dx == 0 && dy == 4) {
			tr = GameManager.getInstance().getTexture("trs4");
			track = new SnapWalker(this, nextId++, (startCell.x+1) * 32, startCell.y * 32, tr, "trs4", 90);
			Actor dtrack = findPartnerTrack(track);
			if (dtrack != null) {
				addTrackSupports(track, track.getTileCount());
				tr = GameManager.getInstance().getTexture("trcp");
				track = new CrossTrack(this, nextId++, (startCell.x-1) * 32, dtrack.getY()-32, tr, "trcp", 0);
				if (currentCell.y < (track.getY()+96)/32f)
					currentCell.y = (track.getY()+96)/32f;
			} else {
				dtrack = findOppositeSwitch(track);
				if (dtrack != null) {
					addTrackSupports(track, track.getTileCount());
					tr = GameManager.getInstance().getTexture("trcr");
					track = new ToggleSwitch(this, nextId++, (startCell.x+2) * 32, dtrack.getY()-32, tr, "trcr", 3, 90);
					if (currentCell.y < (track.getY()+96)/32f)
						currentCell.y = (track.getY()+96)/32f;
				}
			}
		} else
		if (dx == 0 && dy == -4) {
			tr = GameManager.getInstance().getTexture("trs4");
			// dx is 0 here, so currentCell.x equals startCell.x and the straight's origin is three
			// cells below startCell.
			track = new SnapWalker(this, nextId++, (currentCell.x+1) * 32, (currentCell.y+1) * 32, tr, "trs4", 90);
			Actor dtrack = findPartnerTrack(track);
			if (dtrack != null) {
				addTrackSupports(track, track.getTileCount());
				tr = GameManager.getInstance().getTexture("trcp");
				CrossTrack t = new CrossTrack(this, nextId++, (startCell.x+2) * 32, dtrack.getY()-32, tr, "trcp", 90);
				if (currentCell.y > (t.getY()-32)/32f)
					currentCell.y = (t.getY()-32)/32f;
				track = t;
			} else {
				dtrack = findOppositeSwitch(track);
				if (dtrack != null) {
					addTrackSupports(track, track.getTileCount());
					tr = GameManager.getInstance().getTexture("trcr");
					track = new ToggleSwitch(this, nextId++, (startCell.x+2) * 32, dtrack.getY()-32, tr, "trcr", 3, 90);
					if (currentCell.y > (track.getY()-32)/32f)
						currentCell.y = (track.getY()-32)/32f;
				}
			}
		} else
		if (dy == 1 && dx == 6) {
			// Six cells along and one across build a turnout whose class and texture follow the
			// side, e.g. (6, 1) gives "trswr" and (6, -1) gives "trswl".
			tr = GameManager.getInstance().getTexture("trswr");
			track = new RotatedTrack(this, nextId++, startCell.x*32, startCell.y*32, tr, "trswr", 0);
		} else
		if (dy == -1 && dx == 6) {
			tr = GameManager.getInstance().getTexture("trswl");
			track = new HomingSeeker(this, nextId++, startCell.x*32, (startCell.y-1)*32, tr, "trswl", 0);
		} else
		if (dy == 1 && dx == -6) {
			tr = GameManager.getInstance().getTexture("trswl");
			track = new HomingSeeker(this, nextId++, (startCell.x-5)*32, startCell.y*32, tr, "trswl", 0);
		} else
		if (dy == -1 && dx == -6) {
			tr = GameManager.getInstance().getTexture("trswr");
			track = new RotatedTrack(this, nextId++, (startCell.x-5)*32, (startCell.y-1)*32, tr, "trswr", 0);
		} else

		if (dx == 1 && dy == 6) {
			tr = GameManager.getInstance().getTexture("trswl");
			track = new HomingSeeker(this, nextId++, (startCell.x+2)*32, startCell.y*32, tr, "trswl", 90);
		} else
		if (dx == -1 && dy == 6) {
			tr = GameManager.getInstance().getTexture("trswr");
			track = new RotatedTrack(this, nextId++, (startCell.x+1)*32, startCell.y*32, tr, "trswr", 90);
		} else
		if (dx == 1 && dy == -6) {
			tr = GameManager.getInstance().getTexture("trswr");
			track = new RotatedTrack(this, nextId++, (startCell.x+2)*32, (startCell.y-5)*32, tr, "trswr", 90);
		} else
		if (dx == -1 && dy == -6) {
			tr = GameManager.getInstance().getTexture("trswl");
			track = new HomingSeeker(this, nextId++, (startCell.x+1)*32, (startCell.y-5)*32, tr, "trswl", 90);
		}

		// Type 0 pieces clear conflicting tracks, and type 8 pieces also clear type code 6 roads
		// under them, before the board test. A piece on the board then removes overlapping tracks
		// of other ids, joins tracks, and moves startCell on.
		if (track != null) {
			if (track.getType() == 0)
				removeConflictingTracks(track);
			else
			if (track.getType() == 8) {
				removeRoadsUnder(track);
				removeConflictingTracks(track);
			}
			if (overlapsBoard(track.getBoundsPolygon().getBoundingRectangle())) {
				removeOtherLayerTracks(track);
				startCell.set(currentCell);
				selected = track;
				tracks.add(track);
				layers[track.getZIndex()].addActor(track);
				markTrackOverlaps();
				((MapEditorScreen)overlay).setMapChanged(true);
			}
			// The dy tests come first, so (1, 6) and (3, 4) give N while (6, 1) and (4, 3) give E.
			if (dy == 6 || dy == 4)
				direction = Direction.N;
			else
			if (dy == -6 || dy == -4)
				direction = Direction.S;
			else
			if (dx == -6 || dx == -4)
				direction = Direction.W;
			else
			if (dx == 6 || dx == 4)
				direction = Direction.E;
			layoutActors();
		}
	}

	/**
	 * Unprojects a screen point into touchPoint and truncates it to a 32-pixel cell corner, e.g.
	 * world (75, 40) gives (64, 32); truncation goes toward zero, so x = -10 gives 0.
	 */
	private void snapToGrid(float x, float y)
	{
		touchPoint.set(x, y, 0);
		getCamera().unproject(touchPoint);

		touchPoint.x = ((int)(touchPoint.x / 32f)) * 32f;
		touchPoint.y = ((int)(touchPoint.y / 32f)) * 32f;
	}

	/**
	 * Returns false without touching any links if any track, road or runway overlaps, so the
	 * previous joint links stay as they were; only after that check are all joint links cleared
	 * and rebuilt.
	 */
	private boolean linkJoints()
	{
		{ // check overlaps
			for (au.syvedor.traintracks2.track2.TrackPiece p : tracks)
			{
				if (p.isOverlapping())
					return false;
			}

			for (au.syvedor.traintracks2.track.TrackPiece p : roads)
			{
				if (p.hasOverlap())
					return false;
			}

			for (au.syvedor.traintracks2.track3.TrackPiece t : runways)
			{
				if (t.isOverlapping())
					return false;
			}

			// Links are cleared only once all three lists pass, and are rebuilt below.
			for (au.syvedor.traintracks2.entities.TrackPiece t : carriages)
			{
				t.setNext(null);
				t.setPrev(null);
			}
		}

		Vector2 v = new Vector2(0, 0);
		Vector2 v2 = new Vector2(0, 0);

		for (au.syvedor.traintracks2.entities.TrackPiece target : carriages)
		{
			// Rotations fold to 0 for 0 and ±180 and to 90 for ±90 and 270; other angles are used
			// as they are.
			float angle = Math.abs(target.getRotation());

			if (angle == 180f) angle = 0;
			else if (angle == 90f || angle == 270f) angle = 90f;

			touchPoint.x = target.getX() + target.getWidth() * 0.5f;
			touchPoint.y = target.getY() + target.getHeight() * 0.5f;

			// degrees to radians
			float radians = 0.017453292f * angle;

			// Probe points sit 5 pixels beyond each end and 5 above the bottom edge, then turn
			// with the piece about its centre.
			v.set(target.getX() - 5f, target.getY() + 5f);
			au.syvedor.traintracks2.ui.TmxMapIo.rotatePoint(v, touchPoint.x, touchPoint.y, radians);

			v2.set(target.getX() + target.getWidth() + 5f, target.getY() + 5f);
			au.syvedor.traintracks2.ui.TmxMapIo.rotatePoint(v2, touchPoint.x, touchPoint.y, radians);

			for (int j = 0; j < carriages.size; j++)
			{
				au.syvedor.traintracks2.entities.TrackPiece t = carriages.get(j);

				// Skips the target itself and any carriage sharing its id.
				if (t.getTypeId() == target.getTypeId()) continue;

				// e.g. horizontal A at x 0 width 64 and B at x 64: A's right probe (69, y + 5)
				// falls in B, giving A.prev = B and B.next = A, and B's left probe (59, y + 5)
				// falls in A and sets the same pair. At angle 90 the roles swap.
				if (t.sameOrientation(target))
				{
					if (t.containsPoint(v.x, v.y))
					{
						if (angle == 0) 
						{
							target.setNext(t);
							t.setPrev(target);
						} 
						else 
						{
							target.setPrev(t);
							t.setNext(target);
						}
					}

					if (t.containsPoint(v2.x, v2.y))
					{
						if (angle == 0) 
						{
							target.setPrev(t);
							t.setNext(target);
						} 
						else 
						{
							target.setNext(t);
							t.setPrev(target);
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * True when any plane overlaps the runway's polygon, which makes removeRunway refuse.
	 */
	public boolean overlapsObstacle(au.syvedor.traintracks2.track3.TrackPiece targetPiece)
	{
		for (au.syvedor.traintracks2.trains.Train m : planes)
		{
			if (m.overlapsShape(targetPiece.getPolygon())) return true;
		}

		return false;
	}

	/**
	 * True when any carriage overlaps the track, which makes removeTrackAt refuse, so carriages
	 * have to be erased before the track under them.
	 */
	public boolean conflictsWithTracks(au.syvedor.traintracks2.track2.TrackPiece trackPiece)
	{
		for (au.syvedor.traintracks2.entities.TrackPiece p : carriages)
		{
			if (trackPiece.overlapsPiece(p)) 
				return true;
		}

		return false;
	}

	/**
	 * True when any vehicle overlaps the road's bounds; updateBounds is called once per vehicle.
	 */
	public boolean overlapsBlocker(au.syvedor.traintracks2.track.TrackPiece p)
	{
		for (au.syvedor.traintracks2.decor.TrackPiece blocker : vehicles)
		{	
			if (blocker.overlapsPolygon(p.updateBounds())) 
				return true;
		}

		return false;
	}

	/**
	 * True when any road, of any type, overlaps the given piece.
	 */
	public boolean touchesSwitch(au.syvedor.traintracks2.decor.TrackPiece blockerPiece)
	{
		for (int i = 0; i < roads.size(); i++)
		{
			if (roads.get(i).overlapsShape(blockerPiece)) 
				return true;
		}

		return false;
	}

	/**
	 * First road with another id, type code 3 or 6, overlapping the base's bounds at a different
	 * rotation. Rotations compare exactly, so 90 and -270 count as different.
	 */
	public au.syvedor.traintracks2.track.TrackPiece findMatchingSwitch(au.syvedor.traintracks2.track.TrackPiece basePiece)
	{
		for (au.syvedor.traintracks2.track.TrackPiece p : roads)
		{
			if (p.getId() == basePiece.getId()) continue;

			if ((p.getTypeCode() == 3 || p.getTypeCode() == 6) 
					&& p.overlapsPolygon(basePiece.updateBounds()) && p.getRotation() != basePiece.getRotation())
			{
				return p;
			}
		}

		return null;
	}

	/**
	 * Like findMatchingSwitch but for a track base, and no id is skipped.
	 */
	public au.syvedor.traintracks2.track.TrackPiece findOppositeSwitch(au.syvedor.traintracks2.track2.TrackPiece base)
	{
		for (au.syvedor.traintracks2.track.TrackPiece p : roads)
		{
			if ((p.getTypeCode() == 3 || p.getTypeCode() == 6)  
					&& p.overlapsPolygon(base.getBoundsPolygon()) && p.getRotation() != base.getRotation())
			{
				return p;
			}
		}

		return null;
	}

	/**
	 * True when the carriage cannot stand here: it overlaps another carriage, or overlaps a
	 * parallel track that isOpenState rejects. Otherwise it is allowed only when both end
	 * midpoints of its bounding box lie inside parallel open tracks.
	 */
	public boolean isJointPlacementBlocked(au.syvedor.traintracks2.entities.TrackPiece track)
	{
		for (int i = 0; i < carriages.size; i++)
		{
			if ((carriages.get(i).getTypeId() == track.getTypeId())) continue;

			if (carriages.get(i).overlaps(track))
			{
				return true;
			}
		}

		for (int i = 0; i < tracks.size(); i++)
		{
			float trackRot = Math.abs(track.getRotation());
			float tmpRot   = Math.abs(tracks.get(i).getRotation());

			if (trackRot == 270) trackRot = 90;
			else if (trackRot == 180) trackRot = 0;

			if (tmpRot == 180) tmpRot = 0;

			// are they parallel?
			if (trackRot != tmpRot) continue;

			if (!au.syvedor.traintracks2.ui.TmxMapIo.isOpenState(tracks.get(i).getType(), tracks.get(i).isDirectional()))
			{
				if (tracks.get(i).overlapsPiece(track)) 
					return true;
			}
		}

		Rectangle bbox = track.getPolygon().getBoundingRectangle();

		// e.g. rotation 0 with bbox x 100, width 64, y 200, height 20 gives (100, 210) and (164,
		// 210); other rotations take the top and bottom midpoints instead.
		Vector2 v1 = new Vector2(bbox.getX(), bbox.getY() + bbox.getHeight() * 0.5f);
		Vector2 v2 = new Vector2(bbox.getX() + bbox.getWidth(), bbox.getY() + bbox.getHeight() * 0.5f);

		if (track.getRotation() != 0f && track.getRotation() != 180f)
		{
			v1.x = bbox.x + bbox.getWidth() * 0.5f;
			v1.y = bbox.y;

			v2.x = bbox.x + bbox.getWidth() * 0.5f;
			v2.y = bbox.y + bbox.getHeight();
		}

		int connects = 0;

		// check tracks
		for (int i = 0; i < tracks.size(); i++)
		{
			if (!au.syvedor.traintracks2.ui.TmxMapIo.isOpenState(tracks.get(i).getType(), tracks.get(i).isDirectional()))
				continue;

			float trackRot = Math.abs(track.getRotation());
			float tmpRot   = Math.abs(tracks.get(i).getRotation());

			if (trackRot == 270f) trackRot = 90f;
			else if (trackRot == 180f) trackRot = 0;

			if (tmpRot == 180f) tmpRot = 0f;

			// are they parallel?
			if (trackRot != tmpRot) continue;

			if (tracks.get(i).isPointInside(v1.x, v1.y))
			{
				connects++;
			}

			if (tracks.get(i).isPointInside(v2.x, v2.y))
			{
				connects++;
			}
		}

		if (connects == 2)
		{
			return false;
		}

		return true;
	}

	/**
	 * First track of type 11 to 13 under the road's bounds, with no id or rotation test;
	 * placeTrack lays a switch over it.
	 */
	public au.syvedor.traintracks2.track2.TrackPiece findCompatibleTrack(au.syvedor.traintracks2.track.TrackPiece base)
	{
		for (au.syvedor.traintracks2.track2.TrackPiece track : tracks)
		{
			if (track.getType() == 11 || track.getType() == 12 || track.getType() == 13)
			{
				if (track.overlapsPolygon(base.updateBounds()))
					return track;
			}
		}

		return null;
	}

	/**
	 * First track of type 11 to 13 with another id and a different rotation overlapping the base;
	 * placeFromDrag lays a crossing there.
	 */
	public au.syvedor.traintracks2.track2.TrackPiece findPartnerTrack(au.syvedor.traintracks2.track2.TrackPiece basetrack)
	{
		for (au.syvedor.traintracks2.track2.TrackPiece track : tracks)
		{
			if (track.getTrackId() == basetrack.getTrackId()) continue;

			if (track.getType() == 12 || track.getType() == 11 || track.getType() == 13)
			{
				if (track.overlapsPolygon(basetrack.getBoundsPolygon()) && track.getRotation() != basetrack.getRotation()) 
					return track;
			}
		}

		return null;
	}

	/**
	 * True when any vehicle other than one whose getTypeIndex equals ignore overlaps the polygon,
	 * so a piece can pass its own id to skip itself.
	 */
	public boolean overlapsAnyBlocker(Polygon polygon, int ignore)
	{
		for (int i = 0; i < vehicles.size; ++i)
		{
			au.syvedor.traintracks2.decor.TrackPiece tmp = vehicles.get(i); 
			if (tmp.getTypeIndex() == ignore) continue;

			if (tmp.overlapsPolygon(polygon)) return true;
		}

		return false;
	}
	
	/**
	 * Shows the start tips for an empty path; init runs it after load because messages is set
	 * there.
	 */
	public void showStartPrompt()
	{
		if (this.mapPath.length() == 0)
		{
			messages.dispatchMessage(27, "Start building your map or open an existing map.");
			overlay.showTips();
		}
	}
	
	/**
	 * Reads board size, zoom and autosave interval from preferences, then posts load to run on the
	 * next frame. ready turns true only after load, so render shows the loading image until then.
	 */
	@Override
	public void init()
	{
		GameManager.getInstance().onPause();
		
		Preferences prefs = Gdx.app.getPreferences("tt2_properties");
		
		columns = prefs.getInteger("cols");
		gridHeight = prefs.getInteger("rows");
		zoom = prefs.getFloat("hold_time") / 100f;
		autosaveTimer = prefs.getInteger("autosave_timer", 60);
		
		// e.g. a 1280-pixel-wide screen and 20 saved columns give 40 columns.
		if (columns < au.syvedor.traintracks2.ui.ScreenConfig.screenWidth / 32f) columns = (int)(au.syvedor.traintracks2.ui.ScreenConfig.screenWidth / 32f);
		if (gridHeight < au.syvedor.traintracks2.ui.ScreenConfig.screenHeight / 32f) gridHeight = (int)(au.syvedor.traintracks2.ui.ScreenConfig.screenHeight / 32f);
		
		ready = false;
		
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				load();
				ready = true;
				showStartPrompt();
			}
		});
	}

	/**
	 * Mode 1 always takes input; other modes follow active, which the dragging tools clear.
	 */
	@Override
	public boolean isInputEnabled()
	{
		if (mode == 1) 
			return true;
		return active;
	}

	/**
	 * Keeps a fling from carrying the camera off the board; board is null before load.
	 */
	@Override
	public void updateFling()
	{
		if (this.board != null)
			this.board.clampCamera();
	}

	/**
	 * Releases the stage, overlay, board, message listeners, loading texture and layers in that
	 * order, then the core atlases loaded in load.
	 */
	@Override
	public void dispose()
	{
		super.dispose();
		
		overlay.dispose();
		
		if (this.board != null)
			this.board.dispose();
		
		if (this.messages != null)
			this.messages.clear();
		
		if (cursorRegion != null)
			cursorRegion.getTexture().dispose();
		
		for (int i = 0; i < layers.length; i++)
		{
			for (Actor act : layers)
			{
				if (act != null)
					act.remove();
			}
			
			layers[i].clearChildren();
		}
		
		// Pairs with loadCoreAtlases in load.
		GameManager.getInstance().unloadCoreAtlases();
	}

	/**
	 * Maps each telegram code to a tool or an action. Tool codes set mode, active and the command
	 * slot; others save, open, resize or leave the screen. Codes 34, 35, 9, 31 and 32 change state
	 * yet report false.
	 */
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
				// extraInfo is "tag:scale", e.g. "trs4:90" gives index 0, tag "trs4" and rotation
				// 90, while "fdraw" starts mode 9 tracing instead. A value without ":" throws
				// ArrayIndexOutOfBoundsException.
				String[] splitRail = ((String) msg.extraInfo).split(":");
				if (splitRail[0].equals("fdraw")) {
					active = false;
					mode = 9;
					messages.dispatchMessage(26, "Use your finger to trace the path for tracks (dots show possible end-points).");
					break;
				}
				active = true;
				mode = 2;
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
				// Same format for roads with index 200; "fdraw" starts mode 8 tracing.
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

			// Ground tools. "paint" toggles busy, "dig" and "fill" only prompt, and any other tag
			// while busy completes the area from dragStart to dragEnd and resets the tool.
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
					// Ground tags fill the board area with tile scale, except the three "_Off"
					// tags, which fill nothing; "tr" tags fill it with scenery through fillArea.
					if (command.tag.startsWith("ground") && !command.tag.equals("ground8_Off") && !command.tag.equals("ground9_Off") && !command.tag.equals("ground10_Off")) {
						board.fillArea(dragStart, dragEnd, (int) command.scale);
						((MapEditorScreen) overlay).setMapChanged(true);
					} else if (command.tag.startsWith("tr")) {
						fillArea(dragStart, dragEnd, command.tag);
						((MapEditorScreen) overlay).setMapChanged(true);
					}
					((MapEditorScreen) overlay).resetVegetationTool();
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
				mode = 3;
				command.index = 700;
				command.tag = (String) msg.extraInfo;
				break;

			// Runways, index 800, with rotation from "tag:scale".
			case 34: {
				String[] info = ((String) msg.extraInfo).split(":");
				active = true;
				command.index = 800;
				command.tag = info[0];
				command.scale = Integer.parseInt(info[1]);
				mode = 2;
				eventHandled = false;
				break;
			}

			// Planes, index 900; only the tag is read, and mode 10 places them.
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

			// Erase mode, with active cleared while erasing.
			case 2:
				active = false;
				mode = 5;
				break;

			case 19:
				board.clearUnvisited(shadowMap);
				((MapEditorScreen) overlay).setMapChanged(true);
				break;
			// extraInfo is "A_B" in hundredths, e.g. "150_25" gives 1.5 and 0.25 for
			// board.generate; the local zoom hides the field. Overlap marks are redone because the
			// terrain changed under the pieces.
			case 18: {
				String[] size = ((String) msg.extraInfo).split("_");
				float zoom = Integer.parseInt(size[0]) / 100f;
				float snap = Integer.parseInt(size[1]) / 100f;
				board.generate(zoom, snap);
				markRoadOverlaps();
				markTrackOverlaps();
				((MapEditorScreen) overlay).setMapChanged(true);
				break;
			}
			// Leaves for the menu without saving.
			case 9:
				GameManager.getInstance().dispose();
				GameManager.getInstance().switchScreen(ScreenType.MENU);
				eventHandled = false;
				break;

			case 100:
				centerCamera();
				break;
			// Names an empty path, then links joints and saves before starting play with the
			// "%%%_" prefix. When linkJoints finds overlaps nothing is saved and a message asks
			// for corrections.
			case 8:
				if (mapPath.length() == 0) {
					mapPath = TmxMapIo.nextMapName();
				}
				if (linkJoints()) {
					saveMap(false);
					GameManager.getInstance().switchScreen(ScreenType.PLAY, "%%%_" + mapPath);
				} else {
					messages.dispatchMessage(26, "Map contains errors, correct errors before trying again.");
				}
				break;

			// Save under the path in extraInfo. mapPath changes before linkJoints, so the new name
			// stays even when the save is refused.
			case 5: {
				mapPath = (String) msg.extraInfo;
				if (linkJoints()) {
					saveMap(false);
				} else {
					messages.dispatchMessage(26, "Map contains errors, correct errors before trying again.");
				}
				break;
			}
			// Open: the new path is loaded on the next frame by rebuildMap.
			case 6: {
				mapPath = (String) msg.extraInfo;
				((MapEditorScreen) overlay).setMapName(mapPath);
				scheduleReady();
				break;
			}
			// New map: with the empty path rebuildMap reads no objects.
			case 7:
				mapPath = "";
				scheduleReady();
				break;
			// Resize from "W_H" in cells, e.g. "60_40".
			case 4: {
				String[] tool = ((String) msg.extraInfo).split("_");
				rebuildMap(Integer.parseInt(tool[0]), Integer.parseInt(tool[1]));
				break;
			}
			// 31 saves mode and enters mode 7, and 32 restores it. A second 31 before 32
			// overwrites the saved value with 7.
			case 31:
				pieceCount = mode;
				mode = 7;
				eventHandled = false;
				break;
			case 32:
				mode = pieceCount;
				eventHandled = false;
				break;
			// Label tool: the text waits in labelText for the next touchUp in mode 6.
			case 30: {
				active = true;
				labelText = (String) msg.extraInfo;
				mode = 6;
				((MapEditorScreen) overlay).setMapChanged(true);
				break;
			}

			// Locks placement until a later touchUp reaches its last lines.
			case 33:
				locked = true;
				((MapEditorScreen) overlay).setMapChanged(true);
				break;

			default:
				eventHandled = false;
				break;
		}

		return eventHandled;
	}

	/**
	 * Builds the editor on the render thread: the board first so it draws under the layers, then
	 * the overlay UI, empty lists, listeners and the twenty layers. A named map's objects go onto
	 * their layers with nextId set one past the highest id, and the hint dots go last so they draw
	 * above everything.
	 */
	public void load() {
		GameManager.getInstance().loadCoreAtlases();
		board = new TiledWorld((OrthographicCamera) getCamera(), mapPath, columns, gridHeight, true);
		minZoom = board.computeZoom();
		maxZoom = board.computeAndCacheZoom();
		addActor(board);
		centerCamera();
		overlay.buildUi();
		((MapEditorScreen) overlay).setMapSize(columns, gridHeight);
		tracks = new ArrayList<TrackPiece>();

		roads = new ArrayList<au.syvedor.traintracks2.track.TrackPiece>();
		runways = new Array<au.syvedor.traintracks2.track3.TrackPiece>();
		vehicles = new Array<au.syvedor.traintracks2.decor.TrackPiece>();
		carriages = new Array<au.syvedor.traintracks2.entities.TrackPiece>();
		planes = new Array<Train>();
		vegetation = new Array<DraggablePiece>();
		structures = new Array<au.syvedor.traintracks2.piece2.TrackPiece>();
		actions = new Array<SignalPiece>();
		labels = new Array<TipDialog>();
		shadowMap = new HashMap<String, Boolean>();

		registerListeners();

		// Added in index order, so layer 19 draws above layer 0.
		for (int n = 0; n < layers.length; n++) {
			addActor(layers[n]);
		}

		if (mapPath.length() > 0) {
			TmxMapIo.loadMapObjects(board.getMap(), this, tracks, carriages, roads, runways, vegetation, vehicles, planes, structures, labels, actions, shadowMap, overlay.skin);
			for (TrackPiece rail : tracks) {
				layers[rail.getZIndex()].addActor(rail);
				if (rail.getTrackId() > nextId) {
					nextId = rail.getTrackId();
				}
			}
			for (au.syvedor.traintracks2.entities.TrackPiece joint : carriages) {
				// a joint lying along a type 17 track with the same orientation is drawn above it
				for (TrackPiece base : tracks) {
					if (base.overlapsPiece(joint)) {
						if (base.getType() == 17) {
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
			for (au.syvedor.traintracks2.track.TrackPiece lines : roads) {
				layers[lines.getZIndex()].addActor(lines);
				if (lines.getId() > nextId) {
					nextId = lines.getId();
				}
			}
			for (au.syvedor.traintracks2.track3.TrackPiece runway : runways) {
				layers[runway.getZIndex()].addActor(runway);
				if (runway.getRoadId() > nextId) {
					nextId = runway.getRoadId();
				}
			}

			for (au.syvedor.traintracks2.decor.TrackPiece b : vehicles) {

				for (TrackPiece t : tracks) {
					if (b.overlapsPolygon(t.getCollisionPolygon())) {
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
			for (Train m : planes) {
				layers[m.getZIndex()].addActor(m);
				if (m.getKind() > nextId) {
					nextId = m.getKind();
				}
			}
			for (au.syvedor.traintracks2.piece2.TrackPiece e : structures) {
				layers[e.getZIndex()].addActor(e);
				if (e.getIndex() > nextId) {
					nextId = e.getIndex();
				}
			}
			for (SignalPiece e : actions) {
				layers[e.getZIndex()].addActor(e);
				if (e.getIndex() > nextId) {
					nextId = e.getIndex();
				}
			}
			for (DraggablePiece cp : vegetation) {
				layers[cp.getZIndex()].addActor(cp);
				if (cp.getIndex() > nextId) {
					nextId = cp.getIndex();
				}
			}
			for (TipDialog m : labels) {
				layers[m.getZIndex()].addActor(m);
				if (m.getIndex() > nextId) {
					nextId = m.getIndex();
				}
			}
			nextId++;
			markTrackOverlaps();
			markRoadOverlaps();
			autosaveElapsed = 0f;
		}

		// 28 dots, the most layoutActors shows, all starting hidden.
		actors = new SimpleSprite[28];
		for (int x = 0; x < actors.length; x++) {
			actors[x] = new SimpleSprite(0, 0, GameManager.getInstance().getRegion("dot"));
			actors[x].setVisible(false);
			addActor(actors[x]);
		}
	}

	/**
	 * Shifts a carriage so one of its ends meets the facing end of the first parallel carriage
	 * less than 32 pixels away. Ends are the bottom corners turned about the centre by the folded
	 * angle; the new position is truncated to ints, and touchPoint is overwritten.
	 */
	public void alignToNeighbor(au.syvedor.traintracks2.entities.TrackPiece piece) {
		float angle = Math.abs(piece.getRotation());
		if (angle == 180) {
			angle = 0;
		} else if (angle == 90 || angle == 270) {
			angle = 90;
		}
		Vector2[] pieceXY = new Vector2[2];
		touchPoint.x = piece.getX() + piece.getWidth() * 0.5f;
		touchPoint.y = piece.getY() + piece.getHeight() * 0.5f;
		pieceXY[0] = new Vector2(piece.getX() - 0f, piece.getY());
		TmxMapIo.rotatePoint(pieceXY[0], touchPoint.x, touchPoint.y, angle * MathUtils.degRad);
		pieceXY[1] = new Vector2(piece.getX() + piece.getWidth() + 0f, piece.getY());
		TmxMapIo.rotatePoint(pieceXY[1], touchPoint.x, touchPoint.y, angle * MathUtils.degRad);
		Vector2[] trackXY = new Vector2[2];
		for (au.syvedor.traintracks2.entities.TrackPiece t : carriages) {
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
			// e.g. the piece's right end at x 164 and the other's left end at 170 give distance 6,
			// below 32, so x moves by 6; at 32 or more nothing moves and the next carriage is
			// tried.
			float shortest = 32;
			int picked = -1;
			for (int n = 0; n < 2; n++) {
				if (distances[n] < shortest) {
					shortest = distances[n];
					picked = n;
				}
			}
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
				piece.setPosition((int) x, (int) y);
				break;
			}
		}
	}

	/**
	 * Back or Escape leaves for the menu when confirmDiscardChanges returns false and stays when
	 * it returns true. T picks the label tool with whatever labelText holds. The key is never
	 * reported as handled.
	 */
	@Override
	public boolean keyDown(int keycode) {
		if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
			if (!((MapEditorScreen) overlay).confirmDiscardChanges()) {
				GameManager.getInstance().dispose();
				GameManager.getInstance().switchScreen(ScreenType.MENU);
			}
		}

		if (keycode == Input.Keys.T) {
			mode = 6;
		}
		return false;
	}

	/**
	 * Puts the carriage on layer 3, or on 8 when it overlaps the collision polygon of a parallel
	 * open track of type 17, moving it between layers only when the value changes.
	 */
	public void updateZIndex(au.syvedor.traintracks2.entities.TrackPiece piece) {
		int start = piece.getZIndex();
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
					if (piece.overlapsPolygon(tracks.get(n).getCollisionPolygon())) {
						if (tracks.get(n).getType() == 17) {
							changedZ = 8;
						}
					}
				}
			} // if
		} // for
		if (piece.getZIndex() != changedZ) {
			moveActorToLayer(start, changedZ, piece);
			piece.setZIndex(changedZ);
		}
	}

	/**
	 * Resets each road, sets its water highlight, and checks it against every road of another id,
	 * leaving out type codes 2 and 10 on both sides. Cost grows with the square of the road count,
	 * e.g. 50 roads give up to 2450 checks.
	 */
	public void markRoadOverlaps() {
		for (au.syvedor.traintracks2.track.TrackPiece tp1 : roads) {
			tp1.resetOverlap();
			updateRoadOverWater(tp1);
			if (tp1.getTypeCode() != 2 && tp1.getTypeCode() != 10) {
				for (au.syvedor.traintracks2.track.TrackPiece tp2 : roads) {
					if (tp2.getId() != tp1.getId() && tp2.getTypeCode() != 2 && tp2.getTypeCode() != 10) {
						tp1.addOverlapWith(tp2);
					}
				}
			}
		}
	}

	/**
	 * Marks every runway against every other runway, clearing old marks first. Runways sharing an
	 * id are never marked against each other. Cost grows with the square of the runway count.
	 */
	public void markRunwayOverlaps() {
		for (int i = 0; i < runways.size; i++) {
			au.syvedor.traintracks2.track3.TrackPiece runway = runways.get(i);
			runway.clearOverlap();
			for (int j = 0; j < runways.size; j++) {
				au.syvedor.traintracks2.track3.TrackPiece other = runways.get(j);
				if (runway.getRoadId() != other.getRoadId()) {
					runway.markOverlap(other);
				}
			}
		}
	}

	/**
	 * Clamps the camera after the superclass pans and reports the pan as not handled.
	 */
	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY) {
		super.pan(x, y, deltaX, deltaY);
		if (board != null) {
			board.clampCamera();
		}
		return false;
	}

	/**
	 * Each track is reset and given its water highlight before its overlap pass, so marks from
	 * earlier passes never linger.
	 */
	public void markTrackOverlaps() {
		for (TrackPiece t : tracks) {
			t.resetOverlapCount();
			updateTrackOverWater(t);

			// bridge pieces (types 4, 3 and 22) are not connected to neighbouring track
			if (t.getType() != 4 && t.getType() != 3 && t.getType() != 22) {
				for (TrackPiece p : tracks) {
					if (p.getTrackId() == t.getTrackId()) {
						continue;
					}
					if (p.getType() == 4 || p.getType() == 3 || p.getType() == 22) {
						continue;
					}
					t.checkOverlap(p);
				}
			}
		}
	}

	/**
	 * While loading, draws only the loading image scaled by zoom and device scale, then returns.
	 * Once ready, it draws the overlay, the white drag rectangle during area drags, and runs the
	 * autosave timer.
	 */
	@Override
	public void render(float delta) {
		super.render(delta);
		if (!ready) {
			float ds = ScreenConfig.getDeviceScale();
			float z = ((OrthographicCamera) getCamera()).zoom;
			getBatch().begin();
			getBatch().draw(cursorRegion, (ScreenConfig.screenWidth - cursorRegion.getRegionWidth()) * 0.5f * z,
					(ScreenConfig.screenHeight - cursorRegion.getRegionHeight()) * 0.5f * z, 0f, 0f, cursorRegion.getRegionWidth() * z,
					cursorRegion.getRegionHeight() * z, ds, ds, 0f);
			getBatch().end();
			return;
		}
		getBatch().setProjectionMatrix(overlay.getCamera().combined);
		overlay.act(delta);
		overlay.draw();

		getBatch().begin();
		if (initialized || busy) {
			debugRenderer.setProjectionMatrix(getCamera().combined);
			debugRenderer.begin(ShapeRenderer.ShapeType.Filled);
			debugRenderer.setColor(Color.WHITE);
			debugRenderer.rect(dragStart.x, dragStart.y, dragEnd.x - dragStart.x, dragEnd.y - dragStart.y);
			debugRenderer.end();
		}
		getBatch().end();

		// periodically autosave when the map has unsaved changes
		autosaveElapsed += delta;
		// The timer runs whether or not there are changes; each time it reaches autosaveTimer it
		// resets, and a save happens only if the map has changes, e.g. with 60 seconds a change
		// made at second 59 is saved at second 60.
		if (autosaveElapsed >= autosaveTimer) {
			autosaveElapsed = 0f;
			// The changed flag is cleared before the save runs, and the auto-save indicator is
			// shown only around the autosaveMap call.
			if (((MapEditorScreen) overlay).hasChanges()) {
				((MapEditorScreen) overlay).setMapChanged(false);
				((MapEditorScreen) overlay).setAutoSaveVisible(true);
				autosaveMap();
				((MapEditorScreen) overlay).setAutoSaveVisible(false);
			}
		}
	}

	/**
	 * Board bounds test every placement passes before a piece joins its list.
	 */
	public boolean overlapsBoard(Rectangle cell) {
		return board.isRectInBounds(cell);
	}

	/**
	 * Starts a touch by mode: ground tools record their start, erase records the screen point, and
	 * tracing modes start a new trace from the snapped cell with no selection and all hint dots
	 * shown.
	 */
	@Override
	public boolean touchDown(float x, float y, int pointer, int button) {
		switch (mode) {
			case 2:
				dragStart2.set((int) (x / 8f) * 8f, (int) (y / 8f) * 8f);
				dragged = false;
				// A mountain drag starts its rectangle at the snapped point and sets initialized.
				if (command.tag.startsWith("mountain")) {
					snapToGrid(x, y);
					dragStart.set(touchPoint.x, touchPoint.y);
					dragEnd.set(touchPoint.x, touchPoint.y);
					initialized = true;
				} else if (command.tag.startsWith("paint")) {
					snapToGrid(x, y);
					dragStart.set(touchPoint.x, touchPoint.y);
					dragEnd.set(touchPoint.x, touchPoint.y);
				} else if (command.tag.startsWith("fill")) {
					snapToGrid(x, y);
					dragStart.set(0f, 0f);
					hoverTracker.set(0, 0, 0, 0);
					cycleBackgroundTile();
				} else if (command.tag.startsWith("dig")) {
					snapToGrid(x, y);
					hoverTracker.set(0, 0, 0, 0);
					placeShadow();
				}
				break;
			case 4:
				dragStart2.set((int) (x / 8f) * 8f, (int) (y / 8f) * 8f);
				dragged = false;
				if (command.tag.startsWith("mountain")) {
					snapToGrid(x, y);
					dragStart.set(touchPoint.x, touchPoint.y);
					dragEnd.set(touchPoint.x, touchPoint.y);
					initialized = true;
				} else if (command.tag.startsWith("paint")) {
					snapToGrid(x, y);
					dragStart.set(touchPoint.x, touchPoint.y);
					dragEnd.set(touchPoint.x, touchPoint.y);
				} else if (command.tag.startsWith("fill")) {
					snapToGrid(x, y);
					dragStart.set(0f, 0f);
					hoverTracker.set(0, 0, 0, 0);
					cycleBackgroundTile();
				} else if (command.tag.startsWith("dig")) {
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
				// touchPoint is already a multiple of 32, so this is a whole cell, e.g. 320 gives
				// 10.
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

	/**
	 * Mode 2 and 4 drags paint, dig, cycle tiles or stretch the area rectangle; mode 5 erases each
	 * time the finger moves more than 8 screen pixels; modes 8 and 9 try a placement whenever the
	 * finger is in a cell other than startCell.
	 */
	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		switch (mode) {
			case 2:
				snapToGrid(screenX, screenY);
				boolean result = tryPlaceGround();
				if (result) {
					return true;
				}
				if (command.tag.startsWith("dig")) {
					placeShadow();
				} else if (command.tag.startsWith("fill")) {
					cycleBackgroundTile();
				} else {
					if (initialized || busy) {
						dragEnd.set(touchPoint.x, touchPoint.y);
						return true;
					}
				}
				// dragged turns true only when both screen x and y have left the start's 8-pixel
				// cell, so a purely horizontal or vertical drag still counts as a tap at touchUp.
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
				if (command.tag.startsWith("dig")) {
					placeShadow();
				} else if (command.tag.startsWith("fill")) {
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
				// After a placement startCell equals currentCell, so nothing more is built until
				// the finger enters another cell.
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

	/**
	 * Finishes a touch by mode: dig and fill process the touched region, taps run the placement
	 * methods, area drags carve or prompt, erase acts once more at the lift point, and tracing
	 * ends by clearing the selection and hiding the dots.
	 */
	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		switch (mode) {
			case 2:
				snapToGrid(screenX, screenY);
				if (locked) {
					dragged = true;
				}
				if (command.tag.startsWith("dig")) {
					snapToGrid(screenX, screenY);
					board.revealRegion(shadowMap, hoverTracker);
					break;
				} else if (command.tag.startsWith("fill")) {
					snapToGrid(screenX, screenY);
					board.hideUnseenInRegion(shadowMap, hoverTracker);
					break;
				} else {
					// Each method acts only for its own command index, so at most one of these
					// does anything; a drag skips them all.
					if (!dragged && tryPlaceTrack()) {
						return true;
					}
					if (!dragged && placeRoad()) {
						return true;
					}
					if (!dragged && tryPlaceRunway()) {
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

					if (initialized) {
						initialized = false;
						// The rectangle grows one cell on each side before carving, e.g. (64, 64)
						// to (128, 96) carves (32, 32) to (160, 128).
						dragStart.x -= 32f;
						dragStart.y -= 32f;
						dragEnd.x += 32f;
						dragEnd.y += 32f;
						board.carveRoute(dragStart, dragEnd);
						((MapEditorScreen) overlay).setMapChanged(true);

						markTrackOverlaps();
						markRoadOverlaps();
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
					// Tries the raw touch first; only if that fails is the point snapped for
					// placeAction.
					if (tryPlaceOnTrack()) {
						return true;
					}
					snapToGrid(screenX, screenY);
					if (placeAction()) {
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
					// Back to mode 0 after one label.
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
		// Paths that return early above skip this, so locked can outlast such a touch.
		locked = false;
		return super.touchUp(screenX, screenY, pointer, button);
	}

	/**
	 * Fills the dragged rectangle with one scenery piece per whole cell, sized from the corner
	 * difference, a negative drag moving the start back. e.g. (200, 160) to (64, 64) gives start
	 * cell (2, 2) and a 4 by 3 area, 12 pieces; fewer than 2 cells either way places nothing.
	 */
	public void fillArea(Vector2 from, Vector2 to, String texture) {
		int fromX = (int) (from.x / 32f);
		int fromY = (int) (from.y / 32f);
		int toX = (int) ((to.x - from.x) / 32f);
		int toY = (int) ((to.y - from.y) / 32f);
		if (toX < 0) {
			fromX += toX;
			toX = Math.abs(toX);
		}
		if (toY < 0) {
			fromY += toY;
			toY = Math.abs(toY);
		}
		if (toX < 2 || toY < 2) {
			return;
		}

		TextureRegion r = GameManager.getInstance().getTexture(texture);

		for (int x = 0; x < toX; x++) {
			for (int y = 0; y < toY; y++) {
				DraggablePiece p = new StandardPiece(this, nextId++, (fromX + x) * 32f, (fromY + y) * 32f, r, texture, 0f);
				vegetation.add(p);
				layers[p.getZIndex()].addActor(p);
			}
		}
		((MapEditorScreen) overlay).setMapChanged(true);
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Clamps the camera after the superclass zooms and reports the gesture as handled.
	 */
	@Override
	public boolean zoom(float initialDistance, float distance) {
		super.zoom(initialDistance, distance);
		if (board != null) {
			board.clampCamera();
		}
		return true;
	}

}
