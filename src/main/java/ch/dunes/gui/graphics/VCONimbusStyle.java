/*
 * Holds colour constants for the Nimbus look and feel and for the login, progress and tab screens.
 */
package ch.dunes.gui.graphics;

import java.awt.Color;

/**
 * Colours that the client puts into the Nimbus look and feel and its own screens.
 */
public class VCONimbusStyle {
	public static final Color NIMBUS_BASE = new Color(51, 98, 140);
	public static final Color TOOLTIP_POPUP_BACKGROUND = new Color(255, 255, 225);
	public static final Color LOGIN_PANEL_START_BACKGROUND = new Color(40, 40, 40);
	public static final Color LOGIN_PANEL_END_BACKGROUND = new Color(90, 90, 90);
	public static final Color PROGRESS_BAR_BACKGROUND = new Color(70, 70, 70);
	public static final Color PROGRESS_BAR_FOREGROUND = new Color(57, 152, 204);
	public static final Color LOGIN_PROGRESS_STATUS = new Color(220, 220, 220);
	/**
	 * TabbedPaneTabAreaPainter fills the tab strip with this colour, while TabbedPaneTabPainter
	 * fills a selected tab with PANEL_BACKGROUND, so the selected tab stands apart from the strip.
	 */
	public static final Color MAIN_TAB_PANEL_BACKGROUND = new Color(214, 217, 223);
	public static final Color PANEL_BACKGROUND = new Color(238, 238, 238);
}
