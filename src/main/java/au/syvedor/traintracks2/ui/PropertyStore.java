package au.syvedor.traintracks2.ui;

/**
 * Platform services supplied by the host (Android): clipboard, toasts and banner visibility.
 */
public interface PropertyStore {
	String getName();
	void onClose();
	void reset();
	boolean isEnabled();
	void setValue(String key, int x);
	boolean hasKey(String id);
}
