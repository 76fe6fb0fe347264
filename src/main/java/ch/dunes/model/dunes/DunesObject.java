/*
 * Base class for all model objects. It holds the id, name, version label and local-change flag,
 * and bases equals and hashCode on the id. The factory is an untyped Object, and callers such as
 * ScriptModuleCategory cast it to IVSOFactory.
 */
package ch.dunes.model.dunes;

import ch.dunes.model.IModelObject;
import ch.dunes.util.ObjectCompare;

import java.io.Serializable;

/**
 * Base of the server's model objects. Objects travel from the server to the client, so two copies
 * of one object are equal when their class and id match. The factory that loaded an object is set
 * again on the client side (it does not travel).
 */
public abstract class DunesObject implements IModelObject, Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private String name;
	private String version;
	private boolean locallyModified;
	/**
	 * Because the field is transient, it is null after deserialization until setFactory runs.
	 */
	private transient Object factory;

	protected DunesObject(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * The object's type name, such as "Workflow".
	 */
	public String getDunesObjectName() {
		return getClass().getSimpleName();
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * True when the object was changed after its last saved version.
	 */
	public boolean isLocallyModified() {
		return locallyModified;
	}

	public void setLocallyModified(boolean locallyModified) {
		this.locallyModified = locallyModified;
	}

	public Object getFactory() {
		return factory;
	}

	public void setFactory(Object factory) {
		this.factory = factory;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// An object with a null id equals only itself. The getClass comparison means a subclass
		// never equals its parent class, even with the same id. Example: two Package copies with
		// id "a" are equal, but a Package and a Policy with id "a" are not.
		return id != null && o != null && o.getClass() == getClass() && ObjectCompare.equals(id, ((DunesObject) o).id);
	}

	@Override
	public int hashCode() {
		// Matches equals: an object with a null id falls back to the identity hash, just as it
		// uses identity equality.
		return id != null ? id.hashCode() : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		// Returns null when the name is null.
		return name;
	}
}
