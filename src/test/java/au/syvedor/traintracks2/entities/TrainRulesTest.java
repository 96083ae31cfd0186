/*
 * Checks driving rules on the @play8 map: a tapped wagon drives its engine, an AI locomotive
 * reverses at a buffer stop, and an AI train on points is not held by a nearby train. PlayMap's
 * helpers open the map, find cars by type index, set the throttle, send messages and read values
 * on the GL thread. Each test then polls positions, speeds or markers.
 */
package au.syvedor.traintracks2.entities;

import static au.syvedor.traintracks2.GameHarness.tap;
import static au.syvedor.traintracks2.GameHarness.until;
import static au.syvedor.traintracks2.editor.PlayMap.*;
import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;

import org.junit.jupiter.api.Test;

/** Rules the driving rests on, on the play test map (see editor.PlayMap). */
class TrainRulesTest {

	@Test
	void aTappedWagonSelectsItsEngineAndTheChainFollowsBothWays() throws Exception {
		GameScreen gs = open("@play8");
		TrackPiece engine = car(gs, 21), wagon = car(gs, 22);
		tap(gs, wagon);
		throttle(30);
		// The gap is measured before the train moves, so both later checks can show that the wagon
		// kept its distance to within 1 px.
		float gap = gl(() -> wagon.getX() - engine.getX());
		assertTrue(until(100, () -> engine.getX() > 380));
		assertEquals(gap, gl(() -> wagon.getX() - engine.getX()), 1f, "pulled along");
		send(109, null);
		assertTrue(until(100, () -> engine.getSpeed() == 0));
		send(107, null);
		throttle(30);
		float x = gl(wagon::getX);
		assertTrue(until(100, () -> wagon.getX() < x - 40));
		assertEquals(gap, gl(() -> wagon.getX() - engine.getX()), 1f, "pushed back");
	}

	@Test
	void anAiTrainReversesAtABufferStopEveryTime() throws Exception {
		GameScreen gs = open("@play8");
		Locomotive loco = (Locomotive) car(gs, 25);
		assertTrue(loco.connectsTo(16));
		// Two updateSpeed calls in a row must flip the marker from -1 to 1, so the reversal
		// happens each time.
		GameHarness.run(() -> loco.updateSpeed(6));
		assertEquals(-1, gl(loco::getMarker));
		GameHarness.run(() -> loco.updateSpeed(6));
		assertEquals(1, gl(loco::getMarker));
	}

	@Test
	void anAiTrainOnLargePointsIsNotHeldByANearbyTrain() throws Exception {
		GameScreen gs = open("@play8");
		Locomotive loco = (Locomotive) car(gs, 20);
		tap(gs, loco);
		throttle(30);
		assertTrue(until(300, () -> loco.getX() > 482));
		send(109, null);
		assertTrue(until(100, () -> loco.getSpeed() == 0));
		assertTrue(loco.leftPort.getType() == 20 && loco.rightPort.getType() == 20, "stands on the points");
		GameHarness.run(() -> {
			// Setting the next car's nearestDistance to 100 puts another train close by. The
			// locomotive must still start moving within until's limit of 5.
			loco.getNextCar().nearestDistance = 100;
			loco.updateSpeed(0.02f);
		});
		assertTrue(until(5, () -> loco.getSpeed() > 0));
	}
}
