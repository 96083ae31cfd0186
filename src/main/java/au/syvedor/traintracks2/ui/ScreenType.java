/*
 * Maps each screen kind to a factory that builds a fresh screen for GameManager.switchScreen. Only
 * PLAY and BUILD read args, and they take args[0] as a String.
 */
package au.syvedor.traintracks2.ui;

import au.syvedor.traintracks2.editor.MapEditor;
import au.syvedor.traintracks2.editor.SplashScreen;
import au.syvedor.traintracks2.editor.SplashScreen2;

public enum ScreenType {
	POPPY_GAMES() {
		public GameScreen createScreen(Object... args) {
			return new SplashScreen();
		}
	},
	SPLASH() {
		public GameScreen createScreen(Object... args) {
			return new SplashScreen2();
		}
	},
	MENU() {
		public GameScreen createScreen(Object... args) {
			return new au.syvedor.traintracks2.editor.MenuScreen();
		}
	},
	PLAY() {
		public GameScreen createScreen(Object... args) {
			// args[0] must be a String; with no args this throws ArrayIndexOutOfBoundsException.
			return new au.syvedor.traintracks2.editor.GameScreen((String) args[0]);
		}
	},
	BUILD() {
		public GameScreen createScreen(Object... args) {
			return new MapEditor((String) args[0]);
		}
	};

	public abstract GameScreen createScreen(Object... args);
}
