/*
 * Holds a fixed sequence of objects that is copied on the way in and on the way out, so neither
 * the caller's array nor a returned one can change the path.
 */
package ch.dunes.gui.viewer.tree;

import java.util.Arrays;
import java.util.List;

/**
 * The objects that lead from the top of a tree view to an object, that object last. The server
 * node at the top may be left out.
 */
public class ViewerViewTreePath {

	private final Object[] objects;

	public ViewerViewTreePath(Object... objects) {
		this.objects = objects.clone();
	}

	public ViewerViewTreePath(List<?> objects) {
		this.objects = objects.toArray();
	}

	public Object[] getObjects() {
		return objects.clone();
	}

	public Object getLastObject() {
		// An empty path gives null instead of reading index -1.
		return objects.length == 0 ? null : objects[objects.length - 1];
	}

	@Override
	public String toString() {
		return Arrays.toString(objects);
	}
}
