/*
 * Plays the runway map with a plane through a full circuit. Each frame it samples whether the
 * plane is airborne or has landed on the runway, and it stops once a landing follows a take-off or
 * 45 s of wall-clock time has passed. onRunway counts a point as on the runway when any track3
 * TrackPiece on the stage contains it. The test ends by switching on chase mode and resetting the
 * screen.
 */
package au.syvedor.traintracks2.trains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.track.Roads;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Array;

import org.junit.jupiter.api.Test;

/** A plane on the play screen (src/test/resources/roads/runway.tmx). */
class PlaneTest {

	/**
	 * It reads the stage directly, so callers run it on the GL thread, as the onGl block below
	 * does.
	 */
	static boolean onRunway(GameScreen gs, float x, float y) {
		for (Actor a : gs.getActors()) {
			if (a instanceof au.syvedor.traintracks2.track3.TrackPiece && ((au.syvedor.traintracks2.track3.TrackPiece) a).containsPoint(x, y)) {
				return true;
			}
		}
		return false;
	}

	@Test
	void planeFliesItsCircuitAndLandsBackOnTheRunway() throws Exception {
		GameScreen gs = Roads.open("runway");
		// The plane is the first Train in the screen's "controls" field, read through
		// GameHarness.field.
		Train plane = GameHarness.<Array<Train>>field(gs, "controls").first();
		boolean airborne = false, landed = false;
		// the circuit runs on frame time: wait on the clock, not on a frame count
		for (long end = System.currentTimeMillis() + 45000; System.currentTimeMillis() < end && !landed; ) {
			GameHarness.frames(1);
			// Both flags are taken in one GL-thread read. Airborne means scale 1, z-index 17 and
			// the front wheel off the runway; landed means stopped with both wheels on the runway.
			boolean[] s = GameHarness.onGl(() -> new boolean[] {
					plane.getScaleX() == 1f && plane.getZIndex() == 17 && !onRunway(gs, plane.frontWheel.x, plane.frontWheel.y),
					plane.state == Train.TrainState.stopped && onRunway(gs, plane.frontWheel.x, plane.frontWheel.y)
							&& onRunway(gs, plane.rearWheel.x, plane.rearWheel.y) });
			airborne |= s[0];
			// A landing only counts after the plane has been seen airborne, so standing on the
			// runway at the start does not end the loop.
			landed = airborne && s[1];
		}
		assertTrue(airborne, "the plane took off and left the runway");
		assertTrue(landed, "the plane landed back on the runway");
		// On the ground the plane has a scale below 1 and z-index 16.
		assertTrue(GameHarness.onGl(() -> plane.getScaleX() < 1f && plane.getZIndex() == 16), "back on the ground");
		// chase mode: a tap on the plane makes the camera follow it
		GameHarness.run(() -> MessageManager.getInstance().dispatchMessage(101));
		GameHarness.frames(1);
		GameHarness.tap(gs, plane, plane.getWidth() / 2, plane.getHeight() / 2);
		assertEquals(3, (int) GameHarness.onGl(() -> gs.getMode()));
		// resetToIdle ends the chase.
		GameHarness.run(() -> gs.resetToIdle());
	}
}
