/*
 * Drives the crossing map through the Play helpers and GameHarness: it taps or holds the two
 * crossing pieces and checks their state (isTriggered, isLooping, owner.locked) along with the
 * messages a Heard listener records in order. Each test opens a fresh map and looks up its pieces
 * by id. The steps run inside try-with-resources, so the listener is closed when the test ends.
 * Reads of actor state go through GameHarness.onGl or until, and the frame steps between actions
 * give the game time to react before each assertion.
 */
package au.syvedor.traintracks2.track2;

import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.GameHarness.Heard;
import au.syvedor.traintracks2.decor.TrackPiece;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.entities.Locomotive;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.scenes.scene2d.Actor;
import org.junit.jupiter.api.Test;

/**
 * crossing.tmx: level crossing 2 (trcr, at 90, x 224-320, y 384-480) on a vertical line with the train above it;
 * car 30 drives along the road towards it; crossing 4 (trcr2) stands alone. Touches at (16, 16) miss the road.
 */
class CrossingTest {

	/**
	 * Returns the first decor TrackPiece on the stage, found on the GL thread. This is a different
	 * class from the track2 TrackPiece of the same name that Play.piece looks for, so the
	 * crossings never match here. It throws AssertionError when there is none.
	 */
	static TrackPiece car(GameScreen gs) {
		return GameHarness.onGl(() -> {
			for (Actor a : gs.getActors()) if (a instanceof TrackPiece) return (TrackPiece) a;
			throw new AssertionError("no car");
		});
	}

	/** A tap closes the gates with the bell and the car waits before the crossing; a second tap opens them. */
	@Test
	void tapClosesTheGatesAndTheCarWaits() throws Exception {
		GameScreen gs = Play.open("crossing");
		ToggleSwitch cr = Play.piece(gs, 2);
		TrackPiece car = car(gs);
		// Only messages 23 and 24 are recorded, and the listener closes when the try block ends.
		try (Heard heard = new Heard(23, 24)) {
			GameHarness.tap(gs, cr, 16, 16);
			assertEquals("[23]", heard.got.toString());
			// until polls until the car passes x 180, and the 60 extra frames give it time to come
			// to rest.
			assertTrue(GameHarness.until(() -> car.getX() > 180), "the car drives up");
			GameHarness.frames(60);
			// With the crossing starting at x 224, a rest point of 201 ± 1 means the car waits
			// about 23 px short of it.
			assertEquals(201, GameHarness.onGl(car::getX), 1, "and waits before the crossing road");
			GameHarness.tap(gs, cr, 16, 16);
			assertEquals("[23, 24]", heard.got.toString());
			// The value 260 lies inside the crossing's 224-320 span, so passing it proves the car
			// drove onto the crossing.
			assertTrue(GameHarness.until(() -> car.getX() > 260), "the open crossing lets it over");
		}
	}

	/** A 1 s hold asks for automatic gates; they close while the train is on the crossing; another hold turns all off. */
	@Test
	void holdSetsAutomaticGatesThatFollowTheTrain() throws Exception {
		GameScreen gs = Play.open("crossing");
		ToggleSwitch cr = Play.piece(gs, 2), cr2 = Play.piece(gs, 4);
		Locomotive lo = Play.loco(gs);
		try (Heard heard = new Heard(23, 24, 26, 110, 111, 112, 113, 114, 115)) {
			// The finger stays down until "110 2" is heard, which is message 110 carrying piece id
			// 2.
			Play.hold(gs, cr, 16, 16, heard, "110 2");
			// The button text is matched with equals, so the padding spaces are part of the label.
			assertTrue(Play.answer("Enable automatic boomgates for this crossing or all?", " Yes "));
			assertEquals("[110 2, 112 2, 26 Automatic boomgate enabled]", heard.got.toString(), "the hold does not also toggle");
			// Automatic mode is set on crossing 2 only, and crossing 4 is left as it was.
			assertTrue(cr.isTriggered() && !cr2.isTriggered());
			Play.drive(gs, lo, 0.5f);
			assertTrue(GameHarness.until(cr::isLooping), "the gates close as the train comes");
			// lo.getY()+18 is the reference point and 48 its reach either way; 481 and 385 are the
			// crossing's edges at y 480 and 384 plus one.
			assertTrue(lo.getY() + 18 - 48 <= 481, "on the crossing");
			assertTrue(GameHarness.until(() -> !cr.isLooping()), "and open behind it");
			assertTrue(lo.getY() + 18 + 48 <= 385, "past the crossing");
			// The first three entries come from the hold, so the next two must be 23 and then 24,
			// in that order.
			assertEquals("[23, 24]", heard.got.subList(3, 5).toString());
			// Clearing the list leaves only the second hold's messages to compare.
			heard.got.clear();
			Play.hold(gs, cr, 16, 16, heard, "111 2");
			assertTrue(Play.answer("Disable automatic boomgates for this crossing or all?", " All "));
			// Answering All yields 115 with no piece id, where the single crossing earlier gave
			// "112 2".
			assertEquals("[111 2, 115, 26 Automatic boomgates disabled]", heard.got.toString());
			assertFalse(cr.isTriggered());
		}
	}

	/** Gates closed by hand stay closed in automatic mode with no train; the two-way crossing closes its road without the bell. */
	@Test
	void handClosedGatesStayAndTheTwoWayCrossingHasNoBell() throws Exception {
		GameScreen gs = Play.open("crossing");
		ToggleSwitch cr = Play.piece(gs, 2), cr2 = Play.piece(gs, 4);
		try (Heard heard = new Heard(23, 24)) {
			// A tap on crossing 4 closes its road and locks its owner, and the second tap reopens
			// it before automatic mode starts.
			GameHarness.tap(gs, cr2, 16, 16);
			assertTrue(cr2.isLooping() && cr2.owner.locked);
			GameHarness.tap(gs, cr2, 16, 16);
			GameHarness.tap(gs, cr, 16, 16);
			// Message 114 is sent straight to the MessageManager instead of through the dialog,
			// and five frames let it take effect.
			GameHarness.run(() -> MessageManager.getInstance().dispatchMessage(114));
			GameHarness.frames(5);
			assertTrue(cr.isTriggered() && cr2.isTriggered());
			assertTrue(cr.isLooping() && cr.owner.locked);
			assertFalse(cr2.isLooping() || cr2.owner.locked);
			// Only the tap on crossing 2 recorded a 23; the two taps on crossing 4 recorded
			// nothing.
			assertEquals("[23]", heard.got.toString());
		}
	}
}
