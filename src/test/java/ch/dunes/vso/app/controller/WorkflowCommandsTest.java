/*
 * Exercises the workflow view's commands through one ApplicationFrame shared by all tests, logged
 * in as admin to a VSOServerStandIn. Each test selects a workflow or a run in the workflow view,
 * fires the command from that view's action map, then drives the dialogs that appear, found by
 * title, and their fields and buttons, found by name or text. Results are checked in the pane's
 * selection and on the server, through the shared factory or a fresh login. The server data adds a
 * dev user with edit rights and gives executeWorkflow to admin only, which the server-error test
 * needs. The validation preference is switched on in one test and set back to false both there and
 * in stop, since it outlives a single test.
 */
package ch.dunes.vso.app.controller;

import static ch.dunes.vso.app.SwingTests.dialog;
import static ch.dunes.vso.app.SwingTests.edt;
import static ch.dunes.vso.app.SwingTests.until;
import static org.junit.jupiter.api.Assertions.*;

import ch.dunes.gui.application.Application;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.vso.app.SwingTests;
import ch.dunes.vso.app.today.WorkflowLaunchHistory;
import ch.dunes.vso.app.today.WorkflowTokenRegistry;
import ch.dunes.vso.server.VSOServerStandIn;

import java.awt.Component;
import java.awt.Window;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The workflow commands as the workflow view's controllers offer them, against the server stand-in. */
class WorkflowCommandsTest {
	static VSOServerStandIn server;
	/**
	 * Preferences set on this Application, such as workflow validation, change how the frame's
	 * commands behave in these tests.
	 */
	static Application app = new Application("ch/dunes/test/i5", "1.0");
	static ApplicationFrame frame;
	static ViewerPane pane;
	static IVSOFactoryClient factory;

	@BeforeAll
	static void start() throws Exception {
		Properties data = VSOServerStandIn.loadData(null);
		// dev may edit, but with executeWorkflow limited to admin a run started through dev's
		// client fails on the server.
		data.setProperty("user.dev", "dev");
		data.setProperty("rights.dev", "edit");
		data.setProperty("method.executeWorkflow", "admin");
		server = new VSOServerStandIn(0, data, VSOServerStandIn.buildVersion());
		factory = login("admin");
		// The frame is built on the event thread; its first ViewerPane is the one every command
		// goes through.
		SwingUtilities.invokeAndWait(() -> frame = new ApplicationFrame(factory.getServerObject()));
		pane = SwingTests.all(frame, ViewerPane.class).get(0);
	}

	@AfterAll
	static void stop() throws Exception {
		// Set back here as well, so a test that fails midway does not leave validation on.
		app.setPreference("VALIDATE_WORKFLOW_BEFORE_EXECUTE", "false");
		frame.dispose();
		server.stop();
	}

	static IVSOFactoryClient login(String user) throws Exception {
		return SwingTests.login(server, user);
	}

	static Workflow workflow(ServerDunesObject root, String name) {
		// Breadth-first over the category tree: the list grows while it is walked by index, so
		// subcategories are appended and visited later; the first workflow with that exact name is
		// returned, or null if none has it.
		List<WorkflowCategory> todo = new ArrayList<>(root.getRootWorkflowCategorys());
		for (int i = 0; i < todo.size(); i++) {
			todo.addAll(todo.get(i).getWorkflowCategorys());
			for (Workflow w : todo.get(i).getWorkflows()) {
				if (w.getName().equals(name)) {
					return w;
				}
			}
		}
		return null;
	}

	/** Selects an object in the workflow view, then runs the command of that key from the menu's action map. */
	static void command(Object selected, String key) throws Exception {
		pane.setSelection(new ViewerSelection("workflow", selected));
		// Waits until the selection has been applied, since the command acts on the current
		// selection.
		until(() -> pane.getSelection() != null && pane.getSelection().getObject().equals(selected));
		// invokeLater rather than invokeAndWait: the command may open a modal dialog, which would
		// block the test thread.
		SwingUtilities.invokeLater(() -> pane.getViewNamed("workflow").getComponent().getActionMap().get(key).actionPerformed(null));
	}

	static Component find(Container c, String name) {
		for (Component child : c.getComponents()) {
			// Depth-first; a child matches by component name, simple class name or button text,
			// and the first match wins, so a name such as JTable finds the first table.
			Component f = name.equals(child.getName()) || name.equals(child.getClass().getSimpleName()) || child instanceof AbstractButton && name.equals(((AbstractButton) child).getText())
					? child : child instanceof Container ? find((Container) child, name) : null;
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	static String text(JDialog d, String field) throws Exception {
		return edt(() -> ((JTextComponent) find(d, field)).getText());
	}

	static void type(JDialog d, String field, String text) throws Exception {
		// Runs on the event thread; the null return only fits Callable.
		edt(() -> { ((JTextComponent) find(d, field)).setText(text); return null; });
	}

	static void press(JDialog d, String button) throws Exception {
		// doClick is queued, since the button may open a modal dialog or close the wizard.
		SwingUtilities.invokeLater(() -> ((AbstractButton) find(d, button)).doClick());
	}

	static Map<String, String> inputs(WorkflowToken t) {
		Map<String, String> m = new HashMap<>();
		for (WorkflowTokenAttribute a : t.getInputParameters()) {
			// A repeated parameter name keeps the last value.
			m.put(a.name, a.getStringValue());
		}
		return m;
	}

	static WorkflowToken selectedRun() throws Exception {
		// Polls because the new run is selected only after the wizard's finish has been processed.
		until(() -> pane.getSelection().getObject() instanceof WorkflowToken);
		return (WorkflowToken) pane.getSelection().getObject();
	}

	@Test
	void runAsksForTheInputsWithDefaultsRecordsTheRunAndSelectsIt() throws Exception {
		Workflow wf = workflow(factory.getServerObject(), "Send notification");
		command(wf, Controller_Workflow.CMD_RUN);
		JDialog wizard = dialog("Start workflow: Send notification");
		// The subject field shows the workflow's default.
		assertEquals("Status", text(wizard, "subject"));
		// Finishing with no recipient brings up an option pane naming the empty input.
		press(wizard, "finish");
		JOptionPane[] error = { null };
		// The first option pane in any showing window is taken as the error message.
		until(() -> (error[0] = Arrays.stream(Window.getWindows()).filter(Window::isShowing)
				.flatMap(w -> SwingTests.all(w, JOptionPane.class).stream()).findFirst().orElse(null)) != null);
		assertEquals("recipient needs a value.", error[0].getMessage());
		// Setting the value closes the message so the wizard takes input again.
		edt(() -> { error[0].setValue(JOptionPane.OK_OPTION); return null; });
		type(wizard, "recipient", "me@example.com");
		press(wizard, "finish");
		WorkflowToken run = selectedRun();
		assertEquals(wf.getId(), run.getWorkflowId());
		// Inputs that were left untouched, subject and urgent false, still go into the run as
		// strings.
		assertEquals(Map.of("recipient", "me@example.com", "subject", "Status", "urgent", "false"), inputs(run));
		// The run is recorded on the server, in the client's token registry and first in the
		// launch history.
		assertTrue(factory.getWorkflowTokens(wf.getId()).contains(run));
		assertTrue(WorkflowTokenRegistry.getInstance().getTokens().contains(run));
		assertEquals(wf, WorkflowLaunchHistory.getCommonWorkflowLaunchHistory().getHistory().get(0));
	}

	@Test
	void runAgainStartsWithTheRunsInputsAndSaveInputsMakesThemDefaultsOfANewWorkflow() throws Exception {
		Workflow wf = workflow(factory.getServerObject(), "Send notification");
		// t1 is a run already in the server data, with inputs of its own.
		WorkflowToken t1 = wf.getWorkflowTokens().stream().filter(t -> t.getId().equals("t1")).findFirst().get();
		command(t1, Controller_WorkflowToken.CMD_RUN_AGAIN);
		JDialog wizard = dialog("Start workflow: Send notification");
		// The wizard is filled with t1's inputs, not the workflow's defaults.
		assertEquals("Disk full", text(wizard, "subject"));
		press(wizard, "finish");
		WorkflowToken again = selectedRun();
		// A new run with its own id but the same inputs.
		assertNotEquals("t1", again.getId());
		assertEquals(inputs(t1), inputs(again));

		// Save inputs turns t1's inputs into the defaults of a new workflow.
		command(t1, Controller_WorkflowToken.CMD_SAVE_INPUTS);
		wizard = dialog("Save as new workflow");
		assertEquals("ops@example.com", text(wizard, "recipient"));
		assertEquals("Copy of Send notification", text(wizard, "objectName"));
		type(wizard, "subject", "Weekly");
		press(wizard, "finish");
		until(() -> pane.getSelection().getObject() instanceof Workflow);
		// A fresh login reads back what the server stored for the copy.
		Workflow copy = workflow(login("admin").getServerObject(), "Copy of Send notification");
		copy.loadContent();
		Map<String, Object> defaults = new HashMap<>();
		for (Iterator<PresentationParameter> i = copy.getPresentation().getAllPresentationParameter(); i.hasNext();) {
			PresentationParameter p = i.next();
			defaults.put(p.getParameterName(), p.getTypeQualifierValue(TQDefaultValue.NAME).getValue());
		}
		// urgent keeps a Boolean default of true while the others are strings; the copy has three
		// parameters.
		assertEquals(Map.of("recipient", "ops@example.com", "subject", "Weekly", "urgent", true), defaults);
		assertEquals(3, copy.getParameters().size());
	}

	@Test
	void startFromTheServersListRunsTheChosenWorkflowAndFromGivenOnesFollowsTheRun() throws Exception {
		// This first run gives a selected run to compare with, so the check at the end sees a
		// different one selected.
		command(workflow(factory.getServerObject(), "Restart service"), Controller_Workflow.CMD_RUN);
		WorkflowToken shown = selectedRun();
		// Start workflow comes from the pane's own action map, not from the workflow view's.
		SwingUtilities.invokeLater(() -> pane.getActionMap().get(ApplicationFrame.CMD_START_WORKFLOW).actionPerformed(null));
		JDialog chooser = dialog("Choose the workflow to run");
		// An upper-case search still leaves one row, so matching ignores case.
		type(chooser, "search", "RESTART");
		JTable table = (JTable) find(chooser, "JTable");
		until(() -> table.getRowCount() == 1);
		edt(() -> { table.setRowSelectionInterval(0, 0); return null; });
		// Runs of wf3 are counted before Select so exactly one more can be awaited.
		int runs = factory.getWorkflowTokens("wf3").size();
		press(chooser, "Select");
		until(() -> factory.getWorkflowTokens("wf3").size() == runs + 1);
		until(() -> pane.getSelection().getObject() instanceof WorkflowToken && !shown.equals(pane.getSelection().getObject()));

		// An empty list of given workflows ends in a No workflow message.
		SwingUtilities.invokeLater(() -> Action_StartWorkflow.startWorkflowFrom(pane, List.of(), null));
		press(dialog("No workflow"), "OK");
		Workflow wf3 = workflow(factory.getServerObject(), "Restart service");
		// A single given workflow runs at once and a dialog titled with its name follows the run
		// until its label reports completion.
		SwingUtilities.invokeLater(() -> Action_StartWorkflow.startWorkflowFrom(pane, List.of(wf3), null));
		JDialog waiting = dialog("Restart service");
		assertTrue(((JLabel) find(waiting, "JLabel")).getText().endsWith("completed"));
		press(waiting, "Close");
	}

	@Test
	void validationStopsAnInvalidWorkflowAndNoWaitingDialogFollows() throws Exception {
		// With validation on, wf2 is stopped by an Invalid workflow dialog before it runs.
		app.setPreference("VALIDATE_WORKFLOW_BEFORE_EXECUTE", "true");
		Workflow wf2 = workflow(factory.getServerObject(), "Clean up mailbox");
		SwingUtilities.invokeLater(() -> Action_StartWorkflow.startWorkflowFrom(pane, List.of(wf2), null));
		JDialog error = dialog("Invalid workflow");
		press(error, "Continue");
		until(() -> !error.isShowing());
		// The pause gives any late dialog time to show before the check that none is open.
		Thread.sleep(300);
		assertTrue(edt(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w.isShowing() && w instanceof JDialog)));
		// No run of wf2 reached the server.
		assertEquals(0, factory.getWorkflowTokens("wf2").size());
		app.setPreference("VALIDATE_WORKFLOW_BEFORE_EXECUTE", "false");
	}

	@Test
	void aServerErrorIsShownAndNoRunIsRecorded() throws Exception {
		IVSOFactoryClient dev = login("dev");
		Workflow wf3 = workflow(dev.getServerObject(), "Restart service");
		int runs = factory.getWorkflowTokens("wf3").size();
		// Runs through dev's own client; the server refuses, a Run failed dialog shows and no run
		// is recorded.
		SwingUtilities.invokeLater(() -> assertNull(Action_ExecuteWorkflow.executeWorkflow(pane, wf3, dev, false, null)));
		press(dialog("Run failed"), "Continue");
		assertEquals(runs, factory.getWorkflowTokens("wf3").size());
	}

	@Test
	void duplicateProposesAFreeNameRefusesATakenOrEmptyOneAndDeleteRemovesTheCopy() throws Exception {
		Workflow wf3 = workflow(factory.getServerObject(), "Restart service");
		// Duplicate proposes the name with a Copy of prefix.
		command(wf3, Controller_Workflow.CMD_DUPLICATE);
		JDialog wizard = dialog("Duplicate workflow");
		assertEquals("Copy of Restart service", text(wizard, "objectName"));
		press(wizard, "finish");
		until(() -> pane.getSelection().getObject() instanceof Workflow
				&& ((Workflow) pane.getSelection().getObject()).getName().equals("Copy of Restart service"));
		Workflow copy = (Workflow) pane.getSelection().getObject();
		// The copy is placed in the original's category path.
		assertEquals("Library/Utilities", workflow(login("admin").getServerObject(), "Copy of Restart service").getCategoryPath());

		command(wf3, Controller_Workflow.CMD_DUPLICATE);
		wizard = dialog("Duplicate workflow");
		// The first copy now takes the plain name, so the second proposal gets (2) appended.
		assertEquals("Copy of Restart service (2)", text(wizard, "objectName"));
		// A taken name is refused with a Name taken message and the wizard stays open.
		type(wizard, "objectName", "Restart service");
		press(wizard, "finish");
		press(dialog("Name taken"), "OK");
		// A blank name brings a second dialog titled Duplicate workflow, told apart from the
		// wizard by identity.
		type(wizard, "objectName", " ");
		press(wizard, "finish");
		// Effectively final copy so the lambdas below can capture it.
		JDialog wiz = wizard;
		until(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && w != wiz && w instanceof JDialog
				&& "Duplicate workflow".equals(((JDialog) w).getTitle())));
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w != wizard && w instanceof JDialog && "Duplicate workflow".equals(((JDialog) w).getTitle())) {
				press((JDialog) w, "OK");
			}
		}
		press(wizard, "cancel");

		// Delete removes the copy on the server; a run of wf3 is then deleted the same way.
		command(copy, Controller_Workflow.CMD_DELETE);
		press(dialog("Delete"), "Yes");
		until(() -> workflow(login("admin").getServerObject(), "Copy of Restart service") == null);
		WorkflowToken t3 = workflow(factory.getServerObject(), "Restart service").getWorkflowTokens().iterator().next();
		command(t3, Controller_WorkflowToken.CMD_DELETE);
		press(dialog("Delete"), "Yes");
		until(() -> !factory.getWorkflowTokens("wf3").contains(t3));
	}
}
