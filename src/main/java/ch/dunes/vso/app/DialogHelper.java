/*
 * Shows option-pane dialogs owned by the given parent component or frame.
 */
package ch.dunes.vso.app;

import ch.dunes.util.Localizator;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JOptionPane;

/**
 * The client's common message dialogs.
 */
public class DialogHelper {

	/**
	 * The bundle is loaded once for the class and shared by every dialog. A key the bundle lacks
	 * appears as its own name in the dialog.
	 */
	private static final Localizator _localizator = new Localizator(DialogHelper.class.getClassLoader(),
			"ch/dunes/vso/app/resources/VSO");

	/** Tells that an element of that name already exists. */
	public static void elementAlreadyExist(Component parent) {
		JOptionPane.showMessageDialog(parent, _localizator.getResourceString("ELEMENT_ALREADY_EXISTS_TEXT"),
				_localizator.getResourceString("ELEMENT_ALREADY_EXISTS_TITLE"), JOptionPane.WARNING_MESSAGE);
	}

	public static void infoDialog(Frame parent, String header, String text) {
		// The header serves both as the window title and as the first line of the message, with
		// the text shown below it.
		JOptionPane.showMessageDialog(parent, new Object[] { header, text }, header, JOptionPane.INFORMATION_MESSAGE);
	}
}
