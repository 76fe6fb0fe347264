/*
 * Runs a WaitingProcess on a background thread that starts once the modal dialog opens, and takes
 * progress reports through the WaitingToken interface. The worker stores the result or exception
 * in the dialog's fields, then queues dispose. Disposing ends the modal setVisible call, after
 * which executeProcess reads those fields.
 */
package ch.dunes.gui.application;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import ch.dunes.gui.UIUtils;

/**
 * A modal dialog with a text and a progress bar, shown while a process runs on its own thread.
 */
public class WaitingDialog extends JDialog implements WaitingToken {
	private static final long serialVersionUID = 1L;
	private final JLabel label;
	/**
	 * The bar runs from 0 to 1000, so progress fractions keep three decimal places.
	 */
	private final JProgressBar progress = new JProgressBar(0, 1000);
	private Object result;
	private Exception failure;

	private WaitingDialog(Frame owner, String title, String text) {
		super(owner, title, true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		label = new JLabel(text);
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBorder(new EmptyBorder(15, 15, 15, 15));
		panel.add(label, BorderLayout.NORTH);
		panel.add(progress, BorderLayout.CENTER);
		getContentPane().add(panel);
		setSize(400, 120);
	}

	@Override
	public void setProgress(final double value, final String message) {
		// Queued on the event thread because the worker calls this from its own thread; a null
		// message leaves the text unchanged.
		SwingUtilities.invokeLater(() -> {
			// A fraction of 0.25 sets the bar to 250 of 1000.
			progress.setValue((int) (value * 1000));
			if (message != null) {
				label.setText(message);
			}
		});
	}

	/**
	 * Runs the process while the dialog is shown, and returns its result or throws its exception
	 * once it has ended and the dialog is closed.
	 */
	public static Object executeProcess(Frame owner, final WaitingProcess process, String title, String text) throws Exception {
		final WaitingDialog dialog = new WaitingDialog(owner, title, text);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Started in windowOpened, so the dialog is already visible before the work
				// begins.
				new Thread(() -> {
					try {
						dialog.result = process.execute(dialog);
					} catch (Exception ex) {
						dialog.failure = ex;
					}
					// Dispose is queued only after the fields are set, so the caller sees them
					// once setVisible returns.
					SwingUtilities.invokeLater(dialog::dispose);
				}, "Waiting process").start();
			}
		});
		// Centred on the owner when the owner is showing, otherwise on the screen.
		UIUtils.centerWindow(dialog);
		dialog.setVisible(true);
		if (dialog.failure != null) {
			throw dialog.failure;
		}
		return dialog.result;
	}
}
