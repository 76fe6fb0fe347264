/*
 * Button that draws its border and fill only on hover; a model change listener switches them on
 * and off.
 */
package ch.dunes.gui;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A flat button that shows its border and background only while the mouse is over it.
 */
public class RolloverButton extends JButton {

	private static final long serialVersionUID = 1L;

	public RolloverButton(String text, Icon icon) {
		super(text, icon);
		setRolloverEnabled(true);
		setFocusable(false);
		setBorderPainted(false);
		setContentAreaFilled(false);
		getModel().addChangeListener(e -> {
			// A disabled button stays flat even when the mouse is over it.
			boolean over = getModel().isRollover() && isEnabled();
			setBorderPainted(over);
			setContentAreaFilled(over);
		});
	}
}
