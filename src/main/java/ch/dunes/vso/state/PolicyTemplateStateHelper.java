package ch.dunes.vso.state;

import ch.dunes.model.dunes.PolicyTemplate;

import javax.swing.Icon;

/**
 * The icon of a policy template; the model keeps no state for these, so it is the same for all.
 */
public class PolicyTemplateStateHelper {

	private static final Icon icon = WorkflowStateHelper.icon("/ch/dunes/gui/graphics/icons/Policy-template16x.png");

	public static Icon getIcon(PolicyTemplate object, boolean withState) {
		return icon;
	}
}
