/*
 * Starts one shared game window, on first use, on a daemon thread named gdx. It waits until create
 * has run and the menu is showing. Every helper goes through onGl, which posts the work with
 * postRunnable and blocks until the GL thread has run it, so each post also waits out a pass of
 * the game loop. Taps, screen switches, map copies, polling and message capture all build on that,
 * and field reads private state by reflection.
 */
package au.syvedor.traintracks2;

import au.syvedor.traintracks2.editor.AssetLoader;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.editor.MenuScreen;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The real game (AssetLoader, as the desktop start creates it) in a real window, started once per
 * test JVM on its own thread (surefire runs it in target/test-run, where it writes its local files);
 * tests run their steps on the GL thread and step frames.
 */
public final class GameHarness {

	/**
	 * Set only after create has finished, so a non-null value means the window exists.
	 */
	private static AssetLoader game;
	/**
	 * Lets onGl tell whether the caller is already on the GL thread and must run the call
	 * directly.
	 */
	private static Thread glThread;

	private GameHarness() {}

	/**
	 * Synchronized, so concurrent first calls start only one window. Every later call returns at
	 * once.
	 */
	public static synchronized AssetLoader game() {
		if (game != null) return game;
		CountDownLatch ready = new CountDownLatch(1);
		// The subclass only adds a signal after the game's own create has returned, which releases
		// the waiting test thread.
		AssetLoader g = new AssetLoader(null) {
			@Override
			public void create() {
				super.create();
				ready.countDown();
			}
		};
		// The Lwjgl3Application constructor does not return while the window is open, so it needs
		// its own thread.
		Thread t = new Thread(() -> {
			Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
			config.setWindowedMode(1280, 800);
			config.setResizable(false);
			// With no vsync and no frame cap, frames run as fast as the tests post work.
			config.useVsync(false);
			config.setForegroundFPS(0);
			// Preferences live beside the local files; both are fresh for each run.
			config.setPreferencesConfig(".prefs/", Files.FileType.Local);
			new java.io.File(".prefs/tt2_properties").delete();
			for (java.io.File old : new java.io.File(".").listFiles((d, n) -> n.endsWith(".tmx"))) old.delete();
			new Lwjgl3Application(g, config);
		}, "gdx");
		// A daemon thread, so the open window does not keep the JVM alive after the tests end.
		t.setDaemon(true);
		glThread = t;
		t.start();
		try {
			// If create has not finished within a minute, this caller fails with
			// IllegalStateException.
			if (!ready.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("game did not start");
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// Assigned before the menu wait, because onGl and frames call game(). The re-entrant call
		// must return here and not start a second window or recurse.
		game = g;
		// The splash screens switch on timers; wait for the menu so no switch lands mid-test.
		long end = System.currentTimeMillis() + 60000;
		// The screen is read on the GL thread. Frames are stepped one at a time until it is a
		// MenuScreen or a minute has passed.
		while (!(onGl(() -> g.getScreen()) instanceof MenuScreen)) {
			if (System.currentTimeMillis() > end) throw new IllegalStateException("menu not reached");
			frames(1);
		}
		return g;
	}

	/** Runs the call on the GL thread between frames and returns its result (at once when already on it). */
	public static <T> T onGl(Callable<T> call) {
		// Makes sure the window exists before anything is posted.
		game();
		// Posting from the GL thread and then waiting would block the very thread that has to run
		// the post, so the call runs inline.
		if (Thread.currentThread() == glThread) {
			try {
				return call.call();
			} catch (RuntimeException | Error e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		CompletableFuture<T> f = new CompletableFuture<>();
		Gdx.app.postRunnable(() -> {
			try {
				f.complete(call.call());
			} catch (Throwable e) {
				f.completeExceptionally(e);
			}
		});
		try {
			// Waits at most 60 s. A timeout or an interrupt becomes an IllegalStateException
			// through the last catch.
			return f.get(60, TimeUnit.SECONDS);
		} catch (java.util.concurrent.ExecutionException e) {
			// Unwraps the call's own failure, so a test sees the original AssertionError or
			// NullPointerException, not an ExecutionException.
			if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
			if (e.getCause() instanceof Error) throw (Error) e.getCause();
			throw new IllegalStateException(e.getCause());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void run(Runnable r) {
		onGl(() -> {
			r.run();
			return null;
		});
	}

	/** Lets the game render n more frames. */
	public static void frames(int n) {
		// Each empty post blocks until the GL loop has run it, so the caller waits out one loop
		// pass per post.
		for (int i = 0; i < n; i++) run(() -> {});
	}

	/** Switches screens as the game does and returns the new screen after a frame. */
	public static Screen open(ScreenType type, Object... args) {
		run(() -> GameManager.getInstance().switchScreen(type, args));
		// The new screen is read only after two further frames have passed.
		frames(2);
		return onGl(() -> game.getScreen());
	}

	/** Copies a test map from the classpath (e.g. "roads/loop.tmx") into the local dir as localName.tmx. */
	public static void copyMap(String classpathTmx, String localName) {
		// Runs on the GL thread because it goes through Gdx.files. The copy replaces any local map
		// of the same name.
		run(() -> Gdx.files.classpath(classpathTmx).copyTo(Gdx.files.local(localName + ".tmx")));
	}

	/** Copies the test map into the local dir and opens it on the play screen, as the menu does (play tips show). */
	public static GameScreen openMap(String classpathTmx, String localName) {
		return openMap(classpathTmx, localName, localName);
	}

	/**
	 * Copies the test map into the local dir and opens it on the play screen with playArg: localName
	 * with the screen's prefixes ("@" auto play, "%%%_" started from the editor).
	 */
	public static GameScreen openMap(String classpathTmx, String localName, String playArg) {
		copyMap(classpathTmx, localName);
		// The cast fails with ClassCastException if the switch did not land on the play screen.
		return (GameScreen) open(ScreenType.PLAY, playArg);
	}

	/**
	 * The screen point of (localX, localY) on the actor (or of the stage point (localX, localY) when
	 * actor is null); call on the GL thread. The camera is updated first, as each draw starts: the
	 * play screen's night pass leaves the combined matrix scaled by 32 for box2dlights between frames
	 * (touches unproject through invProjectionView and are not affected).
	 */
	public static Vector2 screenPointOnGlThread(Stage stage, Actor actor, float localX, float localY) {
		stage.getCamera().update();
		Vector2 p = new Vector2(localX, localY);
		// Converts in place from actor space to stage space. stageToScreenCoordinates then gives
		// screen coordinates, where y grows downward.
		if (actor != null) actor.localToStageCoordinates(p);
		return stage.stageToScreenCoordinates(p);
	}

	/** The screen point of (localX, localY) on the actor, computed on the GL thread (see screenPointOnGlThread). */
	public static Vector2 screenPoint(Stage stage, Actor actor, float localX, float localY) {
		return onGl(() -> screenPointOnGlThread(stage, actor, localX, localY));
	}

	/**
	 * A tap as scene2d delivers it to the stage: touch down and up at the screen point of (localX,
	 * localY) on the actor; call on the GL thread. Dialogs on other stages (the HUD's tips) do not catch it.
	 */
	public static void tapOnGlThread(Stage stage, Actor actor, float localX, float localY) {
		Vector2 p = screenPointOnGlThread(stage, actor, localX, localY);
		// Coordinates are truncated to int, with pointer 0 and button 0. Down then up at the same
		// point is what a ClickListener counts as a click.
		stage.touchDown((int) p.x, (int) p.y, 0, 0);
		stage.touchUp((int) p.x, (int) p.y, 0, 0);
	}

	/** Taps (localX, localY) of the actor on the stage between frames (see tapOnGlThread), then lets a frame run. */
	public static void tap(Stage stage, Actor actor, float localX, float localY) {
		run(() -> tapOnGlThread(stage, actor, localX, localY));
		frames(1);
	}

	/** Taps the centre of the actor on the stage between frames, then lets a frame run. */
	public static void tap(Stage stage, Actor actor) {
		// The actor's size is read on the GL thread, inside the runnable.
		run(() -> tapOnGlThread(stage, actor, actor.getWidth() / 2, actor.getHeight() / 2));
		frames(1);
	}

	/** A tap at a screen point through the game's input processor (HUD, stage and gestures in turn). */
	public static void tapScreen(int screenX, int screenY) {
		// Down and up go in separate posts, so each reaches the processor in its own loop pass. No
		// frame is stepped after the up.
		run(() -> Gdx.input.getInputProcessor().touchDown(screenX, screenY, 0, 0));
		run(() -> Gdx.input.getInputProcessor().touchUp(screenX, screenY, 0, 0));
	}

	/** A tap through the game's input processor at a world (stage) point of the stage. */
	public static void tapWorld(Stage stage, float x, float y) {
		// The stage point is converted on the GL thread, then delivered through the whole input
		// processor, not one stage.
		Vector2 p = screenPoint(stage, null, x, y);
		tapScreen((int) p.x, (int) p.y);
	}

	/** Lets frames run until the check (run on the GL thread) holds, at most maxFrames frames; whether it held. */
	public static boolean until(int maxFrames, BooleanSupplier check) {
		for (int i = 0; i < maxFrames; i++) {
			// The check runs before any frame is stepped, so a condition that already holds costs
			// no frame. With maxFrames 3 the check runs up to four times.
			if (onGl(check::getAsBoolean)) return true;
			frames(1);
		}
		return onGl(check::getAsBoolean);
	}

	/** Lets frames run until the check (run on the GL thread each frame) holds, for up to 15 s on the clock; whether it held. */
	public static boolean until(BooleanSupplier check) {
		long end = System.currentTimeMillis() + 15000;
		// No frames are stepped here, but each onGl round trip waits for a loop pass, so frames
		// still go by between checks.
		while (System.currentTimeMillis() < end) {
			if (onGl(check::getAsBoolean)) return true;
		}
		return false;
	}

	/** Reads the field of this name, declared by the object's class or a superclass, by reflection. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) {
		// Walks up the class hierarchy, so the nearest declaration wins when a subclass hides a
		// superclass field of the same name.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				// Unchecked cast: a wrong T shows up as a ClassCastException where the caller
				// assigns the result.
				return (T) f.get(o);
			} catch (NoSuchFieldException e) {
				// declared further up
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		// Reached only when no class up to Object declares the name.
		throw new IllegalArgumentException("no field " + name + " in " + o.getClass().getName());
	}

	/** Records the messages with these codes while open: "code" or "code extraInfo" in got, the codes, the extra infos. */
	public static final class Heard implements Telegraph, AutoCloseable {
		/**
		 * For message 11 with extra lo0 this holds 11 lo0. When the extra info is null it holds
		 * just 11.
		 */
		public final List<String> got = new ArrayList<>();
		public final List<Integer> codes = new ArrayList<>();
		public final List<String> extras = new ArrayList<>();
		/**
		 * Kept so that close removes exactly the codes that were added.
		 */
		private final int[] listened;

		public Heard(int... listened) {
			this.listened = listened;
			// Registration happens on the GL thread, between frames.
			run(() -> {
				for (int c : listened) MessageManager.getInstance().addListener(this, c);
			});
		}

		@Override
		public boolean handleMessage(Telegram msg) {
			got.add(msg.message + (msg.extraInfo == null ? "" : " " + msg.extraInfo));
			codes.add(msg.message);
			// String.valueOf turns a missing extra into the text null, whereas got leaves it out.
			extras.add(String.valueOf(msg.extraInfo));
			return false;
		}

		@Override
		public void close() {
			// Use this in try-with-resources so the listeners are removed even when a test fails,
			// and later tests do not record into these lists.
			run(() -> {
				for (int c : listened) MessageManager.getInstance().removeListener(this, c);
			});
		}
	}
}
