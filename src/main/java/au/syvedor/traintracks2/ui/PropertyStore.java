package au.syvedor.traintracks2.ui;

/**
 * A named store of int values addressed by string keys.
 */
public interface PropertyStore {
	String getName();
	void onClose();
	void reset();
	boolean isEnabled();
	void setValue(String key, int x);
	boolean hasKey(String id);
}
