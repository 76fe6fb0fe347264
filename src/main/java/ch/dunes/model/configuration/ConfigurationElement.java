/*
 * A configuration element that adds itself to its category's element list when built, so the
 * category's children stay in step. Its path is read from the category chain.
 */
package ch.dunes.model.configuration;

import ch.dunes.model.dunes.DunesCategory;
import ch.dunes.model.dunes.DunesObject;

/**
 * A configuration element of a category. A new element adds itself to its category.
 */
public class ConfigurationElement extends DunesObject {

	private static final long serialVersionUID = 1L;

	private final ConfigurationElementCategory category;

	public ConfigurationElement(String id, String name, ConfigurationElementCategory category) {
		super(id, name);
		this.category = category;
		if (category != null) {
			// The list allows duplicates, so building the same element twice puts it in the list
			// twice.
			category.getConfigurationElements().add(this);
		}
	}

	public ConfigurationElementCategory getConfigurationElementCategory() {
		return category;
	}

	public String getCategoryPath() {
		return DunesCategory.pathOf(category);
	}
}
