/*
 * Opens a fixed 1280 by 800 LWJGL3 window and runs the game's AssetLoader in it, passing null
 * where an Android services bridge would go.
 */
package au.syvedor.traintracks2.desktop;

import au.syvedor.traintracks2.editor.AssetLoader;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/*
 * Desktop start: the game in a fixed window. ScreenConfig reads the window size once, at class
 * load, so the window cannot be resized. No Android services bridge on the desktop.
 */
public class DesktopLauncher {

	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Train layouts");
		config.setWindowedMode(1280, 800);
		config.setResizable(false);
		// The Lwjgl3Application constructor runs the game loop on this thread and returns only
		// after the window closes.
		new Lwjgl3Application(new AssetLoader(null), config);
	}
}
