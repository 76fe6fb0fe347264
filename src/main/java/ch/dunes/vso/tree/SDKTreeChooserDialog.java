/*
 * Lets the user pick inventory objects of given types from a tree in a modal dialog, either a
 * single object or, in multi-selection mode, a list built up below the tree. In single mode each
 * pane selection runs didSelectElement, which checks the object with isValid, stores it in result
 * and enables accept. In multi mode browsing leaves result alone. There, the add and remove
 * buttons or a double-click edit the list, and updateResult sets result to the list's elements and
 * enables OK while the list is non-empty. showAndSelect places the window, blocks while the modal
 * dialog is shown, saves bounds and split position, and returns result, which cancel and closing
 * reset to null.
 */
package ch.dunes.vso.tree;

import ch.dunes.gui.DunesDialog2;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.editor.ChooserUtil;
import ch.dunes.gui.graphics.VCONimbusStyle;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerSelectionListener;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.ViewerViewDisplayFilter;
import ch.dunes.gui.viewer.ViewerViewSelectionListener;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.views.InventoryViewerView;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.UIManager;

public class SDKTreeChooserDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private ViewerPane viewerPane;
	private ViewerViewTree inventoryViewerView;
	private ActionMap actionMap = new ActionMap();
	/**
	 * Object the tree adapter is told to browse from, and whose children preload requests; the
	 * server object is a separate root handed over when the view is created.
	 */
	private Object rootObject;
	private ServerDunesObject serverRootObject;
	private JButton cancelButton;
	private IVSOFactoryClient factory;
	private JButton okButton;

	/**
	 * Type names a FinderResult's type must match, ignoring case; null accepts any FinderResult.
	 * Multi-selection builds its list from the first entry, so it needs a non-empty array.
	 */
	private String[] restrictedTypes = null;

	/**
	 * In single mode the chosen object, in multi mode the list's elements; null after cancel or
	 * close.
	 */
	private Object result = null;
	private GenericListPanel objectsList;
	private JButton addButton;
	private JButton removeButton;
	/**
	 * When false, add refuses an element equal to one already listed and shows an error instead.
	 */
	private boolean allowsDuplicate;
	private boolean allowsMultiSelection;
	/**
	 * Created only in multi-selection mode.
	 */
	private JSplitPane mainSplit;

	private Action actionAccept = new AbstractAction(getLocalizator()
			.getResourceString("SELECT_TITLE"), null) {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			disposeViewerView();
			dispose();
		}
	};

	private Action actionCancel = new AbstractAction(getLocalizator()
			.getResourceString("CANCEL_TITLE"), null) {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			result = null;
			// Clearing the pick makes showAndSelect return null.
			disposeViewerView();
			dispose();
		}
	};
	private ExecutorService backgroundLoader;

	public SDKTreeChooserDialog(Dialog owner, ServerDunesObject serverObject,
			Object rootObject, String[] restricted,
			boolean allowsMultiSelection, boolean allowsDuplicate,
			ExecutorService service) {
		super(owner, true);
		serverRootObject = serverObject;
		this.rootObject = rootObject;
		this.restrictedTypes = restricted;
		// The server object's factory must be an IVSOFactoryClient; it builds the list panel for
		// the restricted type.
		factory = (IVSOFactoryClient) serverObject.getFactory();
		this.allowsDuplicate = allowsDuplicate;
		this.allowsMultiSelection = allowsMultiSelection;
		this.backgroundLoader = service;
		initialize();
	}

	public SDKTreeChooserDialog(Frame owner, ServerDunesObject serverObject,
			Object rootObject, String[] restricted,
			boolean allowsMultiSelection, boolean allowsDuplicate,
			ExecutorService service) {
		super(owner, true);
		serverRootObject = serverObject;
		this.rootObject = rootObject;
		this.restrictedTypes = restricted;
		factory = (IVSOFactoryClient) serverObject.getFactory();
		this.allowsDuplicate = allowsDuplicate;
		this.allowsMultiSelection = allowsMultiSelection;
		this.backgroundLoader = service;
		initialize();
	}

	protected void initialize() {

		// Appends the restricted types to the title, so {"VM", "Host"} gives "<title> ( VM  Host
		// )".
		StringBuffer title = new StringBuffer(getLocalizator()
				.getResourceString("TITLE_SDK_CHOOSER"));

		if (restrictedTypes != null) {
			title.append(" ( ");
			for (String type : restrictedTypes) {
				title.append(type + "  ");
			}
			title.append(" )");
		}
		setTitle(title.toString());

		initializeViewPane();

		getContentPane().setLayout(new BorderLayout());

		// Single mode shows only the tree; multi mode stacks the tree over the list in a vertical
		// split.
		if (!allowsMultiSelection) {
			getContentPane().add(viewerPane, BorderLayout.CENTER);
		} else {
			mainSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			mainSplit.setTopComponent(viewerPane);
			mainSplit.setBottomComponent(createObjectList());
			mainSplit.setDividerSize(6);
			getContentPane().add(mainSplit, BorderLayout.CENTER);
		}

		getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
	}

	private void initializeViewPane() {
		viewerPane = new ViewerPane(getActionMap(), true, null);
		viewerPane.setLocalizator(getLocalizator());
		viewerPane.setOpaque(true);
		viewerPane.setBackground(UIManager.getColor("title-background"));
		viewerPane.historyManager.action_navigateBack.putValue("SmallIcon",
				UIUtils
						.getIconImage(this,
								"/ch/dunes/vso/app/resources/images/History-Backward-16x16.png"));
		viewerPane.historyManager.action_navigateForward.putValue("SmallIcon",
				UIUtils
						.getIconImage(this,
								"/ch/dunes/vso/app/resources/images/History-Forward-16x16.png"));

		// The view is created with the server object, then switched to browsing mode and pointed
		// at rootObject before the pane registers it.
		inventoryViewerView = InventoryViewerView.createViewerView(viewerPane,
				getRootObject(), backgroundLoader);
		((InventoryViewerView) inventoryViewerView.getViewerViewTreeAdapter())
				.setBrowsingMode(true);
		((InventoryViewerView) inventoryViewerView.getViewerViewTreeAdapter())
				.setRootObject(rootObject);
		viewerPane.registerView(inventoryViewerView);

		inventoryViewerView
				.addViewerViewSelectionListener(new ViewerViewSelectionListener() {

					public void viewerViewDidSelectObject(ViewerView view,
							Object oldElement, Object newElement,
							ViewerSelection.HistoryManagerHint hint) {
						// Only valid objects may be added, so the add button follows the validity
						// of the current tree selection.
						if (allowsMultiSelection) {
							addButton
									.setEnabled(isValid(newElement));
						}
					}

					public void viewerViewDidDoubleClickObject(
							ViewerView view, Object element) {
						// A double-click adds directly in multi mode; in single mode it does
						// nothing here.
						if (allowsMultiSelection
								&& isValid(element)) {
							add(element);
						}
					}
				});

		addWindowListener(new WindowAdapter() {
			private boolean splitRestored;

			@Override
			public void windowActivated(WindowEvent e) {
				// The dividers are placed on the first activation only, so later ones keep the
				// user's dividers.
				int div = Application.getDefaultApplication()
						.getIntegerPreference("SDK_TREE_CHOOSER_SPLIT_LOCATION");
				if (div != 0 && !splitRestored) {
					viewerPane.setSplitViewLocation(div);
				}
				viewerPane.activated();
				if (allowsMultiSelection && !splitRestored) {
					// Starts the tree at 70% of the height.
					mainSplit.setDividerLocation(0.7d);
				}
				splitRestored = true;
			}

			@Override
			public void windowClosing(WindowEvent e) {
				result = null;
				disposeViewerView();
			}
		});

		viewerPane.addViewerSelectionListener(new ViewerSelectionListener() {

			public void selectionChanged(ViewerPane pane,
					ViewerSelection selection) {
				didSelectElement(selection.getObject());
			}

			public void inspectorSelectionChanged(ViewerPane pane,
					Object object) {
				didSelectElement(object);
			}
		});
	}

	/**
	 * Sets result to what the list's getElements returns, and OK follows its size, so an empty
	 * list cannot be accepted.
	 */
	private void updateResult() {
		result = objectsList.getElements();
		if (((Collection<?>) result).size() > 0) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
	}

	private void didSelectElement(Object selectedObject) {
		if (allowsMultiSelection) {
			// Multiselection doesnt work on browse object, only on adding
			return;
		}
		// Unwraps a tree path to its last element and keeps it only if isValid accepts it; an
		// invalid pick clears result and disables accept.
		Object obj = selectedObject;
		if (obj instanceof ViewerViewTreePath) {
			obj = ((ViewerViewTreePath) obj).getLastObject();
		}
		boolean isValid = isValid(obj);
		actionAccept.setEnabled(isValid);
		result = isValid ? obj : null;
	}

	/**
	 * True only for a FinderResult whose getType matches a restricted type ignoring case; for
	 * example, type "vm" matches restriction "VM". Null and other classes give false, and an empty
	 * restriction array accepts nothing.
	 */
	private boolean isValid(Object obj) {
		boolean valid = false;
		if (obj instanceof FinderResult) {
			if (restrictedTypes != null) {
				for (String type : restrictedTypes) {
					if (((FinderResult) obj).getType().equalsIgnoreCase(type)) {
						valid = true;
						break;
					}
				}
			} else {
				valid = true;
			}
		}
		return valid;
	}

	private JPanel createActionPanel() {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		buttonPanel.setOpaque(true);
		buttonPanel.setBackground(VCONimbusStyle.PANEL_BACKGROUND);

		cancelButton = UIUtils.createButton(actionCancel);
		cancelButton.setDefaultCapable(false);
		buttonPanel.add(cancelButton);

		// Accept starts disabled until a valid selection in single mode, or a non-empty list in
		// multi mode, enables it.
		actionAccept.setEnabled(false);
		okButton = UIUtils.createButton(actionAccept);
		okButton.setDefaultCapable(false);
		buttonPanel.add(okButton);

		return buttonPanel;
	}

	private JComponent createObjectList() {
		// Needs restrictedTypes to be non-null with at least one entry; the list panel is built
		// for the first type only.
		String type = restrictedTypes[0];
		objectsList = ChooserUtil.createListPanelForType(factory, type);
		objectsList.setPreferredSize(new Dimension(0, 400));
		objectsList.setAllowsMultiselection(true);
		objectsList.setFilterPanelVisible(false);
		objectsList.setOpaque(true);
		objectsList.setBackground(VCONimbusStyle.PANEL_BACKGROUND);
		// The add and remove buttons sit in the list's accessory area.
		objectsList.setAccesoryComponent(createTableButtons());
		objectsList.addListPanelListener(new ListPanelListener() {

			@Override
			public void listPanelSelectionChanged(ListPanelEvent e) {
				validateTableActions();
			}

			@Override
			public void listPanelDidSelect(ListPanelEvent e) {
				validateTableActions();
			}
		});

		return objectsList;
	}

	/**
	 * Remove is enabled only while the list has a selected element.
	 */
	private void validateTableActions() {
		if (objectsList != null && objectsList.getSelectedElement() != null) {
			removeButton.setEnabled(true);
		} else {
			removeButton.setEnabled(false);
		}
	}

	private JComponent createTableButtons() {
		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 10));
		pnl.setOpaque(false);

		addButton = UIUtils.createButton(getLocalizator().getResourceString(
				"ADD"), "", null, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Adds the tree's current selection; the button is enabled only while that
				// selection passes isValid.
				add(inventoryViewerView.getSelectedObject());
			}
		});
		addButton.setEnabled(false);
		pnl.add(addButton);

		removeButton = UIUtils.createButton(getLocalizator()
				.getResourceString("REMOVE"), "", null, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Removes each selected row, then recomputes result so OK turns off once the list
				// is empty.
				Collection<Object> elements = objectsList
						.getSelectedElements();
				for (Object obj : elements) {
					objectsList.removeElement(obj);
				}
				updateResult();
			}
		});

		removeButton.setEnabled(false);
		pnl.add(removeButton);

		return pnl;
	}

	/**
	 * When duplicates are not allowed, an element equal to one already listed brings up an error
	 * dialog and leaves the list and result unchanged; otherwise the element is appended and
	 * result refreshed.
	 */
	private void add(Object element) {

		if (!allowsDuplicate) {
			for (Object elm : objectsList.getElements()) {
				if (elm != null && elm.equals(element)) {
					DunesDialog2.runErrorDialog(null,
							getLocalizator().getResourceString(
									"ALREADY_IN_ARRAY_TITLE"),
							getLocalizator()
									.getResourceString(
											"ALREADY_IN_ARRAY_TITLE"),
							getLocalizator().getResourceString(
									"ALREADY_IN_ARRAY_DESC",
									new Object[] { element }),
							new String[] { getLocalizator().getResourceString(
									"BTN_OK") }, new int[] { -1 });

					return;
				}
			}
		}

		// The duplicate flag is passed to the list panel as well.
		objectsList.addElement(element, allowsDuplicate);
		updateResult();
	}

	/**
	 * Uses the saved bounds if present, otherwise centres a 640x480 window: on a 1280x800 screen x
	 * = 640 - 320 = 320 and y = 400 - 240 = 160.
	 */
	public Object showAndSelect() {
		Rectangle rec = Application.getDefaultApplication()
				.getRectanglePreference("SDK_TREE_CHOOSER_FRAME");
		if (rec == null) {
			Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension d = new Dimension(640, 480);
			int x = (int) (s.getWidth() / 2.0) - (int) (d.getWidth() / 2.0);
			int y = (int) (s.getHeight() / 2.0) - (int) (d.getHeight() / 2.0);
			rec = new Rectangle(x, y, d.width, d.height);
		}
		setBounds(rec);
		// Blocks here because the dialog is modal; the preferences are saved only after it closes.
		setVisible(true);
		Application.getDefaultApplication().setRectanglePreferences(
				"SDK_TREE_CHOOSER_FRAME", getBounds());
		Application.getDefaultApplication().setIntegerPreference(
				"SDK_TREE_CHOOSER_SPLIT_LOCATION",
				viewerPane.getSplitViewLocation());

		return result;
	}

	/**
	 * Asks the tree adapter for the root's children before the dialog is shown; the view exists
	 * from construction, so this can be called any time after createChooser.
	 */
	public void preload() {
		inventoryViewerView.getViewerViewTreeAdapter().getChildren(rootObject);
	}

	private Localizator getLocalizator() {
		return Application.getDefaultApplication().getLocalizator();
	}

	public ActionMap getActionMap() {
		return actionMap;
	}

	protected Object getRootObject() {
		return serverRootObject;
	}

	/**
	 * Returns null if the owner is neither a Dialog nor a Frame, null included.
	 */
	public static SDKTreeChooserDialog createChooser(Window win,
			ServerDunesObject serverObject, Object rootObject, String[] types,
			boolean allowsMultiSelection, boolean allowsDuplicate,
			ExecutorService service) {
		SDKTreeChooserDialog result = null;
		if (win instanceof Dialog) {
			result = new SDKTreeChooserDialog((Dialog) win, serverObject,
					rootObject, types, allowsMultiSelection, allowsDuplicate,
					service);
		} else if (win instanceof Frame) {
			result = new SDKTreeChooserDialog((Frame) win, serverObject,
					rootObject, types, allowsMultiSelection, allowsDuplicate,
					service);
		}

		return result;
	}

	public void addTreeDisplayFilter(ViewerViewDisplayFilter filter) {
		inventoryViewerView.addDisplayFilter(filter);
	}

	/**
	 * Runs on accept, cancel and window closing, before the dialog goes away.
	 */
	protected void disposeViewerView() {
		inventoryViewerView.dispose();
	}

	/**
	 * Selects the object in the "inventory" view of the pane.
	 */
	public void setSelectedElement(Object obj) {
		ViewerSelection sel = new ViewerSelection("inventory", obj);
		viewerPane.setSelection(sel);
	}
}
