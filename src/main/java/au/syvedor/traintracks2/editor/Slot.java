/*
 * Holds a tag, index and scale; reset clears all three to empty values.
 */
package au.syvedor.traintracks2.editor;

public class Slot {
	public String tag;
	public int index;
	public float scale;
	
	public Slot(int index, float scale) {
		this.index = index;
		this.scale = scale;
	}

	public void reset() {
		this.tag = "";
		this.index = -1;
		this.scale = 0;
	}
}
