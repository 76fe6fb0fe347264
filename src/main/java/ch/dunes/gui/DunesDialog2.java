/*
 * Wraps JOptionPane to show an error dialog and map the chosen button to a code supplied by the
 * caller.
 */
package ch.dunes.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Message dialogs with a header above the text and buttons of one's own.
 */
public class DunesDialog2 {

	/**
	 * Shows an error and gives the option of the button pressed (the first one's when the dialog
	 * is closed).
	 */
	public static int runErrorDialog(Component parent, String title, String header, String text, String[] buttons,
			int[] options) {
		int pressed = JOptionPane.showOptionDialog(parent, new Object[] { header, text }, title,
				JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, buttons, buttons[0]);
		// Closing the dialog returns -1, which is clamped to index 0; buttons and options must
		// match index by index.
		return options[Math.max(pressed, 0)];
	}
}
