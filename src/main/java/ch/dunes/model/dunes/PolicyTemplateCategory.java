/*
 * A typed view of DunesCategory for policy templates. Both getters hand out the base class's live
 * lists, not copies.
 */
package ch.dunes.model.dunes;

import java.util.List;

/**
 * A folder of policy templates.
 */
public class PolicyTemplateCategory extends DunesCategory<PolicyTemplateCategory, PolicyTemplate> {

	private static final long serialVersionUID = 1L;

	public PolicyTemplateCategory(String id, String name, PolicyTemplateCategory parent) {
		// A null parent makes this a root category.
		super(id, name, parent);
	}

	public List<PolicyTemplateCategory> getPolicyTemplateCategorys() {
		return categories();
	}

	public List<PolicyTemplate> getPolicyTemplates() {
		return elements();
	}
}
