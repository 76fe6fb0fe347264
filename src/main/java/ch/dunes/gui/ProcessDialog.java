/*
 * Shows an indeterminate progress dialog around a Processable call. The show and close runnables
 * share the dialog through an AtomicReference, so close disposes it only once show has built it.
 * Off the event thread, both are queued with invokeLater. On it, a worker thread runs the work and
 * queues close, while the caller blocks in the modal setVisible.
 */
package ch.dunes.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Runs a piece of work while a modal dialog with a progress bar is shown, and gives its result or
 * throws what it threw. Called on the event thread, the work runs on a thread of its own and the
 * call waits (the dialog keeps the window painted); called on another thread, the work runs on
 * that thread.
 */
public class ProcessDialog {

	public static Object executeProcess(Component parent, final Processable process, String title, String text)
			throws Exception {
		// The dialog is owned by the parent's window, or by no window when there is no parent.
		Window owner = parent == null ? null
				: parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		final AtomicReference<JDialog> dialog = new AtomicReference<JDialog>();
		Runnable show = () -> {
			JDialog d = new JDialog(owner, title, JDialog.DEFAULT_MODALITY_TYPE);
			JPanel panel = new JPanel(new BorderLayout(0, 8));
			panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			panel.add(new JLabel(text), BorderLayout.NORTH);
			JProgressBar bar = new JProgressBar();
			bar.setIndeterminate(true);
			panel.add(bar, BorderLayout.CENTER);
			// The user cannot close the dialog; only the close runnable disposes it.
			d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
			d.getContentPane().add(panel);
			d.pack();
			d.setLocationRelativeTo(parent);
			dialog.set(d);
			d.setVisible(true);
		};
		Runnable close = () -> {
			if (dialog.get() != null) {
				dialog.get().dispose();
			}
		};
		if (!SwingUtilities.isEventDispatchThread()) {
			// Both runnables go onto the event queue in this order, so close always runs after
			// show has stored the dialog.
			SwingUtilities.invokeLater(show);
			try {
				return process.execute();
			} finally {
				SwingUtilities.invokeLater(close);
			}
		}
		// One-element arrays carry the worker's result or exception back to this thread, and join
		// makes them visible here.
		final Object[] result = new Object[1];
		final Exception[] error = new Exception[1];
		Thread worker = new Thread(() -> {
			try {
				result[0] = process.execute();
			} catch (Exception e) {
				error[0] = e;
			} finally {
				SwingUtilities.invokeLater(close);
			}
		}, "Process: " + title);
		worker.start();
		// Modal: returns once the worker has closed the dialog.
		show.run();
		// The worker has already queued close in its finally block, so after join the result or
		// error is set.
		worker.join();
		if (error[0] != null) {
			throw error[0];
		}
		return result[0];
	}
}
