/*
 * Checks traversers and turntables on tables.tmx and turn.tmx. A tap on a pit moves its deck, and
 * the test polls the deck's y or rotation and checks that the locomotive on it moved by the same
 * amount. Refusals are checked through message 26 with its reason text and a deck that has not
 * moved. Locomotives are found by type id, and decks and pits by piece id through Play.piece.
 */
package au.syvedor.traintracks2.track2;

import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.GameHarness.Heard;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.entities.Locomotive;
import com.badlogic.gdx.scenes.scene2d.Actor;
import org.junit.jupiter.api.Test;

/**
 * tables.tmx: traverser pits 1 (train 20 on its deck 1001) and 2 (train 21+24 half on deck 1007);
 * turntable pits 3 (at 0, train 22 on deck 1013) and 4 (at 90, train 23 on deck 1015).
 */
class TablesTest {

	/**
	 * Unlike Play.loco, this returns null rather than throwing when no locomotive has the type id.
	 */
	static Locomotive loco(GameScreen gs, int id) {
		return GameHarness.onGl(() -> {
			for (Actor a : gs.getActors()) {
				if (a instanceof Locomotive && ((Locomotive) a).getTypeId() == id) return (Locomotive) a;
			}
			return null;
		});
	}

	@Test
	void traverserSlidesItsTrainAndRefusesOneHalfOn() throws Exception {
		GameScreen gs = Play.open("tables");
		TrackPiece deck = Play.piece(gs, 1001), deck2 = Play.piece(gs, 1007);
		Locomotive lo = loco(gs, 20);
		try (Heard heard = new Heard(22, 26)) {
			GameHarness.tap(gs, Play.piece(gs, 1), 240, 200);
			// The comparison with 128 is exact, so the deck has to finish exactly on the stop.
			assertTrue(GameHarness.until(() -> deck.getY() == 128), "the deck slides to the upper stop");
			// The locomotive's y of 158 is the deck's 128 plus 30, the offset it keeps while on
			// the deck.
			assertEquals(158, GameHarness.onGl(lo::getY), 0.5f, "with its train");
			assertEquals(2, heard.got.size());
			heard.got.clear();
			GameHarness.tap(gs, Play.piece(gs, 2), 240, 200);
			GameHarness.frames(5);
			// The refusal arrives as 22 followed by 26 with its reason, and deck 1007 stays at y
			// 384.
			assertEquals("[22, 26 Rollingstock must be fully on traverser and not coupled to any other rollingstock]", heard.got.toString());
			assertEquals(384f, (float) GameHarness.onGl(deck2::getY));
		}
	}

	@Test
	void turntableTurnsItsTrain() throws Exception {
		GameScreen gs = Play.open("tables");
		TrackPiece deck = Play.piece(gs, 1013), deck90 = Play.piece(gs, 1015);
		Locomotive lo = loco(gs, 22), lo90 = loco(gs, 23);
		GameHarness.tap(gs, Play.piece(gs, 3), 100, 180);
		assertTrue(GameHarness.until(() -> deck.getRotation() == 180));
		// Math.abs accepts either direction of the turn.
		assertEquals(180, Math.abs(GameHarness.onGl(lo::getRotation)), "the train turned with it");
		// at 90 every turn carries the train round too, the third as well (the rotation folds back)
		for (int turn = 1; turn <= 3; turn++) {
			float before = GameHarness.onGl(deck90::getRotation), loBefore = GameHarness.onGl(lo90::getRotation);
			GameHarness.tap(gs, Play.piece(gs, 4), 40, 40);
			assertTrue(GameHarness.until(() -> deck90.getRotation() % 360 == (before + 180) % 360), "turn " + turn);
			// Two frames let the locomotive's rotation catch up with the deck.
			GameHarness.frames(2);
			assertEquals(180, Math.abs(GameHarness.onGl(lo90::getRotation) - loBefore), "train on turn " + turn);
		}
	}

	/** turn.tmx: turntable pit 3 (deck 1003) with engine 22 on its deck coupled to wagon 24 on the straight beyond. */
	@Test
	void turntableRefusesATrainCoupledOffItsDeck() throws Exception {
		GameScreen gs = Play.open("turn");
		TrackPiece deck = Play.piece(gs, 1003);
		try (Heard heard = new Heard(22, 26)) {
			GameHarness.tap(gs, Play.piece(gs, 3), 100, 180);
			GameHarness.frames(5);
			// Here 26 comes before 22, the reverse of the traverser order, and the deck stays at
			// rotation 0.
			assertEquals("[26 Rollingstock must be fully on the turntable and not coupled to any other rollingstock, 22]", heard.got.toString());
			assertEquals(0f, (float) GameHarness.onGl(deck::getRotation));
		}
	}
}
