package ch.dunes.model.dunes;

/**
 * A model object kept under version (workflows, actions, policy templates, resources).
 */
public interface IVersionable {

	String getVersion();

	boolean isLocallyModified();
}
