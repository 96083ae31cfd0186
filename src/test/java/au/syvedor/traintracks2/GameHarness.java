package au.syvedor.traintracks2;

import au.syvedor.traintracks2.editor.AssetLoader;
import au.syvedor.traintracks2.editor.MenuScreen;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The real game (AssetLoader, as the desktop start creates it) in a real window, started once per
 * test JVM on its own thread (surefire runs it in target/test-run, where it writes its local files);
 * tests run their steps on the GL thread and step frames.
 */
public final class GameHarness {

	private static AssetLoader game;

	private GameHarness() {}

	public static synchronized AssetLoader game() {
		if (game != null) return game;
		CountDownLatch ready = new CountDownLatch(1);
		AssetLoader g = new AssetLoader(null) {
			@Override
			public void create() {
				super.create();
				ready.countDown();
			}
		};
		Thread t = new Thread(() -> {
			Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
			config.setWindowedMode(1280, 800);
			config.setResizable(false);
			config.useVsync(false);
			config.setForegroundFPS(0);
			// Preferences live beside the local files, fresh for each run.
			config.setPreferencesConfig(".prefs/", Files.FileType.Local);
			new java.io.File(".prefs/tt2_properties").delete();
			new Lwjgl3Application(g, config);
		}, "gdx");
		t.setDaemon(true);
		t.start();
		try {
			if (!ready.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("game did not start");
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		game = g;
		// The splash screens switch on timers; wait for the menu so no switch lands mid-test.
		long end = System.currentTimeMillis() + 60000;
		while (!(onGl(() -> g.getScreen()) instanceof MenuScreen)) {
			if (System.currentTimeMillis() > end) throw new IllegalStateException("menu not reached");
			frames(1);
		}
		return g;
	}

	/** Runs the call on the GL thread between frames and returns its result. */
	public static <T> T onGl(Callable<T> call) {
		game();
		CompletableFuture<T> f = new CompletableFuture<>();
		Gdx.app.postRunnable(() -> {
			try {
				f.complete(call.call());
			} catch (Throwable e) {
				f.completeExceptionally(e);
			}
		});
		try {
			return f.get(60, TimeUnit.SECONDS);
		} catch (java.util.concurrent.ExecutionException e) {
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
		for (int i = 0; i < n; i++) run(() -> {});
	}

	/** Switches screens as the game does and returns the new screen after a frame. */
	public static Screen open(ScreenType type, Object... args) {
		run(() -> GameManager.getInstance().switchScreen(type, args));
		frames(2);
		return onGl(() -> game.getScreen());
	}
}
