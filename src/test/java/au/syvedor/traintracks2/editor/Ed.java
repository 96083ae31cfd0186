/*
 * Static helper that drives the map editor the way a user does, keeping the editor under test in
 * ed. open must be called first, because every other method reads ed or its HUD. Palette and HUD
 * clicks call ClickListener.clicked directly on the button's actor. Touches are projected from
 * world to screen coordinates and fed to the current InputProcessor. Dialog answers fire
 * ChangeEvents. Work that touches the scene goes through GameHarness.run or onGl, and most actions
 * end with frames so the editor processes them before a test asserts.
 */
package au.syvedor.traintracks2.editor;

import static au.syvedor.traintracks2.GameHarness.field;

import au.syvedor.traintracks2.GameHarness;
import au.syvedor.traintracks2.ui.ScreenType;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener.ChangeEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.Collection;

/** Drives the editor as a user does: HUD messages and palette clicks, touches through the input chain. */
final class Ed {
	/**
	 * Set by open and shared by every helper and test until the next open replaces it.
	 */
	static MapEditor ed;

	/** Opens the editor from the menu (which copies the tileset) and closes the build tips. */
	static MapEditor open(String map) {
		// The menu is opened before the BUILD screen; three frames then let the editor lay out
		// before the tips dialog is checked.
		GameHarness.open(ScreenType.MENU);
		ed = (MapEditor) GameHarness.open(ScreenType.BUILD, map);
		GameHarness.frames(3);
		if (GameHarness.onGl(() -> dialog() != null)) reply("Close");
		return ed;
	}

	static MapEditorScreen hud() { return (MapEditorScreen) field(ed, "overlay"); }

	static int n(String list) {
		// Handles both java.util collections and libGDX Arrays, since a gdx Array is not a
		// Collection; the field is read on the GL thread.
		Object l = GameHarness.onGl(() -> field(ed, list));
		return l instanceof Collection ? ((Collection<?>) l).size() : ((com.badlogic.gdx.utils.Array<?>) l).size;
	}

	@SuppressWarnings("unchecked")
	static <T> T at(String list, int i) {
		// Reads the field without onGl, unlike n; the unchecked cast means a wrong T shows up as a
		// ClassCastException at the caller's assignment.
		Object l = field(ed, list);
		return (T) (l instanceof java.util.List ? ((java.util.List<?>) l).get(i) : ((com.badlogic.gdx.utils.Array<?>) l).get(i));
	}

	static void send(int msg, Object info) {
		GameHarness.run(() -> MessageManager.getInstance().dispatchMessage(msg, info));
		// One frame after the dispatch lets the editor act on the message before the caller
		// asserts.
		GameHarness.frames(1);
	}

	/** Clicks cell i of a side-panel tool (trackTool, roadTool, trainTool, ...) as its ClickListener gets it. */
	static void pick(String tool, int i) {
		GameHarness.run(() -> {
			Table t = (Table) field(field(hud(), tool), "table");
			Actor b = ((Cell<?>) t.getCells().get(i)).getActor();
			if (b == null) throw new IllegalStateException(tool + " cell " + i + " of " + t.getCells().size + " empty");
			InputEvent e = new InputEvent();
			e.setTarget(b);
			// Only ClickListeners are called, with local point (0,0), so the click skips hit
			// testing and any other listeners on the cell.
			for (EventListener l : b.getListeners()) if (l instanceof ClickListener) ((ClickListener) l).clicked(e, 0, 0);
		});
	}

	/** Clicks the cells of a tool until the editor's command is want ("tag" or "tag:scale"). */
	static void choose(String tool, String want) {
		for (int i = 0; i < cells(tool); i++) {
			pick(tool, i);
			Slot c = (Slot) field(ed, "command");
			// Matches either the plain tag or the tag with its scale truncated to an int, so
			// "rd64:0" matches tag rd64 at scale 0. Every cell picked on the way also changes the
			// command.
			if (want.equals(c.tag) || want.equals(c.tag + ":" + (int) c.scale)) return;
		}
		throw new IllegalArgumentException(tool + " offers no " + want);
	}

	/** Clicks HUD button i (0 zoom .. 11 back) as a click reaches its listeners. */
	static void hudClick(int i) {
		GameHarness.run(() -> {
			Actor b = ((Actor[]) field(hud(), "hudButtons"))[i];
			InputEvent e = new InputEvent();
			e.setTarget(b);
			for (EventListener l : b.getListeners()) if (l instanceof ClickListener) ((ClickListener) l).clicked(e, 0, 0);
		});
		GameHarness.frames(1);
	}

	static int cells(String tool) {
		return GameHarness.onGl(() -> ((Table) field(field(hud(), tool), "table")).getCells().size);
	}

	private static int[] screen(float wx, float wy) {
		Vector3 v = ed.getCamera().project(new Vector3(wx, wy, 0));
		// project gives y measured up from the bottom, while touch events count down from the top,
		// so y is flipped: with a height of 800, a projected y of 100 becomes 700.
		return new int[] {Math.round(v.x), Gdx.graphics.getHeight() - Math.round(v.y)};
	}

	static void down(float wx, float wy) {
		int[] s = screen(wx, wy);
		// Not wrapped in run, so callers call it on the GL thread, as touch and the long-press
		// test do.
		Gdx.input.getInputProcessor().touchDown(s[0], s[1], 0, 0);
	}

	/** Touches down at the first world point, drags through the rest and lifts at the last. */
	static void touch(float... xy) {
		GameHarness.run(() -> down(xy[0], xy[1]));
		dragUp(xy);
	}

	/** Drags through the points after the first and lifts at the last (the touch is already down). */
	static void dragUp(float... xy) {
		GameHarness.run(() -> {
			InputProcessor ip = Gdx.input.getInputProcessor();
			// Starts from the first point, so a touch with a single point lifts where it went
			// down.
			int[] s = screen(xy[0], xy[1]);
			for (int i = 2; i < xy.length; i += 2) {
				s = screen(xy[i], xy[i + 1]);
				ip.touchDragged(s[0], s[1], 0);
			}
			ip.touchUp(s[0], s[1], 0, 0);
		});
		GameHarness.frames(1);
	}

	static Dialog dialog() {
		for (Actor a : hud().getActors()) if (a instanceof Dialog) return (Dialog) a;
		return null;
	}

	/** Presses the dialog button whose text contains label, as a click on it does. */
	static void answer(String label) {
		Dialog d = dialog();
		for (Actor a : d.getButtonTable().getChildren()) {
			if (a instanceof TextButton && ((TextButton) a).getText().toString().contains(label)) {
				// Fires a ChangeEvent on the first button whose text contains label, so a short
				// label such as "Yes" picks the first button that contains it.
				a.fire(new ChangeEvent());
				return;
			}
		}
		throw new IllegalArgumentException(label);
	}

	/** Answers the open dialog and waits until its fade-out has taken it off the HUD. */
	static void reply(String label) {
		GameHarness.run(() -> answer(label));
		// The dialog stays among the HUD actors while it fades out, so this waits until dialog()
		// returns null before the next step.
		GameHarness.until(() -> dialog() == null);
	}
}
