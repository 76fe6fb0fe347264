/*
 * Returns one icon, loaded once at class initialization, for every task whatever its content.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.task.Task;

import javax.swing.Icon;

/**
 * The icon of a scheduled task; the model keeps no state for these, so it is the same for all.
 */
public class TaskStateHelper {

	private static final Icon icon = UIUtils.getIconImage(UIUtils.class, "/ch/dunes/gui/graphics/icons/Task16x.png");

	/**
	 * The task argument is never read, so null gives the same icon.
	 */
	public static Icon getTaskIcon(Task object) {
		return icon;
	}
}
