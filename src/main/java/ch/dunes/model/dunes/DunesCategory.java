/*
 * A generic tree node for the model's folders, typed by its own subclass C and its element type T.
 * A child's constructor adds the child to its parent's list. setFactory walks the whole subtree,
 * so one call at the root reaches every node and every DunesObject element. reload replaces this
 * node's children with those of a fresh server copy, matched by id.
 */
package ch.dunes.model.dunes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A category of the model: it holds sub-categories and elements, and knows its parent so that it
 * can give its path ("Library/Mail"). A new category adds itself to its parent.
 */
public abstract class DunesCategory<C extends DunesCategory<C, T>, T> extends DunesObject {

	private static final long serialVersionUID = 1L;

	private final C parent;
	private final List<C> categories = new ArrayList<C>();
	private final List<T> elements = new ArrayList<T>();

	@SuppressWarnings("unchecked")
	protected DunesCategory(String id, String name, C parent) {
		super(id, name);
		this.parent = parent;
		if (parent != null) {
			// The cast depends on C being the subclass's own type, as each subclass declares it.
			parent.categories().add((C) this);
		}
	}

	/** The factory goes to the sub-categories and elements too. */
	@Override
	public void setFactory(Object factory) {
		super.setFactory(factory);
		for (C category : categories) {
			category.setFactory(factory);
		}
		for (T element : elements) {
			// Elements need not be DunesObjects; any other element is skipped.
			if (element instanceof DunesObject) {
				((DunesObject) element).setFactory(factory);
			}
		}
	}

	public C getParent() {
		return parent;
	}

	public String getPath() {
		// A root returns its bare name. Each level below adds "/" and its own name, built
		// recursively through the parent.
		return parent == null ? getName() : parent.getPath() + "/" + getName();
	}

	/**
	 * Takes its sub-categories and elements again from the server's copy of it, found by id among
	 * the given categories and theirs.
	 */
	public void reload(Collection<? extends C> fromServer) {
		for (C fresh : fromServer) {
			// When the id matches, that branch is not searched further. When it doesn't, the fresh
			// category's own sub-categories are searched, so the copy can sit at any depth.
			if (fresh.getId().equals(getId())) {
				categories.clear();
				categories.addAll(fresh.categories());
				elements.clear();
				elements.addAll(fresh.elements());
				// Sets this node's current factory again, so the children just taken from the
				// server get it too.
				setFactory(getFactory());
			} else {
				reload(fresh.categories());
			}
		}
	}

	protected List<C> categories() {
		return categories;
	}

	protected List<T> elements() {
		return elements;
	}

	/**
	 * The path of a category holding an element, empty without a category.
	 */
	public static String pathOf(DunesCategory<?, ?> category) {
		return category == null ? "" : category.getPath();
	}
}
