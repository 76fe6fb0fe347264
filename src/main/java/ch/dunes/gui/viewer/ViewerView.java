/*
 * Holds what the tree and table views share: the panel, the selected object, controllers per
 * class, an optional comparison adaptor and selection listeners. Subclasses load and show objects,
 * keep selectedObject current and call fireDidSelectObject and fireDidDoubleClickObject. Object
 * identity everywhere goes through isSameObject. Controllers learn the pane through setViewerPane,
 * whichever of registration and pane assignment comes first.
 */
package ch.dunes.gui.viewer;

import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * One view of a viewer pane (a tree or a table of objects): its name, icons, the controllers of
 * the classes it shows and its selection listeners.
 */
public abstract class ViewerView {

	protected final JPanel component = new JPanel(new BorderLayout());
	protected Object selectedObject;
	private final String name;
	private final Localizator localizator;
	private Icon icon;
	private Icon smallIcon;
	private ViewerPane viewerPane;
	private ViewerComparisonAdaptor comparisonAdaptor;
	/**
	 * Keyed by exact class; registering a class again replaces its controller, and
	 * getControllerFor walks the superclass chain over this map.
	 */
	private final Map<Class<?>, ViewerController> controllers = new HashMap<Class<?>, ViewerController>();
	private final List<ViewerViewSelectionListener> selectionListeners = new ArrayList<ViewerViewSelectionListener>();

	protected ViewerView(String name, Localizator localizator) {
		this.name = name;
		this.localizator = localizator;
	}

	public String getName() {
		return name;
	}

	/**
	 * The view's title: its name looked up in its bundle.
	 */
	public String getTitle() {
		// Without a localizator the raw name is the title.
		return localizator != null ? localizator.getResourceString(name) : name;
	}

	/** The panel that shows the view. */
	public JComponent getComponent() {
		return component;
	}

	public abstract JToolBar getViewerToolBar();

	public abstract JComponent[] getViewerMenuItems();

	public Object getSelectedObject() {
		return selectedObject;
	}

	/** Hands the mouse presses and releases on a component to {@link #mouseEvent(MouseEvent)}. */
	protected void listenToMouse(JComponent c) {
		// Both press and release are forwarded because the popup trigger comes on either,
		// depending on the platform.
		c.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				mouseEvent(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				mouseEvent(e);
			}
		});
	}

	/** Shows the context menu on the popup trigger and tells of double clicks. */
	protected abstract void mouseEvent(MouseEvent e);

	/** Reloads every object of the view. */
	public abstract void invalidateAll();

	/** Reloads the selected object; by default the whole view. */
	public void invalidateSelection() {
		invalidateAll();
	}

	/** Shows an object that was created on the server. */
	public abstract void didInsertObject(Object object);

	/** Shows the new state of an object that was changed. */
	protected abstract void didModifyObject(Object object);

	/** Adds an object under the selected one, or its nearest ancestor that can hold it, and selects it when asked. */
	protected abstract void insertObjectInSelection(Object object, boolean select);

	/**
	 * Selects an object, loading what leads to it; false when it is not in the view.
	 */
	protected abstract boolean selectObject(Object object, ViewerSelection.HistoryManagerHint hint);

	/** Whether the view lists objects of this kind. */
	protected boolean supportsObject(Object object) {
		// An object is supported when some controller is registered for its class or a superclass;
		// ViewerViewTree overrides this with its adapter's type check.
		return getControllerFor(object) != null;
	}

	/** Called when the view is shown in its pane. */
	protected void activated() {
	}

	public void setIcon(Icon icon) {
		this.icon = icon;
	}

	public Icon getSmallIcon() {
		return smallIcon;
	}

	public void setSmallIcon(Icon smallIcon) {
		this.smallIcon = smallIcon;
	}

	void setViewerPane(ViewerPane pane) {
		this.viewerPane = pane;
		// Controllers registered earlier learn of the pane here.
		for (ViewerController controller : controllers.values()) {
			controller.setViewerPane(pane);
		}
	}

	public void registerController(Class<?> type, ViewerController controller) {
		controllers.put(type, controller);
		// A controller registered before the pane is set gets null here and the pane later from
		// setViewerPane.
		controller.setViewerPane(viewerPane);
	}

	/**
	 * The controller registered for the object's class or, failing that, for its nearest
	 * superclass; null when none.
	 */
	public ViewerController getControllerFor(Object object) {
		// Interfaces are not looked at. Example: a controller registered for Number and an Integer
		// object: Integer misses, Number matches. A null object has no class and gives null.
		for (Class<?> c = object == null ? null : object.getClass(); c != null; c = c.getSuperclass()) {
			ViewerController controller = controllers.get(c);
			if (controller != null) {
				return controller;
			}
		}
		return null;
	}

	public void setViewerComparisonAdaptor(ViewerComparisonAdaptor adaptor) {
		this.comparisonAdaptor = adaptor;
	}

	/**
	 * Whether two objects stand for the same element: the comparison adaptor decides, else equals.
	 */
	public boolean isSameObject(Object a, Object b) {
		// The adaptor answers with an int: above 0 same, below 0 different, 0 undecided. It is
		// skipped when either object is null. Example: 0 for two equal strings falls back to
		// equals and gives true; -1 gives false even though they are equal.
		int same = comparisonAdaptor != null && a != null && b != null ? comparisonAdaptor.isSameObject(a, b) : 0;
		return same != 0 ? same > 0 : java.util.Objects.equals(a, b);
	}

	public void addViewerViewSelectionListener(ViewerViewSelectionListener listener) {
		selectionListeners.add(listener);
	}

	protected void fireDidSelectObject(Object oldObject, Object newObject, ViewerSelection.HistoryManagerHint hint) {
		// Iterates over a copy, so a listener may add listeners while being notified.
		for (ViewerViewSelectionListener l : new ArrayList<ViewerViewSelectionListener>(selectionListeners)) {
			l.viewerViewDidSelectObject(this, oldObject, newObject, hint);
		}
	}

	protected void fireDidDoubleClickObject(Object object) {
		for (ViewerViewSelectionListener l : new ArrayList<ViewerViewSelectionListener>(selectionListeners)) {
			l.viewerViewDidDoubleClickObject(this, object);
		}
	}

	public static JButton createToolBarButton(Action action) {
		JButton button = new JButton(action);
		button.setFocusable(false);
		// With an icon (also one given later) the name shows as the tool tip only.
		Runnable iconOnly = () -> {
			button.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
			button.setToolTipText((String) action.getValue(Action.NAME));
		};
		iconOnly.run();
		// Any property change, including a new name, reapplies both settings.
		action.addPropertyChangeListener(e -> iconOnly.run());
		return button;
	}

	/**
	 * Runs a Swing change on the event thread and waits for it.
	 */
	protected static void onEventThread(Runnable r) {
		// Runs directly on the event thread, because invokeAndWait may not be called from it.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InterruptedException e) {
			// On interruption the flag is restored and the method returns without knowing whether
			// r ran.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			// Runtime exceptions from r reach the caller unchanged; any other throwable is wrapped
			// in IllegalStateException.
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		}
	}
}
