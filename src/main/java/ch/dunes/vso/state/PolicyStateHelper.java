/*
 * Returns one icon, loaded once at class initialization, for every policy whatever its content.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.dunes.Policy;

import javax.swing.Icon;

/**
 * The icon of a policy; the model keeps no state for these, so it is the same for all.
 */
public class PolicyStateHelper {

	private static final Icon icon = UIUtils.getIconImage(UIUtils.class, "/ch/dunes/gui/graphics/icons/Policy16x.png");

	/**
	 * Neither argument is read, so a null policy is accepted and withState changes nothing.
	 */
	public static Icon getPolicyIcon(Policy object, boolean withState) {
		return icon;
	}
}
