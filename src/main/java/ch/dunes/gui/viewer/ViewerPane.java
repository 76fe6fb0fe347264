/*
 * Lays out registered views as tabs beside an inspector panel and keeps the current selection. A
 * selection travels two ways: setSelection picks a view and asks it to select the object, and the
 * view's selection event comes back through viewListener, which builds the final selection and
 * calls applySelection. applySelection installs the matching controller's component in the
 * inspector, records the selection in historyManager unless told to ignore it, and notifies
 * listeners. The pending field carries the requested perspective and context across that round
 * trip.
 */
package ch.dunes.gui.viewer;

import ch.dunes.util.Localizator;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds views (one tab each) beside the inspector of the selected object. It keeps the selection
 * and its history (back and forward), hands each selected object to the controller that its view
 * registered for the object's class, and gives that controller's context menu.
 */
public class ViewerPane extends JComponent {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ViewerPane.class);

	/** The action map key of the command that reloads the selected object. */
	public static final String CMD_REFRESH_SELECTED = "cmd.frame.refreshSelected";

	/**
	 * Its actions feed the tool bar buttons, so the constructor creates it before building the
	 * tool bar.
	 */
	public final HistoryManager historyManager;

	private final Object perspective;
	private Localizator localizator;
	private final List<ViewerView> views = new ArrayList<ViewerView>();
	private final List<ViewerSelectionListener> selectionListeners = new ArrayList<ViewerSelectionListener>();
	private final JTabbedPane tabs = new JTabbedPane();
	private final JPanel inspector = new JPanel(new BorderLayout());
	private final JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, inspector);
	private final JPanel viewToolBar = new JPanel(new BorderLayout());
	private ViewerSelection selection;
	private ViewerView selectionView;
	private ViewerController currentController;
	/**
	 * Set by setSelection for the length of the view's selectObject call; it is volatile so the
	 * listener sees it whichever thread it runs on.
	 */
	private volatile ViewerSelection pending;

	private final ViewerViewSelectionListener viewListener = new ViewerViewSelectionListener() {
		public void viewerViewDidSelectObject(ViewerView view, Object oldObject, Object newObject,
				ViewerSelection.HistoryManagerHint hint) {
			// Reading and clearing it together lets one pending selection match at most one event.
			ViewerSelection p = pending;
			pending = null;
			// The requested perspective and context carry over only when the view reports the same
			// element as the one asked for; any other event gets the pane's perspective and no
			// context.
			if (p != null && p.getObject() != null && view.isSameObject(p.getObject(), newObject)) {
				applySelection(view, new ViewerSelection(p.getPerspective(), view.getName(), newObject, p.getContext()), hint);
			} else {
				applySelection(view, new ViewerSelection(getCurrentPerspective(), view.getName(), newObject), hint);
			}
		}

		public void viewerViewDidDoubleClickObject(ViewerView view, Object object) {
		}
	};

	/**
	 * @param actionMap the commands of the pane and its controllers
	 * @param showToolBar whether the history buttons and the view's tool bar are shown
	 * @param perspective the perspective that new selections carry (may be null)
	 */
	public ViewerPane(ActionMap actionMap, boolean showToolBar, Object perspective) {
		this.perspective = perspective;
		// A null map is replaced, so getActionMap never returns null below.
		setActionMap(actionMap != null ? actionMap : new ActionMap());
		historyManager = new HistoryManager(this);
		// A refresh command already present in the supplied map is kept.
		if (getActionMap().get(CMD_REFRESH_SELECTED) == null) {
			getActionMap().put(CMD_REFRESH_SELECTED, new AbstractAction(getResourceString("REFRESH")) {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					ViewerView view = getCurrentView();
					if (view != null) {
						// Refresh reloads the selection of the view on show, which may not be the
						// view of the pane's selection.
						view.invalidateSelection();
					}
				}
			});
		}
		setLayout(new BorderLayout());
		if (showToolBar) {
			JToolBar bar = new JToolBar();
			bar.setFloatable(false);
			bar.add(ViewerView.createToolBarButton(historyManager.action_navigateBack));
			bar.add(ViewerView.createToolBarButton(historyManager.action_navigateForward));
			JPanel top = new JPanel(new BorderLayout());
			top.add(bar, BorderLayout.WEST);
			top.add(viewToolBar, BorderLayout.CENTER);
			add(top, BorderLayout.NORTH);
		}
		// The tabs side gets 30% of any extra width and the inspector 70%.
		split.setResizeWeight(0.3);
		add(split, BorderLayout.CENTER);
		// Changing tab swaps in that view's tool bar and tells the view it is active.
		tabs.addChangeListener(e -> viewShown());
	}

	public void setLocalizator(Localizator localizator) {
		this.localizator = localizator;
		// Names set before a localizator existed were the bare keys, so they are set again here.
		historyManager.action_navigateBack.putValue(Action.NAME, getResourceString("BACK"));
		historyManager.action_navigateForward.putValue(Action.NAME, getResourceString("FORWARD"));
		Action refresh = getActionMap().get(CMD_REFRESH_SELECTED);
		if (refresh != null) {
			refresh.putValue(Action.NAME, getResourceString("REFRESH"));
		}
	}

	/** The text of a key of the pane's bundle; the key itself without one. */
	public String getResourceString(String key) {
		return localizator != null ? localizator.getResourceString(key) : key;
	}

	public Logger getLogger() {
		return logger;
	}

	/** Logs an error and shows it to the user when the pane is on screen. */
	public void errorHandler(Exception e) {
		// String.valueOf turns a null message into "null" rather than failing.
		logger.error(String.valueOf(e.getMessage()), e);
		if (isShowing()) {
			// The dialog is queued on the event thread, so this returns without waiting and may be
			// called from any thread.
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this, String.valueOf(e.getLocalizedMessage()),
					getResourceString("ERROR"), JOptionPane.ERROR_MESSAGE));
		}
	}

	public String getCurrentPerspective() {
		return perspective == null ? null : perspective.toString();
	}

	public void registerView(ViewerView view) {
		views.add(view);
		view.setViewerPane(this);
		view.addViewerViewSelectionListener(viewListener);
		// Tabs and views are added together, so tab index i is views.get(i); getCurrentView relies
		// on this.
		tabs.addTab(view.getTitle(), view.getSmallIcon(), view.getComponent());
	}

	public ViewerView getViewNamed(String name) {
		for (ViewerView view : views) {
			// The first view registered under a name wins.
			if (view.getName().equals(name)) {
				return view;
			}
		}
		return null;
	}

	public ViewerView getCurrentView() {
		int i = tabs.getSelectedIndex();
		return i < 0 ? null : views.get(i);
	}

	/** The menu items of the view on show (null: none). */
	public JComponent[] getViewerMenuItems() {
		ViewerView view = getCurrentView();
		return view == null ? null : view.getViewerMenuItems();
	}

	private void viewShown() {
		ViewerView view = getCurrentView();
		// The previous view's tool bar is always removed, even when no view is on show.
		viewToolBar.removeAll();
		if (view != null) {
			if (view.getViewerToolBar() != null) {
				viewToolBar.add(view.getViewerToolBar(), BorderLayout.CENTER);
			}
			view.activated();
		}
		// After the children of a shown panel change, revalidate and repaint make the change
		// appear.
		viewToolBar.revalidate();
		viewToolBar.repaint();
	}

	/** Called when the pane's window is activated: the view on show checks its commands. */
	public void activated() {
		viewShown();
	}

	public void invalidateViewer(String viewName) {
		ViewerView view = getViewNamed(viewName);
		if (view != null) {
			view.invalidateAll();
		}
	}

	public void addViewerSelectionListener(ViewerSelectionListener listener) {
		selectionListeners.add(listener);
	}

	public ViewerSelection getSelection() {
		return selection;
	}

	/**
	 * Selects an object in its view (the named one, else the first that lists its kind), which
	 * loads what leads to it. A view name that no view has selects nothing. May be called on any
	 * thread.
	 */
	public void setSelection(ViewerSelection newSelection) {
		setSelection(newSelection, ViewerSelection.HistoryManagerHint.RECORD);
	}

	void setSelection(ViewerSelection newSelection, ViewerSelection.HistoryManagerHint hint) {
		Object object = newSelection.getObject();
		ViewerView view = null;
		// A named view is used even if it does not support the object; with no name, the first
		// view in registration order that supports a non-null object is taken.
		if (newSelection.getView() != null) {
			view = getViewNamed(newSelection.getView());
		} else {
			for (ViewerView v : views) {
				if (object != null && v.supportsObject(object)) {
					view = v;
					break;
				}
			}
		}
		// With no matching view the call does nothing, and the current selection stays.
		if (view == null) {
			return;
		}
		final ViewerView target = view;
		// The tab switch goes through ViewerView.onEventThread, while selectObject below runs on
		// the calling thread.
		ViewerView.onEventThread(() -> tabs.setSelectedComponent(target.getComponent()));
		pending = newSelection;
		boolean found = view.selectObject(object, hint);
		// If the view's event arrived during selectObject, the listener has already cleared
		// pending and applied the selection.
		if (found && pending != null) {
			// The object was already selected in the view: no event came back.
			pending = null;
			ViewerView.onEventThread(() -> applySelection(target, new ViewerSelection(newSelection.getPerspective(),
					target.getName(), target.getSelectedObject(), newSelection.getContext()), hint));
		}
		// Cleared so that a later event from the view is not taken for this request.
		pending = null;
	}

	private void applySelection(ViewerView view, ViewerSelection newSelection, ViewerSelection.HistoryManagerHint hint) {
		Object object = newSelection.getObject();
		selection = newSelection;
		selectionView = view;
		// The controller comes from the view that produced the selection; a null object gets no
		// controller and an empty inspector.
		currentController = object == null ? null : view.getControllerFor(object);
		inspector.removeAll();
		if (currentController != null) {
			currentController.setDataObject(object, newSelection.getContext());
			JComponent component = currentController.getComponent();
			if (component != null) {
				inspector.add(component, BorderLayout.CENTER);
			}
		}
		inspector.revalidate();
		inspector.repaint();
		// Null objects and IGNORE hints, such as back and forward, are not recorded.
		if (object != null && hint != ViewerSelection.HistoryManagerHint.IGNORE) {
			historyManager.add(newSelection);
		}
		// Iterating over a copy lets a listener add listeners while being notified.
		for (ViewerSelectionListener l : new ArrayList<ViewerSelectionListener>(selectionListeners)) {
			l.selectionChanged(this, newSelection);
		}
	}

	/** The controller of the selected object (null: none). */
	public ViewerController getCurrentViewerController() {
		return currentController;
	}

	public boolean isEditing() {
		return currentController != null && currentController.isEditing();
	}

	/**
	 * The context menu of an object, from the controller registered for its class in the view of
	 * the selection, else in any view; null when none.
	 */
	public JPopupMenu getContextualMenuForObject(Object object) {
		// The selection's view is tried first, then the others in registration order; the first
		// view with a controller for the object supplies the menu, even when that controller
		// returns null.
		List<ViewerView> order = new ArrayList<ViewerView>(views);
		if (selectionView != null) {
			order.remove(selectionView);
			order.add(0, selectionView);
		}
		for (ViewerView view : order) {
			ViewerController controller = view.getControllerFor(object);
			if (controller != null) {
				return controller.getContextualMenu(object);
			}
		}
		return null;
	}

	/** Shows the new state of a changed object in every view and in the inspector. */
	public void didModifyObject(Object object) {
		for (ViewerView view : views) {
			view.didModifyObject(object);
		}
		// The inspector reloads only when its view says the changed object is the one it shows,
		// and it keeps the selection's context.
		if (currentController != null && selectionView != null && selectionView.isSameObject(currentController.getDataObject(), object)) {
			currentController.setDataObject(object, selection.getContext());
		}
	}

	/** Adds an object under the selected one (a new run under its workflow), selecting it when asked. */
	public void insertObjectInSelection(Object object, boolean select) {
		if (selectionView != null) {
			// With no selection view, nothing is inserted.
			selectionView.insertObjectInSelection(object, select);
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Fills the background only when opaque; the tabs and the inspector paint themselves as
		// children.
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	public int getSplitViewLocation() {
		return split.getDividerLocation();
	}

	public void setSplitViewLocation(int location) {
		split.setDividerLocation(location);
	}
}
