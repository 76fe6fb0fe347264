/*
 * Returns one icon, loaded once at class initialization, for every script module whatever its
 * content.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.dunes.ScriptModule;

import javax.swing.Icon;

/**
 * The icon of an action; the model keeps no state for these, so it is the same for all.
 */
public class ScriptModuleStateHelper {

	private static final Icon icon = UIUtils.getIconImage(UIUtils.class, "/ch/dunes/gui/graphics/icons/action_vco5.1_small.png");

	/**
	 * Neither argument is read, so a null module is accepted and withState changes nothing.
	 */
	public static Icon getIcon(ScriptModule object, boolean withState) {
		return icon;
	}
}
