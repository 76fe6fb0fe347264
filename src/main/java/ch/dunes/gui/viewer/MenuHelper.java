/*
 * Turns an array of entries into menu components, one for one and in the same order.
 */
package ch.dunes.gui.viewer;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * Builds menu items from a list of actions, where "sep" stands for a separator.
 */
public class MenuHelper {

	public static JComponent[] createMenuItems(Object[] entries) {
		JComponent[] items = new JComponent[entries.length];
		for (int i = 0; i < entries.length; i++) {
			// Any entry that is not an Action, whatever its value, becomes a separator.
			items[i] = entries[i] instanceof Action ? new JMenuItem((Action) entries[i]) : new JSeparator();
		}
		return items;
	}
}
