/*
 * Shows one run's state in a label and a progress bar. While the state is running or waiting, a
 * Swing timer polls the server and updates the token in place. When the run ends the timer stops
 * and the viewer pane is told that the token changed. Closing the dialog also stops the polling.
 */
package ch.dunes.gui.workflow.input;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.workflow.WorkflowToken;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * Follows a run: shows its state, asked again of the server every half second while it is running
 * or waiting, and tells the pane when it ends.
 */
public class WorkflowExecutionWaitingDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final ViewerPane viewerPane;
	private final WorkflowToken token;
	private final JLabel state = new JLabel();
	private final JProgressBar bar = new JProgressBar();
	/**
	 * A Swing timer fires on the event thread, so refresh may update the label and the bar
	 * directly.
	 */
	private final Timer timer = new Timer(500, e -> refresh());

	public WorkflowExecutionWaitingDialog(ViewerPane viewerPane, WorkflowToken token) {
		super(UIUtils.getParentFrame(viewerPane), token.getName());
		this.viewerPane = viewerPane;
		this.token = token;
		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(state, BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		JButton close = new JButton(viewerPane.getResourceString("CLOSE"));
		close.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		showState(token.getState());
		pack();
		// Keeps the dialog at least 360 pixels wide, whatever the packed size.
		setSize(Math.max(getWidth(), 360), getHeight());
		setLocationRelativeTo(getOwner());
		// A run that has already ended is shown once and never polled.
		if (isRunning(token.getState())) {
			timer.start();
		}
	}

	private static boolean isRunning(String state) {
		return "running".equals(state) || "waiting".equals(state);
	}

	private void showState(String s) {
		state.setText(viewerPane.getResourceString("RUN_STATE") + " " + s);
		bar.setIndeterminate(isRunning(s));
		// An ended run shows a full bar; a running one shows a moving bar with no set value.
		bar.setValue(isRunning(s) ? 0 : 100);
	}

	private void refresh() {
		// A tick that comes after the dialog was disposed only stops the timer.
		if (!isDisplayable()) {
			timer.stop();
			return;
		}
		// The server returns all runs of the workflow, and the one with this token's id is picked;
		// if none matches, the state stays as it was.
		for (WorkflowToken t : ((IVSOFactory) token.getFactory()).getWorkflowTokens(token.getWorkflowId())) {
			if (t.getId().equals(token.getId())) {
				token.setState(t.getState());
			}
		}
		showState(token.getState());
		if (!isRunning(token.getState())) {
			timer.stop();
			// This runs once, because the timer is stopped in the same step.
			viewerPane.didModifyObject(token);
		}
	}

	@Override
	public void dispose() {
		timer.stop();
		super.dispose();
	}
}
