package au.syvedor.traintracks2.editor;

import static org.junit.jupiter.api.Assertions.*;

import au.syvedor.traintracks2.GameHarness;
import org.junit.jupiter.api.Test;

class HarnessSmokeTest {
	@Test
	void startReachesTheMenu() throws Exception {
		GameHarness.game();
		long end = System.currentTimeMillis() + 20000;
		while (!(GameHarness.onGl(() -> GameHarness.game().getScreen()) instanceof MenuScreen) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(GameHarness.onGl(() -> GameHarness.game().getScreen()) instanceof MenuScreen);
	}
}
