/*
 * Opens bridges.tmx on the play screen through Play and checks that draw order follows the trains
 * and the car over and under the bridges. Draw order is compared with below, which compares
 * indexes in the stage's actor list. Trains are moved with Play.drive and polled with
 * GameHarness.until until they reach a given y or rotation.
 */
package au.syvedor.traintracks2.track2;

import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.track.StraightTrack2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import org.junit.jupiter.api.Test;

/**
 * bridges.tmx: a vertical line of straight 1, bridge 2 (trsb) over a road, road bridge 3 (trrb), straight 4;
 * train 20 starts on 1, car 30 drives along the road under bridge 2. Train 21 stands on straight 5 before
 * curved bridge 6 (trsb3), which turns down onto straight 7.
 */
class BridgeTest {

	/**
	 * Returns the first actor of the class on the stage, which is how the test gets the road
	 * bridge's deck and the only car.
	 */
	static <T extends Actor> T find(GameScreen gs, Class<T> type) {
		return GameHarness.onGl(() -> {
			for (Actor a : gs.getActors()) if (type.isInstance(a)) return type.cast(a);
			throw new AssertionError("no " + type.getSimpleName());
		});
	}

	/** Whether a is drawn below b (earlier among the stage's actors). */
	static boolean below(GameScreen gs, Actor a, Actor b) {
		return GameHarness.onGl(() -> gs.getActors().indexOf(a, true) < gs.getActors().indexOf(b, true));
	}

	@Test
	void trainsOnBridgesAreDrawnAboveAndWhatPassesUnderThemBelow() throws Exception {
		GameScreen gs = Play.open("bridges");
		Locomotive lo = TablesTest.loco(gs, 20);
		TrackPiece bridge = Play.piece(gs, 2), roadBridge = Play.piece(gs, 3);
		Actor deck = find(gs, StraightTrack2.class), car = find(gs, au.syvedor.traintracks2.decor.TrackPiece.class);
		// The deck starts 96 px left of the road bridge, at the same y.
		assertEquals(roadBridge.getX() - 96, deck.getX(), "the road bridge's deck lies across it");
		assertEquals(roadBridge.getY(), deck.getY());
		assertTrue(below(gs, bridge, car), "the car is drawn above the bridge away from it");
		Play.drive(gs, lo, 0.5f);
		// The train runs down from straight 1: below y 400 it is checked as on bridge 2, and below
		// 180 as past it and under the deck.
		assertTrue(GameHarness.until(() -> lo.getY() < 400));
		assertTrue(below(gs, bridge, lo), "the train on the bridge is drawn above it");
		assertTrue(GameHarness.until(() -> lo.getY() < 180));
		assertTrue(below(gs, lo, bridge) && below(gs, lo, deck), "off the bridge and under the deck it is drawn below them");
		assertTrue(GameHarness.until(() -> car.getX() > 230));
		assertTrue(below(gs, car, bridge), "the car under the bridge is drawn below it");
	}

	@Test
	void theCurvedBridgeRaisesTheTrainToo() throws Exception {
		GameScreen gs = Play.open("bridges");
		Locomotive lo = TablesTest.loco(gs, 21);
		TrackPiece curve = Play.piece(gs, 6);
		Play.drive(gs, lo, 0.5f);
		// A rotation between 300 and 330 is taken as the train being partway round the curved
		// bridge.
		assertTrue(GameHarness.until(() -> lo.getRotation() < 330 && lo.getRotation() > 300));
		assertTrue(below(gs, curve, lo), "on the curved bridge the train is drawn above it");
		assertTrue(GameHarness.until(() -> lo.getY() < 70), "it runs round onto the straight beyond");
		assertTrue(below(gs, lo, curve), "and below it there");
	}
}
