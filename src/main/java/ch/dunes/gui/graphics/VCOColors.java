/*
 * Holds shared AWT colour constants; nested classes group them by screen area, such as the
 * viewer's popup button and the button area.
 */
package ch.dunes.gui.graphics;

import java.awt.Color;

/**
 * Colours of the client's screens.
 */
public class VCOColors {
	public static final Color LOGINLABEL = new Color(255, 255, 255);
	public static final Color FIELDTEXT_EDITABLE = new Color(0, 0, 0);
	public static final Color LINK_COLOR_LIGHT = new Color(120, 190, 235);

	public static class VIEWERVIEW {
		public static class POPUPBUTTON {
			public static final Color PICTO = new Color(80, 80, 80);
			public static final Color BACKGROUND = new Color(238, 238, 238);
		}
	}

	public static class BUTTONAREA {
		public static final Color BACKGROUND = new Color(230, 230, 230);
	}
}
