/*
 * Builds a modal dialog anew on every open. createUI clears the content and the buttons, then
 * calls the hooks createDialogArea and createButtons to get the area and the buttons. Because the
 * dialog is modal, setVisible blocks until close disposes it, and the id that close stored then
 * becomes the result of open.
 */
package com.vmware.o11n.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A modal dialog with a title and description above its area and a row of buttons below it.
 * Subclasses give the area and the buttons; {@link #open()} builds them, shows the dialog and
 * returns the id of the button that closed it (null when the window was closed).
 */
public class GenericDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public static final String OK = "ok";

	/**
	 * Buttons by id, rebuilt on each createUI. A second createButton with the same id replaces the
	 * map entry but leaves both buttons in the panel.
	 */
	private final Map<String, JButton> buttons = new HashMap<String, JButton>();
	private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private final JLabel titleLabel = new JLabel();
	private final JLabel descriptionLabel = new JLabel();
	/**
	 * Reset to null by open, so a window closed by its frame control (disposed through
	 * DISPOSE_ON_CLOSE) makes open return null.
	 */
	private String result;

	public GenericDialog(Dialog owner) {
		super(owner, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public GenericDialog(Frame owner) {
		super(owner, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	public void setDialogTitle(String title) {
		titleLabel.setText(title);
	}

	public void setDescription(String description) {
		descriptionLabel.setText(description);
	}

	public String open() {
		result = null;
		createUI();
		// The size is computed only while the dialog has no width, so a size the caller set before
		// opening is kept.
		if (getWidth() == 0) {
			setSize(computeDialogSize());
		}
		setVisible(true);
		return result;
	}

	protected void createUI() {
		JPanel header = new JPanel(new BorderLayout(0, 4));
		header.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		header.add(titleLabel, BorderLayout.NORTH);
		header.add(descriptionLabel, BorderLayout.CENTER);
		// Clearing first stops a second open from stacking a second header and area.
		getContentPane().removeAll();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(createDialogArea(), BorderLayout.CENTER);
		buttonPanel.removeAll();
		buttons.clear();
		createButtons();
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
	}

	protected JComponent createDialogArea() {
		return new JPanel();
	}

	protected void createButtons() {
	}

	protected JButton createButton(String id, String label, Action action) {
		JButton button = new JButton(action);
		// The label replaces the text the button would otherwise take from the action's name.
		button.setText(label);
		buttons.put(id, button);
		buttonPanel.add(button);
		return button;
	}

	protected JButton getButton(String id) {
		return buttons.get(id);
	}

	/** Closes the dialog; {@link #open()} returns the id. */
	protected void close(String id) {
		result = id;
		// Disposing ends the blocking setVisible call in open, which then returns this id.
		dispose();
	}

	protected void performOk() {
		close(OK);
	}

	/** The content's preferred size, at least 400 wide and at most the screen. */
	protected Dimension computeDialogSize() {
		Dimension preferred = getPreferredSize();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The width is raised to 400 before being capped by the screen. On a 1920x1080 screen, a
		// preferred 300x900 gives 400x900, and 2500x1200 gives 1920x1080.
		return new Dimension(Math.min(Math.max(preferred.width, 400), screen.width),
				Math.min(preferred.height, screen.height));
	}
}
