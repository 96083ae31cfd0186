/*
 * Opens the test maps under ai/ on the play screen and finds the locomotive in a stage, which the
 * ai tests use for their setup.
 */
package au.syvedor.traintracks2.ai;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.editor.GameScreen;
import au.syvedor.traintracks2.entities.Locomotive;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;

/** Opens the small test maps of src/test/resources/ai on the play screen (auto play: no tips). */
final class PlayMaps {

	private PlayMaps() {}

	static GameScreen open(String name) {
		GameScreen gs = GameHarness.openMap("ai/" + name + ".tmx", name, "@" + name);
		// Three frames let the new screen lay out before a test taps it.
		GameHarness.frames(3);
		return gs;
	}

	static Locomotive loco(Stage stage) {
		// Returns the first locomotive in actor order, or null when the map has none.
		for (Actor a : stage.getActors()) if (a instanceof Locomotive) return (Locomotive) a;
		return null;
	}
}
