/*
 * Wraps one server's factory as the root object of the client's model tree. Each getter calls the
 * factory again and then passes the returned collection through adopt, which sets the factory on
 * every object. A category passes the factory down to its children, so every object reached from
 * this root can call back to the server. Edit and admin rights are read from the factory on each
 * call and are never cached.
 */
package ch.dunes.model;

import java.util.Collection;

import ch.dunes.model.ar.IAccessRights;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.workflow.WorkflowCategory;

/**
 * The server that the client is logged in to, as the root of its objects. Each getter asks the
 * server again (so a refresh shows the server's state) and gives the objects its factory.
 */
public class ServerDunesObject implements IAccessRights {
	/**
	 * This factory is given to every object this root hands out. When VSOFactoryClient builds the
	 * root, the factory is that client itself.
	 */
	private final IVSOFactory factory;
	private final String displayName;

	public ServerDunesObject(IVSOFactory factory, String displayName) {
		this.factory = factory;
		this.displayName = displayName;
	}

	public IVSOFactory getFactory() {
		return factory;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean hasEditRights() {
		return factory.hasEditRights();
	}

	public boolean hasAdminRights() {
		return factory.hasAdminRights();
	}

	public Collection<WorkflowCategory> getRootWorkflowCategorys() {
		return adopt(factory.getRootWorkflowCategorys());
	}

	public Collection<ScriptModuleCategory> getAllScriptModuleCategorys() {
		return adopt(factory.getAllScriptModuleCategorys());
	}

	public Collection<ConfigurationElementCategory> getRootConfigurationElementCategorys() {
		return adopt(factory.getRootConfigurationElementCategorys());
	}

	public Collection<? extends PolicyTemplateCategory> getRootPolicyTemplateCategorys() {
		return adopt(factory.getRootPolicyTemplateCategorys());
	}

	public Collection<Package> getAllPackages() {
		return adopt(factory.getAllPackages());
	}

	public Collection<AuthorizationElement> getAllAuthorizationElements() {
		return adopt(factory.getAllAuthorizationElements());
	}

	/** Gives the objects (and what they hold) the factory that loaded them. */
	private <T extends DunesObject> Collection<T> adopt(Collection<T> objects) {
		// adopt works on the returned collection and returns that same collection, so an empty one
		// comes back unchanged.
		for (T object : objects) {
			object.setFactory(factory);
		}
		return objects;
	}

	/** A new object from the server (a restored action's module): it gets the factory. */
	public void objectInserted(Object object) {
		// Anything that is not a DunesObject, null included, is ignored.
		if (object instanceof DunesObject) {
			((DunesObject) object).setFactory(factory);
		}
	}
}
