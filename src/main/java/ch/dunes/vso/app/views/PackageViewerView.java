/*
 * Adapts one server object's package list to a table viewer. createViewerView builds the adapter,
 * hands it to a ViewerViewTable, stores that table back on the adapter, and registers controllers
 * for package rows and for the server root. The table pulls rows through getRowValues, which
 * copies the server's packages and sorts them only after a sort choice has set the comparator
 * field. The empty-area popup, the menu items and the toolbar all reuse the same Action fields, so
 * enabling or disabling an Action in validateActions changes every control built from it. Popup,
 * columns, menu items and toolbar are built on first request and cached.
 */
package ch.dunes.vso.app.views;

import ch.dunes.gui.ArrowDownIcon;
import ch.dunes.gui.RolloverButton;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.viewer.MenuHelper;
import ch.dunes.gui.viewer.ViewerComparisonAdaptor;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.gui.viewer.table.ViewerViewTable;
import ch.dunes.gui.viewer.table.ViewerViewTableAdapter;
import ch.dunes.gui.viewer.table.ViewerViewTableColumnInfo;
import ch.dunes.model.IModelObject;
import ch.dunes.model.ModelObjectInfo;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.ar.AccessRightsHelper;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.util.DynamicComparator;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Action_ImportPackage;
import ch.dunes.vso.app.controller.Action_NewPackage;
import ch.dunes.vso.app.controller.Action_importOldPackages;
import ch.dunes.vso.app.controller.Controller_DunesPackage;
import ch.dunes.vso.app.controller.Controller_Root_Packages;
import ch.dunes.vso.app.finder.FinderListPanel;
import ch.dunes.vso.app.synch.SynchronizerHelper;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;

public class PackageViewerView implements ViewerViewTableAdapter {

	/**
	 * Supplies every label key used below, such as IMPORT_PACKAGE, SORT_BY and NAME_FIELD; one
	 * instance is shared by all views.
	 */
	private static Localizator _localizator = new Localizator(
			PackageViewerView.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");

	/**
	 * view icon : 32x32
	 */
	private static Icon _viewIconBig = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/packages_32x32.png");

	/**
	 * view icon : 24x24
	 */
	private static Icon _viewIconSmall = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/Package24x.png");

	private static Icon _packageIcon = UIUtils.getIconImage(FinderListPanel.class,
			"/ch/dunes/gui/graphics/icons/Package16x.png");

	/**
	 * The root whose packages are listed and whose access rights and factory gate the actions; the
	 * constructor sets it once and rejects any other root type.
	 */
	private ServerDunesObject serverObject;
	private ViewerPane viewerPane;
	private ViewerViewTableColumnInfo[] columns;

	private JPopupMenu popupMenu;
	/**
	 * The table built in createViewerView; the sort listener calls invalidateAll on it so rows are
	 * fetched again with the new comparator.
	 */
	private ViewerView packageView;

	private JToolBar toolBar;

	/**
	 * Null until the user picks a sort entry, so rows keep the order getAllPackages returns until
	 * then.
	 */
	private DynamicComparator currentComparator;

	// real comparators
	private final static DynamicComparator nameComparator = new DynamicComparator("getName()");

	// associated menu items
	private JComponent[] menuItems;

	/**
	 * Actions are instance fields because each reads this adapter's viewerPane and serverObject;
	 * validateActions sets whether they are enabled.
	 */
	private Action action_importPackage = new AbstractAction(_localizator
			.getResourceString("IMPORT_PACKAGE"), 
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/import-in-vco16x.png")) {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			Action_ImportPackage.importPackage(viewerPane, serverObject);
		}
	};


	private Action action_importOldPackage = new AbstractAction(_localizator
			.getResourceString("IMPORT_OLD_PACKAGE"), 
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/import-in-vco16x.png")) {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			Action_importOldPackages.importPackage(viewerPane, serverObject);
		}
	};

	private Action action_createPackage = new AbstractAction(_localizator
			.getResourceString("ADD_PACKAGE"), 
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/icons/Package16x.png")) {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			Action_NewPackage.addPackage(viewerPane, serverObject);
		}
	};


	private Action action_getRemotePackage = new AbstractAction(_localizator
			.getResourceString("GET_REMOTE_PACKAGE"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/synchronize.png")) {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// The factory is cast to IVSOFactoryClient, so a factory of another type makes this
			// throw ClassCastException.
			SynchronizerHelper.getRemotePackage(viewerPane, 
					(IVSOFactoryClient) serverObject.getFactory());
		}
	};

	private Action action_svn_checkout = new AbstractAction(_localizator
			.getResourceString("SVN_CHECKOUT"),
			UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/svnCheckout_16x16.png")) {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
		}
	};
	
	public static ViewerView createViewerView(ViewerPane viewerPane, Object root, ExecutorService service) {
		PackageViewerView adapter = new PackageViewerView(viewerPane, root);
		// The adapter must exist before the table can be built, so packageView is assigned on the
		// next line and stays null until then.
		ViewerViewTable view = new ViewerViewTable("package", _localizator,adapter,  root, service);
		adapter.packageView = view;

		view.setIcon(_viewIconBig);
		view.setSmallIcon(_viewIconSmall);

		// Package rows and the server root each get their own controller, and both controllers are
		// built on the pane's shared ActionMap.
		view.registerController(ch.dunes.model.pkg.Package.class, new Controller_DunesPackage(
				_localizator, viewerPane.getActionMap(), service));

		view.registerController(ServerDunesObject.class, new Controller_Root_Packages(
				_localizator, viewerPane.getActionMap()));

		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor()
		{
			@Override
			public int isSameObject(Object a, Object b)
			{
				// Returns 1 for two model objects with equal ids and -1 for two with different
				// ids. Returns 0 when either side is not an IModelObject. For example, two Package
				// instances reloaded from the server with the same id count as the same row.
				if((a instanceof IModelObject) && (b instanceof IModelObject))
				{
					IModelObject frA = (IModelObject)a;
					IModelObject frB = (IModelObject)b;
					return ObjectCompare.equals(frA.getId(), frB.getId()) ? 1 : -1;
				}
				return 0;
			}
		});

		return view;
	}

	private PackageViewerView(ViewerPane viewerPane, Object rootObject) {
		
		this.viewerPane = viewerPane;
		// Only a ServerDunesObject root is accepted, because every action and row query goes
		// through it.
		if (rootObject instanceof ServerDunesObject) {
			this.serverObject = (ServerDunesObject) rootObject;
		} else {
			throw new IllegalArgumentException("root object must be of class : "
					+ ServerDunesObject.class);
		}
	}

	public JPopupMenu getContextualMenu(Object source) {

		// A null source means the click hit no row, so the view-level menu with sort, import and
		// create entries is shown instead of the per-object menu.
		if(source == null) {
			return getEmptyContextualMenu();
		}
		return viewerPane.getContextualMenuForObject(source);
	}

	/** Table Adapter methods **/

	public ViewerViewTableColumnInfo[] getColumnInfo() {
		// The first column is a fixed 30-pixel icon column and the second holds the name. The
		// array is built once and then reused.
		if (this.columns == null) {
			this.columns = new ViewerViewTableColumnInfo[] {
					new ViewerViewTableColumnInfo("", 30, 30),
					new ViewerViewTableColumnInfo(_localizator.getResourceString("NAME_FIELD")) 
			};
		}
		return this.columns;
	}


	@SuppressWarnings("unchecked")
	public List getRowValues() {
		// Copying into a new Vector means sorting never reorders the collection the server object
		// holds.
		Vector sortedPackages = new Vector(serverObject.getAllPackages());
		if (currentComparator != null) {
			Collections.sort(sortedPackages, currentComparator);
		}
		return sortedPackages;
	}

	public Object getColumnValue(Object rowObject, int column) {
		switch (column) {
		case 0:
			// Column 0 always shows the same package icon and column 1 the displayable name; any
			// other index yields null.
			return _packageIcon;
		case 1:
			return ModelObjectInfo.getSharedInfo().getDisplayableName(rowObject);

		default:
			return null;
		}
	}

	/**
	 * Builds a new panel on each call. The panel holds an 18x18 arrow button that opens the cached
	 * empty-area popup.
	 */
	public JComponent getAccessroyComponent() {

		JPanel panel = new JPanel(new GridLayout());
		panel.setOpaque(false);
		panel.setBorder(new EmptyBorder(1, 1, 1, 1));

		RolloverButton mb = new RolloverButton(null, 
				new ArrowDownIcon(8));
		mb.setForeground(VCOColors.VIEWERVIEW.POPUPBUTTON.PICTO);
		mb.setBackground(VCOColors.VIEWERVIEW.POPUPBUTTON.BACKGROUND);
		mb.setOpaque(false);
		mb.setHorizontalTextPosition(AbstractButton.LEFT);
		mb.setPreferredSize(new Dimension(18, 18));

		mb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// The popup is placed at x = -1 and y = height - 1 relative to the button, so it
				// opens directly below the button and overlaps it by one pixel.
				JComponent cmp = (JComponent) e.getSource();

				// show contextual menu
				getEmptyContextualMenu().show(cmp, -1, 0 + cmp.getHeight() - 1);
			}
		});

		panel.add(mb);

		return panel;
	}

	public JPopupMenu getEmptyContextualMenu()
	{
		// The sort submenu, the import and remote entries, and the create entry are added once;
		// later calls return the same popup.
		if (popupMenu == null) {
			popupMenu = UIUtils.getContextualMenu();

			JMenu sortMenu = UIUtils.getMenu(_localizator
					.getResourceString("SORT_BY"), null);
			populateSortMenu(sortMenu);
			popupMenu.add(sortMenu);
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_importPackage, null));			
			popupMenu.add(UIUtils.getMenuItem(action_getRemotePackage, null));
			popupMenu.add(UIUtils.getMenuSeparator());
			popupMenu.add(UIUtils.getMenuItem(action_createPackage, null));
		}
		return popupMenu;
	}

	private void populateSortMenu(JMenu sortMenu) {

		// Groups the sort check items so at most one sort order is checked at a time.
		ButtonGroup sortGroup = new ButtonGroup();

		JCheckBoxMenuItem sortByNameMenuItem = UIUtils.getCheckMenuItem(
				_localizator.getResourceString("SORT_BY_NAME"), 
				UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/buttons/sortByName_16x16.png"));
		sortByNameMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Setting the comparator alone changes nothing on screen. invalidateAll makes the
				// table call getRowValues again, which then sorts by getName().
				currentComparator = nameComparator;
				packageView.invalidateAll();
			}
		});
		sortMenu.add(sortByNameMenuItem);
		sortGroup.add(sortByNameMenuItem);
	}

	public JComponent[] getViewerMenuItems()
	{
		if (this.menuItems == null) 
		{
			// The array mixes Actions with a "sep" marker and is handed to MenuHelper only once;
			// the resulting components are cached.
			this.menuItems = MenuHelper.createMenuItems(new Object[] 
             	    {
					action_createPackage,
					"sep",
					action_importPackage,					
					action_getRemotePackage,					
             	    });
		}
		return this.menuItems;
	}

	public JToolBar getViewerToolBar()
	{
		if (toolBar == null) {
			toolBar = UIUtils.createToolBar();
			toolBar.add(ViewerView.createToolBarButton(action_importPackage));
			toolBar.add(ViewerView.createToolBarButton(action_getRemotePackage));
			toolBar.add(ViewerView.createToolBarButton(action_createPackage));
		}
		return toolBar;
	}

	/**
	 * Importing needs edit rights, while importing old packages and fetching a remote package need
	 * admin rights. Creating a package needs edit rights plus server permission for
	 * updatePackageOnly.
	 */
	public void validateActions() {
		action_importPackage.setEnabled(
				ch.dunes.model.ar.AccessRightsHelper.canEdit(serverObject));
		action_importOldPackage.setEnabled(
				ch.dunes.model.ar.AccessRightsHelper.canAdmin(serverObject));
		action_createPackage.setEnabled(isEditionAllowed());		
		action_getRemotePackage.setEnabled(
				ch.dunes.model.ar.AccessRightsHelper.canAdmin(serverObject));
	}

	
	/**
	 * Returns false without asking the factory when edit rights are missing. Otherwise any
	 * exception from checkIfMethodAllowed counts as a refusal, so a failed check disables creation
	 * instead of propagating the exception.
	 */
	private boolean isEditionAllowed() {
		boolean ok = ch.dunes.model.ar.AccessRightsHelper.canEdit(serverObject);
		if(ok) {
			VSOFactoryClient factory = (VSOFactoryClient) serverObject.getFactory();
			try{
				factory.checkIfMethodAllowed("updatePackageOnly");
			}
			catch (Exception ex) {
				ok = false;
			}			
		}
		return ok;
	}
}
