/*
 * Drives the views of the main ApplicationFrame (workflow, action, configuration, policy template,
 * package and authorization) against one VSOServerStandIn started for the class. Its data adds a
 * "dev" user with edit rights and limits method.updatePackageOnly to admin. Each test opens as
 * many frames as it needs through pane(user), which logs in as that user and records the frame so
 * close() disposes them all. The static helpers find the Swing tree or table inside a view, expand
 * nodes and wait for them to load, and read titles, rows and menu states on the EDT; InventoryTest
 * reuses tree, open and children.
 */
package ch.dunes.vso.app.views;

import static ch.dunes.vso.app.SwingTests.*;
import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.table.ViewerViewTable;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTree.LocalNode;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.dunes.PolicyEventDescriptor;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.TimeHelper;
import ch.dunes.vso.server.VSOServerStandIn;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The main window's views, as the frame builds them, against the server stand-in. */
public class ViewsTest {
	static VSOServerStandIn server;
	/**
	 * Kept per test instance; with JUnit's default per-method lifecycle the list starts empty for
	 * every test.
	 */
	final List<ApplicationFrame> frames = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		Properties data = VSOServerStandIn.loadData(null);
		// dev gets edit rights only, so the package and authorization tests can check a user
		// between operator and admin.
		data.setProperty("user.dev", "dev");
		data.setProperty("rights.dev", "edit");
		data.setProperty("method.updatePackageOnly", "admin");
		server = new VSOServerStandIn(0, data, VSOServerStandIn.buildVersion());
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	@AfterEach
	void close() {
		frames.forEach(ApplicationFrame::dispose);
	}

	ViewerPane pane(String user) throws Exception {
		ServerDunesObject root = login(server, user).getServerObject();
		// Each call logs in again and builds a separate frame on the EDT, so one test can compare
		// what different users see.
		ApplicationFrame f = edt(() -> new ApplicationFrame(root));
		frames.add(f);
		return all(f, ViewerPane.class).get(0);
	}

	static JTree tree(ViewerViewTree v) {
		// The first JTree inside the view's component is the one the view fills.
		return all(v.getComponent(), JTree.class).get(0);
	}

	static JTable table(ViewerViewTable v) {
		return all(v.getComponent(), JTable.class).get(0);
	}

	/** Opens the nodes with these titles below the server and gives the last one. */
	static LocalNode node(ViewerViewTree v, String... titles) throws Exception {
		// The model root holds one child, the server node, which is opened before any title is
		// followed.
		LocalNode root = (LocalNode) tree(v).getModel().getRoot();
		until(() -> root.getChildCount() == 1);
		LocalNode n = open(v, (LocalNode) root.getChildAt(0));
		for (String t : titles) {
			List<String> c = children(v, n);
			// Fails at once, listing the titles that are present, unlike InventoryTest.node, which
			// waits for a title to appear.
			assertTrue(c.contains(t), t + " in " + c);
			n = open(v, (LocalNode) n.getChildAt(c.indexOf(t)));
		}
		return n;
	}

	static LocalNode open(ViewerViewTree v, LocalNode n) throws Exception {
		// Leaves are skipped: a leaf never loads, so waiting on isLoaded for it would never end.
		if (!n.isLeaf()) {
			edt(() -> { tree(v).expandPath(new TreePath(n.getPath())); return null; });
			// Expanding the path starts the lazy load; isLoaded turns true once the children are
			// in place.
			until(n::isLoaded);
		}
		return n;
	}

	static List<String> children(ViewerViewTree v, LocalNode n) throws Exception {
		return edt(() -> {
			List<String> titles = new ArrayList<>();
			for (int i = 0; i < n.getChildCount(); i++) {
				// Titles come from the view's adapter, so they match the text the tree shows, such
				// as run dates and the modified mark.
				titles.add(v.getViewerViewTreeAdapter().getTitle(((LocalNode) n.getChildAt(i)).getDataObject()));
			}
			return titles;
		});
	}

	static List<String> rows(ViewerViewTable v) throws Exception {
		return edt(() -> {
			List<String> names = new ArrayList<>();
			for (int i = 0; i < table(v).getRowCount(); i++) {
				// Column 1 holds the name that the assertions compare.
				names.add((String) table(v).getValueAt(i, 1));
			}
			return names;
		});
	}

	/** The view's menu items once its commands are checked. */
	static List<JMenuItem> items(ViewerViewTable v) throws Exception {
		return edt(() -> {
			// validateActions runs first, so each item's enabled state reflects the current rights
			// and selection.
			v.getAdapter().validateActions();
			List<JMenuItem> items = new ArrayList<>();
			for (JComponent c : v.getViewerMenuItems()) {
				// Components that are not menu items, such as separators, are skipped, so the
				// indexes count commands only.
				if (c instanceof JMenuItem) {
					items.add((JMenuItem) c);
				}
			}
			return items;
		});
	}

	static List<Boolean> enabled(ViewerViewTable v) throws Exception {
		return edt(() -> items(v).stream().map(JMenuItem::isEnabled).collect(Collectors.toList()));
	}

	@Test
	void workflowsShowCategoriesModifiedMarkRunsWithDatesChildRunsAndRefreshFromTheServer() throws Exception {
		ViewerPane pane = pane("operator");
		ViewerViewTree v = (ViewerViewTree) pane.getViewNamed("workflow");
		LocalNode mail = node(v, "Library", "Mail");
		// The second workflow's title carries the " *" mark, and it has no child nodes.
		assertEquals(List.of("Send notification", "Clean up mailbox *"), children(v, mail));
		assertTrue(((LocalNode) mail.getChildAt(1)).isLeaf());
		LocalNode send = node(v, "Library", "Mail", "Send notification");
		// Child 0 of the workflow is a leaf and child 1 is a run token.
		WorkflowToken run = (WorkflowToken) ((LocalNode) send.getChildAt(1)).getDataObject();
		// A run's title is the workflow name followed by its start date, formatted by TimeHelper,
		// in brackets.
		assertEquals("Send notification [" + TimeHelper.formatDate(run.getStartDate()) + "]", children(v, send).get(1));
		assertTrue(((LocalNode) send.getChildAt(0)).isLeaf());
		// Opening the run shows a single child, its child run.
		assertEquals(1, children(v, node(v, "Library", "Mail", "Send notification", children(v, send).get(1))).size());

		// R on a category selected after a workflow runs refresh (the view's own binding, which
		// comes first while it has focus, included), which loads its workflows' runs again.
		pane.setSelection(new ViewerSelection("workflow", send.getDataObject()));
		// Selecting the workflow and then its category makes the category the current selection
		// when refresh runs.
		pane.setSelection(new ViewerSelection("workflow", mail.getDataObject()));
		JComponent c = v.getComponent();
		// The menu shortcut mask is Ctrl or Command depending on the platform, so the key stroke
		// matches the real binding.
		KeyStroke r = KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false);
		// A WHEN_FOCUSED binding takes precedence; otherwise the window-level binding is used.
		Object command = c.getInputMap(JComponent.WHEN_FOCUSED).get(r) != null ? c.getInputMap(JComponent.WHEN_FOCUSED).get(r)
				: c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(r);
		assertEquals("cmd.frame.refreshSelected", command);
		edt(() -> { c.getActionMap().get(command).actionPerformed(null); return null; });
		// Refresh swaps in a new token instance; the next line checks that it is still equal to
		// the old one.
		until(() -> ((LocalNode) send.getChildAt(1)).getDataObject() != run);
		assertEquals(run, ((LocalNode) send.getChildAt(1)).getDataObject());
	}

	@Test
	void actionsAreListedByModule() throws Exception {
		ViewerViewTree v = (ViewerViewTree) pane("operator").getViewNamed("action");
		assertEquals(List.of("com.example.mail", "com.example.util"), children(v, node(v)));
		assertEquals(List.of("sendMail", "getMailbox"), children(v, node(v, "com.example.mail")));
	}

	@Test
	void configurationElementsAreListedByCategoryAndTheChooserHasNoMenu() throws Exception {
		ViewerPane pane = pane("operator");
		ViewerViewTree v = (ViewerViewTree) pane.getViewNamed("configuration");
		LocalNode mail = node(v, "Mail");
		assertEquals(List.of("SMTP server", "Defaults"), children(v, mail));
		// The chooser is built on the server node's data object with its own single-thread
		// executor, apart from any frame.
		ViewerViewTree chooser = (ViewerViewTree) ConfigurationViewerView.createChooserView(
				(ServerDunesObject) node(v).getDataObject(), Executors.newSingleThreadExecutor());
		// The same category node gets no contextual menu in the chooser but one in the main view.
		assertNull(chooser.getViewerViewTreeAdapter().getContextualMenu(mail.getDataObject()));
		assertNotNull(v.getViewerViewTreeAdapter().getContextualMenu(mail.getDataObject()));
	}

	@Test
	void policyTemplatesAreListedByCategory() throws Exception {
		ViewerViewTree v = (ViewerViewTree) pane("operator").getViewNamed("policytemplate");
		assertEquals(List.of("Disks", "Service watch"), children(v, node(v, "Monitoring")));
		assertEquals(List.of("Disk usage"), children(v, node(v, "Monitoring", "Disks")));
	}

	@Test
	void packagesSortByNameAndTheirCommandsFollowTheRights() throws Exception {
		ViewerViewTable v = (ViewerViewTable) pane("admin").getViewNamed("package");
		// The table fills asynchronously, so the test waits for all three packages before reading
		// them.
		until(() -> table(v).getRowCount() == 3);
		// The initial order is the server's, not sorted by name.
		assertEquals(List.of("com.example.utilities", "com.example.backup", "com.example.mail"), rows(v));
		// The first item of the first submenu of the empty-area menu sorts the table by name.
		edt(() -> { ((JMenu) v.getAdapter().getEmptyContextualMenu().getComponent(0)).getItem(0).doClick(); return null; });
		until(() -> rows(v).get(0).equals("com.example.backup"));
		assertEquals(List.of("com.example.backup", "com.example.mail", "com.example.utilities"), rows(v));
		// Menu: new package, import, get remote package.
		assertEquals(List.of(true, true, true), enabled(v));
		// The operator has none of the package commands.
		assertEquals(List.of(false, false, false), enabled((ViewerViewTable) pane("operator").getViewNamed("package")));
		// Edit rights import; the server refuses creating to all but administrators here.
		assertEquals(List.of(false, true, false), enabled((ViewerViewTable) pane("dev").getViewNamed("package")));
	}

	@Test
	void onlyAnAdministratorAddsAnAuthorization() throws Exception {
		ViewerViewTable v = (ViewerViewTable) pane("admin").getViewNamed("authorization");
		// The table loads asynchronously; both existing groups must be present before reading.
		until(() -> table(v).getRowCount() == 2);
		assertEquals(List.of("Operators", "Administrators"), rows(v));
		// The single menu item is the add command; it is enabled only for admin.
		assertEquals(List.of(true), enabled(v));
		assertEquals(List.of(false), enabled((ViewerViewTable) pane("dev").getViewNamed("authorization")));
		JMenuItem add = items(v).get(0);
		// The add click runs off the test thread, the prompt is answered with the new group's
		// name, and the table is polled until that name appears.
		CommandsTest.later(add::doClick);
		CommandsTest.answer("Auditors");
		CommandsTest.retry(() -> rows(v).contains("Auditors"));
	}

	@Test
	void backAndForwardGoAcrossViewsAndHelperSelectsItemsThroughTheirOwners() throws Exception {
		ViewerPane pane = pane("operator");
		ViewerViewTree workflows = (ViewerViewTree) pane.getViewNamed("workflow");
		Workflow wf = (Workflow) node(workflows, "Library", "Utilities", "Restart service").getDataObject();
		ViewerViewTable packages = (ViewerViewTable) pane.getViewNamed("package");
		until(() -> table(packages).getRowCount() == 3);
		// The row is selected and the selected object read in the same EDT call, so they cannot
		// drift apart.
		Object pkg = edt(() -> { table(packages).setRowSelectionInterval(2, 2); return packages.getSelectedObject(); });
		pane.setSelection(new ViewerSelection("workflow", wf));
		// Two selections in two different views form the history that back and forward then walk.
		pane.setSelection(new ViewerSelection("package", pkg));
		edt(() -> { pane.historyManager.action_navigateBack.actionPerformed(new ActionEvent(pane, 0, "")); return null; });
		// Back restores both the object and the view it was selected in.
		assertEquals(wf, pane.getSelection().getObject());
		assertSame(workflows, pane.getCurrentView());
		edt(() -> { pane.historyManager.action_navigateForward.actionPerformed(new ActionEvent(pane, 0, "")); return null; });
		assertEquals(pkg, pane.getSelection().getObject());
		assertSame(packages, pane.getCurrentView());

		// A workflow item selects its workflow, unloaded in a fresh window; a policy event its template.
		ViewerPane fresh = pane("operator");
		// A workflow item leads to its owning workflow, which is selected even though this fresh
		// window never opened that node.
		VSOViewerHelper.setSelectedObject(fresh, new WorkflowItem(wf));
		assertEquals("workflow", fresh.getSelection().getView());
		assertEquals(wf, fresh.getSelection().getObject());
		PolicyTemplate t = (PolicyTemplate) node((ViewerViewTree) fresh.getViewNamed("policytemplate"), "Monitoring", "Service watch")
				.getDataObject();
		// A policy event descriptor leads to its template, selected in the policytemplate view.
		VSOViewerHelper.setSelectedObject(pane, new PolicyEventDescriptor("e1", "started", t));
		assertEquals("policytemplate", pane.getSelection().getView());
		assertEquals(t, pane.getSelection().getObject());
	}
}
