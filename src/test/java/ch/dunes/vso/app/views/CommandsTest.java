/*
 * Exercises the commands of the action, package and object views, the tree choosers and the list
 * panels. Each test logs in to one shared VSOServerStandIn and builds its own ApplicationFrame,
 * which close disposes after every test. The server data adds a dev editor and gives wf3 three
 * object inputs, which the run wizard test fills through tree choosers. Helpers poll showing
 * windows for components of a type, answer option panes by setting their input and value, read
 * table cells, and retry server-side conditions off the event thread.
 */
package ch.dunes.vso.app.views;

import static ch.dunes.vso.app.SwingTests.*;
import static ch.dunes.vso.app.views.ViewsTest.*;
import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.table.ViewerViewTable;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.visualbinding.editor.XBox;
import ch.dunes.gui.workflow.editor.schemadesigner.palette.ActionsPaletteViewerViewAdapter;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.vso.app.controller.Action_ExecuteWorkflow;
import ch.dunes.vso.list.RestoreVersionHistoryListPanel;
import ch.dunes.vso.list.VCOCheckListPanel;
import ch.dunes.vso.list.VSOListPanel;
import ch.dunes.vso.server.VSOServerStandIn;
import ch.dunes.vso.tree.PolicyTemplateTreeChooserDialog;
import ch.dunes.vso.tree.ScriptModuleTreeChooserDialog;
import ch.dunes.vso.tree.WorkflowTreeChooserDialog;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commands of the action, package and authorization views, the choosers and list panels, against the stand-in. */
class CommandsTest {
	static VSOServerStandIn server;
	/**
	 * An instance field, so each test's frames are disposed after that test by close.
	 */
	final List<ApplicationFrame> frames = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		Properties data = VSOServerStandIn.loadData(null);
		data.setProperty("user.dev", "dev");
		data.setProperty("rights.dev", "edit");
		data.setProperty("input.wf3", "template:PolicyTemplate|flow:Workflow|action:ScriptModule");
		server = new VSOServerStandIn(0, data, VSOServerStandIn.buildVersion());
		// A default Application is made only if none is set yet.
		if (Application.getDefaultApplication() == null) {
			new Application("ch/dunes/vso/test/commands", "test");
		}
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
		// The frame is built on the event thread; its first ViewerPane is returned and the frame
		// kept for disposal.
		ApplicationFrame f = edt(() -> new ApplicationFrame(root));
		frames.add(f);
		return all(f, ViewerPane.class).get(0);
	}

	static <T extends Component> T find(Component c, Class<T> type, Predicate<T> p) {
		return all(c, type).stream().filter(p).findFirst().orElse(null);
	}

	/** The first component of that type in a window on show. */
	@SuppressWarnings("unchecked")
	static <T extends Component> T shown(Class<T> type, Predicate<T> p) throws Exception {
		Object[] r = new Object[1];
		until(() -> {
			for (Window w : Window.getWindows()) {
				// Windows are tried in getWindows order; the first match in the first showing
				// window wins, and r keeps it for the return.
				if (w.isShowing() && (r[0] = find(w, type, p)) != null) {
					return true;
				}
			}
			return false;
		});
		return (T) r[0];
	}

	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** Answers the option pane on show with this input. */
	static void answer(Object input) throws Exception {
		JOptionPane op = shown(JOptionPane.class, o -> true);
		// The input value is set before the value, so it is in place when OK closes the pane.
		edt(() -> { op.setInputValue(input); op.setValue(JOptionPane.OK_OPTION); return null; });
	}

	static List<String> rows(JTable t, int column) throws Exception {
		return edt(() -> {
			List<String> r = new ArrayList<>();
			for (int i = 0; i < t.getRowCount(); i++) {
				Object v = t.getValueAt(i, column);
				// A cell holding an Object[] gives its second element as a String; any other cell
				// gives String.valueOf.
				r.add(v instanceof Object[] ? (String) ((Object[]) v)[1] : String.valueOf(v));
			}
			return r;
		});
	}

	/**
	 * Like until, but c runs on the calling thread, fit for server calls: up to 100 tries 100 ms
	 * apart, about ten seconds, then a last assert.
	 */
	static void retry(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 100 && !c.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(c.call());
	}

	@Test
	void restoreListsDeletedActionsNewestFirstSearchesIgnoringCaseAndRestoresTheCheckedOnes() throws Exception {
		ViewerPane pane = pane("dev");
		ViewerViewTree v = (ViewerViewTree) pane.getViewNamed("action");
		// The root node's data object is the server root, whose context menu holds restore.
		ServerDunesObject root = (ServerDunesObject) node(v).getDataObject();
		pane.setSelection(new ViewerSelection("action", root));
		// The first item of the root's context menu opens the restore panel.
		JMenuItem restore = edt(() -> (JMenuItem) pane.getContextualMenuForObject(root).getComponent(0));
		later(restore::doClick);
		RestoreVersionHistoryListPanel list = shown(RestoreVersionHistoryListPanel.class, p -> true);
		JTable t = find(list, JTable.class, x -> true);
		until(() -> t.getRowCount() == 3);
		// Column 2 holds the names in the panel's order.
		assertEquals(List.of("com.example.util.DeployTemplate", "com.example.mail.forwardMail", "com.example.util.checkDisk"),
				rows(t, 2));
		JButton ok = shown(JButton.class, b -> "Restore".equals(b.getText()));
		// Restore stays disabled until a row is checked.
		assertFalse(ok.isEnabled());
		JTextField search = find(list, JTextField.class, x -> true);
		edt(() -> { search.setText("deploy"); return null; });
		assertEquals(List.of("com.example.util.DeployTemplate"), rows(t, 2));
		// Checks row 0 under the filter, clears the filter, then checks row 2 of the full list;
		// both marks stay set.
		edt(() -> { t.setValueAt(true, 0, 0); search.setText(""); t.setValueAt(true, 2, 0); return null; });
		assertTrue(ok.isEnabled());
		later(ok::doClick);
		IVSOFactoryClient factory = (IVSOFactoryClient) root.getFactory();
		// Polled, since the restore runs after the click: one of the three deleted histories
		// remains.
		retry(() -> factory.findDeletedVersionHistoriesByType("ScriptModule").size() == 1);
		// The restored modules show again under their package.
		retry(() -> children(v, node(v, "com.example.util")).equals(List.of("formatDate", "DeployTemplate", "checkDisk")));
	}

	@Test
	void packagesAreCreatedImportedFromAFileAndCopiedFromAnotherServer(@TempDir File dir) throws Exception {
		ViewerViewTable v = (ViewerViewTable) pane("admin").getViewNamed("package");
		// Waits for at least three packages to load before using the menu.
		until(() -> table(v).getRowCount() >= 3);
		JMenuItem create = items(v).get(0);
		later(create::doClick);
		answer("com.example.created");
		retry(() -> ViewsTest.rows(v).contains("com.example.created"));
		later(create::doClick);
		// A second create with a name that already exists; the count check below shows it was not
		// added again.
		answer("com.example.mail");

		File file = new File(dir, "p.package");
		// The file's single line names the package to import.
		Files.writeString(file.toPath(), "name=com.example.imported\n");
		JMenuItem imp = items(v).get(1);
		later(imp::doClick);
		JFileChooser fc = shown(JFileChooser.class, x -> true);
		edt(() -> { fc.setSelectedFiles(new File[] { file }); fc.approveSelection(); return null; });
		retry(() -> ViewsTest.rows(v).contains("com.example.imported"));
		// com.example.mail appears once, so the duplicate create above added nothing.
		assertEquals(1, ViewsTest.rows(v).stream().filter("com.example.mail"::equals).count());

		Properties data = new Properties();
		data.setProperty("user.other", "other");
		data.setProperty("package.r1", "com.example.remote");
		// A second server whose only package is offered for copying; the dialog fields below take
		// host and port, user and password.
		VSOServerStandIn remote = new VSOServerStandIn(0, data, VSOServerStandIn.buildVersion());
		try {
			JMenuItem get = items(v).get(2);
			later(get::doClick);
			JOptionPane op = shown(JOptionPane.class, o -> true);
			edt(() -> {
				List<JTextField> fields = all(op, JTextField.class);
				fields.get(0).setText("127.0.0.1:" + remote.getPort());
				fields.get(1).setText("other");
				fields.get(2).setText("other");
				op.setValue(JOptionPane.OK_OPTION);
				return null;
			});
			// The second option pane lists the remote packages; its first value is chosen.
			JOptionPane choice = shown(JOptionPane.class, o -> o != op);
			Object remotePackage = edt(() -> choice.getSelectionValues()[0]);
			answer(remotePackage);
			retry(() -> ViewsTest.rows(v).contains("com.example.remote"));
		} finally {
			remote.stop();
		}
	}

	@Test
	void theRunWizardsTreeChoosersGiveTheChosenObjectPreselectInTheirViewAndRememberTheirBounds() throws Exception {
		ViewerPane pane = pane("operator");
		IVSOFactoryClient factory = (IVSOFactoryClient) ((ServerDunesObject) node((ViewerViewTree) pane.getViewNamed("action"))
				.getDataObject()).getFactory();
		PolicyTemplate t = (PolicyTemplate) node((ViewerViewTree) pane.getViewNamed("policytemplate"), "Monitoring", "Service watch")
				.getDataObject();
		Workflow wf = (Workflow) node((ViewerViewTree) pane.getViewNamed("workflow"), "Library", "Utilities", "Restart service")
				.getDataObject();
		// Stored bounds for the template chooser; they are checked unchanged after it closes.
		Application.getDefaultApplication().setRectanglePreferences("POLICY_TEMPLATE_TREE_CHOOSER_FRAME", new Rectangle(20, 30, 500, 400));
		WorkflowToken[] run = { null };
		// executeWorkflow opens the wizard on the event thread; run keeps the token it returns.
		later(() -> run[0] = Action_ExecuteWorkflow.executeWorkflow(pane, wf, factory, false, null));
		JDialog wizard = dialog("Start workflow: Restart service");

		assertEquals("Service watch", choose(wizard, "template", PolicyTemplateTreeChooserDialog.class, c -> c.setSelectedElement(t), "Select"));
		assertEquals(new Rectangle(20, 30, 500, 400), Application.getDefaultApplication().getRectanglePreference(
				"POLICY_TEMPLATE_TREE_CHOOSER_FRAME"));
		assertEquals("Restart service", choose(wizard, "flow", WorkflowTreeChooserDialog.class, c -> c.setSelectedElement(wf), "Select"));
		// Cancel leaves the action field empty, so only two inputs reach the run.
		assertEquals("", choose(wizard, "action", ScriptModuleTreeChooserDialog.class, c -> {}, "Cancel"));
		later(find(wizard, JButton.class, b -> "Finish".equals(b.getText()))::doClick);
		until(() -> run[0] != null);
		// Object inputs are sent as ids, in the order of wf3's inputs.
		assertEquals(List.of("template=" + t.getId(), "flow=" + wf.getId()),
				run[0].getInputParameters().stream().map(i -> i.name + "=" + i.getStringValue()).toList());
	}

	/** Presses the button beside a wizard's object field, preselects in the chooser, presses its button and gives the field's text. */
	static <T extends JDialog> String choose(JDialog wizard, String field, Class<T> type, Consumer<T> select, String button) throws Exception {
		// The field is the component named after the input; its first button opens the chooser.
		Component f = find(wizard, Component.class, c -> field.equals(c.getName()));
		later(find(f, JButton.class, b -> true)::doClick);
		T d = shown(type, x -> true);
		select.accept(d);
		JButton b = find(d, JButton.class, x -> button.equals(x.getText()));
		// Waits for the chooser's button to enable after preselection.
		until(b::isEnabled);
		// Clicked on the event thread and waited for; the chooser then hides.
		edt(() -> { b.doClick(); return null; });
		until(() -> !d.isShowing());
		return edt(() -> find(f, JTextField.class, x -> true).getText());
	}

	@Test
	void listPanelsShowIconNameVersionAndCategorySearchIgnoringCaseAndGiveTheSelection() throws Exception {
		ServerDunesObject root = login(server, "operator").getServerObject();
		List<Object> objects = new ArrayList<>();
		// The second workflow of the first subcategory of the first root category, then the first
		// module of each module category.
		objects.add(root.getRootWorkflowCategorys().iterator().next().getWorkflowCategorys().iterator().next().getWorkflows().get(1));
		for (ScriptModuleCategory c : root.getAllScriptModuleCategorys()) {
			objects.add(c.getScriptModules().get(0));
		}
		// All get one version so column 1 is uniform.
		objects.forEach(o -> ((DunesObject) o).setVersion("1.2.0"));
		VSOListPanel list = edt(VSOListPanel::new);
		JTable t = find(list, JTable.class, x -> true);
		edt(() -> { list.setElements(objects); return null; });
		// The workflow's name shows with a trailing asterisk, the modules' names as they are.
		assertEquals(List.of("Clean up mailbox *", "formatDate", "sendMail"), rows(t, 0));
		assertEquals(List.of("1.2.0", "1.2.0", "1.2.0"), rows(t, 1));
		assertEquals(List.of("Library/Mail", "com.example.util", "com.example.mail"), rows(t, 2));
		// The filter and the row selection are set in one event-thread task; selection is read
		// back as model objects.
		edt(() -> { find(list, JTextField.class, x -> true).setText("MAIL"); t.setRowSelectionInterval(1, 1); return null; });
		assertEquals(List.of("Clean up mailbox *", "sendMail"), rows(t, 0));
		assertEquals(List.of(objects.get(1)), new ArrayList<Object>(list.getSelectedElements()));

		VCOCheckListPanel check = edt(VCOCheckListPanel::new);
		JTable ct = find(check, JTable.class, x -> true);
		// Checks the third row; checked rows, not selected ones, form this panel's selection.
		edt(() -> { check.setElements(objects); ct.setValueAt(true, 2, 0); return null; });
		assertEquals(List.of(objects.get(1)), new ArrayList<Object>(check.getSelectedElements()));
		assertEquals("true", rows(ct, 0).get(2));
	}

	@Test
	void paletteListsTheActionsWithoutMenusAndXBoxFiresOnAClickInside() throws Exception {
		ServerDunesObject root = login(server, "operator").getServerObject();
		// The palette's root lists the module categories and offers no context menu.
		ViewerViewTree palette = ActionsPaletteViewerViewAdapter.createViewerView(root, Executors.newSingleThreadExecutor());
		assertEquals(List.of("com.example.mail", "com.example.util"), children(palette, node(palette)));
		assertNull(palette.getViewerViewTreeAdapter().getContextualMenu(root));
		XBox box = new XBox();
		int[] pressed = { 0 };
		box.addEventListener(() -> pressed[0]++);
		// The first click comes before mouseEntered and fires nothing; only the click after
		// entering counts, so pressed ends at 1.
		box.mouseClicked(new MouseEvent(box, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		box.mouseEntered(new MouseEvent(box, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
		box.mouseClicked(new MouseEvent(box, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
		assertEquals(1, pressed[0]);
	}
}
