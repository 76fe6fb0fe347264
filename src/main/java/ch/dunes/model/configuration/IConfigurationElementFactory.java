package ch.dunes.model.configuration;

/**
 * The server calls about configuration elements.
 */
public interface IConfigurationElementFactory {

	/**
	 * The number of sub-categories and elements of a category.
	 */
	int getChildsCountForConfigurationElementCategory(ConfigurationElementCategory category);
}
