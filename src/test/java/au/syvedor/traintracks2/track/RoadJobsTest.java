/*
 * Plays the bridges, carpark and crossing road maps and checks draw order, car-park turning, the
 * saving of a parked car, level-crossing gates, the horn, stall messages and a train-car crash.
 * Cars are found by type index through RoadTrafficTest.car and pieces through Roads.find. Draw
 * order is compared by index among the stage's actors, where a lower index draws first. The
 * crossing tests set preferences only while the map opens and then restore them. They swap the
 * screen's carHornSound by reflection for a proxy that counts plays.
 */
package au.syvedor.traintracks2.track;

import static au.syvedor.traintracks2.GameHarness.until;
import static au.syvedor.traintracks2.track.RoadTrafficTest.car;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.track2.Bridge;
import au.syvedor.traintracks2.track2.ToggleSwitch;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Bridges, car parks and level crossings on the play screen (maps bridges, carpark, crossing). */
class RoadJobsTest {

	/**
	 * Identity lookup of a among the stage's actors, run on the GL thread; it gives -1 when a is
	 * not on the stage.
	 */
	static int index(GameScreen gs, Actor a) {
		return GameHarness.onGl(() -> gs.getActors().indexOf(a, true));
	}

	@Test
	void carsPassUnderTheRailBridgeAndOverTheRoadBridge() throws Exception {
		GameScreen gs = Roads.open("bridges");
		au.syvedor.traintracks2.decor.TrackPiece under = car(gs, 20), over = car(gs, 21);
		// road bridge 5 carries the deck 1005 (drawn on layer 9) over the east-west road
		StraightTrack2 deck = Roads.find(gs, StraightTrack2.class, 1005);
		Bridge rail = Roads.find(gs, Bridge.class, -1);
		// The car starts at z-index 10, drops to 6 while it passes under each bridge and returns
		// to 10 between them. getX() + 32 is polled against 16 px windows at 360, 460 and 584.
		assertEquals(10, GameHarness.onGl(under::getZIndex));
		assertTrue(until(400, () -> under.getX() + 32 > 360 && under.getX() + 32 < 376));
		assertEquals(6, GameHarness.onGl(under::getZIndex));
		assertTrue(index(gs, under) < index(gs, deck), "drawn below the deck");
		assertTrue(until(200, () -> under.getX() + 32 > 460 && under.getX() + 32 < 476));
		assertEquals(10, GameHarness.onGl(under::getZIndex));
		assertTrue(until(200, () -> under.getX() + 32 > 584 && under.getX() + 32 < 600));
		assertEquals(6, GameHarness.onGl(under::getZIndex));
		assertTrue(index(gs, under) < index(gs, rail), "drawn below the rail bridge");
		// the car on the north-south road crossed the deck above it
		assertTrue(until(400, () -> over.endA.trackId == 1005 && over.getRotation() == 90));
		assertEquals(10, GameHarness.onGl(over::getZIndex));
		assertTrue(index(gs, over) > index(gs, deck), "drawn above the deck");
	}

	@Test
	void carTurnsAtTheCarParkEndAndAStaticCarStaysParked() throws Exception {
		GameScreen gs = Roads.open("carpark");
		au.syvedor.traintracks2.decor.TrackPiece moving = car(gs, 20), parked = car(gs, 21);
		// car park strip 3 ends the road on the west: the car drives in, turns and comes out east
		assertTrue(until(300, () -> moving.endA.trackId == 3 && moving.endB.trackId == 3));
		assertTrue(until(300, () -> moving.getRotation() == 0 && moving.endB.trackId == 2));
		// After the moving car's trip, the parked car is still at 216,328 with a speed of 1.0.
		assertEquals("216.0 328.0 1.0", GameHarness.onGl(() -> parked.getX() + " " + parked.getY() + " " + parked.getSpeed()));
		// saved again by the editor, the parked car stays static
		GameHarness.open(ScreenType.BUILD, "rd_carpark");
		// Dispatches message 5 with the new map name on the game thread. The two frames let it be
		// handled before the play screen opens rd_carpark2.
		GameHarness.run(() -> MessageManager.getInstance().dispatchMessage(5, "rd_carpark2"));
		GameHarness.frames(2);
		GameScreen again = (GameScreen) GameHarness.open(ScreenType.PLAY, "rd_carpark2");
		// The saved file is deleted as soon as the map is open, so later runs do not find it.
		GameHarness.run(() -> Gdx.files.local("rd_carpark2.tmx").delete());
		au.syvedor.traintracks2.decor.TrackPiece still = car(again, 21);
		GameHarness.frames(60);
		// After 60 frames the reloaded car is still at 216,328, and isSelected is true.
		assertEquals("216.0 328.0 true", GameHarness.onGl(() -> still.getX() + " " + still.getY() + " " + still.isSelected()));
	}

	/** Opens the crossing map with these settings, restored afterwards. */
	static GameScreen crossing(boolean horn) throws Exception {
		GameHarness.game();
		Preferences prefs = Gdx.app.getPreferences("tt2_properties");
		// The current values are kept for the finally block; ai_car_horn reads as true when unset.
		boolean sound = prefs.getBoolean("sound"), hornOn = prefs.getBoolean("ai_car_horn", true),
				collide = prefs.getBoolean("collision_detection");
		int volume = prefs.getInteger("effects_volume");
		try {
			prefs.putBoolean("sound", true).putInteger("effects_volume", 50).putBoolean("ai_car_horn", horn)
					.putBoolean("collision_detection", true).flush();
			return Roads.open("crossing");
		} finally {
			// finally restores the saved values whether opening succeeds or throws, so other tests
			// see the old settings.
			prefs.putBoolean("sound", sound).putInteger("effects_volume", volume).putBoolean("ai_car_horn", hornOn)
					.putBoolean("collision_detection", collide).flush();
		}
	}

	/** Puts a stand-in horn into the screen that counts how often it plays. */
	static int[] hornCount(GameScreen gs) throws Exception {
		// A one-element array lets the proxy's handler raise the count and lets the caller read
		// it.
		int[] plays = { 0 };
		Sound horn = (Sound) Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class<?>[] { Sound.class },
				(p, m, a) -> {
					if (m.getName().equals("play")) plays[0]++;
					// Methods that return long get 1L, because a null return for a primitive
					// result would throw on unboxing; every other method returns null.
					return m.getReturnType() == long.class ? 1L : null;
				});
		// getDeclaredField plus setAccessible lets the field be written even if it is not public.
		// The write itself runs on the GL thread.
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("carHornSound");
		f.setAccessible(true);
		GameHarness.run(() -> {
			try {
				f.set(gs, horn);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		});
		return plays;
	}

	@Test
	void carWaitsAtClosedGatesHornsAndRaisesAStallMarker() throws Exception {
		// Runs the whole scenario twice, with the horn preference on and then off; only the
		// expected horn count differs.
		for (boolean hornOn : new boolean[] { true, false }) {
			GameScreen gs = crossing(hornOn);
			int[] horn = hornCount(gs);
			// Heard collects messages 200 and 201 while it is open, as strings that start with the
			// message code; try-with-resources closes it after each round.
			try (GameHarness.Heard ear = new GameHarness.Heard(200, 201)) {
				List<String> heard = ear.got;
				au.syvedor.traintracks2.decor.TrackPiece car = car(gs, 30);
				ToggleSwitch gates = Roads.find(gs, ToggleSwitch.class, -1);
				// A tap at 48,48 on the toggle switch closes the gates, and the second tap further
				// down opens them.
				GameHarness.tap(gs, gates, 48, 48);
				// the car stops where the crossing's road (1004, 248 to 296) begins, short of the rails at 256
				assertTrue(until(300, () -> car.endB.x > 248));
				GameHarness.frames(30);
				assertEquals(249f, GameHarness.onGl(() -> car.endB.x), 1f);
				// about fifteen seconds of waiting: the horn, when on, and the stall marker "road:x:y"
				GameHarness.run(() -> car.act(0.5f));
				assertEquals(hornOn ? 1 : 0, horn[0]);
				assertEquals(1, heard.size());
				assertTrue(heard.get(0).startsWith("200 11:" + car.getX() + ":"), heard.toString());
				GameHarness.tap(gs, gates, 48, 48);
				// the car pulls away on frame time: wait on the clock, not on a frame count
				assertTrue(until(() -> car.endB.x > 260));
				// Pulling away adds "201 11" as the second message heard.
				assertEquals("201 11", heard.get(1));
			}
		}
	}

	@Test
	void aTrainMeetingACarOnTheCrossingCrashes() throws Exception {
		GameScreen gs = crossing(false);
		au.syvedor.traintracks2.decor.TrackPiece car = car(gs, 30);
		ToggleSwitch gates = Roads.find(gs, ToggleSwitch.class, -1);
		Locomotive loco = Roads.find(gs, Locomotive.class, -1);
		// the gates close with the car's front already over the rails: it is caught there
		assertTrue(until(400, () -> car.endB.x > 262));
		// The gates close, the locomotive is tapped at 48,18, and updateSelected then runs 0.5 s
		// on the game thread.
		GameHarness.tap(gs, gates, 48, 48);
		GameHarness.tap(gs, loco, 48, 18);
		GameHarness.run(() -> gs.updateSelected(0.5f));
		// The crash marks the locomotive pendingRemoval, and the screen ends in mode 7.
		assertTrue(until(2000, () -> loco.pendingRemoval));
		assertEquals(7, GameHarness.onGl(gs::getMode));
	}
}
