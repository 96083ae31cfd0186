/*
 * Plays the play8 test map through the HUD, taps and dispatched messages, and checks loading and
 * fitting, driving, direction changes, coupling, crashing, decoupling, chase and fit, and where
 * back leads. Each test starts with PlayMap.open, whose argument carries the screen's prefixes:
 * the tips test opens plain play8, the driving tests use "@play8", and "%%%_play8" marks a start
 * from the editor. Toasts are read from PlayMap.toasts, and state numbers come straight from
 * GameScreen.getState.
 */
package au.syvedor.traintracks2.editor;

import static au.syvedor.traintracks2.GameHarness.tap;
import static au.syvedor.traintracks2.GameHarness.until;
import static au.syvedor.traintracks2.editor.PlayMap.*;
import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.entities.TrackPiece;
import au.syvedor.traintracks2.sprites.AnimatedEffect;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import org.junit.jupiter.api.Test;

/** The play screen's jobs on the test map (see PlayMap), driven as the HUD and taps drive them. */
class PlayScreenTest {

	@Test
	void loadsTheMapFitsItAndShowsTipsButNotOnRestart() throws Exception {
		// This class has no Fresh extension, so the stored tips flag is saved here and put back in
		// finally.
		Preferences prefs = gl(() -> Gdx.app.getPreferences("tt2_properties"));
		boolean tips = gl(() -> prefs.getBoolean("show_play_tips", true));
		GameHarness.run(() -> prefs.putBoolean("show_play_tips", true).flush());
		try {
			GameScreen gs = open("play8");
			for (int id = 20; id <= 25; id++) assertNotNull(car(gs, id), "vehicle " + id);
			// 512 x 384 is the centre of the 32 x 24 cell map at 32 px a cell (1024 x 768), so the
			// camera starts fitted to the map.
			assertTrue(gl(() -> gs.getCamera().position.x == 512 && gs.getCamera().position.y == 384));
			assertNotNull(dialog(), "tips");
			send(102, null);
			// Reopening with the "@" prefix gives a new screen, on which no tips dialog must
			// appear.
			GameScreen again = (GameScreen) GameHarness.open(ScreenType.PLAY, "@play8");
			assertNotSame(gs, again);
			assertNull(dialog(), "no tips on restart");
		} finally {
			GameHarness.run(() -> prefs.putBoolean("show_play_tips", tips).flush());
		}
	}

	@Test
	void aTappedTrainDrivesThroughTheTurnoutAndStops() throws Exception {
		GameScreen gs = open("@play8");
		Locomotive loco = (Locomotive) car(gs, 20);
		tap(gs, loco);
		throttle(100);
		float start = gl(loco::getSpeedPercent);
		GameHarness.frames(10);
		float later = gl(loco::getSpeedPercent);
		// one percent a frame: eleven frames from the first read to the second
		assertEquals(start + 11, later, 0.01, "smooth acceleration");
		// Allows up to 400 frames for the engine to pass x 620 with a rotation above 80 degrees,
		// that is, through the turnout and onto the curve.
		assertTrue(until(400, () -> loco.getX() > 620 && loco.getRotation() > 80), "past the turnout and round the curve");
		assertTrue(gl(() -> gs.getActors().select(a -> a instanceof AnimatedEffect && a.isVisible()).iterator().hasNext()), "smoke");
		send(108, null); // whistle of this steam engine
		send(119, null); // bell: it carries passengers
		send(109, null);
		// Message 109 sets the HUD throttle to 0 at once, while the engine's speed then runs down
		// to 0 within 200 frames.
		assertEquals(0f, gl(() -> hud().getThrottle()));
		assertTrue(until(200, () -> loco.getSpeed() == 0), "stops");
	}

	@Test
	void directionFlipsOnlyWhenTheThrottleIsLowAndStaysWhenBlocked() throws Exception {
		GameScreen gs = open("@play8");
		TrackPiece loco = car(gs, 23);
		tap(gs, loco);
		// At throttle 30 the direction request is refused with a toast and the marker stays 1; at
		// 10 it flips to -1.
		throttle(30);
		send(107, null);
		assertEquals(1, gl(loco::getMarker));
		assertTrue(toasts.contains("Train must be stopped to allow direction change"));
		throttle(10);
		send(107, null);
		assertEquals(-1, gl(loco::getMarker));
		float x = gl(loco::getX);
		// backing off the end of the line: the train halts and still faces backwards
		assertTrue(until(300, () -> loco.getX() < x - 5));
		GameHarness.frames(60);
		assertEquals(-1, gl(loco::getMarker));
		// After 60 more frames it still faces backwards and stays above x 50, so it halted rather
		// than running off the line.
		assertTrue(gl(loco::getX) > 50);
		// selecting another train and back: the HUD shows each one's direction
		tap(gs, car(gs, 25));
		// Button 6 is the direction toggle; it shows unchecked for engine 25 and checked again
		// once the backward-facing engine is selected.
		assertFalse(button(6).isChecked());
		tap(gs, loco);
		assertTrue(button(6).isChecked());
	}

	@Test
	void moreOpensHelp() throws Exception {
		open("@play8");
		// Help is reached through More (button 4) and then Help (button 9).
		tap(hud(), button(4));
		tap(hud(), button(9));
		assertEquals("Help", dialog().getTitleLabel().getText().toString());
	}

	@Test
	void atTheCouplingSpeedTheTrainCouples() throws Exception {
		GameScreen gs = open("@play8");
		Locomotive loco = (Locomotive) car(gs, 23);
		tap(gs, loco);
		// 50 equals the couple_speed stored by open, so the engine reaches wagon 24 and couples,
		// and the state stays 0.
		throttle(50);
		assertTrue(until(400, () -> loco.isOccupiedBy(24)), "coupled");
		assertTrue(toasts.contains("Carriages coupled"));
		assertEquals(0, gl(gs::getState));
		// the wagon now follows its engine
		TrackPiece wagon = car(gs, 24);
		float wx = gl(wagon::getX);
		throttle(30);
		// Once coupled, the wagon must move more than 20 px within 100 frames.
		assertTrue(until(100, () -> wagon.getX() > wx + 20));
	}

	@Test
	void aboveTheCouplingSpeedItCrashesAndOnlyRestartAndBackAreTaken() throws Exception {
		GameScreen gs = open("@play8");
		Locomotive loco = (Locomotive) car(gs, 23);
		TrackPiece wagon = car(gs, 24);
		tap(gs, loco);
		throttle(51);
		// One point above the coupling speed the contact is a crash, which shows as state 7.
		assertTrue(until(400, () -> gs.getState() == 7), "crash");
		assertTrue(toasts.contains("Game Over!"));
		assertTrue(gl(() -> loco.pendingRemoval && wagon.pendingRemoval));
		float wx = gl(wagon::getX);
		GameHarness.frames(30);
		// The wagon is marked for removal yet keeps moving, and it is no longer coupled to the
		// engine.
		assertTrue(gl(wagon::getX) > wx, "the wagon is knocked on");
		assertFalse(loco.isOccupiedBy(24));
		// While crashed, message 101 leaves the state at 7, but message 9 still goes back to the
		// menu.
		send(101, null);
		assertEquals(7, gl(gs::getState));
		send(9, null);
		GameHarness.frames(2);
		assertTrue(gl(() -> GameHarness.game().getScreen()) instanceof MenuScreen);
	}

	@Test
	void decoupleAsksAndNoKeepsYesSplitsTheTrain() throws Exception {
		GameScreen gs = open("@play8");
		TrackPiece engine = car(gs, 21), wagon = car(gs, 22);
		// Message 103 is sent first, so tapping the wagon opens a question, and both halves stay
		// highlighted until it is answered.
		send(103, null);
		tap(gs, wagon);
		Dialog d = dialog();
		assertNotNull(d);
		assertTrue(wagon.highlighted && engine.highlighted);
		answer(d, " No ");
		assertFalse(wagon.highlighted || engine.highlighted);
		assertEquals(0, gl(gs::getState));
		// Answering No clears both highlights and leaves the wagon coupled behind the same engine.
		assertSame(engine, wagon.getPrev());

		send(103, null);
		tap(gs, wagon);
		answer(dialog(), " Yes ");
		assertNull(wagon.getPrev());
		assertNull(engine.getNext());
		// The gap is read at once after the split, so any later change shows the halves moving
		// apart.
		float gap = gl(() -> wagon.getX() - engine.getX());
		assertTrue(until(120, () -> gs.getState() == 0));
		assertNotEquals(gap, gl(() -> wagon.getX() - engine.getX()), "the parts are drawn apart");
	}

	@Test
	void chaseFollowsATappedTrainAndFitShowsTheMap() throws Exception {
		GameScreen gs = open("@play8");
		Locomotive loco = (Locomotive) car(gs, 25);
		OrthographicCamera cam = (OrthographicCamera) gs.getCamera();
		// The starting zoom is the fitted one, which later zoom steps are compared against.
		float fit = gl(() -> cam.zoom);
		send(101, null);
		assertEquals(2, gl(gs::getState));
		tap(gs, loco);
		assertEquals(3, gl(gs::getState));
		// A negative scroll zooms in below the fitted zoom.
		GameHarness.run(() -> Gdx.input.getInputProcessor().scrolled(0, -10));
		assertTrue(gl(() -> cam.zoom) < fit, "wheel zoom");
		GameHarness.frames(60);
		// After 60 frames the camera centre has moved past x 550 and y 450, following engine 25.
		assertTrue(gl(() -> cam.position.x > 550 && cam.position.y > 450), "the camera follows the train");
		send(25, null);
		// Messages 25 and 100 return the state to 0 with the camera back at the map centre x and
		// the fitted zoom.
		send(100, null);
		assertEquals(0, gl(gs::getState));
		assertEquals(512, gl(() -> cam.position.x), 0.01);
		assertEquals(fit, gl(() -> cam.zoom), 0.001);
		// A large outward scroll stays at the fitted zoom.
		GameHarness.run(() -> Gdx.input.getInputProcessor().scrolled(0, 40));
		assertEquals(fit, gl(() -> cam.zoom), 0.001, "zoom stays clamped to the whole map");
	}

	@Test
	void backLeavesToTheMenuOrToTheEditorWhenStartedFromIt() throws Exception {
		// With the "%%%_" prefix the screen stays a GameScreen after message 102, and back (9)
		// goes to the editor; a plain open sends back to the menu.
		open("%%%_play8");
		send(102, null);
		GameHarness.frames(2);
		assertTrue(gl(() -> GameHarness.game().getScreen()) instanceof GameScreen);
		send(9, null);
		GameHarness.frames(2);
		assertTrue(gl(() -> GameHarness.game().getScreen()) instanceof MapEditor);
		open("play8");
		send(9, null);
		GameHarness.frames(2);
		assertTrue(gl(() -> GameHarness.game().getScreen()) instanceof MenuScreen);
	}
}
