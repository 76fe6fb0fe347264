/*
 * Panel that lays out labelled values in a grid and rebuilds all its labels on each setAttributes
 * call.
 */
package ch.dunes.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows name/value pairs as labels in a grid of the given number of columns (2: one pair a row).
 */
public class SimpleAttributeView extends JPanel {
	private static final long serialVersionUID = 1L;
	private Color textForeground;
	private Font valueFont;

	public SimpleAttributeView(int columns) {
		// Zero rows lets the grid grow to as many rows as the labels need.
		super(new GridLayout(0, columns, 10, 4));
	}

	public void setTextForeground(Color color) {
		textForeground = color;
	}

	public void setValueFont(Font font) {
		valueFont = font;
	}

	/**
	 * The colour and font setters affect only labels built by later calls, since existing labels
	 * are never restyled.
	 */
	public void setAttributes(String[] keys, String[] values) {
		removeAll();
		for (int i = 0; i < keys.length; i++) {
			JLabel key = new JLabel(keys[i]);
			// A key without a matching value gets an empty label, so three keys and two values
			// still fill three pairs; extra values are ignored.
			JLabel value = new JLabel(i < values.length ? values[i] : "");
			key.setName("key");
			value.setName("value");
			if (textForeground != null) {
				key.setForeground(textForeground);
				value.setForeground(textForeground);
			}
			if (valueFont != null) {
				value.setFont(valueFont);
			}
			add(key);
			add(value);
		}
		revalidate();
	}
}
