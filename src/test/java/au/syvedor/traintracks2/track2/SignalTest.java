/*
 * Runs the stop signal on signal.tmx against a moving train. A tap sets the signal red, the train
 * is driven up to it, and its x position is sampled across frames to prove it is held. The
 * signal's own clock is then advanced to raise the marker message, and a second tap clears the
 * signal and lets the train move on.
 */
package au.syvedor.traintracks2.track2;

import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.GameHarness.Heard;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.entities.Locomotive;
import org.junit.jupiter.api.Test;

/** signal.tmx: straight 1, stop signal 2, straight 3; the train starts on 1. */
class SignalTest {

	/** A tap turns the signal red; the train stops at it; after 10 s it raises the marker; green clears it and releases the train. */
	@Test
	void redSignalHoldsTheTrainUntilGreen() throws Exception {
		GameScreen gs = Play.open("signal");
		TrackPiece signal = Play.piece(gs, 2);
		Locomotive lo = Play.loco(gs);
		try (Heard heard = new Heard(22, 200, 201)) {
			// The tap lands at local (32, 16) and sends message 22.
			GameHarness.tap(gs, signal, 32, 16);
			assertEquals("[22]", heard.got.toString());
			Play.drive(gs, lo, 0.5f);
			assertTrue(GameHarness.until(() -> lo.getRight() > 150), "the train reaches the signal");
			GameHarness.frames(100);
			// After 100 frames the train has settled, and the position taken here is compared with
			// one taken 30 frames later.
			float held = GameHarness.onGl(lo::getX);
			GameHarness.frames(30);
			assertEquals(held, GameHarness.onGl(lo::getX), 0.01f, "a red signal holds the train");
			// The train stays short of x 200, the point that later proves it has been released.
			assertTrue(lo.getRight() < 200);
			// act(10.5f) moves the signal's clock past 10 s in one step instead of waiting frame
			// by frame.
			GameHarness.run(() -> signal.act(10.5f));
			// Message 200 carries piece id 2 and two more values after it.
			assertEquals("[22, 200 2:160.0:156.0]", heard.got.toString());
			GameHarness.tap(gs, signal, 32, 16);
			// The second tap sends 22 again, followed by 201 with the piece id.
			assertEquals("[22, 200 2:160.0:156.0, 22, 201 2]", heard.got.toString());
			assertTrue(GameHarness.until(() -> lo.getX() > 200), "green releases the train");
		}
	}
}

