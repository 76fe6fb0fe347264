/*
 * Exercises the inventory tree view and the SDK tree chooser dialog against a VSOServerStandIn
 * configured once per class with three plug-ins: AD, pointing at a local ADDirectoryServer;
 * Database, reading an in-memory H2 table; and Broken, a copy of Database whose connection URL
 * cannot resolve. Each test first calls view(), which builds a fresh ApplicationFrame and sets
 * frame and pane, and close() disposes that frame afterwards. The helpers walk the tree title by
 * title and wait for each node to load. The H2 connection stays open, so a test can insert rows
 * mid-run and check that refresh and invalidation pick them up.
 */
package ch.dunes.vso.app.views;

import static ch.dunes.vso.app.SwingTests.*;
import static ch.dunes.vso.app.views.ViewsTest.children;
import static ch.dunes.vso.app.views.ViewsTest.open;
import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.gui.application.Application;
import ch.dunes.vso.tree.SDKTreeChooserDialog;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Executors;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.tree.TreePath;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTree.LocalNode;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.vso.app.controller.Action_ExecuteWorkflow;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.vso.directory.ADDirectoryServer;
import ch.dunes.vso.server.VSOServerStandIn;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The inventory view and the inventory chooser against the server stand-in that hosts the database plug-in (H2) and the AD plug-in (stand-in directory). */
class InventoryTest {
	static final String V1 = "ch.dunes.vso.sdk.microsoft.";
	/**
	 * Shared by every test because it is static; start() writes the plug-in configuration files
	 * here and points plugins.config.dir at it.
	 */
	@TempDir
	static Path dir;
	static ADDirectoryServer directory;
	static VSOServerStandIn server;
	/**
	 * Kept open for the whole class so tests can add rows with add() while the plug-in is reading
	 * the same named database.
	 */
	static Connection h2;
	static ServerDunesObject root;
	static Application app = new Application("ch/dunes/vso/test", "test");
	/**
	 * Set only by view(), and close() disposes it without a null check, so every test must call
	 * view() first.
	 */
	ApplicationFrame frame;
	ViewerPane pane;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 leaves the choice of port to the directory server; the real port is read back
		// with getPort() for the LDAP URL and for the node titles the tests follow.
		directory = ADDirectoryServer.start(0);
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after connections close, so
		// the plug-in's own connections to the same URL see these rows.
		h2 = DriverManager.getConnection("jdbc:h2:mem:inventory;DB_CLOSE_DELAY=-1", "sa", "");
		h2.createStatement().execute("create table PERSON (ID integer primary key, NAME varchar(255), AGE integer, PARENT_ID integer)");
		PreparedStatement add = h2.prepareStatement("insert into PERSON values (?, ?, ?, ?)");
		// Seeds Person 1 to 5 with ages 21 to 25; only rows 2 and 3 get PARENT_ID 1, so Person 1
		// is the only row with children and the rest are leaves.
		for (int i = 1; i <= 5; i++) {
			add.setInt(1, i);
			add.setString(2, "Person " + i);
			add.setInt(3, 20 + i);
			add.setObject(4, i == 2 || i == 3 ? 1 : null);
			add.execute();
		}
		// fetchLimit=3 is what the paging assertions depend on: five rows at three a page give the
		// two pages [0...2] and [3...5].
		Files.writeString(dir.resolve("Database.properties"), "hibernate.connection.url=jdbc:h2:mem:inventory;DB_CLOSE_DELAY=-1\nfetchLimit=3\n");
		// A JDBC URL with no matching driver makes the Broken plug-in fail to load, and the tree
		// shows that failure as a node.
		Files.writeString(dir.resolve("Broken.properties"), "hibernate.connection.url=jdbc:nothing:here\n");
		Properties ad = new Properties();
		ad.setProperty(V1 + "ldap-url", "ldap://127.0.0.1:" + directory.getPort());
		ad.setProperty(V1 + "ldap-base", "DC=corp,DC=local");
		ad.setProperty(V1 + "default-domain", "CORP");
		ad.setProperty(V1 + "sharedsession", "true");
		ad.setProperty(V1 + "sharedsession.user", "Administrator");
		// The shared-session password is written Base64-encoded, not as plain text.
		ad.setProperty(V1 + "sharedsession.password", Base64.getEncoder().encodeToString("Secret1".getBytes("UTF-8")));
		// Properties.store escapes the keys and values, which matters here because the LDAP URL
		// contains colons; the other two files are written raw with writeString.
		try (OutputStream out = new FileOutputStream(dir.resolve("AD.properties").toFile())) {
			ad.store(out, null);
		}
		Properties data = VSOServerStandIn.loadData(null);
		data.setProperty("plugins.config.dir", dir.toString());
		// Moves the endpoints path of both plug-ins from conf/endpoints into the temp directory,
		// so nothing is read from or written to the working directory.
		for (String p : new String[] { "plugin.AD", "plugin.Database" }) {
			data.setProperty(p, data.getProperty(p).replace("conf/endpoints", dir + "/endpoints"));
		}
		// stringPropertyNames returns a set that is not backed by the Properties, so adding the
		// plugin.Broken keys inside this loop does not disturb the iteration.
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("plugin.Database")) {
				// Each plugin.Database key is copied under plugin.Broken, with |Database in its
				// value turned into |Broken, so the tree lists Broken as a third plug-in next to
				// Database.
				data.setProperty(key.replace("plugin.Database", "plugin.Broken"), data.getProperty(key).replace("|Database", "|Broken"));
			}
		}
		server = new VSOServerStandIn(0, data, VSOServerStandIn.buildVersion());
		// All tests share this operator's root server object; each new frame is built on top of
		// it.
		root = login(server, "operator").getServerObject();
	}

	@AfterAll
	static void stop() throws Exception {
		// The server is stopped before the directory and the database that its plug-ins use.
		server.stop();
		directory.stop();
		h2.close();
	}

	@AfterEach
	void close() {
		frame.dispose();
	}

	ViewerViewTree view() throws Exception {
		// invokeAndWait builds the frame on the EDT and returns only once it exists, so the pane
		// lookup that follows never sees a null frame.
		SwingUtilities.invokeAndWait(() -> frame = new ApplicationFrame(root));
		pane = all(frame, ViewerPane.class).get(0);
		return (ViewerViewTree) pane.getViewNamed("inventory");
	}

	static LocalNode child(LocalNode n, int i) {
		return (LocalNode) n.getChildAt(i);
	}

	/** Opens the nodes with these titles from the view's top and gives the last one. */
	static LocalNode node(ViewerViewTree v, String... titles) throws Exception {
		// Starts at the model root and waits until it holds the three plug-in nodes before
		// following any title.
		LocalNode at = (LocalNode) ViewsTest.tree(v).getModel().getRoot();
		// The lambda needs an effectively final copy because at is reassigned in the loop.
		LocalNode top = at;
		until(() -> top.getChildCount() == 3);
		for (String t : titles) {
			LocalNode n = at;
			// Waits for the title to appear instead of asserting it, because the children load
			// asynchronously after open.
			until(() -> children(v, n).contains(t));
			// The child is found by the index of its title among the titles, then expanded and
			// waited on by open.
			at = open(v, child(at, children(v, at).indexOf(t)));
		}
		return at;
	}

	/**
	 * Builds the row the same way as the seed rows in start(); a null parent makes a top-level
	 * row, and a parent id makes the new row that node's child.
	 */
	static void add(int id, Integer parent) throws Exception {
		try (PreparedStatement add = h2.prepareStatement("insert into PERSON values (?, ?, ?, ?)")) {
			add.setInt(1, id);
			add.setString(2, "Person " + id);
			add.setInt(3, 20 + id);
			add.setObject(4, parent);
			add.execute();
		}
	}

	@Test
	void browsesEachPluginDownToUsersAndRowsWithTypeIconsAndShowsALoadErrorAsANode() throws Exception {
		ViewerViewTree v = view();
		assertEquals(List.of("Active Directory", "Broken", "Database"), children(v, node(v)));
		// The path goes plug-in, LDAP URL, domain, then organizational unit.
		LocalNode staff = node(v, "Active Directory", "ldap://127.0.0.1:" + directory.getPort(), "corp", "Staff");
		assertEquals(List.of("Smith, John", "Staff Group", "WS01"), children(v, staff));
		// The first child is a user, which has no children and so is a leaf.
		assertTrue(child(staff, 0).isLeaf());
		// The load failure becomes a node whose data object is the SDKFinderException, and its
		// title names the unreachable URL.
		assertTrue(child(node(v, "Broken"), 0).getDataObject() instanceof SDKFinderException);
		assertTrue(children(v, node(v, "Broken")).get(0).contains("jdbc:nothing:here"));

		// 5 rows, 3 a page: two pages; a row with children opens, one without is a leaf
		assertEquals(List.of("[0...2]", "[3...5]"), children(v, node(v, "Database", "Person")));
		LocalNode page = node(v, "Database", "Person", "[0...2]");
		assertEquals(List.of("Person[1]", "Person[2]", "Person[3]"), children(v, page));
		// Person[1] opens because rows 2 and 3 point at it; Person[2] points at nothing below it,
		// so it is a leaf.
		assertFalse(child(page, 0).isLeaf());
		assertTrue(child(page, 1).isLeaf());
		// Compared as sets because the order of the child rows is not fixed.
		assertEquals(Set.of("Person[2]", "Person[3]"), Set.copyOf(children(v, open(v, child(page, 0)))));
		// Icons are looked up on the EDT: a row gets a 16-pixel ImageIcon, while the type node
		// under Database gets none.
		Icon person = edt(() -> v.getViewerViewTreeAdapter().getIcon(child(page, 0).getDataObject()));
		assertTrue(person instanceof ImageIcon && person.getIconWidth() == 16);
		assertNull(edt(() -> v.getViewerViewTreeAdapter().getIcon(child(node(v, "Database"), 0).getDataObject())));
	}

	@Test
	void refreshReloadsTheSelectedObjectByIdAndRefreshAllEveryPlugin() throws Exception {
		ViewerViewTree v = view();
		// Person[2] on the first page, still a leaf at this point.
		LocalNode two = child(node(v, "Database", "Person", "[0...2]"), 1);
		Object before = two.getDataObject();
		// Row 6 is given parent 2, so Person[2] now has a child on the server side.
		add(6, 2);
		pane.setSelection(new ViewerSelection("inventory", before));
		// Runs the pane's refresh-selected action directly on the EDT; a null event is enough to
		// trigger it.
		edt(() -> { pane.getActionMap().get(ViewerPane.CMD_REFRESH_SELECTED).actionPerformed(null); return null; });
		// Waits until the node holds a new data object instance and has become expandable.
		until(() -> two.getDataObject() != before && !two.isLeaf());
		// The reloaded object differs by identity but is equal to the old one: it was fetched
		// again by its id.
		assertEquals(before, two.getDataObject());
		assertEquals(List.of("Person[6]"), children(v, open(v, two)));

		// the plug-in keeps Person 3 without children until it is invalidated
		assertTrue(child(node(v, "Database", "Person", "[0...2]"), 2).isLeaf());
		// Row 7 goes under Person 3, which the tree still shows as a leaf.
		add(7, 3);
		// Invalidating the whole inventory view reloads every plug-in, not just the selected node.
		pane.invalidateViewer("inventory");
		LocalNode person = node(v, "Database", "Person");
		// With seven rows at three a page, Person now has the three pages [0...2], [3...5] and
		// [6...8].
		until(() -> person.getChildCount() == 3);
		LocalNode page = open(v, child(person, 0));
		// Page 0 holds Person[1] to Person[3]; the wait ends once Person[3], at index 2, has
		// stopped being a leaf.
		until(() -> page.getChildCount() == 3 && !child(page, 2).isLeaf());
		LocalNode three = child(page, 2);
		assertEquals(List.of("Person[7]"), children(v, open(v, three)));
	}

	static JButton button(Container c, String text) {
		// Reducing with (a, b) -> b keeps the last matching button in component order; get()
		// throws if the container has no button with that text.
		return (JButton) all(c, Component.class).stream().filter(b -> b instanceof JButton && text.equals(((JButton) b).getText())).reduce((a, b) -> b).get();
	}

	/** Shows the chooser (modal) and gives its tree view; the answer of showAndSelect lands in result. */
	ViewerViewTree show(SDKTreeChooserDialog chooser, Object[] result) throws Exception {
		// showAndSelect blocks until the modal chooser closes, so it runs later on the EDT and the
		// test thread can drive the dialog; the one-element array carries its answer back out of
		// the lambda.
		SwingUtilities.invokeLater(() -> result[0] = chooser.showAndSelect());
		return tree(chooser);
	}

	static ViewerViewTree tree(JDialog chooser) throws Exception {
		// The chooser's view is read only once the dialog is showing, so its tree is already
		// built.
		until(chooser::isShowing);
		// Reads the private inventoryViewerView field by reflection; the dialog must be an
		// SDKTreeChooserDialog or f.get throws.
		Field f = SDKTreeChooserDialog.class.getDeclaredField("inventoryViewerView");
		f.setAccessible(true);
		return (ViewerViewTree) f.get(chooser);
	}

	static void select(ViewerViewTree v, LocalNode n) throws Exception {
		// The selection path is built from the node's own path and set on the EDT.
		edt(() -> { ViewsTest.tree(v).setSelectionPath(new TreePath(n.getPath())); return null; });
	}

	@Test
	void theChooserGivesOneObjectOfItsTypesOrAListWithoutDuplicates() throws Exception {
		view();
		IVSOFactoryClient factory = (IVSOFactoryClient) root.getFactory();
		Workflow reset = factory.findWorkflowsByName("Reset password").iterator().next();
		// The workflow wizard is modal, so it is started later on the EDT and found afterwards by
		// its title.
		SwingUtilities.invokeLater(() -> Action_ExecuteWorkflow.executeWorkflow(pane, reset, factory, false, null));
		JDialog wizard = dialog("Start workflow: Reset password");
		// The wizard's input for the user parameter is the component named "user".
		Container user = (Container) all(wizard.getContentPane(), Component.class).stream().filter(c -> "user".equals(c.getName())).findFirst().get();
		// The title must match exactly, including its spacing, because dialog() finds the chooser
		// by title.
		String title = "Choose an inventory object ( AD:User   )";
		// The "..." button opens the chooser modally, so the click also goes through invokeLater.
		SwingUtilities.invokeLater(button(user, "...")::doClick);
		JDialog single = dialog(title);
		ViewerViewTree v = tree(single);
		LocalNode staff = node(v, "Active Directory", "ldap://127.0.0.1:" + directory.getPort(), "corp", "Staff");
		JButton ok = button(single.getContentPane(), "Select");
		select(v, staff);
		assertFalse(edt(ok::isEnabled)); // not of the chooser's types
		select(v, child(staff, 0));
		// A user node is of the chooser's AD:User type, so Select becomes enabled.
		assertTrue(edt(ok::isEnabled));
		edt(() -> { ok.doClick(); return null; });
		JTextComponent name = all(user, JTextComponent.class).get(0);
		// After Select the chooser closes, the text field holds the chosen user's name and becomes
		// read-only.
		until(() -> !single.isShowing() && "Smith, John".equals(name.getText()) && !name.isEditable());
		SwingUtilities.invokeLater(button(user, "...")::doClick); // cancelled: the value stays
		JDialog again = dialog(title);
		edt(() -> { button(again.getContentPane(), "Cancel").doClick(); return null; });
		until(() -> !again.isShowing());
		assertEquals("Smith, John", edt(name::getText));
		edt(() -> { wizard.dispose(); return null; });

		String[] types = { "Database:Person" };
		Object[] result = new Object[1];
		// This chooser is built directly on the EDT with Database:Person as its only type and
		// shows an Add/Remove table for a list of objects.
		SDKTreeChooserDialog multi = edt(() -> SDKTreeChooserDialog.createChooser(frame, root, null, types, true, false, Executors.newCachedThreadPool()));
		ViewerViewTree m = show(multi, result);
		LocalNode rows = node(m, "Database", "Person", "[0...2]");
		// Person[1] goes into the list through Add.
		select(m, child(rows, 0));
		edt(() -> { button(multi.getContentPane(), "Add").doClick(); return null; });
		// The row bounds of Person[2] are read on the EDT to aim the synthetic mouse event.
		Rectangle r = edt(() -> ViewsTest.tree(m).getPathBounds(new TreePath(child(rows, 1).getPath())));
		// A MOUSE_PRESSED event with a click count of 2, placed two pixels inside the row, acts as
		// a double-click on Person[2].
		Runnable doubleClick = () -> ViewsTest.tree(m).dispatchEvent(new MouseEvent(ViewsTest.tree(m), MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 2, r.y + 2, 2, false));
		JTable table = (JTable) all(multi.getContentPane(), Component.class).stream().filter(t -> t instanceof JTable).findFirst().get();
		edt(() -> { doubleClick.run(); return null; });
		// Two rows: Person[1] from Add and Person[2] from the double-click.
		assertEquals(2, (int) edt(table::getRowCount));
		SwingUtilities.invokeLater(doubleClick); // already in the list: an error, and the list stays
		JDialog error = dialog("Already in the list");
		edt(() -> { error.dispose(); return null; });
		assertEquals(2, (int) edt(table::getRowCount));
		// Removing row 0 drops Person[1] and leaves only Person[2].
		edt(() -> { table.setRowSelectionInterval(0, 0); button(multi.getContentPane(), "Remove").doClick(); return null; });
		assertEquals(1, (int) edt(table::getRowCount));
		edt(() -> { button(multi.getContentPane(), "Select").doClick(); return null; });
		until(() -> !multi.isShowing());
		// result is filled only when showAndSelect returns, which happens after the dialog has
		// closed, so the test waits for it separately.
		until(() -> result[0] instanceof Collection);
		assertEquals(List.of("Person[2]"), ((Collection<?>) result[0]).stream().map(Object::toString).toList());
	}

	@Test
	void anInventoryObjectRunsTheWorkflowsThatTakeItsTypeAndTheRunIsFollowed() throws Exception {
		ViewerViewTree v = view();
		LocalNode smith = child(node(v, "Active Directory", "ldap://127.0.0.1:" + directory.getPort(), "corp", "Staff"), 0);
		// The contextual menu for a user offers the workflows that take its type; its first item
		// starts Reset password.
		JPopupMenu menu = edt(() -> v.getViewerViewTreeAdapter().getContextualMenu(smith.getDataObject()));
		SwingUtilities.invokeLater(((JMenuItem) menu.getComponent(0))::doClick);
		JDialog wizard = dialog("Start workflow: Reset password");
		JTextComponent password = (JTextComponent) all(wizard.getContentPane(), Component.class).stream().filter(c -> "password".equals(c.getName())).findFirst().get();
		edt(() -> { password.setText("Secret2"); return null; });
		// Finish is clicked later because a modal waiting dialog follows it.
		SwingUtilities.invokeLater(button(wizard.getContentPane(), "Finish")::doClick);
		JDialog waiting = dialog("Reset password");
		// The waiting dialog's first label reports the run's state; its text ends with
		// "completed".
		assertTrue(((JLabel) all(waiting.getContentPane(), Component.class).stream().filter(c -> c instanceof JLabel).findFirst().get()).getText().endsWith("completed"));
		edt(() -> { waiting.dispose(); return null; });
		IVSOFactoryClient factory = (IVSOFactoryClient) root.getFactory();
		WorkflowToken run = factory.getWorkflowTokens("wf4").iterator().next();
		// The run's inputs come in order: user holds the finder result's id, and password holds
		// the typed value.
		assertEquals(List.of("user=" + ((FinderResult) smith.getDataObject()).getId(), "password=Secret2"), run.getInputParameters().stream().map(i -> i.name + "=" + i.getStringValue()).toList());
		Workflow reset = factory.findWorkflowsByName("Reset password").iterator().next(); // run again: the object again
		// The earlier run's input parameters are passed back, so the new wizard opens prefilled
		// with the same user object.
		SwingUtilities.invokeLater(() -> Action_ExecuteWorkflow.executeWorkflow(pane, reset, factory, false, null, run.getInputParameters(), true));
		JDialog again = dialog("Start workflow: Reset password");
		assertEquals("Smith, John", edt(() -> all(again.getContentPane(), JTextComponent.class).get(0).getText()));
		edt(() -> { again.dispose(); return null; });
	}
}
