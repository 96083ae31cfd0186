/*
 * Runs cars on the road test maps and checks traffic lights, lanes, junction priority, roundabout
 * routing and steady flow. Besides the whole-screen tests, stops and stopsFromBottom build a
 * TrackCursor with a partner, feed it to a piece's applyMove twice and read its stop flag, so a
 * piece's rule can be checked without running a car. car finds a car by type index and is shared
 * with RoadJobsTest. openLoop sets the light interval preference only while the loop map opens.
 */
package au.syvedor.traintracks2.track;

import static au.syvedor.traintracks2.GameHarness.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.entities.TrackCursor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Vector2;

import org.junit.jupiter.api.Test;

/** Road traffic on the play screen: test maps of src/test/resources/roads. */
class RoadTrafficTest {

	/**
	 * Scans the stage on the GL thread for the first decor TrackPiece with this type index. It
	 * throws AssertionError when there is none, which fails the calling test.
	 */
	static au.syvedor.traintracks2.decor.TrackPiece car(GameScreen gs, int id) {
		return GameHarness.onGl(() -> {
			for (com.badlogic.gdx.scenes.scene2d.Actor a : gs.getActors()) {
				if (a instanceof au.syvedor.traintracks2.decor.TrackPiece && ((au.syvedor.traintracks2.decor.TrackPiece) a).getTypeIndex() == id) {
					return (au.syvedor.traintracks2.decor.TrackPiece) a;
				}
			}
			throw new AssertionError("no car " + id);
		});
	}

	/** The road piece stops a cursor that entered from its left edge at height y and moved on by dx. */
	static boolean stops(TrackPiece p, float y, float dx) {
		// The cursor enters 0.5 px inside the left edge at height y, the partner cursor stands for
		// the car's other end, and trackId -1 matches no piece id.
		TrackCursor c = new TrackCursor(p.getX() + 0.5f, p.getY() + y, 1, 1, 0, 0);
		c.partner = new TrackCursor(0, 0, 1, 1, 0, 1);
		c.trackId = -1;
		p.applyMove(c, 1, 0, 1);
		c.x = p.getX() + dx;
		// The second applyMove, made after x is moved to dx from the left edge, decides c.stop.
		p.applyMove(c, 1, 0, 1);
		return c.stop;
	}

	/** The road loop, its traffic lights changing every given number of seconds. */
	static GameScreen openLoop(float lightSeconds) throws Exception {
		Preferences prefs = Gdx.app.getPreferences("tt2_properties");
		// The current interval is kept, 6 s when unset, and restored in finally once the map has
		// opened.
		float old = prefs.getFloat("ai_traffic_lights", 6f);
		try {
			prefs.putFloat("ai_traffic_lights", lightSeconds).flush();
			return Roads.open("loop");
		} finally {
			prefs.putFloat("ai_traffic_lights", old).flush();
		}
	}

	@Test
	void carDrivesTheLoopAndStopsAtARedLight() throws Exception {
		// A 1000 s interval keeps the lights from changing on their own during the test.
		GameScreen gs = openLoop(1000f);
		au.syvedor.traintracks2.decor.TrackPiece car = car(gs, 20);
		SwitchTrack light = Roads.find(gs, SwitchTrack.class, 6);
		// a tap turns the lights red for the east-west road
		GameHarness.tap(gs, light, 48, 48);
		float x0 = GameHarness.onGl(() -> car.getX());
		// Polls until the car's front end is on piece 6 at least 29 px past its x. After 30 more
		// frames the car must stand about 30 px in, within 1.5.
		assertTrue(until(300, () -> car.endB.trackId == 6 && car.endB.x >= light.getX() + 29), "car reaches the lights");
		GameHarness.frames(30);
		float xStop = GameHarness.onGl(() -> car.getX());
		assertTrue(xStop > x0, "car advanced from its start");
		assertEquals(light.getX() + 30, GameHarness.onGl(() -> car.endB.x), 1.5f);
		GameHarness.tap(gs, light, 48, 48);
		// green again: on through the lights and round the curve down the east side
		assertTrue(until(1500, () -> car.endA.trackId == 17), "car turns down the east side");
		// Heading down the east side, the car's rotation is -90.
		assertEquals(-90f, GameHarness.onGl(() -> car.getRotation()), 0.5f);
	}

	@Test
	void oncomingCarsPassEachOther() {
		GameScreen gs = Roads.open("twoway");
		au.syvedor.traintracks2.decor.TrackPiece east = car(gs, 20), west = car(gs, 21);
		// each keeps its own lane (one lane high), so they meet side by side and drive on
		assertTrue(until(600, () -> east.getX() > west.getX() + west.getWidth()), "the cars pass");
	}

	@Test
	void carGivesWayAtATJunction() throws Exception {
		GameScreen gs = Roads.open("tjunction");
		au.syvedor.traintracks2.decor.TrackPiece side = car(gs, 20), through = car(gs, 21);
		// With the through car stopped on the junction, the side car has to wait.
		GameHarness.run(() -> through.setSpeed(0));
		// the car from the side road waits at the junction while the other car is on it
		assertTrue(until(400, () -> side.endB.trackId == 1 && side.endB.y <= 225));
		GameHarness.frames(60);
		// After 60 more frames the side car's front is still at y 224, so it has not crept
		// forward.
		assertEquals(224f, GameHarness.onGl(() -> side.endB.y), 1.5f);
		GameHarness.run(() -> through.setSpeed(1));
		// once it has gone, the side car turns east onto the main road
		assertTrue(until(600, () -> side.endB.y == 200 && side.endB.x > 360));
	}

	@Test
	void trafficKeepsFlowingBothWaysRoundALoop() {
		GameScreen gs = Roads.open("twowayloop");
		// three cars in the inner lane and two in the outer pass each other on the curves
		assertTrue(Roads.longestStandstill(gs, 30) < 10);
	}

	@Test
	void stemCarsTurnOntoTheThroughRoadAtEveryRotation() {
		GameScreen gs = Roads.open("tjunctions");
		// T-junctions at rotations 0, 180 and -90, a car on each stem; the through roads are 2+3, 7+8, 12+13
		au.syvedor.traintracks2.decor.TrackPiece[] cars = { car(gs, 20), car(gs, 21), car(gs, 22) };
		boolean[] turned = new boolean[3];
		assertTrue(until(900, () -> {
			for (int i = 0; i < 3; i++) {
				// Each junction's piece ids are 5 apart, so subtracting 5*i maps junction i onto 2
				// and 3. For example, car 1 on pieces 7 and 8 gives 2 and 3.
				int a = cars[i].endA.trackId - 5 * i, b = cars[i].endB.trackId - 5 * i;
				// turned latches with |=, so a car that turned and then drove on still counts.
				turned[i] |= (a == 2 || a == 3) && (b == 2 || b == 3);
			}
			return turned[0] && turned[1] && turned[2];
		}), () -> "turned " + java.util.Arrays.toString(turned));
	}

	@Test
	void roundaboutSendsEachBiasToItsExit() throws Exception {
		GameScreen gs = Roads.open("roundabout");
		CurveTrack2 ra = Roads.find(gs, CurveTrack2.class, 1);
		// entries left, bottom, right, top (lane of traffic coming in) and the exits in the same order
		float[][] in = { { 0.5f, 104 }, { 120, 0.5f }, { 223.5f, 120 }, { 104, 223.5f } };
		float[][] out = { { 0, 120 }, { 104, 0 }, { 224, 104 }, { 120, 224 } };
		GameHarness.run(() -> {
			for (int e = 0; e < 4; e++) {
				for (int b = 1; b <= 4; b++) {
					// Each of the 16 entry and bias pairs starts a fresh cursor at its entry and
					// steps it with applyMove, at most 800 times, until it leaves the piece.
					TrackCursor c = new TrackCursor(ra.getX() + in[e][0], ra.getY() + in[e][1], 1, 1, 0, 0);
					c.partner = new TrackCursor(0, 0, 1, 1, 0, 1);
					c.trackId = -1;
					c.bias = b;
					for (int n = 0; n < 800 && ra.isOver(c.x, c.y); n++) {
						ra.applyMove(c, 1, 1, 1);
					}
					// bias b leaves by the b-th arm anticlockwise; 4 turns round to the arm it came by
					float[] exit = out[(e + b) % 4];
					// For example, entry 0 (left) with bias 1 must leave by out[1], 104,0 at the
					// bottom, and entry 3 with bias 4 by out[3], the top arm it came in by.
					String at = "entry " + e + " bias " + b + " left at " + new Vector2(c.x - ra.getX(), c.y - ra.getY());
					assertEquals(exit[0], c.x - ra.getX(), 1.5f, at);
					assertEquals(exit[1], c.y - ra.getY(), 1.5f, at);
				}
			}
			// a car without a route gets one of the four, shared with its other end
			boolean[] seen = new boolean[5];
			// Over 200 unbiased entries from the left, the cursor and its partner must always
			// share one bias, and all of 1 to 4 must appear. seen has 5 slots so the bias serves
			// as the index directly.
			for (int i = 0; i < 200; i++) {
				TrackCursor c = new TrackCursor(ra.getX() + 0.5f, ra.getY() + 104, 1, 1, 0, 0);
				c.partner = new TrackCursor(0, 0, 1, 1, 0, 1);
				c.trackId = -1;
				ra.applyMove(c, 1, 1, 1);
				assertEquals(c.bias, c.partner.bias);
				seen[(int) c.bias] = true;
			}
			assertTrue(seen[1] && seen[2] && seen[3] && seen[4]);
		});
	}

	@Test
	void aCarLeavesTheRoundaboutStraightSoACarBehindCanQueue() {
		GameScreen gs = Roads.open("roundabout");
		au.syvedor.traintracks2.decor.TrackPiece car = car(gs, 20);
		GameHarness.run(() -> {
			// Bias 2 is set on both ends and both shadow ends, so every cursor of the car follows
			// the same route.
			for (TrackCursor c : new TrackCursor[] { car.endA, car.endB, car.shadowEndA, car.shadowEndB }) c.bias = 2;
		});
		// by the time its front end is on the east arm (road 4) the whole car lies along the arm,
		// so a car stopped just past the exit and one leaving behind it do not lock each other
		assertTrue(until(1500, () -> car.endB.trackId == 4));
		// A rotation near 0 modulo 360 means the whole car lies along the east arm.
		assertEquals(0f, GameHarness.onGl(() -> car.getRotation() % 360), 0.5f);
	}

	@Test
	void trafficLightsChangeEveryIntervalAndStraightTypes() throws Exception {
		// With a 3 s interval, the lights are unchanged 2.9 s after the tap, and 0.2 s more passes
		// the 3 s mark and flips them back.
		GameScreen gs = openLoop(3f);
		SwitchTrack light = Roads.find(gs, SwitchTrack.class, 6);
		GameHarness.run(() -> {
			// a tap flips the lights and restarts the interval read from the settings
			Vector2 p = gs.stageToScreenCoordinates(light.localToStageCoordinates(new Vector2(48, 48)));
			// red holds the state before the tap: a cursor entering at height 40 and checked 30.5
			// px in.
			boolean red = stops(light, 40, 30.5f);
			gs.touchDown((int) p.x, (int) p.y, 0, 0);
			gs.touchUp((int) p.x, (int) p.y, 0, 0);
			assertEquals(!red, stops(light, 40, 30.5f));
			light.act(2.9f);
			assertEquals(!red, stops(light, 40, 30.5f));
			light.act(0.2f);
			assertEquals(red, stops(light, 40, 30.5f));
			// north-south traffic gets the other colour (bottom entry, turned as a left entry)
			assertEquals(red, !stopsFromBottom(light));
		});
		// straight roads: 32 px wide pieces are type 3, the others 6
		assertEquals(3, Roads.find(gs, AngledTrack.class, 13).getTypeCode());
		assertEquals(6, Roads.find(gs, AngledTrack.class, 5).getTypeCode());
	}

	/**
	 * Works like stops, but enters at x 56 on the bottom edge, moves by (0,1) and is checked 30.5
	 * px above the bottom.
	 */
	static boolean stopsFromBottom(SwitchTrack p) {
		TrackCursor c = new TrackCursor(p.getX() + 56, p.getY() + 0.5f, 1, 1, 0, 0);
		c.partner = new TrackCursor(0, 0, 1, 1, 0, 1);
		c.trackId = -1;
		p.applyMove(c, 0, 1, 1);
		c.y = p.getY() + 30.5f;
		p.applyMove(c, 0, 1, 1);
		return c.stop;
	}
}
