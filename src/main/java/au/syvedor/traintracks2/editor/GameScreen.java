/*
 * Runs one playable level: it loads a tiled map and its objects, builds a Box2D world and optional
 * box2dLight lighting, and then on each frame steps physics, draws tile decorations, trains,
 * clouds and the HUD, checks couplings and crashes, and drives the camera and the AI. The
 * constructor reads preferences, init posts initGame to run later, and render draws a loading
 * image until that runnable has set loaded. HUD buttons and game objects talk to the screen
 * through MessageManager codes handled in handleMessage. Most behaviour branches on the shared
 * integer gameState, which messages, taps, render and crash detection all change.
 */
package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.ai.AiController;
import au.syvedor.traintracks2.ai.AiEventOverlay;
import au.syvedor.traintracks2.ai.RouteBuilder;
import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.piece.DraggablePiece;
import au.syvedor.traintracks2.piece.StandardPiece;
import au.syvedor.traintracks2.signals.SignalPiece;
import au.syvedor.traintracks2.sprites.AnimatedEffect;
import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.sprites.RotatedSprite;
import au.syvedor.traintracks2.sprites.ShadowSprite;
import au.syvedor.traintracks2.sprites.TipDialog;
import au.syvedor.traintracks2.sprites.TiledWorld;
import au.syvedor.traintracks2.track.CurveTrack2;
import au.syvedor.traintracks2.track.SwitchTrack;
import au.syvedor.traintracks2.track.TrackPiece;
import au.syvedor.traintracks2.track2.Dispenser;
import au.syvedor.traintracks2.track2.ToggleSwitch;
import au.syvedor.traintracks2.track2.Turntable;
import au.syvedor.traintracks2.track2.TurntableButton;
import au.syvedor.traintracks2.trains.Train;
import au.syvedor.traintracks2.ui.ButtonFactory;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.ScreenConfig;
import au.syvedor.traintracks2.ui.ScreenType;
import au.syvedor.traintracks2.ui.TmxMapIo;

import box2dLight.RayHandler;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Screen for one level. It receives telegrams as a Telegraph, gestures through GestureListener and
 * Box2D contact callbacks as the world's ContactListener, which createWorld installs.
 */
public class GameScreen extends au.syvedor.traintracks2.ui.GameScreen implements Telegraph, GestureDetector.GestureListener,
		ContactListener {

	/**
	 * Per-z-index buckets filled while loading; initGame adds them to the stage from index 0
	 * upward and then empties them, so an actor's bucket index fixes its stage order. Twenty
	 * buckets exist, so every z-index used must be below 20.
	 */
	private Array<Actor>[] layers;
	private AiEventOverlay cameraController;
	/**
	 * Ground decorations built from the map's tile layers. render draws them straight to the
	 * batch, so they are not stage actors.
	 */
	private Array<StandardPiece> mapObjects;
	private boolean soundOn;
	private boolean trainSoundOn;
	/**
	 * Effects volume in 0..1, taken from a percentage preference and forced to 0 when sound is
	 * off.
	 */
	private float volume;
	/**
	 * The couple_speed preference divided by 100. checkCouplings passes it to getCachedSpeed to
	 * get the speed above which contact becomes a crash.
	 */
	private float coupleSpeed;
	private boolean showClouds;
	private boolean autoBoomgates;
	private boolean collisionDetection;
	private World world;
	private boolean aiTrains;
	private RayHandler rayHandler;
	private boolean aiPhysics;
	private DepthActor cameraTarget;
	private Locomotive pendingTrain;
	/**
	 * Cloud spawn points. Even slots lie along one edge with y fixed at -122 and odd slots along
	 * the other with x fixed at -270. A slot the fill loops do not reach stays null.
	 */
	private Vector2[] cloudPositions;
	/**
	 * The gameState to return to after temporary state 5 (choosing an AI train) or state 6
	 * (panning to an event).
	 */
	private int savedState;
	private float trafficLightInterval;
	private Sound[] hornSounds;
	private Sound tootSound;
	private Sound[] whistleSounds;
	private Sound crossingSound;
	private Sound explosionSound;
	private Sound carHornSound;
	private Sound clickSound;
	private Sound coupleSound;
	private Sound decoupleSound;
	private Sound bellSound;
	private Sound steamFullSound;
	private Sound steamSound;
	private Sound steamHissSound;
	private Sound dieselSound;
	private Sound electricSound;
	private TiledWorld map;
	private MessageManager messages;
	private Array<AnimatedEffect> smokeParticles;
	private Array<au.syvedor.traintracks2.entities.TrackPiece> carriages;
	private Array<ShadowSprite> clouds;
	private Array<Locomotive> locomotives;
	private Array<au.syvedor.traintracks2.decor.TrackPiece> vehicles;
	private TextureRegion loadingRegion;
	private Array<Train> controls;
	private Skin skin;
	private Array<au.syvedor.traintracks2.track3.TrackPiece> props;
	private Array<au.syvedor.traintracks2.track2.TrackPiece> crossings;
	private Array<RotatedSprite> pedestrians;
	private Array<au.syvedor.traintracks2.piece2.TrackPiece> signs;
	private boolean aiCarHorn;
	private Array<SignalPiece> extras;
	/**
	 * Track ids of roads whose type appears in ScreenConfig.kindIds. Only presence of a key
	 * matters; findTypeId reads it.
	 */
	private HashMap<Integer, Boolean> typeIds;
	private Locomotive selectedTrain = null;
	private Vector3 cameraPosition = new Vector3(0, 0, 0);
	private float coupleTimer = 0;
	private float coupleDuration = 0;
	private float cloudTimer = 0;
	/**
	 * Last pitch applied to the diesel loop, or -1 while that loop is not playing. The electric
	 * and steam fields below follow the same rule, and each sound method stops the other engines'
	 * loops by checking these values.
	 */
	private float dieselPitch = -1;
	private float electricPitch = -1;
	private float steamPitch = -1;
	/**
	 * Millisecond timestamp shared by the steam chuff pacing, the 10 second hiss gap and train
	 * selection, so resetting it in one place delays the others too.
	 */
	private long lastHornTime = 0;
	/**
	 * Instance id returned by Sound.loop for the running diesel or electric loop, or -1 when none
	 * is running; setPitch and stop(loopId) need it.
	 */
	private long loopId = -1;
	private boolean loaded = false;
	/**
	 * 0 means no lighting, 1 means a repeating day/night cycle and 2 means permanent night at
	 * brightness .4. Any value of at least 1 makes loading attach lights to pieces.
	 */
	private int dayNightMode = 0;
	private float dayNightDuration = 0;
	private float dayNightBrightness = 1;
	/**
	 * Direction of the brightness change during a transition. It starts at -1 (darkening) and
	 * flips sign after every full period.
	 */
	private float brightnessStep = -1;
	private float dayNightElapsed = 0;
	/**
	 * Length in seconds of each fade. Clouds also take it as their fade time.
	 */
	private float transitionTime = 10;
	private boolean cloudsHidden = false;
	/**
	 * Set to 1 after an explosion sound plays and reset to 0 by endContact, so a spell of contacts
	 * plays the sound once.
	 */
	private int collisionCooldown = 0;
	private boolean autoPlay = false;
	private boolean buildMode;
	private String levelName;
	/**
	 * Values used here: 0 idle, 1 decoupling push running, 2 taps on train controls are accepted,
	 * 3 camera follows an actor, 4 and 7 block most messages (7 is set after a crash), 5 waiting
	 * for a train to toggle AI assignment, 6 camera panning to an event.
	 */
	private int gameState;
	/**
	 * Count of crossing-start messages (23) minus stop messages (24). The crossing loop starts
	 * when the count leaves 0 and stops when it returns to 0 or below.
	 */
	private int hornCount;
	private AiController aiController;
	private RouteBuilder routeBuilder;

	/**
	 * A leading "@" sets autoPlay and a leading "%%%_" sets buildMode. "@" is checked first, so
	 * "@%%%_level1" gives both flags and levelName "level1"; the restart message builds exactly
	 * that form.
	 */
	public GameScreen(String fileName) {
		super();
		if (fileName.indexOf("@") == 0) {
			fileName = fileName.substring(1);
			autoPlay = true;
		}
		buildMode = false;
		if (fileName.indexOf("%%%_") == 0) {
			fileName = fileName.substring(4);
			buildMode = true;
		}
		levelName = fileName;

		// The HUD gets its own ScreenViewport camera, so map zoom and pan do not move it.
		overlay = new GameHud(new ScreenViewport(new OrthographicCamera()), (SpriteBatch) getBatch(), this);
		gameState = 0;
		hornCount = 0;
		// Must run before showAiToggle below, which reads aiTrains set here.
		loadPreferences();
		aiController = new AiController(this);
		routeBuilder = new RouteBuilder();
		GameHud hud = (GameHud) overlay;
		hud.showAiToggle(aiTrains);

		// Tap handling on the stage: only while gameState is 2 does a touch inside a train control
		// make the camera follow it. The touch is consumed only on a hit.
		addListener(new InputListener() {

			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				if (gameState == 2) {
					for (Train control : controls) {
						if (control.containsPoint(x, y)) {
							startFollowing(control);
							return true;
						}
					}
				}
				return false;
			}

		});

	}

	/**
	 * Maps a shadow tile id to a track graphic number (x) and its rotation (y).
	 * x stays -1 for unknown ids.
	 */
	private Vector2 decodeTrack(int dot, Vector2 out) {
		// Reset before the switch so that an id without a case leaves x at -1. initGame then skips
		// the tile. Example: id 15 gives graphic 14 rotated -90, drawn with texture "um14".
		out.x = -1;
		out.y = 0;

		switch (dot) {

		case 10:
			out.x = 10;
			out.y = 0;
			break;
		case 11:
			out.x = 10;
			out.y = -90;
			break;
		case 12:
			out.x = 10;
			out.y = 180;
			break;
		case 13:
			out.x = 10;
			out.y = 90;
			break;

		case 14:
			out.x = 14;
			out.y = 0;
			break;
		case 15:
			out.x = 14;
			out.y = -90;
			break;
		case 16:
			out.x = 14;
			out.y = 180;
			break;
		case 17:
			out.x = 14;
			out.y = 90;
			break;

		case 18:
			out.x = 18;
			out.y = 0;
			break;
		case 19:
			out.x = 18;
			out.y = -90;
			break;
		case 20:
			out.x = 18;
			out.y = 180;
			break;
		case 21:
			out.x = 18;
			out.y = 90;
			break;

		case 22:
			out.x = 22;
			out.y = 0;
			break;
		case 23:
			out.x = 23;
			out.y = 0;
			break;
		case 24:
			out.x = 23;
			out.y = -90;
			break;
		case 25:
			out.x = 23;
			out.y = 180;
			break;
		case 26:
			out.x = 23;
			out.y = 90;
			break;

		case 28:
			out.x = 28;
			out.y = 0;
			break;
		case 29:
			out.x = 28;
			out.y = 90;
			break;

		case 30:
			out.x = 30;
			out.y = 0;
			break;

		case 32:
			out.x = 32;
			out.y = 0;
			break;
		case 33:
			out.x = 32;
			out.y = -90;
			break;
		case 34:
			out.x = 34;
			out.y = 0;
			break;
		case 35:
			out.x = 34;
			out.y = 180;
			break;
		case 36:
			out.x = 34;
			out.y = 90;
			break;
		case 37:
			out.x = 34;
			out.y = -90;
			break;
		case 38:
			out.x = 38;
			out.y = 0;
			break;

		case 39:
			out.x = 39;
			out.y = 0;
			break;
		case 40:
			out.x = 40;
			out.y = 0;
			break;
		case 41:
			out.x = 41;
			out.y = 0;
			break;
		case 42:
			out.x = 41;
			out.y = 180;
			break;
		case 43:
			out.x = 40;
			out.y = -90;
			break;
		case 44:
			out.x = 40;
			out.y = 180;
			break;
		case 45:
			out.x = 40;
			out.y = 90;
			break;

		case 47:
			out.x = 47;
			out.y = 0;
			break;
		case 48:
			out.x = 48;
			out.y = 0;
			break;

		case 49:
			out.x = 49;
			out.y = 0;
			break;
		case 50:
			out.x = 49;
			out.y = 90;
			break;
		case 51:
			out.x = 48;
			out.y = 90;
			break;
		case 52:
			out.x = 49;
			out.y = -90;
			break;

		case 53:
			out.x = 49;
			out.y = 180;
			break;
		case 54:
			out.x = 48;
			out.y = -90;
			break;

		case 55:
			out.x = 55;
			out.y = 0;
			break;

		case 56:
			out.x = 48;
			out.y = -90;
			break;

		case 57:
			out.x = 55;
			out.y = -90;
			break;

		case 58:
			out.x = 58;
			out.y = 0;
			break;

		case 59:
			out.x = 47;
			out.y = 180;
			break;
		case 60:
			out.x = 47;
			out.y = -90;
			break;

		}

		// An unknown id is only logged; the caller still sees x == -1.
		if (out.x == -1) {
			Gdx.app.error("TT2", "unknown " + dot);
		}

		return out;
	}

	/**
	 * Clouds are created only when enabled and the level starts at full brightness, so permanent
	 * night (brightness .4) never has clouds and render then finds clouds null.
	 */
	private void initClouds() {
		if (showClouds && dayNightBrightness == 1) {
			clouds = new Array<ShadowSprite>();
			int nc = 10;
			for (int i = 0; i < nc; i++) {
				ShadowSprite cloud = new ShadowSprite(0, 0, GameManager.getInstance().getTexture("cloud"), map.getWidth(),
						map.getHeight(), transitionTime);
				clouds.add(cloud);
			}
			// Ten sprites but eleven slots. For a 1920x1080 map the steps are 320 and 180: x
			// positions 0,320,...,1600 fill slots 0,2,...,10, and y positions 180,...,900 fill
			// slots 1,3,...,9, so all eleven are set.
			cloudPositions = new Vector2[nc + 1];
			int xPos = 0;
			int slot = 0;
			int xStep = (int) (map.getWidth() / 6);
			while (xPos <= map.getWidth() - xStep) {
				cloudPositions[slot] = new Vector2(xPos, -122);
				xPos += xStep;
				slot += 2;
			}
			int yStep = (int) (map.getHeight() / 6);
			int yPos = yStep;
			slot = 1;
			while (yPos <= map.getHeight() - yStep) {
				cloudPositions[slot] = new Vector2(-270, yPos);
				yPos += yStep;
				slot += 2;
			}
		}
	}

	/**
	 * Only codes registered here reach handleMessage. A new case in its switch also needs its code
	 * added here. Codes 26, 28 and 114 are only sent from this screen, never received.
	 */
	private void registerListeners() {
		messages = MessageManager.getInstance();
		messages.addListeners(this, 100, 101, 102, 9);
		messages.addListeners(this, 20, 21);
		messages.addListeners(this, 107, 109, 108, 22, 23, 24, 25, 119);
		messages.addListeners(this, 103, 105, 106, 116, 117, 118, 202);
		messages.addListeners(this, 302, 301);
	}

	/**
	 * A fixed pool of 50 smoke effects that spawnSmoke reuses. They go into the layer buckets, so
	 * this must run before initGame flushes the buckets to the stage.
	 */
	private void createSmoke() {
		smokeParticles = new Array<AnimatedEffect>();
		for (int i = 0; i < 50; i++) {
			AnimatedEffect effect = new AnimatedEffect(0, 0, GameManager.getInstance().getTexture("smoke"));
			smokeParticles.add(effect);
			layers[effect.getZIndex()].add(effect);
		}
	}

	/**
	 * Zero-gravity world with this screen as contact listener. It needs map and the loaded piece
	 * lists, so it must follow loadLevel.
	 */
	private void createWorld() {
		world = new World(new Vector2(0, 0), true);
		world.setContinuousPhysics(true);
		world.setContactListener(this);
		// Four static walls along the map edges, given in world units. createWall treats the sizes
		// as half-extents about the body position.
		createWall(0, ButtonFactory.toWorldUnits(map.getWidth()), 0, ButtonFactory.toWorldUnits(1));
		createWall(0, ButtonFactory.toWorldUnits(map.getWidth()), ButtonFactory.toWorldUnits(map.getHeight()),
				ButtonFactory.toWorldUnits(1));
		createWall(0, ButtonFactory.toWorldUnits(1), 0, ButtonFactory.toWorldUnits(map.getHeight()));
		createWall(ButtonFactory.toWorldUnits(map.getWidth()), ButtonFactory.toWorldUnits(1), 0,
				ButtonFactory.toWorldUnits(map.getHeight()));

		Iterator<au.syvedor.traintracks2.entities.TrackPiece> it = carriages.iterator();
		au.syvedor.traintracks2.entities.TrackPiece carriage;
		while (it.hasNext()) {
			carriage = it.next();
			carriage.createPhysicsBody(world);
		}
		Iterator<au.syvedor.traintracks2.decor.TrackPiece> it2 = vehicles.iterator();
		au.syvedor.traintracks2.decor.TrackPiece vehicle;
		while (it2.hasNext()) {
			vehicle = it2.next();
			vehicle.createPhysicsBody(world);
		}

		Iterator<au.syvedor.traintracks2.piece2.TrackPiece> it3 = signs.iterator();
		au.syvedor.traintracks2.piece2.TrackPiece sign;
		while (it3.hasNext()) {
			sign = it3.next();
			// A sign gets a body only when "," plus its type is not found anywhere in this list.
			// For example type "cp1" matches ",cp1", so it gets no body.
			if ("hs1,fn1,fn2,hs12,hs13,hs14,hs19,sl1,bb1,bb2,bt1,br,hs8,tu1,ww1,cp1,cp2,cr1"
					.indexOf("," + sign.getType()) == -1) {
				sign.createBody(world);
			}
		}
	}

	/**
	 * Linear search of ScreenConfig.trackCodes for an exact match. loadLevel uses it to pick which
	 * signs get night decorations.
	 */
	private boolean containsName(String name) {
		for (int i = 0; i < ScreenConfig.trackCodes.length; i++) {
			if (ScreenConfig.trackCodes[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	private void loadPreferences() {
		Preferences prefs;
		prefs = Gdx.app.getPreferences("tt2_properties");
		// Missing keys fall back to libGDX defaults (false, 0) unless a default is given.
		soundOn = prefs.getBoolean("sound");
		trainSoundOn = prefs.getBoolean("train_sound", true);
		// effects_volume is stored as a percentage, so 40 becomes .4.
		volume = prefs.getInteger("effects_volume") / 100f;
		// The two checks keep soundOn and volume consistent: sound off forces volume 0, and volume
		// 0 forces sound off.
		if (!soundOn) {
			volume = 0;
		}
		if (volume == 0) {
			soundOn = false;
		}
		collisionDetection = prefs.getBoolean("collision_detection");
		coupleSpeed = prefs.getFloat("couple_speed") / 100f;
		showClouds = prefs.getBoolean("show_clouds");
		autoBoomgates = prefs.getBoolean("auto_boomgates");
		aiCarHorn = prefs.getBoolean("ai_car_horn", true);
		int time = prefs.getInteger("ai_day_night", 0);
		// The period is stored in minutes; the default 10 gives 600 seconds.
		dayNightDuration = prefs.getInteger("ai_day_night_time", 10) * 60f;
		transitionTime = prefs.getInteger("ai_day_night_transition_time", 10);
		aiTrains = prefs.getBoolean("ai_trains", true);
		aiPhysics = prefs.getBoolean("ai_physics", true);
		dayNightMode = 0;
		dayNightBrightness = 1;
		// Any ai_day_night value other than 1 or 2 leaves lighting off.
		if (time == 1) {
			dayNightMode = 1;
		}
		if (time == 2) {
			dayNightMode = 2;
			dayNightBrightness = .4f;
		}
		trafficLightInterval = prefs.getFloat("ai_traffic_lights", 6f);
	}

	/**
	 * Returns true on a crash, false otherwise, including right after a successful coupling. At
	 * most one coupling or crash is handled per call because each ends the method. Road-vehicle
	 * crashes are checked first.
	 */
	private boolean checkCouplings() {
		if (!collisionDetection) {
			return false;
		}
		if (checkCarCollisions()) {
			return true;
		}
		Iterator<Locomotive> content = locomotives.iterator();
		Locomotive loco;
		au.syvedor.traintracks2.entities.TrackPiece car, next;
		while (content.hasNext()) {
			loco = content.next();
			// Only active locomotives that are moving or selected are checked. A locomotive with
			// overlapBlocked set is skipped because coupleCarriages is deliberately pushing it
			// apart from its old cars.
			if (loco.active && (loco.getSpeed() > 0 || loco.selected)) {
				if (loco.overlapBlocked) {
					continue;
				}
				// Both end cars of the train reset their nearest-distance and blocker fields
				// before being tested, 10001 acting as "nothing near".
				car = loco.getHeadCar();
				car.nearestDistance = 10001;
				car.blocker = null;
				next = loco.getNextCar();
				next.nearestDistance = 10001;
				next.blocker = null;

				Iterator<au.syvedor.traintracks2.entities.TrackPiece> freights = carriages.iterator();
				au.syvedor.traintracks2.entities.TrackPiece freight;
				while (freights.hasNext()) {
					freight = freights.next();
					// Carriages already in this locomotive's own train are ignored.
					if (loco.isOccupiedBy(freight.getTypeId())) {
						continue;
					}
					float maxSpeed = loco.getCachedSpeed(coupleSpeed);

					// The next-side end is tested first; the head end is tested only when it is a
					// different car.
					if (next.checkOverlap(freight, loco.selected)) {
						// A 90 or 270 degree difference means side-on contact, which always
						// crashes. For example rotations 0 and 270 differ by 270. Rotations 0 and
						// 180 pass on to the speed test.
						float angle = Math.abs(next.getRotation() - freight.getRotation());
						if (angle == 90 || angle == 270) {
							if (collisionDetection) {
								// On a crash a locomotive end car (subtype 0) stops its steps and
								// rotation. Both trains are marked for removal through their
								// active locomotives, the throttle drops to 0 and the camera zooms
								// onto the other carriage.
								if (next.getSubtype() == 0) {
									next.resetSteps();
									next.stopRotating(false); // Crash!
								}
								loco.markPendingRemoval();
								findLeadingCarriage(freight).markPendingRemoval();
								((GameHud) overlay).setThrottle(0);
								focusOnCarriages(next, freight);
								return true;
							}
							continue;
						}
						// Meeting a car faster than the couple speed is a crash even when
						// alignment is fine.
						if (next.getSpeed() > maxSpeed) {
							if (collisionDetection) {
								if (next.getSubtype() == 0) {
									next.resetSteps();
									next.stopRotating(false); // Crash!
								}
								loco.markPendingRemoval();
								findLeadingCarriage(freight).markPendingRemoval();
								((GameHud) overlay).setThrottle(0);
								focusOnCarriages(next, freight);
								return true;
							}
							continue;
						}
						// Only a stationary car can be coupled. The train stops, the HUD is
						// synced, the cars are linked, the chain is rebuilt from the full carriage
						// list and a toast is sent with message 26.
						if (freight.getSpeed() == 0) {
							loco.setSpeed(0);
							((GameHud) overlay).setThrottleAndDirection(loco.getSpeedPercent(), loco.getMarker());
							next.linkTo(freight);
							if (trainSoundOn) {
								showToast(coupleSound, .25f);
							}
							loco.updateChain(carriages, true);
							loco.setDirection(loco.getMarker());
							messages.dispatchMessage(26, "Carriages coupled");
							return false;
						} else if (collisionDetection) {
							if (next.getSubtype() == 0) {
								next.resetSteps();
								next.stopRotating(false); // Crash!
							}
							loco.markPendingRemoval();
							findLeadingCarriage(freight).markPendingRemoval();
							((GameHud) overlay).setThrottle(0);
							focusOnCarriages(next, freight);
							return true;
						}
						continue;
					}
					// The head end gets the same angle, speed and coupling rules as the next end
					// above.
					if (next.getTypeId() != car.getTypeId()) {
						if (car.checkOverlap(freight, loco.selected)) {
							float angle = Math.abs(car.getRotation() - freight.getRotation());
							if (angle == 90 || angle == 270) {
								if (collisionDetection) {
									if (car.getSubtype() == 0) {
										car.resetSteps();
										car.stopRotating(false); // Crash!
									}
									loco.markPendingRemoval();
									findLeadingCarriage(freight).markPendingRemoval();
									((GameHud) overlay).setThrottle(0);
									focusOnCarriages(car, freight);
									return true;
								}
								continue;
							}

							if (car.getSpeed() > maxSpeed) {
								if (collisionDetection) {
									if (car.getSubtype() == 0) {
										car.resetSteps();
										car.stopRotating(false); // Crash!
									}
									loco.markPendingRemoval();
									findLeadingCarriage(freight).markPendingRemoval();
									((GameHud) overlay).setThrottle(0);
									focusOnCarriages(car, freight);
									return true;
								}
								continue;
							}
							if (freight.getSpeed() == 0) {
								loco.setSpeed(0);
								((GameHud) overlay).setThrottleAndDirection(loco.getSpeedPercent(), loco.getMarker());
								car.linkTo(freight);
								if (trainSoundOn) {
									showToast(coupleSound, .25f);
								}
								loco.updateChain(carriages, true);
								loco.setDirection(loco.getMarker());
								messages.dispatchMessage(26, "Carriages coupled");
								return false;
							} else if (collisionDetection) { // Crash!
								if (car.getSubtype() == 0) {
									car.resetSteps();
									car.stopRotating(false);
								}
								loco.markPendingRemoval();
								findLeadingCarriage(freight).markPendingRemoval();
								((GameHud) overlay).setThrottle(0);
								focusOnCarriages(car, freight);
								return true;
							}
						}
					}

				}

			}
		}
		return false;
	}

	/**
	 * Returns true when a moving road vehicle hits a carriage at a crossing it is attached to.
	 */
	private boolean checkCarCollisions() {
		Iterator<au.syvedor.traintracks2.decor.TrackPiece> freight2 = vehicles.iterator();
		au.syvedor.traintracks2.decor.TrackPiece vehicle;
		while (freight2.hasNext()) {
			vehicle = freight2.next();
			if (vehicle.getSpeed() > 0) {
				Iterator<au.syvedor.traintracks2.track2.TrackPiece> content = crossings.iterator();
				au.syvedor.traintracks2.track2.TrackPiece road;
				while (content.hasNext()) {
					road = content.next();
					if (vehicle.connectsTo(road.owner.getId())) {
						ToggleSwitch road2 = (ToggleSwitch) road;
						// While its crossing is triggered and the owner is locked, the vehicle is
						// hidden and its remaining crossings are skipped for this frame. Otherwise
						// it is shown again and tested for hits.
						if (road2.isTriggered() && road2.owner.locked) {
							vehicle.setVisible(false);
							break;
						}
						vehicle.setVisible(true);
						Iterator<au.syvedor.traintracks2.entities.TrackPiece> freight = carriages.iterator();
						au.syvedor.traintracks2.entities.TrackPiece freight3;
						while (freight.hasNext()) {
							freight3 = freight.next();
							// Only carriages for which connectsTo(8) holds are tested against the
							// vehicle's polygon. On a hit the carriage's train is marked for
							// removal and the camera moves to the vehicle.
							if (freight3.connectsTo(8)) {
								if (vehicle.overlapsPolygon(freight3.getPolygon())) {
									findLeadingCarriage(freight3).markPendingRemoval();
									focusOnVehicle(vehicle);
									return true;
								}
							}
						}

					}
				}

			}
		}
		return false;
	}

	/**
	 * Creates all piece lists, fills them through TmxMapIo, puts each piece into its layer bucket,
	 * attaches night lights when lighting is on, links carriages into trains and enables overlays.
	 * layers, typeIds and rayHandler must already exist.
	 */
	private void loadLevel() {
		Properties car = new Properties();
		try {
			// If the locomotive property file cannot be read, the screen leaves through the
			// back-key path.
			car.load(Gdx.files.internal("gfx" + File.separator + "locomotive.properties").read());
		} catch (Exception e1) {
			keyDown(Keys.BACK);
		}

		vehicles = new Array<au.syvedor.traintracks2.decor.TrackPiece>();
		controls = new Array<Train>();
		Array<DraggablePiece> freight4 = new Array<DraggablePiece>();
		carriages = new Array<au.syvedor.traintracks2.entities.TrackPiece>();
		locomotives = new Array<Locomotive>();

		ArrayList<au.syvedor.traintracks2.track2.TrackPiece> roads = new ArrayList<au.syvedor.traintracks2.track2.TrackPiece>();
		ArrayList<TrackPiece> overlays = new ArrayList<TrackPiece>();
		crossings = new Array<au.syvedor.traintracks2.track2.TrackPiece>();
		signs = new Array<au.syvedor.traintracks2.piece2.TrackPiece>();
		extras = new Array<SignalPiece>();
		props = new Array<au.syvedor.traintracks2.track3.TrackPiece>();
		Array<TipDialog> freight2label = new Array<TipDialog>();
		TmxMapIo.loadMapObjects(map.getMap(), this, roads, carriages, overlays, props, freight4, vehicles, controls,
				signs, freight2label, extras, null, skin);
		au.syvedor.traintracks2.track2.TrackPiece road;
		for (int i = 0; i < roads.size(); i++) {
			road = roads.get(i);
			layers[road.getZIndex()].add(road);
			// Roads of type 8 are kept as crossings for the per-frame crossing and vehicle checks.
			if (road.getType() == 8) {
				crossings.add(road);
			}
			// Labelled pieces get their lights from rayHandler only when lighting is on; the casts
			// rely on the label matching the class.
			if (dayNightMode >= 1) {
				if (road.getLabel().equals("tt2")) {
					((TurntableButton) road).addIndicator(rayHandler);
				} else if (road.getLabel().equals("tt1")) {
					((Turntable) road).showIndicator(rayHandler);
				} else if (road.getLabel().equals("stp")) {
					((Dispenser) road).createArms(rayHandler);
				} else if (road.getLabel().equals("trcr") || (road.getLabel().equals("trcr2"))) {
					((ToggleSwitch) road).createParts(rayHandler);
				}
			}

			for (int j = 0; j < ScreenConfig.kindIds.length; j++) {
				if (ScreenConfig.kindIds[j] == road.getType()) {
					typeIds.put(road.getTrackId(), true);
					break;
				}
			}

		}
		au.syvedor.traintracks2.entities.TrackPiece car2;
		for (int i = 0; i < carriages.size; i++) {
			car2 = carriages.get(i);
			// Carriages for which connectsToAny(17) or connectsToAny(22) holds are moved to
			// z-index 8 before bucketing, so they sit in that bucket's place in stage order.
			if (car2.connectsToAny(17) || car2.connectsToAny(22)) {
				car2.setZIndex(8);
			}
			layers[car2.getZIndex()].add(car2);
		}
		TrackPiece overlay;
		for (int i = 0; i < overlays.size(); i++) {
			overlay = overlays.get(i);
			layers[overlay.getZIndex()].add(overlay);
			// Type code 9 overlays take the traffic-light interval from preferences and, at night,
			// their lights.
			if (overlay.getTypeCode() == 9) {
				SwitchTrack lights = (SwitchTrack) overlay;
				lights.setInterval(trafficLightInterval);
			}
			if (overlay.getTypeCode() == 9 && dayNightMode >= 1) {
				((SwitchTrack) overlay).createLights(rayHandler);
			}
		}

		au.syvedor.traintracks2.track3.TrackPiece prop;
		for (int i = 0; i < props.size; i++) {
			prop = props.get(i);
			layers[prop.getZIndex()].add(prop);
		}
		au.syvedor.traintracks2.decor.TrackPiece vehicle;
		for (int i = 0; i < vehicles.size; i++) {
			vehicle = vehicles.get(i);
			layers[vehicle.getZIndex()].add(vehicle);
			if (dayNightMode >= 1) {
				vehicle.addEffect(rayHandler);
			}
		}

		Train control;
		for (int i = 0; i < controls.size; i++) {
			control = controls.get(i);
			if (dayNightMode >= 1) {
				control.initTrail(rayHandler);
			}
		}

		au.syvedor.traintracks2.piece2.TrackPiece sign;
		for (int i = 0; i < signs.size; i++) {
			sign = signs.get(i);
			layers[sign.getZIndex()].add(sign);
			if (dayNightMode >= 1) {
				if (containsName(sign.getType())) {
					sign.addDecorations(rayHandler);
				}
			}
		}
		SignalPiece extra;
		for (int i = 0; i < extras.size; i++) {
			extra = extras.get(i);
			layers[extra.getZIndex()].add(extra);
		}

		DraggablePiece icon;
		for (int j = 0; j < freight4.size; j++) {
			icon = freight4.get(j);
			layers[icon.getZIndex()].add(icon);
		}

		TipDialog text1;
		for (int j = 0; j < freight2label.size; j++) {
			text1 = freight2label.get(j);
			layers[text1.getZIndex()].add(text1);
		}
		// Neighbour linking must follow the bucketing loops, which only read the lists.
		TmxMapIo.linkTrainNeighbours(roads);
		TmxMapIo.linkRoadNeighbours(overlays);

		// Link carriages
		for (au.syvedor.traintracks2.entities.TrackPiece first : carriages) {
			for (int j = 0; j < carriages.size; j++) {
				au.syvedor.traintracks2.entities.TrackPiece second = carriages.get(j);
				if (second.getTypeId() == first.getGridRow()) {
					first.setPrev(second);
				}
				if (second.getTypeId() == first.getGridCol()) {
					first.setNext(second);
				}
			}
		}

		Locomotive loco;
		// Subtype 0 marks a locomotive. Its chain is built only after all links exist, and it
		// consumes the properties loaded above.
		for (au.syvedor.traintracks2.entities.TrackPiece first : carriages) {
			if (first.getSubtype() == 0) {
				loco = (Locomotive) first;
				loco.updateChain(carriages, false);
				loco.loadProperties(car, aiPhysics);
				locomotives.add(loco);
				if (dayNightMode >= 1) {
					loco.createSmokeEffect(rayHandler);
				}
			}
		}

		// Directions are set in a second pass, after every chain has been built.
		for (Locomotive engine1 : locomotives) {
			engine1.setDirection(engine1.getMarker());
		}

		// An overlay becomes enabled when its extended bounds overlap the collision polygon of any
		// fixed road.
		for (au.syvedor.traintracks2.track2.TrackPiece core : roads) {
			if (core.isFixed()) {
				for (TrackPiece branch : overlays) {
					if (branch.overlapsExtended(core.getCollisionPolygon())) {
						branch.enabled = true;
					}
				}
			}

		}

		// A type 8 overlay becomes enabled when some overlay, which may be itself, overlaps its
		// freshly updated extended bounds.
		for (TrackPiece track : overlays) {
			if (track.getTypeCode() == 8) {
				for (TrackPiece track2 : overlays) {
					if (track2.overlapsExtended(track.updateExtendedBounds())) {
						track.enabled = true;
					}
				}
			}
		}

		// updatePeople returns -1 when no pedestrians are wanted. Otherwise sprites cycle through
		// textures ppl1..ppl10: for 12 people the frames are 1..10 then 1, 2. They go into bucket
		// 2, and the AI then gets them as routes.
		if (aiController.isActive()) {
			int pl = aiController.updatePeople(signs);
			if (pl != -1) {
				pedestrians = new Array<RotatedSprite>(pl);
				int frame = 0;
				for (int i = 0; i < pl; i++) {
					frame++;
					if (frame > 10) {
						frame = 1;
					}
					RotatedSprite icon2 = new RotatedSprite(0, 0, GameManager.getInstance().getTexture("ppl" + frame));
					pedestrians.add(icon2);
					layers[2].add(icon2);
				}
				aiController.setRoutes(pedestrians);
			}
			aiController.setTrains(extras);
		}

		// The properties were consumed by loadProperties and the temporary lists by the linking
		// passes, so they are emptied here.
		car.clear();
		roads.clear();
		overlays.clear();
		freight4.clear();
	}

	/**
	 * Plays the sound at the effects volume scaled by weight and returns its instance id, or -1
	 * when sound is off or the sound is missing.
	 */
	private long showToast(Sound sound, float weight) {
		if (soundOn && sound != null) {
			return sound.play(volume * weight);
		}
		return -1;
	}

	/**
	 * Hiss only for the selected train when it has smoke, at most once every 10 seconds. Because
	 * lastHornTime is shared, a recent steam chuff or a fresh selection also postpones it.
	 */
	private void playSteamHiss(int id) {
		if (volume == 0 || !trainSoundOn || steamHissSound == null) {
			return;
		}
		if (selectedTrain == null || selectedTrain.getTypeId() != id || !selectedTrain.hasSmoke() || !trainSoundOn) {
			return;
		}
		long now = TimeUtils.millis();
		if (now - lastHornTime >= 10000) {
			lastHornTime = now; // 10 sec gap
			showToast(steamHissSound, .5f);
		}
	}

	/**
	 * Leaves exactly one active locomotive in item's chain when the chain has any. Every
	 * locomotive in both directions is first deactivated. Then the first one found going next from
	 * item, item included, is activated, and failing that the first one going prev. Example: chain
	 * A-B-C where A and C are locomotives and item is B: C becomes active and A stays inactive.
	 */
	private void updateCoupling(au.syvedor.traintracks2.entities.TrackPiece item) {
		au.syvedor.traintracks2.entities.TrackPiece car = item, temp;

		while (car != null) {
			temp = car.getNext();
			if (car.getSubtype() == 0) {
				((Locomotive) car).active = false;
			}
			car = temp;
		}
		car = item;
		while (car != null) {
			temp = car.getPrev();
			if (car.getSubtype() == 0) {
				((Locomotive) car).active = false;
			}
			car = temp;
		}

		car = item;
		boolean found = false;
		while (car != null) {

			if (car.getSubtype() == 0) {
				Locomotive loco = (Locomotive) car;
				loco.active = true;
				// Rebuilding the chain is needed because links changed before this call.
				loco.updateChain(carriages, false);
				found = true;
				break;
			}
			car = car.getNext();
		}

		if (!found) {
			car = item;
			while (car != null) {

				if (car.getSubtype() == 0) {
					Locomotive loco = (Locomotive) car;
					loco.active = true;
					loco.updateChain(carriages, false);
					break;
				}
				car = car.getPrev();
			}
		}

	}

	/**
	 * Creates a static box centred on (x, y) with half-extents hx and hy. It is category 1 and
	 * collides with categories 1, 2 and 4; fixtures outside that mask pass through walls.
	 */
	private void createWall(float x, float hx, float y, float hy) {
		BodyDef def = new BodyDef();
		def.type = BodyDef.BodyType.StaticBody;
		def.position.set(x, y);
		Body box = world.createBody(def);

		FixtureDef boxFixtureDef = new FixtureDef();
		boxFixtureDef.density = 0;
		boxFixtureDef.friction = 0;
		boxFixtureDef.restitution = 0;
		boxFixtureDef.filter.categoryBits = (0x0001);
		boxFixtureDef.filter.maskBits = 0x0001 | 0x0002 | 0x0004;

		PolygonShape groundBox = new PolygonShape();
		groundBox.setAsBox(hx, hy);
		boxFixtureDef.shape = groundBox;
		box.createFixture(boxFixtureDef);

		// The shape is only a template; the fixture has its own copy, so it can be disposed.
		groundBox.dispose();
	}

	/**
	 * Centres the camera on the second carriage's left position at minZoom, then clamps it to the
	 * map.
	 */
	private void focusOnCarriages(au.syvedor.traintracks2.entities.TrackPiece piece, au.syvedor.traintracks2.entities.TrackPiece freight) {
		getCamera().position.x = freight.getLeftPosition().x;
		getCamera().position.y = freight.getLeftPosition().y;
		((OrthographicCamera) getCamera()).zoom = minZoom;
		map.clampCamera();
	}

	private void focusOnVehicle(au.syvedor.traintracks2.decor.TrackPiece vehicle) {
		getCamera().position.x = vehicle.posX;
		getCamera().position.y = vehicle.posY;
		((OrthographicCamera) getCamera()).zoom = minZoom;
		map.clampCamera();
	}

	/**
	 * Resets to the whole-map view: centred on the map at maxZoom, then the event overlay is
	 * updated to the new camera.
	 */
	private void updateCamera() {
		OrthographicCamera cam = (OrthographicCamera) getCamera();
		cam.zoom = maxZoom;
		cam.position.x = map.getWidth() * .5f;
		cam.position.y = map.getHeight() * .5f;
		getCamera().update();
		if (cameraController != null) {
			cameraController.update();
		}
	}

	/**
	 * Returns the active locomotive of the train holding the carriage, or the
	 * carriage itself.
	 */
	private au.syvedor.traintracks2.entities.TrackPiece findLeadingCarriage(au.syvedor.traintracks2.entities.TrackPiece clicked) {

		Locomotive leader;
		Iterator<Locomotive> content2 = locomotives.iterator();
		// The first active locomotive whose train contains the carriage wins; inactive locomotives
		// holding it are skipped.
		while (content2.hasNext()) {
			leader = content2.next();
			if (leader != null && leader.isOccupiedBy(clicked.getTypeId())) {
				if (leader.active) {
					return leader;
				}
			}
		}
		return clicked;
	}

	/**
	 * Returns the id if it belongs to a track of one of the tracked kinds, else -1.
	 */
	public int findTypeId(int id) {
		// Requires initGame to have created typeIds.
		return typeIds.get(id) == null ? -1 : id;
	}

	/**
	 * True when any carriage touches the road's track id.
	 */
	public boolean hasCarriageOn(au.syvedor.traintracks2.track2.TrackPiece road) {
		Iterator<au.syvedor.traintracks2.entities.TrackPiece> freight = carriages.iterator();
		au.syvedor.traintracks2.entities.TrackPiece freight2;
		while (freight.hasNext()) {
			freight2 = freight.next();
			if (freight2.touchesId(road.getTrackId())) {
				return true;
			}
		}
		return false;
	}

	public void playCarHorn() {
		if (aiCarHorn) {
			showToast(carHornSound, .5f);
		}
	}

	/**
	 * Drives the looping diesel sound for the selected train only. It stops any steam or electric
	 * loop first. Pitch is rev + .5 capped at 1.5: rev .7 gives 1.2 and rev 1.2 gives 1.5. The
	 * loop starts once and later calls only change its pitch, and only when the pitch differs.
	 */
	public void updateDieselSound(int id, float rev) {
		if (volume == 0 || !trainSoundOn || dieselSound == null) {
			return;
		}
		if (selectedTrain == null || selectedTrain.getTypeId() != id || !trainSoundOn) {
			return;
		}
		if (steamPitch != -1) {
			steamFullSound.stop();
			steamPitch = -1;
		} else {
			if (electricPitch != -1) {
				electricSound.stop(loopId);
				electricPitch = -1;
				loopId = -1;
			}
		}
		float adjusted = rev + .5f;
		if (adjusted > 1.5f) {
			adjusted = 1.5f;
		}
		if (dieselPitch != adjusted) {
			if (loopId == -1) {
				loopId = dieselSound.loop(volume * .1f, adjusted, 0);
			} else {
				dieselSound.setPitch(loopId, adjusted);
			}
			dieselPitch = adjusted;
		}
	}

	/**
	 * Electric counterpart of updateDieselSound: pitch is power + .25 capped at 1.25 (power .5
	 * gives .75) and loop volume is .2 of the effects volume. A running steam loop is stopped
	 * first.
	 */
	public void updateElectricSound(int id, float power) {
		if (volume == 0 || !trainSoundOn || electricSound == null) {
			return;
		}
		if (selectedTrain == null || selectedTrain.getTypeId() != id || !trainSoundOn) {
			return;
		}

		if (steamPitch != -1) {
			steamFullSound.stop();
			steamPitch = -1;
			loopId = -1;
		}
		float adjusted = power + .25d > 1.25d ? 1.25f : power + .25f;
		if (electricPitch != adjusted) {
			if (loopId == -1) {
				loopId = electricSound.loop(volume * .2f, adjusted, 0);
			} else {
				electricSound.setPitch(loopId, adjusted);
			}
			electricPitch = adjusted;
		}
	}

	/**
	 * Reuses the first pooled effect that is hidden, or whose hideWhenDone returns true. When all
	 * 50 are busy, no smoke appears.
	 */
	public void spawnSmoke(float posx, float posy, int id) {
		for (AnimatedEffect effect : smokeParticles) {
			if (!effect.isVisible()) {
				effect.show(posx, posy);
				break;
			}
			if (effect.hideWhenDone()) {
				effect.show(posx, posy);
				break;
			}
		}
	}

	/**
	 * rev is speed as a fraction of top speed. Engines with top speed 2 or less are held to .5
	 * once above .6, so they chuff instead of reaching the full loop: speed 1.5 of 2 gives .75,
	 * which becomes .5. Diesel or electric loops are stopped first.
	 */
	public void updateSteamSound(int id, float speed, float topSpeed) {
		if (volume == 0 || !trainSoundOn || steamSound == null || steamFullSound == null) {
			return;
		}
		float rev = speed / topSpeed;
		if (topSpeed <= 2 && rev > .6f) {
			rev = .5f;
		}
		if (selectedTrain == null || selectedTrain.getTypeId() != id || !trainSoundOn) {
			return;
		}

		long now = TimeUtils.millis();
		if (dieselPitch != -1) {
			dieselSound.stop();
			dieselPitch = -1;
			loopId = -1;
		} else {
			if (electricPitch != -1) {
				electricSound.stop();
				electricPitch = -1;
				loopId = -1;
			}
		}

		// Below .6 the full loop is stopped and a chuff plays at most every 179 ms. At rev 0
		// neither branch runs.
		if (rev > 0 && rev < .6f) { // Normal
			steamFullSound.stop();
			steamPitch = -1;
			long delta = now - lastHornTime;
			if (delta >= 179) {
				lastHornTime = now;
				showToast(steamSound, .1f);
			}
		} else if (rev >= .6f) { // Max
			// The full loop starts only on the change into this range; steamPitch 1 records that
			// it runs.
			if (steamPitch != 1) {
				steamPitch = 1;
				steamFullSound.loop(volume * .1f);
			}
		}
	}

	public void stopDieselSound(int id) {
		if (volume == 0 || !trainSoundOn || dieselSound == null) {
			return;
		}
		if (selectedTrain == null || selectedTrain.getTypeId() != id || !trainSoundOn) {
			return;
		}
		if (dieselPitch != -1) {
			dieselSound.stop(loopId);
			dieselPitch = -1;
			loopId = -1;
		}
	}

	public void stopElectricSound(int id) {
		if (volume == 0 || !trainSoundOn || electricSound == null) {
			return;
		}
		if (selectedTrain == null || selectedTrain.getTypeId() != id || !trainSoundOn) {
			return;
		}
		if (electricPitch != -1) {
			electricSound.stop(loopId);
			electricPitch = -1;
			loopId = -1;
		}
	}

	/**
	 * Stopping the steam loop is followed by a hiss, subject to the hiss gap.
	 */
	public void stopSteamSound(int id) {
		if (volume == 0 || !trainSoundOn || steamFullSound == null) {
			return;
		}
		if (selectedTrain == null || selectedTrain.getTypeId() != id || !trainSoundOn) {
			return;
		}
		if (steamPitch != -1) {
			steamFullSound.stop();
			steamPitch = -1;
			loopId = -1;
		}
		playSteamHiss(id);
	}

	/**
	 * Throttle changes are ignored in state 4 and when no train is selected.
	 */
	public void updateSelected(float percent) {
		if (gameState == 4) {
			return;
		}
		if (selectedTrain != null) {
			selectedTrain.setTargetSpeed(percent);
		}

	}

	@Override
	public void sortChildren() {
		super.sortChildren();
	}

	@Override
	public void init() {

		// Loading only creates the loading texture and skin here. initGame runs in a posted
		// runnable, and loaded flips after it, so render keeps drawing the loading image until
		// then.
		GameManager.getInstance().onPause();

		loadingRegion = new TextureRegion(new Texture(Gdx.files.internal("gfx/loading.png")));
		loadingRegion.getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

		skin = new Skin(Gdx.files.internal("skin" + File.separator + "uiskin.json"));

		Gdx.app.postRunnable(new Runnable() {

			@Override
			public void run() {
				initGame();
				loaded = true;
			}

		});

	}

	/**
	 * Called after gestures; keeps the camera inside the map and refreshes the event overlay.
	 */
	@Override
	public void updateFling() {
		if (map != null) {
			map.clampCamera();
		}
		if (cameraController != null) {
			cameraController.update();
		}
	}

	/**
	 * Each release is null-guarded because the screen can be disposed before initGame has created
	 * everything.
	 */
	@Override
	public void dispose() {
		super.dispose();
		if (map != null) {
			map.dispose();
		}

		if (carriages != null) {
			carriages.clear();
		}
		if (crossings != null) {
			crossings.clear();
		}
		if (vehicles != null) {
			vehicles.clear();
		}
		if (messages != null) {
			messages.clearListeners();
		}

		if (overlay != null) {
			overlay.dispose();
		}

		if (smokeParticles != null) {
			smokeParticles.clear();
		}
		if (showClouds && clouds != null) {
			clouds.clear();
		}

		if (crossingSound != null) {
			crossingSound.stop();
		}

		// Engine loops are stopped only when their pitch field shows them running.
		if (steamPitch != -1) {
			steamFullSound.stop();
		}
		if (dieselPitch != -1) {
			dieselSound.stop();
		}
		if (electricPitch != -1) {
			electricSound.stop();
		}

		if (loadingRegion != null) {
			loadingRegion.getTexture().dispose();
		}

		if (aiController != null) {
			aiController.reset();
		}
		if (pedestrians != null) {
			pedestrians.clear();
		}
		if (routeBuilder != null) {
			routeBuilder.clear();
		}
		if (cameraController != null) {
			cameraController.dispose();
		}

		if (world != null) {
			world.dispose();
		}
		if (rayHandler != null) {
			rayHandler.dispose();
		}
		if (typeIds != null) {
			typeIds.clear();
		}
		if (skin != null) {
			skin.dispose();
		}

		// The play atlas and sounds loaded in initGame are released last.
		GameManager.getInstance().unloadPlayAtlas();
		GameManager.getInstance().unloadSounds();
	}

	/**
	 * Ends the explosion-sound cooldown set in preSolve.
	 */
	@Override
	public void endContact(Contact contact) {
		collisionCooldown = 0;
	}

	@Override
	public boolean handleMessage(Telegram msg) {
		// In state 4 or 7 only restart (102) and back (9) are handled; every other code returns
		// false.
		int state = gameState;
		if (state == 4 || state == 7) {
			if (msg.message != 102 && msg.message != 9) {
				return false;
			}

		}

		switch (msg.message) {

		case 9:
			keyDown(Keys.BACK);
			break;

		// extraInfo is "x:y". The target is pushed 50 pixels further from the map centre on each
		// axis: on a 2000x1000 map, (300, 800) becomes (250, 850). When that point is off screen,
		// state 6 pans there and restores savedState on arrival. From state 3 the follow button is
		// unchecked and savedState is left unchanged.
		case 202: {
			String[] parts = ((String) msg.extraInfo).split(":");
			if (gameState == 3) {
				((GameHud) overlay).uncheckButton(3);
			} else {
				savedState = gameState;
			}
			float x1 = Float.parseFloat(parts[0]);
			float y1 = Float.parseFloat(parts[1]);
			float centreX = map.getWidth() * .5f, centreY = map.getHeight() * .5f;
			float xR;
			float yR;
			if (x1 < centreX) {
				xR = x1 - 50;
			} else {
				xR = x1 + 50;
			}
			if (y1 > centreY) {
				yR = y1 + 50;
			} else {
				yR = y1 - 50;
			}
			cameraPosition.set(xR, yR, 0);
			if (!cameraController.isOnScreen(cameraPosition)) {
				gameState = 6;
			}
			break;
		}

		case 301:
			showToast(bellSound, 1f);
			break;

		case 302:
			// extraInfo "0" plays the loud horn, "2" the toot, and any other value the first
			// whistle.
			if (msg.extraInfo != null) {
				int p = Integer.parseInt((String) msg.extraInfo);
				if (p == 0) {
					showToast(hornSounds[1], 1f);
				} else if (p == 2) {
					showToast(tootSound, 1f);
				} else {
					showToast(whistleSounds[0], .75f);
				}
			}
			break;

		// extraInfo is a locomotive type id. In state 5 it toggles that locomotive's AI assignment
		// and restores the saved state. Otherwise it selects the locomotive and syncs the HUD; for
		// every other locomotive the current selection's sounds are stopped and that locomotive's
		// steps and rotation are halted.
		case 20: {
			int id = Integer.parseInt((String) msg.extraInfo);
			if (gameState == 5) {
				Iterator<Locomotive> content = locomotives.iterator();
				Locomotive engine;
				while (content.hasNext()) {
					engine = content.next();
					if (engine.getTypeId() == id) {
						aiController.toggleAssignment(engine);
						break;
					}
				}
				gameState = savedState;
				break;
			}
			Iterator<au.syvedor.traintracks2.entities.TrackPiece> freight2 = carriages.iterator();
			au.syvedor.traintracks2.entities.TrackPiece freight;
			while (freight2.hasNext()) {
				freight = freight2.next();
				if (freight.getSubtype() == 0) {
					if (freight.getTypeId() == id) {
						selectedTrain = (Locomotive) freight;
						((GameHud) overlay).setThrottleAndDirection(selectedTrain.getSpeedPercent(),
								selectedTrain.getMarker());
						lastHornTime = TimeUtils.millis();
					} else {
						if (selectedTrain != null) {
							stopSteamSound(selectedTrain.getTypeId());
							stopDieselSound(selectedTrain.getTypeId());
						}
						freight.resetSteps();
						freight.stopRotating(false);
					}
				}
			}
			break;
		}

		case 21:
			// In state 5 an optional id toggles assignment before the saved state returns. In any
			// other state the selection is cleared after its sounds stop.
			if (state == 5) {
				String pair = (String) msg.extraInfo;
				if (pair != null) {
					int id3 = Integer.parseInt(pair);
					Iterator<Locomotive> content2b = locomotives.iterator();
					Locomotive engine2b;
					while (content2b.hasNext()) {
						engine2b = content2b.next();
						if (engine2b.getTypeId() == id3) {
							aiController.toggleAssignment(engine2b);
							break;
						}
					}
				}
				gameState = savedState;
			} else {
				if (selectedTrain != null) {
					stopSteamSound(selectedTrain.getTypeId());
					stopDieselSound(selectedTrain.getTypeId());
				}
				selectedTrain = null;
			}
			break;

		case 22:
			showToast(clickSound, 1f);
			break;

		// Reference counting lets overlapping crossings share one loop: the first start plays it,
		// and stops only end it at zero.
		case 23:
			if (hornCount == 0 && soundOn) {
				crossingSound.loop(volume);
			}
			hornCount++;
			break;

		case 24:
			hornCount--;
			if (hornCount <= 0) {
				hornCount = 0;
				if (soundOn) {
					crossingSound.stop();
				}
			}
			break;

		case 25:
			gameState = 0;
			break;

		case 100:
			updateCamera();
			break;

		case 101:
			gameState = 2;
			break;

		// restart the level
		case 102:
			if (buildMode) {
				levelName = "%%%_" + levelName;
			}
			levelName = "@" + levelName;
			GameManager.getInstance().switchScreen(ScreenType.PLAY, levelName);
			break;

		// Toggles between idle (0) and state 1; any other state also becomes 0.
		case 103:
			if (state == 0) {
				gameState = 1;
			} else {
				gameState = 0;
			}
			break;

		// extraInfo is "id1_id2". The first matching carriage becomes item and the second item2;
		// missing ones stay null, and coupleCarriages then just returns to idle.
		case 105: {
			String[] data = ((String) msg.extraInfo).split("_");
			au.syvedor.traintracks2.entities.TrackPiece item = null, item2 = null;
			Iterator<au.syvedor.traintracks2.entities.TrackPiece> freight3 = carriages.iterator();
			au.syvedor.traintracks2.entities.TrackPiece freight;
			while (freight3.hasNext()) {
				freight = freight3.next();
				if (freight.getTypeId() == Integer.parseInt(data[0])) {
					item = freight;
				} else if (freight.getTypeId() == Integer.parseInt(data[1])) {
					item2 = freight;
				}
				if (item != null && item2 != null) {
					break;
				}
			}
			coupleCarriages(item, item2);
			break;
		}

		// Cancels a pending selection with the same "id1_id2" format: highlights are cleared and
		// the screen returns to idle.
		case 106: {
			au.syvedor.traintracks2.entities.TrackPiece first = null, second = null;
			String[] info = ((String) msg.extraInfo).split("_");
			Iterator<au.syvedor.traintracks2.entities.TrackPiece> freight4 = carriages.iterator();
			au.syvedor.traintracks2.entities.TrackPiece type;
			while (freight4.hasNext()) {
				type = freight4.next();
				if (type.getTypeId() == Integer.parseInt(info[0])) {
					first = type;
				} else if (type.getTypeId() == Integer.parseInt(info[1])) {
					second = type;
				}
				if (first != null && second != null) {
					break;
				}

			}

			if (first != null) {
				first.clearHighlight();
			}
			if (second != null) {
				second.clearHighlight();
			}
			resetToIdle();
			break;
		}

		case 107:
			if (selectedTrain != null) {
				// Direction flips only when the HUD throttle is below 25; otherwise a toast is
				// sent and the HUD direction is reset to the train's.
				if (((GameHud) overlay).getThrottle() < 25) {
					selectedTrain.setDirection(selectedTrain.getMarker() * -1);
				} else {
					messages.dispatchMessage(26, "Train must be stopped to allow direction change");
					((GameHud) overlay).setDirection(selectedTrain.getMarker());
				}
			}
			break;

		case 108:
			if (selectedTrain != null) {
				// Sound type 0 uses the loud horn while moving and the soft horn when stopped, 2
				// uses the toot, and other values index whistles as type minus 20, so they must be
				// 20..24 for the five whistles.
				int direction = selectedTrain.getSoundType();
				if (direction == 0) {
					if (selectedTrain.getSpeed() > 0) {
						showToast(hornSounds[1], 1f);
					} else {
						showToast(hornSounds[0], .5f);
					}
				} else if (direction == 2) {
					showToast(tootSound, 1f);
				} else {
					showToast(whistleSounds[direction - 20], .75f);
				}
			}
			break;

		case 109:
			if (selectedTrain != null) {
				((GameHud) overlay).setThrottleAndDirection(0, selectedTrain.getMarker());
			}
			break;

		case 116:
			savedState = state;
			gameState = 5;
			break;

		// Toggles assignment for every locomotive. Without automatic boomgates, message 114 is
		// also sent.
		case 117: {
			Iterator<Locomotive> content = locomotives.iterator();
			Locomotive engine3;
			while (content.hasNext()) {
				engine3 = content.next();
				aiController.toggleAssignment(engine3);
			}
			if (!autoBoomgates) {
				messages.dispatchMessage(114);
			}
			break;
		}

		case 118:
			gameState = savedState;
			break;

		case 119:
			if (selectedTrain != null && selectedTrain.isBlocked()) {
				showToast(bellSound, 1f);
			}
			break;

		default:
			return false;
		}

		return true;
	}

	/**
	 * Runs once from the posted runnable. Order matters: map and zoom, lighting, layer buckets,
	 * loadLevel, tile decorations, smoke, clouds, listeners, physics world, HUD, flushing buckets
	 * to the stage, starting vehicles and train routes, sounds, camera. Later steps read state set
	 * by earlier ones.
	 */
	public void initGame() {

		GameManager.getInstance().loadSounds();
		GameManager.getInstance().loadPlayAtlas();

		map = new TiledWorld((OrthographicCamera) getCamera(), levelName, 0, 0, false);
		minZoom = map.computeZoom();
		maxZoom = map.computeAndCacheZoom();
		addActor(map);

		if (dayNightMode >= 1) {
			rayHandler = new RayHandler(world);
			rayHandler.setAmbientLight(dayNightBrightness);
			rayHandler.setShadows(true);
			rayHandler.setBlur(true);
		}
		typeIds = new HashMap<Integer, Boolean>();
		// Twenty buckets; every z-index used while loading must be below 20.
		layers = new Array[20];
		for (int i = 0; i < layers.length; i++) {
			layers[i] = new Array<Actor>();
		}

		StandardPiece wallTile;

		loadLevel();

		mapObjects = new Array<StandardPiece>();
		Vector2 chunk = new Vector2(-1, 0);

		// Tiles are 32 pixels. A background tile with id 9, 46 or 31 gets a decoration chosen from
		// the shadow tile: id 27 means the plain "um" graphic, other ids go through decodeTrack,
		// and unknown ones are skipped.
		for (int i = 0; i < map.getCols(); i++) {
			for (int j = map.getRows() - 1; j >= 0; j--) {
				TiledMapTileLayer.Cell cell = map.getCell2(i, j, "background");
				TiledMapTileLayer.Cell cell2 = map.getCell2(i, j, "shadow");
				if (cell != null && (cell.getTile().getId() == 9 || cell.getTile().getId() == 46
						|| cell.getTile().getId() == 31)) {
					float x = i * 32;
					float y = j * 32;
					if (cell2.getTile().getId() == 27) {

						wallTile = new StandardPiece(this, -1, x, y, GameManager.getInstance().getTexture("um"),
								"um", 0);
					} else {

						chunk = decodeTrack(cell2.getTile().getId(), chunk);
						if (chunk.x != -1) {
							wallTile = new StandardPiece(this, -1, x, y,
									GameManager.getInstance().getTexture("um" + (int) chunk.x), "um" + (int) chunk.x,
									chunk.y);

						} else {
							wallTile = null;
						}
					}
					if (wallTile != null) {
						mapObjects.add(wallTile);
					}

				}
			}
		}

		createSmoke();
		initClouds();
		registerListeners();
		createWorld();

		cameraController = new AiEventOverlay(GameManager.getInstance().getTexture("event"), this);

		overlay.buildUi();

		// Buckets are added in index order, so higher z-indexes land later on the stage, and each
		// bucket is emptied afterwards.
		for (int i = 0; i < layers.length; i++) {
			for (Actor child : layers[i]) {
				addActor(child);
			}
			layers[i].clear();
		}

		// Every road vehicle starts moving at speed 1.
		for (au.syvedor.traintracks2.decor.TrackPiece vehicle : vehicles) {
			vehicle.setSpeed(1);
		}

		// Route segments come from the props and must exist before each train control starts on
		// them.
		routeBuilder.buildSegments(props);
		for (Train control : controls) {
			control.start(routeBuilder);
		}

		hornSounds = new Sound[2];
		hornSounds[0] = GameManager.getInstance().getSound("mfx/Horn_0.wav");
		hornSounds[1] = GameManager.getInstance().getSound("mfx/Horn_1.wav");
		tootSound = GameManager.getInstance().getSound("mfx/Toot.wav");

		// Whistle indexes 0..4 match sound types 20..24 in message 108.
		whistleSounds = new Sound[5];
		for (int i = 0; i < 5; i++) {
			whistleSounds[i] = GameManager.getInstance().getSound("mfx/Whistle_" + i + ".wav");
		}
		crossingSound = GameManager.getInstance().getSound("mfx/Crossing.wav");
		explosionSound = GameManager.getInstance().getSound("mfx/Explosion.wav");
		clickSound = GameManager.getInstance().getSound("mfx/Click.wav");

		steamFullSound = GameManager.getInstance().getSound("mfx/Steam_full.wav");
		dieselSound = GameManager.getInstance().getSound("mfx/Diesel.wav");
		electricSound = GameManager.getInstance().getSound("mfx/Electric.wav");
		steamSound = GameManager.getInstance().getSound("mfx/Steam.wav");
		steamHissSound = GameManager.getInstance().getSound("mfx/Steam_hiss.wav");
		coupleSound = GameManager.getInstance().getSound("mfx/Couple.wav");
		decoupleSound = GameManager.getInstance().getSound("mfx/Decouple.wav");
		carHornSound = GameManager.getInstance().getSound("mfx/Carhorn.wav");
		bellSound = GameManager.getInstance().getSound("mfx/Bell.wav");

		updateCamera();

		if (autoBoomgates) {
			messages.dispatchMessage(114);
			messages.dispatchMessage(26, "Automatic boomgates enabled");
		}

		// Tips show only for normal play, not for build mode or a restart.
		if (!buildMode && !autoPlay) {
			overlay.showTips();
		}

	}

	/**
	 * False when another unselected vehicle shares an end-point coordinate with the piece,
	 * compared straight and crossed (x with y), and its hit box overlaps the piece's outline.
	 */
	public boolean isFree(au.syvedor.traintracks2.decor.TrackPiece piece) {
		Vector2 pointB = piece.getTrackEndPoints();
		Iterator<au.syvedor.traintracks2.decor.TrackPiece> content = vehicles.iterator();
		au.syvedor.traintracks2.decor.TrackPiece vehicle;
		while (content.hasNext()) {
			vehicle = content.next();
			if (vehicle.getTypeIndex() != piece.getTypeIndex() && !vehicle.isSelected()) {
				Vector2 pointA = vehicle.getTrackEndPoints();
				if (pointA.x == pointB.x || pointA.y == pointB.y || pointA.x == pointB.y || pointA.y == pointB.x) {
					if (Intersector.overlapConvexPolygons(piece.getOutline(), vehicle.getHitBox())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * render then moves the camera toward the actor each frame while the state stays 3.
	 */
	public void startFollowing(DepthActor control) {
		cameraTarget = control;
		gameState = 3;
	}

	@Override
	public boolean keyDown(int keycode) {

		// Leaving returns to the build screen with the "%%%_" prefix in build mode, otherwise to
		// the menu. The key is never reported as handled.
		if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
			GameManager.getInstance().dispose();
			if (buildMode) {
				GameManager.getInstance().switchScreen(ScreenType.BUILD, "%%%_" + levelName);
			} else {
				GameManager.getInstance().switchScreen(ScreenType.MENU);
			}
		}

		return false;
	}

	/**
	 * Decides for the first other vehicle overlapping the subject whether it
	 * blocks the subject.
	 */
	public boolean isBlocked(au.syvedor.traintracks2.decor.TrackPiece subject) {
		// Only the first other unselected vehicle that shares an end-point coordinate and overlaps
		// the subject's lower hit box decides the result.
		Vector2 pointB = subject.getTrackEndPoints();
		Vector2 typeB = subject.getTrackEndTypes();
		Iterator<au.syvedor.traintracks2.decor.TrackPiece> content = vehicles.iterator();
		au.syvedor.traintracks2.decor.TrackPiece vehicle;
		while (content.hasNext()) {
			vehicle = content.next();
			if (vehicle.getTypeIndex() != subject.getTypeIndex() && !vehicle.isSelected()) {
				Vector2 pointA = vehicle.getTrackEndPoints();
				if (pointA.x == pointB.x || pointA.y == pointB.y || pointA.x == pointB.y || pointA.y == pointB.x) {
					if (Intersector.overlapConvexPolygons(subject.getLowerHitBox(), vehicle.getHitBox())) {
						// With end types 7 and 7, an axis-aligned vehicle does not block a
						// diagonal subject.
						if (typeB.x == 7 && typeB.y == 7
								&& Math.abs(vehicle.getRotation()) % 90 == 0
								&& Math.abs(subject.getRotation()) % 90 != 0) {
							return false;
						}
						// With end types 10 and 10, only a vehicle on the same endA track blocks;
						// any other end types always block.
						return typeB.x != 10 || typeB.y != 10 || vehicle.endA.trackId == subject.endA.trackId;
					}

				}
			}
		}
		return false;
	}

	/**
	 * Checks whether another vehicle on a straight, at a different rotation,
	 * overlaps the end marker of the curve for the subject.
	 */
	public boolean hasNearbyCarAhead(au.syvedor.traintracks2.decor.TrackPiece subject, TrackPiece portion) {
		Polygon pointB = ((CurveTrack2) portion).getEndMarker(subject);
		Vector2 typeB = subject.getTrackEndTypes();
		// Only subjects with an end type of 10 are checked.
		if (typeB.x != 10 && typeB.y != 10) {
			return false;
		}
		Iterator<au.syvedor.traintracks2.decor.TrackPiece> content = vehicles.iterator();
		au.syvedor.traintracks2.decor.TrackPiece vehicle;
		while (content.hasNext()) {
			vehicle = content.next();
			if (vehicle.getTypeIndex() != subject.getTypeIndex() && !vehicle.isSelected()) {
				if ((int) vehicle.getRotation() != (int) subject.getRotation()) {
					Vector2 typeA = vehicle.getTrackEndTypes();
					if (typeA.x != 10 && typeA.y != 10) {
						continue;
					}
					Polygon pointA = vehicle.getHitBox();
					float dx = pointA.getX() - pointB.getX();
					float dy = pointA.getY() - pointB.getY();
					// Vehicles more than 128 pixels away on either axis are skipped before the
					// polygon test.
					if (dx < -128 || dx > 128 || dy < -128 || dy > 128) {
						continue;
					}
					if (Intersector.overlapConvexPolygons(pointB, vehicle.getHitBox())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks whether another vehicle at a different rotation overlaps the
	 * extended bounds of the track piece.
	 */
	public boolean wouldCollide(au.syvedor.traintracks2.decor.TrackPiece subject, TrackPiece portion) {
		Polygon pointB = portion.updateExtendedBounds();
		Vector2 typeB = subject.getTrackEndTypes();
		// Only subjects with an end type of 7 are checked. Unlike hasNearbyCarAhead, the 128-pixel
		// window below is exclusive and the lower hit box is used.
		if (typeB.x != 7 && typeB.y != 7) {
			return false;
		}

		Iterator<au.syvedor.traintracks2.decor.TrackPiece> content = vehicles.iterator();
		au.syvedor.traintracks2.decor.TrackPiece vehicle;
		while (content.hasNext()) {
			vehicle = content.next();
			if (vehicle.getTypeIndex() != subject.getTypeIndex() && !vehicle.isSelected()) {
				if ((int) vehicle.getRotation() != (int) subject.getRotation()) {
					Polygon pointA = vehicle.getLowerHitBox();
					float dx = pointA.getX() - pointB.getX();
					float dy = pointA.getY() - pointB.getY();
					if (dx <= -128 || dx >= 128 || dy <= -128 || dy >= 128) {
						continue;
					}

					if (Intersector.overlapConvexPolygons(pointB, pointA)) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Returns to idle and unchecks HUD button 3.
	 */
	public void resetToIdle() {
		gameState = 0;
		GameHud hud = (GameHud) overlay;
		hud.uncheckButton(3);
	}

	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY) {
		// After the base pan, the camera is clamped and the overlay refreshed.
		super.pan(x, y, deltaX, deltaY);
		updateFling();
		return false;
	}

	@Override
	public void preSolve(Contact contact, Manifold oldManifold) {
		DepthActor tile1 = null;
		DepthActor tile2 = null;
		boolean enabled = false;
		// Contacts count only in state 7, after a crash, and only between two dynamic bodies whose
		// user data is a DepthActor. In every other case the contact is disabled, so bodies pass
		// through each other.
		if (gameState == 7) {
			if (contact.getFixtureA().getBody().getType() == BodyDef.BodyType.DynamicBody) {
				tile1 = (DepthActor) contact.getFixtureA().getBody().getUserData();
			}
			if (tile1 == null) {
				return;
			}
			if (contact.getFixtureB().getBody().getType() == BodyDef.BodyType.DynamicBody) {
				tile2 = (DepthActor) contact.getFixtureB().getBody().getUserData();
			}
			if (tile2 == null) {
				return;
			}
			// Equal priority and z-index, or different priority, removes both. Equal priority on
			// different z-indexes leaves the contact disabled.
			if (tile1.getPriority() == tile2.getPriority() && tile1.getZIndex() == tile2.getZIndex()) {
				tile1.markPendingRemoval();
				tile2.markPendingRemoval();
				enabled = true;

			} else if (tile1.getPriority() != tile2.getPriority()) {
				tile1.markPendingRemoval();
				tile2.markPendingRemoval();
				enabled = true;
			}
		}

		if (enabled && collisionCooldown == 0) {
			collisionCooldown = 1;
			showToast(explosionSound, .025f);
		}
		contact.setEnabled(enabled);

	}

	/**
	 * Despite the name, this separates the two cars: second's next and first's prev are cleared
	 * and each side gets its own active locomotive. That locomotive is then driven slowly apart.
	 * If neither side can move, the link is restored.
	 */
	public void coupleCarriages(au.syvedor.traintracks2.entities.TrackPiece first, au.syvedor.traintracks2.entities.TrackPiece second) {
		if (first == null || second == null) {
			resetToIdle();
			return;
		}
		first.clearHighlight();
		second.clearHighlight();
		second.setNext(null);
		first.setPrev(null);
		updateCoupling(first);
		updateCoupling(second);

		boolean reverse = false;
		int k = -1;
		int newDirection = 1;
		for (int i = 0; i < locomotives.size; i++) {
			// The active locomotive of second's train is tried first. previewRotation returning -2
			// marks it unusable, and then first's train is tried.
			if (locomotives.get(i) != null && locomotives.get(i).isOccupiedBy(second.getTypeId())) {

				if (locomotives.get(i).active) {
					newDirection = second.previewRotation(first, locomotives.get(i).getMarker(), reverse);
					int dd = locomotives.get(i).previewRotation(first, newDirection, true);
					if (dd == -2) {
						k = -1;
					} else {
						k = i;
					}
					break;
				}
			}
		}
		if (k == -1) {
			for (int i = 0; i < locomotives.size; i++) {
				if (locomotives.get(i) != null && locomotives.get(i).isOccupiedBy(first.getTypeId())) {
					if (locomotives.get(i).active) {
						newDirection = first.previewRotation(second, locomotives.get(i).getMarker(), reverse);
						int dd = locomotives.get(i).previewRotation(second, newDirection, true);
						if (dd == -2) {
							k = -1;
						} else {
							k = i;
						}
						break;
					}
				}
			}
		}
		// No usable locomotive: the cars are relinked, second's chain is rebuilt and the screen
		// returns to idle.
		if (k == -1) {
			second.setNext(first);
			first.setPrev(second);
			updateCoupling(second);
			resetToIdle();
			return;
		}

		if (trainSoundOn) {
			showToast(decoupleSound, 1f);
		}
		coupleTimer = 0;
		// The push lasts 1.2 s when either car satisfies connectsTo(3), otherwise .6 s. render
		// ends it in state 1 once coupleTimer passes this value.
		if (second.connectsTo(3) || first.connectsTo(3)) {
			coupleDuration = 1.2f;
		} else {
			coupleDuration = .6f;
		}
		pendingTrain = locomotives.get(k);
		// overlapBlocked keeps checkCouplings from treating the push as a collision with the cars
		// just released.
		pendingTrain.overlapBlocked = true;
		pendingTrain.setDirection(newDirection);
		pendingTrain.setTargetSpeed(.3f);

	}

	@Override
	public void render(float delta) {
		super.render(delta);
		// Until initGame has run, only the loading image is drawn, centred and scaled by the
		// device scale.
		if (!loaded) {
			float scale = ScreenConfig.getDeviceScale();
			Batch batch = getBatch();
			batch.begin();
			batch.draw(loadingRegion, (ScreenConfig.screenWidth - loadingRegion.getRegionWidth()) * .5f,
					(ScreenConfig.screenHeight - loadingRegion.getRegionHeight()) * .5f, 0, 0,
					loadingRegion.getRegionWidth(), loadingRegion.getRegionHeight(), scale, scale, 0);
			batch.end();
			return;
		}

		// In cycling mode brightness changes only during the last transitionTime seconds of each
		// period, at .6 / transitionTime per second. With 600 s and 10 s it falls from 1 to .4
		// between 590 and 600 s, then the step flips and the next period brightens back.
		if (dayNightMode == 1) {
			dayNightElapsed += delta;
			if (dayNightElapsed >= dayNightDuration - transitionTime) {
				dayNightBrightness += brightnessStep * (.6f / transitionTime) * delta;
				rayHandler.setAmbientLight(dayNightBrightness);
			}
			if (dayNightElapsed >= dayNightDuration) {
				brightnessStep = -brightnessStep;
				dayNightElapsed = 0;
			}
		}

		if (world != null) {
			world.step(delta, 6, 2);
		}
		// Lights render in permanent night, or in cycling mode once brightness drops below .99.
		// The matrix is scaled by 32 to map world units to pixels.
		if (dayNightMode == 2 || (dayNightMode == 1 && dayNightBrightness < .99f)) {
			rayHandler.setCombinedMatrix(getCamera().combined.scale(32, 32, 1));
			rayHandler.updateAndRender();
		}
		StandardPiece chunk;
		SpriteBatch batch = (SpriteBatch) getBatch();
		batch.begin();
		if (mapObjects.size > 0) {
			Iterator<StandardPiece> content = mapObjects.iterator();
			while (content.hasNext()) {
				chunk = content.next();
				// With lighting on, decorations are tinted by the current brightness.
				if (dayNightMode >= 1) {
					chunk.drawTinted(batch, 1, dayNightBrightness);
				} else {
					chunk.draw(batch, 1);
				}
			}
		}
		if (selectedTrain != null) {
			selectedTrain.drawSpeedBar(batch);
		}
		Locomotive loco;
		if (aiTrains) {
			Iterator<Locomotive> content2 = locomotives.iterator();
			while (content2.hasNext()) {
				loco = content2.next();
				if (aiController.hasAssignment(loco.getTypeId())) {
					loco.drawSpeedBar(getBatch());
				}

			}
		}

		Train control;
		// Train controls are stepped and drawn here rather than by the stage.
		for (int i = 0; i < controls.size; i++) {
			control = controls.get(i);
			control.act(delta);
			control.draw(batch, 1);
		}

		ShadowSprite wind;
		if (clouds != null) {
			Iterator<ShadowSprite> content2b = clouds.iterator();
			while (content2b.hasNext()) {
				wind = content2b.next();
				if (wind.isVisible()) {
					wind.act(delta);
					wind.draw(batch, 1);
				}
			}
		}

		if (cameraController != null) {
			cameraController.drawAgents(batch, 1);
		}

		// The batch must be flushed before its projection changes to the HUD camera.
		batch.end(); // flush the batch before changing the matrix
		getBatch().setProjectionMatrix(overlay.getCamera().combined);
		overlay.act(delta);
		overlay.draw();
		GameHud hud = (GameHud) overlay;
		au.syvedor.traintracks2.track2.TrackPiece crossing;
		Iterator<au.syvedor.traintracks2.track2.TrackPiece> content2c = crossings.iterator();
		while (content2c.hasNext()) {
			crossing = content2c.next();
			ToggleSwitch switcher = (ToggleSwitch) crossing;
			// A triggered crossing is activated while any carriage overlaps it and deactivated
			// when none does.
			if (switcher.isTriggered()) {
				int count = 0;
				Iterator<au.syvedor.traintracks2.entities.TrackPiece> content6 = carriages.iterator();
				while (content6.hasNext()) {
					au.syvedor.traintracks2.entities.TrackPiece truck = content6.next();
					if (crossing.overlapsPiece(truck)) {
						count++;
						break;
					}
				}
				if (count > 0) {
					switcher.activate();
				} else {
					switcher.deactivate();
				}
			}
		}
		// A true result from checkCouplings means a crash. The screen then deselects the train,
		// enters state 7, brakes every locomotive that has not crashed and switches the AI
		// off. From then on handleMessage accepts only restart (102) and back (9).
		if (gameState != 7 && checkCouplings()) {
			messages.dispatchMessage(21);
			gameState = 7;
			Iterator<Locomotive> content7 = locomotives.iterator();
			while (content7.hasNext()) {
				loco = content7.next();
				if (!loco.pendingRemoval) {
					loco.setTargetSpeed(0);
				}
			}
			aiController.setActive(false);
			hud.hideAiToggle();
			messages.dispatchMessage(28, "Game Over!");
		}

		// Ends a decoupling push: after coupleDuration seconds the locomotive stops,
		// overlapBlocked is released and the screen returns to idle.
		if (gameState == 1) {
			if (pendingTrain != null) {
				coupleTimer += delta;
				if (coupleTimer > coupleDuration) {
					gameState = 0;
					pendingTrain.setTargetSpeed(0);
					pendingTrain.overlapBlocked = false;
					pendingTrain = null;
					hud.uncheckButton(3);
				}
			}
		}

		// Follow mode eases the camera 15% of the way to the target each frame.
		if (gameState == 3) {
			cameraPosition.x = cameraTarget.getX();
			cameraPosition.y = cameraTarget.getY();
			getCamera().position.lerp(cameraPosition, .15f);
			map.clampCamera();
		}

		// Event panning eases 5% per frame and restores the saved state once the target is on
		// screen.
		if (gameState == 6) {
			getCamera().position.lerp(cameraPosition, .05f);
			updateFling();
			map.clampCamera();
			if (cameraController.isOnScreen(cameraPosition)) {
				gameState = savedState;
			}
		}

		if (showClouds) {
			if (dayNightBrightness >= .99f) {
				cloudsHidden = false;
				cloudTimer += delta;
				// Every 4 seconds the first hidden cloud is shown at a random slot from 0 to 10.
				// If that slot is null no cloud appears this round.
				if (cloudTimer > 4) {
					cloudTimer = 0;
					Iterator<ShadowSprite> content3 = clouds.iterator();
					Vector2 coods;
					while (content3.hasNext()) {
						wind = content3.next();
						if (!wind.isVisible()) {
							int index = MathUtils.random(cloudPositions.length - 1);
							coods = cloudPositions[index];
							if (coods != null) {
								wind.showAt(coods);
							}
							break;
						}
					}
				}
			} else { // Fade them out
				// When brightness dips, visible clouds fade once; cloudsHidden prevents repeating
				// this until full brightness returns.
				if (!cloudsHidden) {
					if (clouds != null) {
						Iterator<ShadowSprite> content3b = clouds.iterator();
						ShadowSprite spirit;
						while (content3b.hasNext()) {
							spirit = content3b.next();
							if (spirit.isVisible()) {
								spirit.startFade();
							}
						}
					}
					cloudsHidden = true;
				}
			}
		}

		if (aiController.isActive() && gameState != 4 && gameState != 7) {
			aiController.update(delta);
			Iterator<Locomotive> content4 = this.locomotives.iterator();
			while (content4.hasNext()) {
				loco = content4.next();
				if (loco.isBlocked()) {
					// Blocked locomotives run a small lookAhead cycle. Stopped with lookAhead at
					// most 1 applies the people command and sets 1. Moving again at 1 sets 2. At 2
					// the command is withdrawn and the value returns to 0.
					if (loco.lookAhead <= 1 && loco.getSpeed() == 0) {
						aiController.applyPeopleCommand(loco, true);
						loco.lookAhead = 1;
					} else if (loco.lookAhead == 1 && loco.getSpeed() > 0) {
						loco.lookAhead = 2;
					} else if (loco.lookAhead == 2) {
						aiController.applyPeopleCommand(loco, false);
						loco.lookAhead = 0;
					}
				}
			}
		}

	}

	/**
	 * Returns the active locomotive whose train holds the id, or null.
	 */
	public Locomotive findEngineAt(int id) {
		Locomotive engine;
		Iterator<Locomotive> content = locomotives.iterator();
		while (content.hasNext()) {
			engine = content.next();
			if (engine.active && engine.isOccupiedBy(id)) {
				return engine;
			}
		}
		return null;
	}

	public int getState() {
		return gameState;
	}

	public int getMode() {
		return gameState;
	}

	/**
	 * First, any fully unlinked carriage overlapping the piece is returned. Then, for each
	 * locomotive, an end car of kind 0 overlapping the piece is returned when at most one kind-2
	 * car and no other kind-0 car of its chain overlap the piece's extended area.
	 */
	public au.syvedor.traintracks2.entities.TrackPiece findCarriageFor(au.syvedor.traintracks2.track2.TrackPiece piece) {
		Iterator<au.syvedor.traintracks2.entities.TrackPiece> content = this.carriages.iterator();
		au.syvedor.traintracks2.entities.TrackPiece piece2 = null;
		while (content.hasNext()) {
			piece2 = content.next();
			if (piece2.overlapsPolygon(piece.getBoundsPolygon())) {
				if (piece2.getNext() == null) {
					if (piece2.getPrev() == null) {
						return piece2;
					}
				}
			}
		}

		Locomotive loco;
		Iterator<Locomotive> content2 = locomotives.iterator();
		while (content2.hasNext()) {
			loco = content2.next();
			if (loco.getNextCar().overlapsPolygon(piece.getBoundsPolygon()) && loco.getNextCar().getKind() == 0) {
				int count = 0;
				// count2 starts at 1 to include the end car itself, so it stays 1 only when no
				// other kind-0 car overlaps.
				int count2 = 1;
				au.syvedor.traintracks2.entities.TrackPiece temp = loco.getNextCar().getNext();
				while (temp != null) {
					if (temp.getKind() == 2) {
						if (temp.overlapsExtended(piece.getBoundsPolygon())) {
							count++;
						}
					} else if (temp.getKind() == 0) {
						if (temp.overlapsExtended(piece.getBoundsPolygon())) {
							count2++;
						}
					}
					temp = temp.getNext();
				}
				temp = loco.getNextCar().getPrev();
				while (temp != null) {
					if (temp.getKind() == 2) {
						if (temp.overlapsExtended(piece.getBoundsPolygon())) {
							count++;
						}
					} else if (temp.getKind() == 0) {
						if (temp.overlapsExtended(piece.getBoundsPolygon())) {
							count2++;
						}
					}
					temp = temp.getPrev();
				}
				if ((count == 0 || count == 1) && count2 == 1) {
					return loco.getNextCar();
				}
				// A next-side end that overlaps but fails the counts stops this locomotive's
				// check; its head end is not tried.
				continue;
			}
			if (loco.getHeadCar().overlapsPolygon(piece.getBoundsPolygon()) && loco.getHeadCar().getKind() == 0) {
				int count = 0;
				int count2 = 1;
				au.syvedor.traintracks2.entities.TrackPiece temp = loco.getHeadCar().getNext();
				while (temp != null) {
					if (temp.getKind() == 2) {
						if (temp.overlapsExtended(piece.getBoundsPolygon())) {
							count++;
						}
					} else if (temp.getKind() == 0) {
						if (temp.overlapsExtended(piece.getBoundsPolygon())) {
							count2++;
						}
					}
					temp = temp.getNext();
				}
				temp = loco.getHeadCar().getPrev();
				while (temp != null) {
					if (temp.getKind() == 2) {
						if (temp.overlapsExtended(piece.getBoundsPolygon())) {
							count++;
						}
					} else if (temp.getKind() == 0) {
						if (temp.overlapsExtended(piece.getBoundsPolygon())) {
							count2++;
						}
					}
					temp = temp.getPrev();
				}
				if ((count == 0 || count == 1) && count2 == 1) {
					return loco.getHeadCar();
				}
			}
		}

		return null;
	}

	/**
	 * Returns the first carriage whose extended bounds overlap the piece, in list order, or null.
	 */
	public au.syvedor.traintracks2.entities.TrackPiece findCarriageOn(au.syvedor.traintracks2.track2.TrackPiece town) {
		Iterator<au.syvedor.traintracks2.entities.TrackPiece> content = this.carriages.iterator();
		au.syvedor.traintracks2.entities.TrackPiece piece;
		while (content.hasNext()) {
			piece = content.next();
			if (piece.overlapsExtended(town.getBoundsPolygon())) {
				return piece;
			}
		}
		return null;
	}

	@Override
	public boolean zoom(float initialDistance, float distance) {
		// After the base zoom, the camera is clamped and the overlay refreshed.
		super.zoom(initialDistance, distance);
		updateFling();
		return true;
	}

	/**
	 * Only preSolve and endContact take part in contact handling.
	 */
	@Override
	public void beginContact(Contact contact) {
	}

	@Override
	public void postSolve(Contact contact, ContactImpulse impulse) {
	}

}
