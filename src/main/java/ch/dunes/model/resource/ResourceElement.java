/*
 * A versioned resource. Given a category, it adds itself to that category's list. The category is
 * fixed and only its path is exposed, or "" when there is none.
 */
package ch.dunes.model.resource;

import ch.dunes.model.dunes.DunesCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IVersionable;

/**
 * A resource (a file kept by the server) of a category. A new resource adds itself to its category.
 */
public class ResourceElement extends DunesObject implements IVersionable {

	private static final long serialVersionUID = 1L;

	private final ResourceElementCategory category;

	public ResourceElement(String id, String name, ResourceElementCategory category) {
		super(id, name);
		this.category = category;
		if (category != null) {
			// The list allows duplicates, so building a resource twice lists it twice.
			category.getResourceElements().add(this);
		}
	}

	public String getCategoryPath() {
		return DunesCategory.pathOf(category);
	}
}
