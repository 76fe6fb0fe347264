/*
 * Supplies the table adapter behind the authorization viewer: the static factory builds a
 * ViewerViewTable around a new adapter, which then answers it for columns, rows, menus and the
 * toolbar. Rows are the server's authorization elements, copied and sorted by the comparator
 * picked in the sort menu, if any. Picking a sort entry stores the comparator and invalidates the
 * view, so the adapter needs a reference to its view, set right after the view is built. One
 * create action is shared by the popup, the viewer menu and the toolbar, and validateActions
 * enables it only when the user can administer the server.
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
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.util.DynamicComparator;
import ch.dunes.util.Localizator;
import ch.dunes.util.ObjectCompare;
import ch.dunes.vso.app.controller.Action_NewAuthorizationElement;
import ch.dunes.vso.app.controller.Controller_AuthorizationElement;
import ch.dunes.vso.app.finder.FinderListPanel;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * This class implements the adapter for {@link ViewerViewTable} in order to
 * show authorization elements.
 */
public class AuthorizationViewerView
		implements
			ViewerViewTableAdapter {





	/**
	 * Shared by all instances; every label key used here, such as NAME_FIELD and SORT_BY, is
	 * looked up in the VSO bundle.
	 */
	private static Localizator _localizator = new Localizator( PackageViewerView.class.getClassLoader( ), "ch/dunes/vso/app/resources/VSO");

	private static Icon _viewIconBig = UIUtils.getIconImage( FinderListPanel.class, "/ch/dunes/gui/graphics/icons/authorizations_32x32.png");
	private static Icon _viewIconSmall = UIUtils.getIconImage( FinderListPanel.class, "/ch/dunes/gui/graphics/icons/User-authorization24x.png");
	private static Icon _authorizationElementIcon = UIUtils.getIconImage( FinderListPanel.class, "/ch/dunes/gui/graphics/icons/User-authorization16x.png");

	private ServerDunesObject serverObject;
	private ViewerPane viewerPane;
	private ViewerViewTableColumnInfo[] columns;

	private JPopupMenu popupMenu;

	/**
	 * Set only by createViewerView after construction; the sort menu listener calls invalidateAll
	 * on it.
	 */
	private ViewerView autorizationView;
	private JToolBar toolBar;

	/**
	 * Stays null until the user picks a sort entry, and while null getRowValues keeps the server's
	 * order.
	 */
	private DynamicComparator currentComparator;

	/**
	 * One shared comparator, installed when the sort-by-name item is picked.
	 */
	private static final DynamicComparator nameComparator = new DynamicComparator( "getName()");

	private JComponent[] menuItems;



	/**
	 * The same action instance is placed in the empty-area popup, the viewer menu and the toolbar,
	 * so enabling or disabling it in validateActions changes all three at once.
	 */
	private Action action_createAuthorizationElement = new AbstractAction( _localizator.getResourceString( "ADD_AUTHORIZATION_ELEMENT"), UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/icons/User-authorization16x.png")) {
		public void actionPerformed(ActionEvent e) {
			Action_NewAuthorizationElement.addAuthorizationElement(viewerPane, serverObject);
			return;
		}
	};


	/**
	 * Create a new viewer view for authorizations.
	 * 
	 * @param viewerPane The viewer pane.
	 * @param root The root object.
	 * @param service The executor service for the viewer pane to do the fetching on.
	 * @return The created view.
	 */
	public static ViewerView createViewerView( ViewerPane viewerPane, Object root, ExecutorService service ) {
		AuthorizationViewerView adapter = new AuthorizationViewerView( viewerPane, root);
		ViewerViewTable view = new ViewerViewTable( "authorization", _localizator, adapter, root, service);
		// HACK: set autorization view for sort comparators to work
		adapter.autorizationView = view;

		view.setIcon( _viewIconBig);
		view.setSmallIcon( _viewIconSmall);

		// Rows of class AuthorizationElement get their own controller, built on the pane's action
		// map and the same executor.
		view.registerController( AuthorizationElement.class, new Controller_AuthorizationElement( _localizator, viewerPane.getActionMap(), service));

		// Model objects are the same (1) when their ids are equal and different (-1) otherwise; 0
		// is returned when either side is not an IModelObject.
		view.setViewerComparisonAdaptor(new ViewerComparisonAdaptor() {
			public int isSameObject(Object first, Object second) {
				if (first instanceof IModelObject && second instanceof IModelObject) {
					IModelObject frA = (IModelObject)first;
					IModelObject frB = (IModelObject)second;
					return ObjectCompare.equals(frA.getId(), frB.getId()) ? 1 : -1;
				}
				return 0;
			}
		});

		return view;
	}


	private AuthorizationViewerView ( ViewerPane viewerPane, Object rootObject ) {
		super( );
		this.viewerPane = viewerPane;

		// Only a ServerDunesObject root is accepted, because rows, the create action and the
		// access check all read from it.
		if (rootObject instanceof ServerDunesObject) {
			this.serverObject = (ServerDunesObject)rootObject;
		}
		else {
			throw new IllegalArgumentException( "root object must be of class : " + ServerDunesObject.class);
		}
	}


	/**
	 * A null source means a click outside any row and gets the adapter's own sort and create menu;
	 * a row gets the pane's menu for that object.
	 */
	public JPopupMenu getContextualMenu( Object source ) {
		if (source == null) {
			return getEmptyContextualMenu( );
		}

		return viewerPane.getContextualMenuForObject( source);
	}



	public ViewerViewTableColumnInfo[] getColumnInfo( ) {
		// Built once: an icon column with both size values set to 30, then a name column.
		if (this.columns == null) {
			this.columns = new ViewerViewTableColumnInfo[] { 
					new ViewerViewTableColumnInfo( "", Integer.valueOf( 30), Integer.valueOf( 30)), 
					new ViewerViewTableColumnInfo( _localizator.getResourceString( "NAME_FIELD"))
			};
		}

		return this.columns;
	}



	public List getRowValues( ) {


		// Sorting works on this new Vector, not on the collection returned by the server.
		Vector all = new Vector( this.serverObject.getAllAuthorizationElements( ));

		if (currentComparator != null) {
			Collections.sort( all, currentComparator);
		}

		return all;
	}



	/**
	 * Indexes follow getColumnInfo, 0 for the icon and 1 for the name; any other index gives null.
	 */
	public Object getColumnValue( Object rowObject, int column ) {
		switch (column) {
		case 0: {// icon
			return _authorizationElementIcon;
		}
		case 1: {// display name
			return ModelObjectInfo.getSharedInfo( ).getDisplayableName( rowObject);
		}
		}

		return null;
	}





	/**
	 * Adds a small arrow button that drops the empty-area menu just under itself: at x -1 and y
	 * height - 1, so an 18-pixel button opens it at y 17.
	 */
	public JComponent getAccessroyComponent( ) {

		JPanel panel = new JPanel( new GridLayout( ));
		panel.setBorder( new EmptyBorder( 1, 1, 1, 1));
		panel.setOpaque( false);


		RolloverButton arrowButton = new RolloverButton( null, new ArrowDownIcon( 8));
		arrowButton.setForeground( VCOColors.VIEWERVIEW.POPUPBUTTON.PICTO);
		arrowButton.setBackground( VCOColors.VIEWERVIEW.POPUPBUTTON.BACKGROUND);

		arrowButton.setOpaque( false);
		arrowButton.setHorizontalTextPosition( SwingConstants.LEFT);
		arrowButton.setPreferredSize( new Dimension( 18, 18));
		arrowButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JComponent cmp = (JComponent)e.getSource( );
				getEmptyContextualMenu( ).show( cmp, -1, 0 + cmp.getHeight( ) - 1);
			}
		});


		panel.add( arrowButton);
		return panel;
	}



	/**
	 * Built once and cached, so the sort item's checked state survives between openings.
	 */
	public JPopupMenu getEmptyContextualMenu( ) {
		if (this.popupMenu == null) {
			this.popupMenu = UIUtils.getContextualMenu( );

			JMenu sortMenu = UIUtils.getMenu( _localizator.getResourceString( "SORT_BY"), null);
			populateSortMenu( sortMenu);
			this.popupMenu.add( sortMenu);


			this.popupMenu.add( UIUtils.getMenuSeparator( ));
			this.popupMenu.add( UIUtils.getMenuItem( action_createAuthorizationElement, null));
		}
		return this.popupMenu;
	}



	/**
	 * The ButtonGroup keeps sort items exclusive; with only the name item, it stays checked once
	 * chosen.
	 */
	private void populateSortMenu( JMenu sortMenu ) {

		ButtonGroup sortGroup = new ButtonGroup( );

		JCheckBoxMenuItem sortByNameMenuItem = UIUtils.getCheckMenuItem( _localizator.getResourceString( "SORT_BY_NAME"), UIUtils.getIconImage( this, "/ch/dunes/gui/graphics/buttons/sortByName_16x16.png"));
		sortByNameMenuItem.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The comparator is applied only inside getRowValues, so the view is invalidated
				// for rows to be asked for again.
				currentComparator = nameComparator;
				autorizationView.invalidateAll( );
			}
		});
		sortMenu.add( sortByNameMenuItem);
		sortGroup.add( sortByNameMenuItem);
	}



	/**
	 * Created on first call and reused afterwards.
	 */
	public JComponent[] getViewerMenuItems( ) {
		if (menuItems == null) {
			menuItems = MenuHelper.createMenuItems( new Object[] { 
					action_createAuthorizationElement, });
		}

		return menuItems;
	}


	/**
	 * Created on first call and reused afterwards.
	 */
	public JToolBar getViewerToolBar( ) {
		if (this.toolBar == null) {
			this.toolBar = UIUtils.createToolBar( );
			this.toolBar.add( ViewerView.createToolBarButton( action_createAuthorizationElement));
		}
		return this.toolBar;
	}



	public void validateActions( ) {
		// Depends on AccessRightsHelper.canAdmin for the server, so the create action follows the
		// user's admin right.
		action_createAuthorizationElement.setEnabled( AccessRightsHelper.canAdmin( this.serverObject));
	}


}
