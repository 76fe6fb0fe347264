/*
 * Holds the client's process-wide state, reachable through a static default instance that each new
 * Application replaces. Preferences live in a per-user node named at construction. The typed
 * getters return fixed defaults (null, false, 0) for missing keys, and rectangles are stored as
 * one comma-separated string.
 */
package ch.dunes.gui.application;

import java.awt.Rectangle;
import java.util.prefs.Preferences;

import ch.dunes.util.Localizator;

/**
 * The running client: its version, its preferences (kept between runs in the user's preferences
 * store), its bundle and the frame that has the focus.
 */
public class Application {
	private static Application defaultApplication;

	private final String versionString;
	private final Preferences preferences;
	/**
	 * Reads the same bundle path that ApplicationFrame uses.
	 */
	private final Localizator localizator = new Localizator(Application.class.getClassLoader(),
			"ch/dunes/vso/app/resources/VSO");
	private ApplicationFrame focusFrame;

	/**
	 * Becomes the default application; preferences are kept under the node name.
	 */
	public Application(String preferencesNode, String versionString) {
		this.versionString = versionString;
		this.preferences = Preferences.userRoot().node(preferencesNode);
		// The last instance built becomes the default; until one is built, getDefaultApplication
		// returns null.
		defaultApplication = this;
	}

	public static Application getDefaultApplication() {
		return defaultApplication;
	}

	public String getVersionString() {
		return versionString;
	}

	public Localizator getLocalizator() {
		return localizator;
	}

	public ApplicationFrame getFocusFrame() {
		return focusFrame;
	}

	public void setFocusFrame(ApplicationFrame frame) {
		focusFrame = frame;
	}

	public String getPreference(String key) {
		return preferences.get(key, null);
	}

	public void setPreference(String key, String value) {
		preferences.put(key, value);
	}

	public boolean getBooleanPreference(String key) {
		return preferences.getBoolean(key, false);
	}

	public int getIntegerPreference(String key) {
		return preferences.getInt(key, 0);
	}

	public void setIntegerPreference(String key, int value) {
		preferences.putInt(key, value);
	}

	/**
	 * Null when the preference is unset.
	 */
	public Rectangle getRectanglePreference(String key) {
		String value = preferences.get(key, null);
		if (value == null) {
			return null;
		}
		// Expects the x,y,width,height form written by setRectanglePreferences: "10,20,800,600"
		// gives an 800x600 rectangle at (10,20). A value in any other form throws a runtime
		// exception.
		String[] parts = value.split(",");
		return new Rectangle(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
				Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
	}

	public void setRectanglePreferences(String key, Rectangle r) {
		preferences.put(key, r.x + "," + r.y + "," + r.width + "," + r.height);
	}
}
