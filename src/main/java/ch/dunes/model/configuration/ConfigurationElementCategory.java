/*
 * A typed view of DunesCategory. Both getters return the live base lists, so adding to them
 * changes the category itself.
 */
package ch.dunes.model.configuration;

import ch.dunes.model.dunes.DunesCategory;

import java.util.List;

/**
 * A folder of configuration elements.
 */
public class ConfigurationElementCategory extends DunesCategory<ConfigurationElementCategory, ConfigurationElement> {

	private static final long serialVersionUID = 1L;

	public ConfigurationElementCategory(String id, String name, ConfigurationElementCategory parent) {
		// If the parent is not null, this category is added to the parent's sub-category list.
		super(id, name, parent);
	}

	public List<ConfigurationElementCategory> getConfigurationElementCategorys() {
		return categories();
	}

	public List<ConfigurationElement> getConfigurationElements() {
		return elements();
	}
}
