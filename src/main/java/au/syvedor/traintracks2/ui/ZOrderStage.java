package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.viewport.Viewport;

/** Stage whose root children can be sorted by their Z index
 * with {@link ZOrderStage#sortChildren()}.
 */
public class ZOrderStage extends Stage {

	public ZOrderStage(Viewport viewport) {
		super(viewport);
	}
	
	/** Bubble sorts the root's children by ascending Z index. */
	public void sortChildren() {
		SnapshotArray<Actor> children = getRoot().getChildren();
		// Passes repeat until one makes no swap. Equal Z indexes are never swapped, so their order
		// is kept. This sorts the root's live child array in place.
		for (boolean last_unordered = true; last_unordered;){
			last_unordered = false;
			for (int i = 0; i < children.size-1; i++) {
				if(children.get(i).getZIndex() > children.get(i+1).getZIndex() ){
					children.swap(i, i + 1);
					last_unordered = true;
				}
			}
		}
	}

}
