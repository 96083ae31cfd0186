/*
 * Tests the points pieces of points.tmx. It checks that a tap flips isDirectional and sends
 * message 22, and that a moving train or a TrackCursor follows the chosen leg. runThrough moves a
 * cursor over the piece the way a wheel does and reports the neighbour it reaches. That turns a
 * route into a piece id the tests can compare.
 */
package au.syvedor.traintracks2.track2;

import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.GameHarness.Heard;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.entities.TrackCursor;
import org.junit.jupiter.api.Test;

/** points.tmx: straight 1 feeds right-hand points 2 (straight on to 3, diverging up to 4); 10-15 are saved open. */
class PointsTest {

	/** A tap throws the points with the click; the train takes the diverging leg; a tap under the train is refused. */
	@Test
	void tapSwitchesTheRouteTheTrainTakes() throws Exception {
		GameScreen gs = Play.open("points");
		TrackPiece points = Play.piece(gs, 2);
		Locomotive lo = Play.loco(gs);
		try (Heard heard = new Heard(22)) {
			// The tap lands at local (40, 20) on the points.
			GameHarness.tap(gs, points, 40, 20);
			assertEquals("[22]", heard.got.toString());
			// isDirectional true means the diverging leg is set.
			assertTrue(GameHarness.onGl(points::isDirectional));
			Play.drive(gs, lo, 0.5f);
			// The train counts as turning once its rotation passes 20.
			assertTrue(GameHarness.until(() -> lo.getRotation() > 20), "the train turns onto the diverging leg");
			// Setting the throttle to 0 keeps the train standing on the points for the refused tap
			// that follows.
			GameHarness.run(() -> gs.updateSelected(0));
			heard.got.clear();
			GameHarness.tap(gs, points, 40, 20);
			// A refused tap sends no message 22, and the setting stays as it was.
			assertEquals("[]", heard.got.toString());
			assertTrue(GameHarness.onGl(points::isDirectional), "points under a train stay set");
		}
	}

	/** Points saved open load diverging, and report open again (what the save writes); a tap closes them. */
	@Test
	void savedOpenStateLoadsBack() throws Exception {
		GameScreen gs = Play.open("points");
		assertFalse(GameHarness.onGl(Play.piece(gs, 2)::isDirectional));
		// Pieces 10 to 15 each load diverging and close on one tap; the class name in each message
		// shows which kind failed.
		for (int id = 10; id <= 15; id++) {
			TrackPiece p = Play.piece(gs, id);
			assertTrue(GameHarness.onGl(p::isDirectional), p.getClass().getSimpleName());
			GameHarness.tap(gs, p, 40, 20);
			assertFalse(GameHarness.onGl(p::isDirectional), p.getClass().getSimpleName());
		}
	}

	/** A cursor run through the points reaches the straight leg, or after a tap the diverging leg. */
	@Test
	void switchedPointsChangeTheNextPiece() throws Exception {
		GameScreen gs = Play.open("points");
		TrackPiece points = Play.piece(gs, 2);
		assertEquals(3, GameHarness.onGl(() -> runThrough(points)));
		GameHarness.tap(gs, points, 40, 20);
		assertEquals(4, GameHarness.onGl(() -> runThrough(points)));
	}

	/** Moves a cursor that comes from piece 1 across the piece as a wheel does; the id of the piece it reaches. */
	static int runThrough(TrackPiece p) {
		// The cursor starts 1 px inside the piece's left edge and 16 px up, and trackId 1 marks it
		// as coming from piece 1.
		TrackCursor c = new TrackCursor(p.getX() + 1, p.getY() + 16, 1, 1, 0, 99);
		c.trackId = 1;
		// The loop is capped at 1000 steps. It returns -1 when the cursor leaves onto no piece,
		// and the piece's own id when it never leaves.
		for (int i = 0; i < 1000; i++) {
			p.advance(c, 1, 1, 1);
			TrackPiece next = p.findNeighborAt(c);
			if (next != p) return next == null ? -1 : next.getTrackId();
		}
		return p.getTrackId();
	}
}
