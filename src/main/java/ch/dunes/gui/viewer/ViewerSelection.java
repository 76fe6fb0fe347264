/*
 * Holds an immutable description of what a viewer pane should show: a view name and an object,
 * optionally with a perspective and a controller context.
 */
package ch.dunes.gui.viewer;

/**
 * What a viewer pane shows: an object of a named view (null: the view that supports the object),
 * with an optional perspective and context for the controller.
 */
public class ViewerSelection {

	/**
	 * Whether a selection goes into the pane's history: a selection made while going back or
	 * forward does not.
	 */
	public enum HistoryManagerHint {
		RECORD, IGNORE
	}

	private final String perspective;
	private final String view;
	private final Object object;
	private final ViewerControllerContext context;

	/**
	 * Perspective and context are left null.
	 */
	public ViewerSelection(String view, Object object) {
		this(null, view, object, null);
	}

	public ViewerSelection(String perspective, String view, Object object) {
		this(perspective, view, object, null);
	}

	/**
	 * All four values are stored as given; null is allowed for each and the getters return them
	 * unchanged.
	 */
	public ViewerSelection(String perspective, String view, Object object, ViewerControllerContext context) {
		this.perspective = perspective;
		this.view = view;
		this.object = object;
		this.context = context;
	}

	public String getPerspective() {
		return perspective;
	}

	public String getView() {
		return view;
	}

	public Object getObject() {
		return object;
	}

	public ViewerControllerContext getContext() {
		return context;
	}
}
