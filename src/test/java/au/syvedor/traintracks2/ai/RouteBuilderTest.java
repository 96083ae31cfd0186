/*
 * Tests RouteBuilder on hand-made runway runs. Each test adds StandardTrack pieces to an Array,
 * then checks that buildSegments counts the runs. It then checks that drawEndpoints writes the
 * expected circuit of points into a PointHistory for a plane at a given place. Everything runs
 * inside GameHarness.run, on the GL thread, because the pieces load textures through GameManager.
 */
package au.syvedor.traintracks2.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.track.Roads;
import au.syvedor.traintracks2.track3.StandardTrack;
import au.syvedor.traintracks2.track3.TrackPiece;
import au.syvedor.traintracks2.trains.BasicTrain;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.PointHistory;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import org.junit.jupiter.api.Test;

/** Runway runs and the flight paths RouteBuilder plans over them. */
class RouteBuilderTest {

	/**
	 * Lays out n pieces with consecutive ids starting at id: an rwend at (x, y), then n - 2 rw64
	 * pieces every 64 units, then an rwend turned 180. The turned piece is placed by its far
	 * corner, (x + 64n, y + 64). For n = 6 at (128, 352), the run covers x 128..512 and y
	 * 352..416.
	 */
	static void run(Array<TrackPiece> list, GameScreen gs, int id, float x, float y, int n) {
		list.add(new StandardTrack(gs, id, x, y, GameManager.getInstance().getTexture("rwend"), "rwend", 0));
		for (int i = 1; i < n - 1; i++) {
			list.add(new StandardTrack(gs, id + i, x + 64 * i, y, GameManager.getInstance().getTexture("rw64"), "rw64", 0));
		}
		list.add(new StandardTrack(gs, id + n - 1, x + 64 * n, y + 64, GameManager.getInstance().getTexture("rwend"), "rwend", 180));
	}

	static void assertPoints(PointHistory p, float... xy) {
		// Checks the size first, so a route with the wrong number of points fails there and does
		// not run past the end of the xy pairs.
		assertEquals(xy.length / 2, p.size());
		for (int i = 0; i < p.size(); i++) {
			assertEquals(new Vector2(xy[2 * i], xy[2 * i + 1]), p.get(i), "point " + i);
		}
	}

	@Test
	void runsAndCircuits() throws Exception {
		GameScreen gs = Roads.open("runway");
		GameHarness.run(() -> {
			Array<TrackPiece> pieces = new Array<>();
			run(pieces, gs, 1, 128, 352, 6);
			RouteBuilder rb = new RouteBuilder();
			assertEquals(1, rb.buildSegments(pieces));
			// a plane on the west threshold, facing east, as the editor drops it
			BasicTrain plane = new BasicTrain(gs, 90, 128, 336, GameManager.getInstance().getTexture("pn0"), "pn0", 180);
			PointHistory p = new PointHistory();
			assertTrue(rb.drawEndpoints(p, plane));
			// out past the east end, 256 to the side, back past the west end, in to land (+32: tile centres)
			assertPoints(p, 608, 384, 608, 128, 64, 128, 64, 384, 512, 384);

			// a second runway away from the first: the plane hops over to it instead
			run(pieces, gs, 20, 128, 96, 3);
			rb = new RouteBuilder();
			assertEquals(2, rb.buildSegments(pieces));
			// The same PointHistory is reused; the expected three points show that the new route
			// replaces the old one instead of adding to it.
			assertTrue(rb.drawEndpoints(p, plane));
			assertPoints(p, 608, 384, 416, 128, 128, 128);

			// nowhere near a runway: no route
			BasicTrain lost = new BasicTrain(gs, 91, 600, 500, GameManager.getInstance().getTexture("pn0"), "pn0", 180);
			// Only the false result is checked here; what p holds after a failed plan is not
			// asserted.
			assertTrue(!rb.drawEndpoints(p, lost));
		});
	}

	@Test
	void verticalRunsCircleAlongTheirOwnAxis() throws Exception {
		GameScreen gs = Roads.open("runway");
		GameHarness.run(() -> {
			BasicTrain plane = new BasicTrain(gs, 90, 260, 140, GameManager.getInstance().getTexture("pn0"), "pn0", 0);
			PointHistory p = new PointHistory();
			// one piece at 90 (x 256..320, y 128..192): out past its top, across, back below it (+32: tile centres)
			Array<TrackPiece> pieces = new Array<>();
			pieces.add(new StandardTrack(gs, 1, 320, 128, GameManager.getInstance().getTexture("rw64"), "rw64", 90));
			RouteBuilder rb = new RouteBuilder();
			// A single turned piece already makes one segment, so a run needs no end pieces.
			assertEquals(1, rb.buildSegments(pieces));
			assertTrue(rb.drawEndpoints(p, plane));
			assertPoints(p, 288, 288, 544, 288, 544, 96, 288, 96, 288, 192);

			// three pieces (y 128..320): the return leg runs past the bottom end, not inside the run
			for (int i = 1; i < 3; i++) {
				pieces.add(new StandardTrack(gs, 1 + i, 320, 128 + 64 * i, GameManager.getInstance().getTexture("rw64"), "rw64", 90));
			}
			rb = new RouteBuilder();
			assertEquals(1, rb.buildSegments(pieces));
			assertTrue(rb.drawEndpoints(p, plane));
			assertPoints(p, 288, 416, 544, 416, 544, 96, 288, 96, 288, 320);
		});
	}
}
