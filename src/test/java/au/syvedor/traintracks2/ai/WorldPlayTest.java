/*
 * Play-screen tests for world effects on AiLoop and AiSlots: the day and night mode, cloud
 * shadows, terrain overlay decoding and the action markers a locomotive reacts to. Day and night
 * is switched through the tt2_properties preferences before a map is opened, because the tests
 * expect the rayHandler and clouds fields to be set up according to that mode when the map opens.
 * Private fields are read through GameHarness.field, and state that changes per frame is read on
 * the GL thread through onGl.
 */
package au.syvedor.traintracks2.ai;

import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.piece.StandardPiece;
import au.syvedor.traintracks2.signals.SignalPiece;
import au.syvedor.traintracks2.sprites.ShadowSprite;
import au.syvedor.traintracks2.sprites.TiledWorld;
import au.syvedor.traintracks2.ui.GameManager;

import box2dLight.Light;
import box2dLight.RayHandler;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Day and night, clouds, terrain tiles and the train action codes on the play screen. */
class WorldPlayTest {

	/**
	 * Sets the mode and turns cloud display on, so only the mode decides whether clouds exist; the
	 * test expects mode 2 to give night and 0 to give day.
	 */
	private static void dayNight(int mode) {
		GameHarness.run(() -> Gdx.app.getPreferences("tt2_properties").putInteger("ai_day_night", mode)
				.putBoolean("show_clouds", true).flush());
	}

	@Test
	void nightLightsTheLocomotiveAndDayDriftsClouds() throws Exception {
		dayNight(2);
		// The finally block puts the mode back to 0 even if a night assertion fails, so the second
		// half and later tests open in day mode.
		try {
			GameScreen gs = PlayMaps.open("AiLoop");
			RayHandler rh = GameHarness.field(gs, "rayHandler");
			Array<Light> lights = GameHarness.field(rh, "lightList");
			assertNull(GameHarness.field(gs, "clouds"), "no clouds at night");
			// The headlight shines while the train runs: the eye, then the locomotive, hands it to the AI (116).
			Locomotive lo = PlayMaps.loco(gs);
			GameHarness.tapScreen(1202, 33);
			GameHarness.frames(2);
			GameHarness.tapWorld(gs, lo.getX() + lo.getWidth() / 2, lo.getY() + lo.getHeight() / 2);
			GameHarness.frames(30);
			AiController ai = GameHarness.field(gs, "aiController");
			assertTrue(ai.hasAssignment(lo.getTypeId()), "a tap on the locomotive at night hands it over");
			// The light list is read on the GL thread after 30 frames of running, since the lights
			// are created while the train runs.
			assertTrue(GameHarness.onGl(() -> lights.size) > 0, "night brings the box2dlights cones");
		} finally {
			dayNight(0);
		}
		GameScreen gs = PlayMaps.open("AiLoop");
		assertNull(GameHarness.field(gs, "rayHandler"));
		Array<ShadowSprite> clouds = GameHarness.field(gs, "clouds");
		// Polls for up to 6 s for any visible cloud shadow, checking once per frame on the GL
		// thread.
		long end = System.currentTimeMillis() + 6000;
		ShadowSprite shown = null;
		while (shown == null && System.currentTimeMillis() < end) {
			GameHarness.frames(1);
			shown = GameHarness.onGl(() -> {
				for (ShadowSprite c : clouds) if (c.isVisible()) return c;
				return null;
			});
		}
		assertNotNull(shown, "a cloud shadow appears within 4 s");
		float x = shown.getX();
		GameHarness.frames(30);
		assertTrue(shown.getX() > x, "and drifts across");
	}

	@Test
	void terrainTilesDecodeAndTheCornerTransitionGives16() throws Exception {
		// The hill cell (2,2) with shadow 16 draws the corner overlay um14 turned 180 degrees.
		GameScreen gs = PlayMaps.open("AiSlots");
		Array<StandardPiece> overlays = GameHarness.field(gs, "mapObjects");
		List<String> found = GameHarness.onGl(() -> {
			List<String> l = new ArrayList<>();
			// Each overlay becomes a name@x,yrROTATION string, so the assertion below can look up
			// pieces by name, position and rotation in one contains call.
			for (StandardPiece p : overlays) l.add(p.getPieceName() + "@" + (int) p.getX() + "," + (int) p.getY() + "r" + (int) p.getRotation());
			return l;
		});
		assertTrue(found.contains("um14@64,64r180") && found.contains("um@96,64r0"), found.toString());

		// A water corner with ground left and below, already holding the bottom edge (12), takes
		// the left edge (13) as 16, which stays 16 under the second bottom edge.
		int id = GameHarness.onGl(() -> {
			// Builds a separate 8 by 8 world: background 1 in the quadrant where x and y are at
			// least 4 and 2 elsewhere, so cell (4,4) has 2 to its left and below.
			TiledWorld w = new TiledWorld((OrthographicCamera) gs.getCamera(), "", 8, 8, false);
			for (int x = 0; x < 8; x++)
				for (int y = 0; y < 8; y++) w.setTileAt(x * 32, y * 32, "background", x >= 4 && y >= 4 ? 1 : 2);
			// setTileAt takes pixel coordinates, so 4 * 32 = 128 addresses cell (4,4); getTileAt
			// below takes the cell indices 4, 4 directly.
			w.setTileAt(4 * 32, 4 * 32, "shadow", 12);
			HashMap<String, Boolean> kept = new HashMap<>();
			kept.put("4:4", true);
			// The only kept key is "4:4", in column:row form, which marks the corner cell whose
			// shadow the call recomputes.
			w.clearUnvisited(kept);
			int v = w.getTileAt(4, 4, "shadow").getId();
			// The world is disposed of before its value is returned, because it is built only for
			// this check.
			w.dispose();
			return v;
		});
		assertEquals(16, id);
	}

	@Test
	void actionCodesActOnTheFrontOfTheTrain() throws Exception {
		GameScreen gs = PlayMaps.open("AiLoop");
		Locomotive lo = PlayMaps.loco(gs);
		// Listens for codes 301 and 302 while the block runs; try-with-resources closes the
		// listener even if an assertion fails.
		try (GameHarness.Heard ear = new GameHarness.Heard(301, 302)) {
			List<Integer> heard = ear.codes;
			GameHarness.run(() -> {
				String[] names = {"aslow", "aslow", "afast", "afast", "abell", "ahorn", "adelay10", "aswim"};
				float[] multiplier = {.5f, .5f, 1f, 1f, 1f, 1f, 1f, 1f};
				for (int i = 0; i < names.length; i++) {
					if (i == 3) lo.resetTypeCode(); // a repeat acts only after another code or a reset
					// Each 32-unit marker is placed 16 units below and left of the front point, so
					// the locomotive's front lies at its centre.
					SignalPiece p = new SignalPiece(gs, 900 + i, lo.getRightPosition().x - 16, lo.getRightPosition().y - 16,
							GameManager.getInstance().getTexture("aslow"), names[i], 0);
					assertTrue(lo.applyTrackEffect(p), names[i]);
					// Reads the private multiplier after each marker: aslow gives .5 twice in a
					// row, and afast and every marker after it give 1.
					assertEquals(multiplier[i], (float) GameHarness.field(lo, "speedMultiplier"), 0.001f, names[i]);
				}
				assertEquals(-1, lo.waitCounter, "adelay10 holds the train");
				// Placed 100 units past the front, so the marker is no longer under the front end.
				SignalPiece away = new SignalPiece(gs, 990, lo.getRightPosition().x + 100, lo.getRightPosition().y,
						GameManager.getInstance().getTexture("aslow"), "aslow", 0);
				assertFalse(lo.applyTrackEffect(away), "only a marker under the front end acts");
			});
			// One frame lets the sounds queued inside the GL block be dispatched before the codes
			// are compared, in order.
			GameHarness.frames(1);
			assertEquals(List.of(301, 302), heard, "abell rings the bell, ahorn sounds the horn");
		}
	}
}
