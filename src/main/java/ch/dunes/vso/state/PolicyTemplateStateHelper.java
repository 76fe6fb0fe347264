/*
 * Returns one icon, loaded once at class initialization, for every policy template whatever its
 * content.
 */
package ch.dunes.vso.state;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.dunes.PolicyTemplate;

import javax.swing.Icon;

/**
 * The icon of a policy template; the model keeps no state for these, so it is the same for all.
 */
public class PolicyTemplateStateHelper {

	private static final Icon icon = UIUtils.getIconImage(UIUtils.class, "/ch/dunes/gui/graphics/icons/Policy-template16x.png");

	/**
	 * Neither argument is read, so a null template is accepted and withState changes nothing.
	 */
	public static Icon getIcon(PolicyTemplate object, boolean withState) {
		return icon;
	}
}
