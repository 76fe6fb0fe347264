package ch.dunes.gui.viewer;

/**
 * Tells a view when two objects stand for the same element (copies loaded at different times).
 */
public interface ViewerComparisonAdaptor {

	/**
	 * @return 1 when the same element, -1 when different, 0 when unknown (then equals decides)
	 */
	int isSameObject(Object a, Object b);
}
