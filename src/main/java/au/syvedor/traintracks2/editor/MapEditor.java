package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.arrow.Arrow;
import au.syvedor.traintracks2.track2.Bridge;
import au.syvedor.traintracks2.track2.BufferStop;
import au.syvedor.traintracks2.entities.Joint;
import au.syvedor.traintracks2.piece.DraggablePiece;
import au.syvedor.traintracks2.river.RiverPiece;
import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.sprites.SimpleSprite;
import au.syvedor.traintracks2.sprites.TextPopup;
import au.syvedor.traintracks2.sprites.TiledWorld;
import au.syvedor.traintracks2.track.TrackPiece;
import au.syvedor.traintracks2.trains.Train;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.IntBounds;
import au.syvedor.traintracks2.water.Waterfall;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map editing screen. It receives message-bus telegrams as a Telegraph and touch gestures as a
 * GestureListener.
 */
public class MapEditor extends GameScreen implements Telegraph, GestureDetector.GestureListener {

	private int mode;

	private String mapPath;
	private float dragOffsetX;
	private float dragOffsetY;
	private SimpleSprite[] actors;
	private Array<Joint> joints;
	private Array<Train> markers;
	private Array<TextPopup> markers2;
	private Array<Bridge> bridges;
	private Array<Waterfall> waters;
	private Array<BufferStop> effects;
	private ArrayList<TrackPiece> tracks;
	private ArrayList<RiverPiece> rivers;
	private Array<Arrow> arrows;
	private Array<DraggablePiece> connectors;
	private MessageManager messages;
	private boolean initialized;

	private int nextId;

	private ShapeRenderer debugRenderer;
	private boolean ready;
	private Vector2 dragStart;
	private Vector2 dragEnd;


	private IntBounds hoverTracker;

	private String notice;
	private boolean dragged;
	private boolean active;
	private Vector2 dragStart2;
	private boolean locked;
	private DepthActor selected;
	private Direction direction;
	private Vector2 startCell;
	private Vector2 currentCell;
	private TextureRegion cursorRegion;
	private Slot command;
	private Vector3 touchPoint;
	private Group[] layers;
	private boolean busy;
	private int pieceCount;
	private int gridHeight;
	private int columns;
	private TiledWorld board;
	private HashMap<String, Boolean> flags;
	public float zoom;

	private enum Direction { UNKNOWN, N, S, E, W }

	/**
	 * Sets up editor state and 20 empty layer groups. It loads gfx/loading.png, so it must run
	 * where a GL context exists.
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
		cursorRegion = new TextureRegion(new Texture(Gdx.files.internal("gfx/loading.png")));
		// Linear filtering smooths the cursor texture when it is drawn scaled.
		cursorRegion.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
		// Only a leading "%%%_" is removed, and it is four characters long. For example
		// "%%%_level1" becomes "level1", while "a%%%_x" stays unchanged.
		if (mapPath.indexOf("%%%_") == 0) mapPath = mapPath.substring(4);
		// The overlay gets the stripped name, and so does this.mapPath below.
		overlay = new MapEditorScreen(new ScreenViewport(new OrthographicCamera()), (SpriteBatch) getBatch(), this);
		((MapEditorScreen) overlay).setMapName(mapPath);
		touchPoint = new Vector3(0,0,0);
		// Starts with -1 in the first slot value.
		command = new Slot(-1,0);
		mode = 0;
		nextId = 0;
		this.mapPath = mapPath;
		// A fixed set of 20 groups is created up front, so valid layer indices are 0 to 19.
		layers = new Group[20];
		for (int i=0; i<layers.length; i++) {
			layers[i] = new Group();
		}
	}

	private void hideTiles() {
		// actors must be assigned before this runs, otherwise the loop throws
		// NullPointerException.
		for (SimpleSprite actor : actors) actor.setVisible(false);
	}

	// message codes handled by this screen
	private void registerListeners() {
		// MessageManager is a process-wide singleton, so these listeners stay registered for this
		// screen until they are removed there.
		messages = MessageManager.getInstance();
		messages.addListeners(this, 11, 10, 13, 34, 35, 12, 14, 15, 16, 300);
		messages.addListeners(this, 0, 1, 100, 2, 5, 4, 8, 6, 7, 18, 19, 9);
		messages.addListeners(this, 30, 31, 32, 33);
	}

	// Whether the connection key fits the selected piece (type 9: track pieces, type 8: river pieces)
	private boolean isConnectable(String key, int type) {
		// Keys are matched as exact strings, so "4.0" and "4" are different keys. A selected key
		// with no case, or any type other than 8 or 9, falls through to false.
		if (type == 9) {
			// Type 9 assumes selected is a TrackPiece and type 8 assumes a RiverPiece. A mismatch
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
				// Keys 3 and 4 at the same angle share one list, so a change here applies to both.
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
					// Groups 10 to 13 compare only the text before "_", so any direction suffix is
					// accepted. The key must contain "_", otherwise indexOf gives -1 and substring
					// throws.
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
			String k = ((RiverPiece) selected).getKey();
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
				// Keys 3 and 6 at the same angle share one prefix list.
				case "3_0.0":
				case "6_0.0":
					// As with track groups 10 to 13, only the part before "_" is compared here,
					// and a key without "_" throws.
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

	private void scheduleReady() {
		// ready is cleared before the rebuild is queued so nothing reads a half-built map. It
		// becomes true only after rebuildMap returns, so if rebuildMap throws it stays false.
		ready = false;
		// postRunnable runs the rebuild on the render thread at the start of a later frame, not
		// during this call.
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				rebuildMap();
				ready = true;
			}
		});
	}

}
