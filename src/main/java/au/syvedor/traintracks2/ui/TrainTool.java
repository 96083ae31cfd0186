/*
 * Builds the train palette by asking the texture lookup for consecutively numbered icons, so a new
 * locomotive or wagon needs only a new icon. Each click's code goes out on message 11 after the
 * base class has handled it.
 */
package au.syvedor.traintracks2.ui;

import au.syvedor.traintracks2.editor.MapEditorScreen;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;

/**
 * Train tab: a two-column, scrollable grid of locomotives ("loN") and wagons ("rsN"). A click sends
 * the bare piece code as message 11, and the next touch puts that piece on a track.
 */
public class TrainTool extends ToolbarPanel {

	public TrainTool(MapEditorScreen screen) {
		super(screen);
	}

	@Override
	public void onAction(String code) {
		super.onAction(code);
		MessageManager.getInstance().dispatchMessage(11, code);
	}

	/**
	 * Each family is probed from 0 (icons "lo0_Off", "rs0_Off", ...) and stops at the first
	 * missing icon.
	 */
	public ScrollPane buildPane() {
		TextureRegion region, selector = getTexture("selector");
		int index = 0;
		// Locomotives come first. A gap in the numbering drops everything after it: with lo0, lo1
		// and lo3 present, only two locomotives show.
		while ((region = getTexture("lo" + index + "_Off")) != null) {
			addButton(region, selector, "lo" + index);
			++index;
		}
		index = 0;
		while ((region = getTexture("rs" + index + "_Off")) != null) {
			// Unlike the other tabs, this action has no colon part.
			addButton(region, selector, "rs" + index);
			++index;
		}

		return scrollPane();
	}
}
