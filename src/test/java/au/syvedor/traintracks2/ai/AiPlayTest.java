/*
 * End-to-end play-screen tests on the AiLoop and AiSlots maps. Each test opens a map through
 * PlayMaps, then drives it with taps and frames from GameHarness. It checks results by reading
 * private fields such as aiController, cameraController and the platform queues. Train runs are
 * bounded by frame counts and waits by wall-clock limits, so a stuck AI fails an assertion instead
 * of hanging. The before and after hooks rewrite the shared tt2_properties preferences, so every
 * test starts and ends with the same people rate.
 */
package au.syvedor.traintracks2.ai;

import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.piece2.SpawnerPiece;
import au.syvedor.traintracks2.sprites.ClickableAnimation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** AI trains, passengers and event markers on the play screen (map AiLoop: an oval, lo4, two pl5, an "aslow"). */
class AiPlayTest {

	/**
	 * Sets the rate before each test and flushes it, so the value is already stored before
	 * PlayMaps opens the map; restore writes 2.5 back for later tests and runs.
	 */
	@BeforeEach
	void fastPeople() throws Exception {
		GameHarness.run(() -> Gdx.app.getPreferences("tt2_properties").putFloat("ai_people_rate", 0.01f).flush());
	}

	@AfterEach
	void restore() {
		GameHarness.run(() -> Gdx.app.getPreferences("tt2_properties").putFloat("ai_people_rate", 2.5f).flush());
	}

	/**
	 * The eye button is tapped at screen point (1280 - 110 + 32, 65 - 32) = (1202, 33), the same
	 * point the long press and WorldPlayTest use; the two frames let the tap take effect before
	 * the caller asserts on the state.
	 */
	private static void tapEye() {
		GameHarness.tapScreen(1280 - 110 + 32, 65 - 32);
		GameHarness.frames(2);
	}

	/**
	 * Returns the platforms in stage actor order; AiSlots has one, so get(0) in the slot test is
	 * its only platform.
	 */
	private static List<SpawnerPiece> platforms(GameScreen gs) {
		List<SpawnerPiece> l = new ArrayList<>();
		for (Actor a : gs.getActors()) if (a instanceof SpawnerPiece) l.add((SpawnerPiece) a);
		return l;
	}

	/** Runs frames until the AI stops the train for its platform (GS sets lookAhead 1 then). */
	private static void runToStop(Locomotive lo, List<Float> speeds) {
		// The first loop waits out a stop the train may still be in, so a second call does not
		// return at once at the platform it just served; each loop is capped at 3000 frames.
		for (int i = 0; i < 3000 && lo.lookAhead == 1; i++) GameHarness.frames(1);
		// Only frames between the two stops are sampled, so the speeds list holds the approach to
		// the next platform and nothing from the dwell before it.
		for (int i = 0; i < 3000 && lo.lookAhead != 1; i++) {
			GameHarness.frames(1);
			speeds.add(lo.getSpeed());
		}
		assertEquals(1, lo.lookAhead, "the AI train stops at a platform");
		assertEquals(0f, lo.getSpeed());
	}

	/** The walkers of a stopped train: slot start, walk target. Each heads for the nearer door. */
	private static List<TrainDispatch> checkWalkers(GameScreen gs, Locomotive lo) throws Exception {
		List<TrainDispatch> sent = new ArrayList<>();
		// Copies the door positions once, so every walker is measured against the same snapshot,
		// and the vector arithmetic below cannot change the locomotive's own vectors.
		Vector2 l = lo.getLeftPosition().cpy(), r = lo.getRightPosition().cpy();
		for (SpawnerPiece sp : platforms(gs)) {
			Array<TrainDispatch> q = GameHarness.field(sp, "queue");
			for (TrainDispatch d : q) {
				if (!d.busy) continue;
				MoveToAction m = null;
				// A walker's target carries a SequenceAction whose first action is the
				// MoveToAction to the door; the last such sequence found is the one checked.
				for (Action a : d.target.getActions())
					if (a instanceof SequenceAction) m = (MoveToAction) ((SequenceAction) a).getActions().get(0);
				Vector2 t = new Vector2(m.getX(), m.getY());
				// A target within 21 units of either door counts as that door, which leaves room
				// for a small offset from the exact door point.
				boolean atLeft = t.dst(l) <= 21;
				assertTrue(atLeft || t.dst(r) <= 21, "a walker heads for a door of the car");
				// The mirror of the target at the other door, keeping the same offset: with l
				// (0,0), r (40,0) and target (5,0) at the left door, other = r - (t - l) = (35,0),
				// and the walker's start must be no farther from t than from that point.
				Vector2 other = atLeft ? r.cpy().sub(t.cpy().sub(l)) : l.cpy().add(r.cpy().sub(t));
				assertTrue(t.dst(d.x, d.y) <= other.dst(d.x, d.y) + 0.01f,
						"walker from " + d.x + "," + d.y + " goes to the nearer door " + t + " not " + other);
				sent.add(d);
			}
		}
		return sent;
	}

	@Test
	void aiTrainObeysActionStopsAtPlatformsAndPeopleBoard() throws Exception {
		GameScreen gs = PlayMaps.open("AiLoop");
		AiController ai = GameHarness.field(gs, "aiController");
		Locomotive lo = PlayMaps.loco(gs);
		// The eye, then the locomotive: the train goes to the AI (116, 20).
		tapEye();
		assertEquals(5, gs.getState());
		// Taps the middle of the locomotive in world coordinates, which is how the selection
		// started by the eye picks a train.
		GameHarness.tapWorld(gs, lo.getX() + lo.getWidth() / 2, lo.getY() + lo.getHeight() / 2);
		GameHarness.frames(2);
		assertTrue(ai.hasAssignment(lo.getTypeId()));
		assertEquals(0, gs.getState());

		// Full speed (lo4.speed 5), then halved by the "aslow" marker before the first platform.
		List<Float> speeds = new ArrayList<>();
		runToStop(lo, speeds);
		// The list must hold both 5 and its half, 2.5, so the marker is shown to halve the speed
		// rather than just end at some lower speed.
		assertTrue(speeds.contains(5f) && speeds.contains(2.5f), "aslow halves the AI speed: " + speeds);
		assertEquals(30f, lo.getY(), 1f, "stopped beside the bottom platform");
		// Runs on the GL thread because the walkers' actions and queues are updated there.
		List<TrainDispatch> sent = GameHarness.onGl(() -> checkWalkers(gs, lo));
		assertFalse(sent.isEmpty(), "waiting people walk to the stopped train");
		// They reach the door and board: the slot is freed (ResetAction) after the 2 s walk.
		TrainDispatch d = sent.get(0);
		// Waits by wall-clock time rather than by a frame count, because boarding is expected
		// after a walk measured in seconds; 5 s allows for the 2 s walk.
		long end = System.currentTimeMillis() + 5000;
		while (d.busy && System.currentTimeMillis() < end) GameHarness.frames(1);
		assertFalse(d.busy, "the walker boards");

		// After the dwell the train moves on, up the left side, to the vertical platform.
		speeds.clear();
		runToStop(lo, speeds);
		// The middle sample of the run between the stops must be moving, which shows the train
		// left the first platform and did not just report a second stop in place.
		assertTrue(speeds.get(speeds.size() / 2) > 0, "the train left the platform after its dwell");
		// A rotation of 90 or 270 degrees, reduced modulo 180, gives 90 and means the train stands
		// on a vertical side of the oval.
		assertEquals(90f, Math.abs(lo.getRotation()) % 180, 1f, "stopped on the vertical side");
		assertFalse(GameHarness.onGl(() -> checkWalkers(gs, lo)).isEmpty());
	}

	@Test
	void holdingTheEyeHandsAllTrainsOverAndATapCancels() throws Exception {
		GameScreen gs = PlayMaps.open("AiLoop");
		AiController ai = GameHarness.field(gs, "aiController");
		Locomotive lo = PlayMaps.loco(gs);
		// Sends the raw touchDown and touchUp to the eye point, with about 1.3 s of frames in
		// between, so the hold is long enough to count as a long press rather than a tap.
		GameHarness.run(() -> Gdx.input.getInputProcessor().touchDown(1202, 33, 0, 0));
		long end = System.currentTimeMillis() + 1300;
		while (System.currentTimeMillis() < end) GameHarness.frames(1);
		GameHarness.run(() -> Gdx.input.getInputProcessor().touchUp(1202, 33, 0, 0));
		assertTrue(ai.hasAssignment(lo.getTypeId()), "117 hands every train to the AI");
		assertEquals(0, gs.getState());
		// The first tap opens the eye selection and the second tap on the eye closes it again.
		tapEye();
		tapEye();
		assertEquals(0, gs.getState(), "a second tap cancels the selection (118)");
		tapEye();
		GameHarness.tapWorld(gs, lo.getX() + lo.getWidth() / 2, lo.getY() + lo.getHeight() / 2);
		GameHarness.frames(2);
		assertFalse(ai.hasAssignment(lo.getTypeId()), "a tap on an AI train takes it back");
	}

	@Test
	void fullPlatformShowsMarkerPinnedToEdgeAndItsTapPansCamera() throws Exception {
		GameScreen gs = PlayMaps.open("AiLoop");
		AiEventOverlay overlay = GameHarness.field(gs, "cameraController");
		HashMap<Integer, ClickableAnimation> agents = GameHarness.field(overlay, "agents");
		long end = System.currentTimeMillis() + 10000;
		while (agents.size() < 2 && System.currentTimeMillis() < end) GameHarness.frames(1);
		// Polls for up to 10 s until the overlay has markers for both platform groups.
		assertEquals(2, agents.size(), "both platform groups fill up and report (200)");

		OrthographicCamera cam = (OrthographicCamera) gs.getCamera();
		GameHarness.run(() -> {
			cam.zoom = 0.5f;
			cam.position.set(448, 440, 0);
			cam.update();
			gs.updateFling();
		});
		// At zoom 0.5 the view is half of 1280 by 800, so 640 by 400 around (448, 440): x runs
		// from 128 to 768 and y from 240 to 640.
		float left = 448 - 320, bottom = 440 - 200;
		ClickableAnimation m = agents.values().iterator().next();
		// The event's own position lies outside the view, which is the case where its marker is
		// drawn at the view's edge.
		assertFalse(overlay.isOnScreen(new com.badlogic.gdx.math.Vector3(m.getPosX(), m.getPosY(), 0)));
		float x = m.getX(), y = m.getY();
		assertTrue(x >= left - 1 && x <= 768 && y >= bottom - 1 && y <= 640, "pinned inside the view: " + x + "," + y);
		// The marker lies within 6 units of the left or bottom edge of the view, or its x is at
		// least 719, near the right edge at 768.
		assertTrue(Math.min(x - left, y - bottom) <= 6 || Math.max(x, y - 592) >= 720 - 1, "pinned on an edge: " + x + "," + y);

		// Taps 12 screen pixels into the marker: at zoom 0.5 that is 6 world units from its
		// corner.
		GameHarness.tapWorld(gs, x + 12 * cam.zoom, y + 12 * cam.zoom);
		assertEquals(6, gs.getState(), "the tap (202) starts a camera pan");
		for (int i = 0; i < 300 && gs.getState() == 6; i++) GameHarness.frames(1);
		assertEquals(0, gs.getState());
		// The camera must end more than 50 units closer to the event than the start point (448,
		// 440) was.
		assertTrue(cam.position.dst(m.getPosX(), m.getPosY(), 0) < new Vector2(448, 440).dst(m.getPosX(), m.getPosY()) - 50,
				"the camera moved towards the event");
	}

	@Test
	void slotIsGivenBackWhenNoPedestrianIsFree() throws Exception {
		// One pl1: 20 slots, 2 pedestrians.
		GameScreen gs = PlayMaps.open("AiSlots");
		SpawnerPiece sp = platforms(gs).get(0);
		// Runs 1.5 s of frames, enough for the platform to try to fill its 20 slots with only two
		// pedestrians.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) GameHarness.frames(1);
		assertEquals(2, sp.getActiveCount());
		HashMap<?, ?> agents = GameHarness.field(GameHarness.field(gs, "cameraController"), "agents");
		assertTrue(agents.isEmpty(), "no phantom passengers make the platform ready");
	}
}
