/*
 * Checks buffer stops on buffers.tmx. A driven train halts with its right edge at 289. For each of
 * the five buffers at different rotations, one advance toward the end sets stop and the reverse
 * step does not. step builds a cursor at the buffer's origin and calls advance once.
 */
package au.syvedor.traintracks2.track2;

import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.entities.TrackCursor;
import org.junit.jupiter.api.Test;

/** buffers.tmx: straight 1 ends at buffer stop 2 with a train on it; buffers 10-14 stand at 0, 90, 180, 270, -90. */
class BufferStopTest {

	@Test
	void trainStopsAtTheBuffer() throws Exception {
		GameScreen gs = Play.open("buffers");
		Locomotive lo = Play.loco(gs);
		Play.drive(gs, lo, 0.5f);
		assertTrue(GameHarness.until(() -> lo.getRight() > 280));
		GameHarness.frames(100);
		// Waits 100 more frames so the train has settled; its right edge must then be within 2 of
		// 289.
		assertEquals(289, GameHarness.onGl(lo::getRight), 2, "the train stands at the buffer");
	}

	/** A wheel moving toward the buffer end stops; one moving away runs on; at every orientation. */
	@Test
	void buffersStopTowardTheirEndInAllOrientations() throws Exception {
		GameScreen gs = Play.open("buffers");
		// the step (dx, dy) that points toward the buffer end at 0, 90, 180, 270, -90
		float[][] toward = {{1, 1}, {1, 1}, {-1, -1}, {-1, -1}, {-1, -1}};
		for (int i = 0; i < 5; i++) {
			TrackPiece b = Play.piece(gs, 10 + i);
			float dx = toward[i][0], dy = toward[i][1];
			assertTrue(GameHarness.onGl(() -> step(b, dx, dy).stop), "toward, at " + b.getRotation());
			assertFalse(GameHarness.onGl(() -> step(b, -dx, -dy).stop), "away, at " + b.getRotation());
		}
	}

	static TrackCursor step(TrackPiece b, float dx, float dy) {
		// Returns the cursor that advance gives back, whose stop flag the test reads.
		TrackCursor c = new TrackCursor(b.getX(), b.getY(), 1, 1, 0, 99);
		return b.advance(c, dx, dy, 1);
	}
}
