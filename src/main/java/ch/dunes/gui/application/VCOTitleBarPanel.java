/*
 * Plain JPanel subclass with no behaviour of its own beyond a serial version.
 */
package ch.dunes.gui.application;

import javax.swing.JPanel;

/**
 * The title bar area of the client's windows; its class anchors the branding images.
 */
public class VCOTitleBarPanel extends JPanel {
	private static final long serialVersionUID = 1L;
}
