/*
 * Wraps a given list panel in a modal dialog that is built anew on every show call. Button and
 * list listeners write the chosen elements into a field, and show returns that field once the
 * dialog has closed.
 */
package ch.dunes.vso.chooser;

import ch.dunes.gui.application.Application;
import ch.dunes.util.Localizator;
import ch.dunes.vso.list.GenericListPanel;
import ch.dunes.vso.list.ListPanelEvent;
import ch.dunes.vso.list.ListPanelListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A modal dialog to choose elements of a list panel: Select (or a double click) gives the
 * selected elements, Cancel gives null.
 */
public class GenericChooser {

	private final GenericListPanel listPanel;
	private final String title;
	private Collection result;

	public GenericChooser(GenericListPanel listPanel, boolean multiselection, String title) {
		this.listPanel = listPanel;
		this.title = title;
		// The selection mode is set once here, so every later show uses it.
		listPanel.setAllowsMultiselection(multiselection);
	}

	public Collection show(Frame owner) {
		Localizator localizator = Application.getDefaultApplication().getLocalizator();
		JDialog dialog = new JDialog(owner, title, true);
		JButton select = new JButton(localizator.getResourceString("SELECT_TITLE"));
		JButton cancel = new JButton(localizator.getResourceString("CANCEL_TITLE"));
		// Select starts disabled; the selection listener below enables it only while the panel
		// reports at least one selected element.
		select.setEnabled(false);
		select.addActionListener(e -> {
			// The selection is stored before dispose, so show can read it after the modal call
			// returns.
			result = listPanel.getSelectedElements();
			dialog.dispose();
		});
		cancel.addActionListener(e -> dialog.dispose());
		listPanel.addListPanelListener(new ListPanelListener() {
			public void listPanelSelectionChanged(ListPanelEvent e) {
				select.setEnabled(!listPanel.getSelectedElements().isEmpty());
			}

			public void listPanelDidSelect(ListPanelEvent e) {
				// A double click on a row acts like pressing Select: it stores the current
				// selection and closes the dialog, but only while Select is enabled.
				select.doClick();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(select);
		// Enter in the dialog presses Select.
		dialog.getRootPane().setDefaultButton(select);
		dialog.getContentPane().add(listPanel, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(new Dimension(560, 400));
		dialog.setLocationRelativeTo(owner);
		// Blocks here because the dialog is modal, and returns once a button or the window's close
		// box has disposed it.
		dialog.setVisible(true);
		return result;
	}
}
