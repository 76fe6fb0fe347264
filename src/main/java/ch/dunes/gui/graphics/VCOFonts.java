/*
 * Holds shared font constants built on a 12-point plain sans-serif base.
 */
package ch.dunes.gui.graphics;

import java.awt.Font;

/**
 * Fonts of the client's screens.
 */
public class VCOFonts {
	public static final Font GLOBALFONT = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	/**
	 * Derived from GLOBALFONT, so only the style changes; FIELD and FIELDLABEL below are the
	 * GLOBALFONT object itself.
	 */
	public static final Font GLOBALBOLD = GLOBALFONT.deriveFont(Font.BOLD);
	public static final Font FIELD = GLOBALFONT;
	public static final Font FIELDLABEL = GLOBALFONT;
	public static final Font LOGIN_FIELD_LABEL = new Font(Font.SANS_SERIF, Font.BOLD, 13);
	public static final Font LEGAL_ABOUT = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
}
