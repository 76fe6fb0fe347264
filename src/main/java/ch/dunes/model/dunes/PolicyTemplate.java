/*
 * A versioned policy template. Building one with a category adds it to that category's list, and
 * its path comes from that category.
 */
package ch.dunes.model.dunes;

/**
 * A policy template of a category. A new template adds itself to its category.
 */
public class PolicyTemplate extends PolicyGeneric implements IVersionable {

	private static final long serialVersionUID = 1L;

	private final PolicyTemplateCategory category;

	public PolicyTemplate(String id, String name, PolicyTemplateCategory category) {
		super(id, name);
		this.category = category;
		if (category != null) {
			category.getPolicyTemplates().add(this);
		}
	}

	public PolicyTemplateCategory getPolicyTemplateCategory() {
		return category;
	}

	public String getCategoryPath() {
		// Returns an empty string when the template has no category.
		return DunesCategory.pathOf(category);
	}
}
