/*
 * Builds the main window for one server: a single ViewerPane holding seven views, plus a menu bar
 * with Commands and Help. createViews fills the pane and stores the start-workflow action in its
 * action map before the constructor builds the menus that read it. The Commands menu is rebuilt
 * each time it opens, so it always reflects the view on show. The frame also registers itself as
 * the default application's focus frame.
 */
package ch.dunes.gui.application;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.VSOAboutPanel;
import ch.dunes.vso.app.controller.Action_StartWorkflow;
import ch.dunes.vso.app.views.AuthorizationViewerView;
import ch.dunes.vso.app.views.ConfigurationViewerView;
import ch.dunes.vso.app.views.InventoryViewerView;
import ch.dunes.vso.app.views.PackageViewerView;
import ch.dunes.vso.app.views.PolicyTemplateView;
import ch.dunes.vso.app.views.ScriptModuleView;
import ch.dunes.vso.app.views.WorkflowViewerView;

/**
 * The client's main window for one server: the views in the centre, a menu with the start-workflow
 * command and the commands of the view on show, and a Help menu with About.
 */
public class ApplicationFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so every frame shares one bundle reader.
	 */
	private static Localizator _localizator = new Localizator(ApplicationFrame.class.getClassLoader(),
			"ch/dunes/vso/app/resources/VSO");

	/** The action map key of the command that chooses a workflow of the server and runs it. */
	public static final String CMD_START_WORKFLOW = "cmd.frame.startWorkflow";

	private final ServerDunesObject serverObject;
	/**
	 * Starts with an empty action map that createViews fills.
	 */
	private final ViewerPane viewerPane = new ViewerPane(new ActionMap(), true, null);

	public ApplicationFrame(ServerDunesObject serverObject) {
		// The title is the localized main title, a dash, and the server's display name.
		super(_localizator.getResourceString("MAIN_FRAME_TITLE") + " - " + serverObject.getDisplayName());
		this.serverObject = serverObject;
		// Must run before the menus are built, since the Commands menu reads the action stored
		// here.
		createViews();

		JMenu help = UIUtils.getMenu(_localizator.getResourceString("HELP_MENU"), null);
		help.add(UIUtils.getMenuItem(new AbstractAction(_localizator.getResourceString("ABOUT_MENU")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// A new About panel is created on every selection.
				new VSOAboutPanel(ApplicationFrame.this).setVisible(true);
			}
		}, null));
		// The commands of the view on show (those of its menu items).
		JMenu commands = UIUtils.getMenu(_localizator.getResourceString("COMMANDS_MENU"), null);
		commands.addMenuListener(new MenuListener() {
			public void menuSelected(MenuEvent e) {
				// Clearing first stops items from piling up across openings; the view's items are
				// fetched afresh each time.
				commands.removeAll();
				commands.add(UIUtils.getMenuItem(viewerPane.getActionMap().get(CMD_START_WORKFLOW), null));
				commands.addSeparator();
				JComponent[] items = viewerPane.getViewerMenuItems();
				// When the view returns no item array, the menu holds only the start command and
				// the separator.
				for (int i = 0; items != null && i < items.length; i++) {
					commands.add(items[i]);
				}
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(commands);
		menuBar.add(help);
		setJMenuBar(menuBar);

		// Closing this frame exits the whole process.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(new Dimension(1024, 720));
		// Skipped when no Application exists, so the frame also works without one.
		if (Application.getDefaultApplication() != null) {
			Application.getDefaultApplication().setFocusFrame(this);
		}
	}

	/**
	 * One viewer pane in the centre with the server's views; their objects load on background
	 * threads.
	 */
	private void createViews() {
		viewerPane.setLocalizator(_localizator);
		viewerPane.getActionMap().put(CMD_START_WORKFLOW, new AbstractAction(_localizator.getResourceString("START_WORKFLOW")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				// Casts the server's factory to IVSOFactoryClient; a factory of any other type
				// throws ClassCastException here.
				Action_StartWorkflow.startWorkflow(viewerPane, (IVSOFactoryClient) serverObject.getFactory());
			}
		});
		// One pool serves all views; its threads are daemons, so pending loads do not keep the JVM
		// alive.
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "View loader");
			t.setDaemon(true);
			return t;
		});
		// Each view gets the same pane, server and executor.
		viewerPane.registerView(WorkflowViewerView.createViewerView(viewerPane, serverObject, executor));
		viewerPane.registerView(ScriptModuleView.createViewerView(viewerPane, serverObject, executor));
		viewerPane.registerView(PackageViewerView.createViewerView(viewerPane, serverObject, executor));
		viewerPane.registerView(ConfigurationViewerView.createViewerView(viewerPane, serverObject, executor));
		viewerPane.registerView(AuthorizationViewerView.createViewerView(viewerPane, serverObject, executor));
		viewerPane.registerView(PolicyTemplateView.createViewerView(viewerPane, serverObject, executor));
		viewerPane.registerView(InventoryViewerView.createViewerView(viewerPane, serverObject, executor));
		getContentPane().add(viewerPane, BorderLayout.CENTER);
		// Every activation of the window is forwarded so that the pane can react to it.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowActivated(WindowEvent e) {
				viewerPane.activated();
			}
		});
	}
}
