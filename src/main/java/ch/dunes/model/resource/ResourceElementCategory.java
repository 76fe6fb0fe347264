/*
 * A typed DunesCategory for resources. getResourceElements hands out the live base list that
 * ResourceElement's constructor adds to.
 */
package ch.dunes.model.resource;

import ch.dunes.model.dunes.DunesCategory;

import java.util.List;

/**
 * A folder of resource elements.
 */
public class ResourceElementCategory extends DunesCategory<ResourceElementCategory, ResourceElement> {

	private static final long serialVersionUID = 1L;

	public ResourceElementCategory(String id, String name, ResourceElementCategory parent) {
		// A null parent makes this a root category.
		super(id, name, parent);
	}

	public List<ResourceElement> getResourceElements() {
		return elements();
	}
}
