/*
 * Switches the process-wide Swing look and feel and tunes the shared UIManager defaults,
 * ToolTipManager and macOS system properties that go with it. Each set...LookAndFeel method
 * catches any Exception and logs it, returning without rethrowing. setVCONimbusLookAndFeel is the
 * most involved path: it installs Nimbus, overrides its defaults, adds Command-key text bindings
 * on macOS and, unless turned off by a system property, wraps the Nimbus style factory to give
 * labels a fallback font. The remaining helpers give components a two-pixel border that follows
 * focus and draw underlined label text through a reflective call on older Java runtimes.
 */
package ch.dunes.vso.plaf;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.graphics.VCONimbusStyle;
import ch.dunes.gui.plaf.nimbus.EmptyTabbedPaneTabPainer;
import ch.dunes.gui.plaf.nimbus.MenuPainter;
import ch.dunes.gui.plaf.nimbus.TabbedPaneTabAreaPainter;
import ch.dunes.gui.plaf.nimbus.TabbedPaneTabPainter;

import javax.swing.plaf.nimbus.NimbusLookAndFeel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.plaf.synth.Region;
import javax.swing.plaf.synth.SynthStyle;
import javax.swing.plaf.synth.SynthStyleFactory;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.InvocationHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide some common utility here.
 * 
 * 
 */
public class VSOUIUtils extends UIUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(VSOUIUtils.class);

    /**
     * Both borders are shared by every registered component and are 2 pixels wide, so swapping
     * them on focus changes leaves the component's border insets unchanged.
     */
    private static Border noFocusBorder = new LineBorder(UIUtils.dunesGrayBorder, 2);
    private static Border focusBorder = new LineBorder(UIUtils.dunesSelectionColor, 2);
    
    public static final Color vsoColor = new Color(255, 168, 0);
    
    public static final Dimension TABLE_HEADER_PREFERRED_SIZE = new Dimension(0, 22);
	
    
    /**
     * Will activate the VMA LaF.
     */
    public static void setVMALookAndFeel() {
        // Any exception, such as the class not being found, is logged and not rethrown.
        try {
            UIManager.setLookAndFeel("ch.dunes.vso.plaf.VMALookAndFeel");
        } catch (Exception e) {
            LOGGER.error("Could not load LookAndFeel: VMA plaf", e);
        }        
    }
    
    
    /**
     * Register a component to work with focused borders.
     * 
     * @param cmp The component.
     */
    public static void registerFocusedBorder(final JComponent cmp) {        
        // The no-focus border is installed right away, so the component has its border before it
        // first receives focus.
        cmp.setBorder(noFocusBorder);
        
        // Each call adds another listener; calling twice on one component adds two listeners that
        // set the same borders.
        cmp.addFocusListener(
                new FocusListener() {
                    public void focusGained(FocusEvent e) {
                        cmp.setBorder(focusBorder);
                    }
                    public void focusLost(FocusEvent e) {
                        cmp.setBorder(noFocusBorder);
                    }
                    
                });
    }
    
    
    /**
     * Will activate the VSO LaF.
     */
    public static void setVSOLookAndFeel() {
        try {
            // On macOS no Swing look and feel is set here and the tooltip settings below are left
            // unchanged; only the menu bar and grow box properties are set.
            if (UIUtils.isMacOs()) {
                // The version is split on dots and compared as major and minor: "10.4.11" gives 10
                // and 4, below 10.5, so the older property name is used, while "10.6" or "11.2"
                // sets apple.laf.useScreenMenuBar.
                String[] version = System.getProperty("os.version").split("\\.");
                int major = Integer.valueOf(version[0]);
                if (major > 10 || (major == 10 && Integer.valueOf(version[1]) >= 5)) {
                    System.setProperty("apple.laf.useScreenMenuBar", "true");
                } else {
                    System.setProperty("com.apple.macos.useScreenMenuBar", "true");
                }
                System.setProperty("com.apple.mrj.application.growbox.intrudes", "false");
            } else {
                UIManager.setLookAndFeel("ch.dunes.vso.plaf.VSOLookAndFeel");
                
                // Tooltips wait 1 second before showing and stay up for 30 seconds, with a 1
                // second reshow delay.
                ToolTipManager.sharedInstance().setInitialDelay(1000);
                ToolTipManager.sharedInstance().setDismissDelay(30000);
                ToolTipManager.sharedInstance().setReshowDelay(1000);
                ToolTipManager.sharedInstance().setLightWeightPopupEnabled(true);
            }
        } catch (Exception e) {
            LOGGER.error("Could not load LookAndFeel: VSO plaf", e);
        }        
    }
    
    
    /**
     * Will activate the VMO LaF.
     */
    public static void setVMOLookAndFeel() {
        try {
            // Unlike the VSO variant, the look and feel and tooltip settings are applied on every
            // platform, and on macOS the menu bar properties are set in addition.
            UIManager.setLookAndFeel("ch.dunes.gui.plaf.VMOLookAndFeel");
            ToolTipManager.sharedInstance().setInitialDelay(1000);
            ToolTipManager.sharedInstance().setDismissDelay(30000);
            ToolTipManager.sharedInstance().setReshowDelay(1000);
            ToolTipManager.sharedInstance().setLightWeightPopupEnabled(true);

            // Same version test as in setVSOLookAndFeel: an os.version of 10.5 or higher, or any
            // major above 10, selects apple.laf.useScreenMenuBar.
            if (UIUtils.isMacOs()) {
                String[] version = System.getProperty("os.version").split("\\.");
                int major = Integer.valueOf(version[0]);
                if (major > 10 || (major == 10 && Integer.valueOf(version[1]) >= 5)) {
                    System.setProperty("apple.laf.useScreenMenuBar", "true");
                } else {
                    System.setProperty("com.apple.macos.useScreenMenuBar", "true");
                }
                System.setProperty("com.apple.mrj.application.growbox.intrudes", "false");
            }
        } catch (Exception e) {
            LOGGER.error("Could not load VMO Look and feel.", e);
        }
    }

    /**
     * Draws the text with the character at the given index underlined.
     * Does nothing but print a message on Java 1.6 and later.
     */
    public static void drawStringUnderlineCharAt(JLabel label, Graphics g, String text, int underlinedIndex, int x, int y) {
        // The specification version is read as a float, so "1.5" takes the reflective path below
        // while "1.6", "1.8" or "11" only print a message and draw nothing.
        String versionText = System.getProperty("java.specification.version");
        Float version = new Float(versionText);
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        if(version.floatValue() >= 1.6) {
            System.out.println("ch.dunes.vso.plaf.VSOUIUtils.drawStringUnderlineCharAt: JLabel String Underline Not Implemented in 1.6");
        } else {
            // The six parameter types must match the static method's signature exactly for
            // getMethod to find it; the label is passed as the JComponent argument.
            Class<?>[] parameterTypes = new Class[6];
            parameterTypes[0] = JComponent.class;
            parameterTypes[1] = Graphics.class;
            parameterTypes[2] = String.class;
            parameterTypes[3] = int.class;
            parameterTypes[4] = int.class;
            parameterTypes[5] = int.class;
            // com.sun.java.swing.SwingUtilities2 is looked up reflectively
            try {
                Class<?> klass = loader.loadClass("com.sun.java.swing.SwingUtilities2");
                Method method = klass.getMethod("drawStringUnderlineCharAt", parameterTypes);
                // A null receiver is used because the method is static; every reflective failure
                // caught below is logged and leaves the text undrawn.
                method.invoke(null, label, g, text, underlinedIndex, x, y); // Static Method
            } catch (SecurityException e) {
                LOGGER.error("Could not underline text: " + e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                LOGGER.error("Could not underline text: " + e.getMessage(), e);
            } catch (NoSuchMethodException e) {
                LOGGER.error("Could not underline text: " + e.getMessage(), e);
            } catch (IllegalAccessException e) {
                LOGGER.error("Could not underline text: " + e.getMessage(), e);
            } catch (InvocationTargetException e) {
                LOGGER.error("Could not underline text: " + e.getMessage(), e);
            } catch (ClassNotFoundException e) {
                LOGGER.error("Could not underline text: " + e.getMessage(), e);
            }
        }
    }
    
    /**
     * Will activate the native LaF.
     */
    public static void setNativeLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            LOGGER.error("Could not load LookAndFeel: System plaf", e);
        }        
    }
    
    /**
     * Installs Nimbus and then overrides its defaults; the table edited below belongs to the
     * Nimbus instance just installed, so setLookAndFeel must come first. Any exception stops the
     * remaining settings and is logged.
     */
    public static void setVCONimbusLookAndFeel() {
        try {
            //start with Nimbus look and feel
            UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
            //get the default values
            UIDefaults defaults = UIManager.getLookAndFeel().getDefaults();
            //change the value of nimbusBase
            defaults.put("nimbusBase", VCONimbusStyle.NIMBUS_BASE);
            // The tooltip background, margins, menus and split pane divider are overridden, and
            // separate painters are registered per tab state; a state combination not listed keeps
            // the Nimbus painter.
            defaults.put("info", VCONimbusStyle.TOOLTIP_POPUP_BACKGROUND);
            defaults.put("ScrollPane.contentMargins", new Insets(0, 0, 0, 0));
            defaults.put("Menu.contentMargins", new Insets(2, 10, 2, 10));
            defaults.put("Menu.background", Color.white);
            defaults.put("MenuItem.contentMargins", new Insets(2, 10, 2, 10));
            defaults.put("SplitPane.dividerSize", 6);
            defaults.put("TabbedPane:TabbedPaneTabArea[Enabled].backgroundPainter", new TabbedPaneTabAreaPainter());
            defaults.put("TabbedPane:TabbedPaneTabArea[Enabled+MouseOver].backgroundPainter", new TabbedPaneTabAreaPainter());
            defaults.put("TabbedPane:TabbedPaneTabArea[Enabled+Pressed].backgroundPainter", new TabbedPaneTabAreaPainter());
            // Enabled but unselected tabs get an empty painter, while each pressed, selected or
            // focused state listed below gets its own instance of the same tab painter type.
            defaults.put("TabbedPane:TabbedPaneTab[Enabled].backgroundPainter", new EmptyTabbedPaneTabPainer());
            defaults.put("TabbedPane:TabbedPaneTab[Selected].backgroundPainter", new TabbedPaneTabPainter());
            defaults.put("TabbedPane:TabbedPaneTab[MouseOver+Selected].backgroundPainter", new TabbedPaneTabPainter());
            defaults.put("TabbedPane:TabbedPaneTab[Enabled+Pressed].backgroundPainter", new TabbedPaneTabPainter());
            defaults.put("TabbedPane:TabbedPaneTab[Pressed+Selected].backgroundPainter", new TabbedPaneTabPainter());
            defaults.put("TabbedPane:TabbedPaneTab[Focused+Pressed+Selected].backgroundPainter", new TabbedPaneTabPainter());
            defaults.put("TabbedPane:TabbedPaneTab[Focused+MouseOver+Selected].backgroundPainter", new TabbedPaneTabPainter());
            defaults.put("TabbedPane:TabbedPaneTab[Focused+Selected].backgroundPainter", new TabbedPaneTabPainter());
            defaults.put("ProgressBar.cycleTime", 2000);
            if (isMacOs()) {
                // Runs after the look and feel is installed because it edits the input maps held
                // in its defaults; an exception here reaches the outer catch and the popup and
                // tooltip settings that follow are not applied.
                registerMacCopyAndPasteActions();
            }
            defaults.put("PopupMenu.opaque", false);
            defaults.put("PopupMenu[Enabled].backgroundPainter", new MenuPainter());
            defaults.put("PopupMenu[Disabled].backgroundPainter", new MenuPainter());
            // The initial tooltip delay is 500 ms here, half the 1000 ms used by the VSO and VMO
            // variants.
            ToolTipManager.sharedInstance().setInitialDelay(500);
            ToolTipManager.sharedInstance().setDismissDelay(30000);
            ToolTipManager.sharedInstance().setReshowDelay(1000);
            ToolTipManager.sharedInstance().setLightWeightPopupEnabled(true);
            
            // The label style fix is on by default; only a property value of exactly "true" keeps
            // it, so any other value, even "TRUE", turns it off.
            if(System.getProperty("enableLableStyleFix", "true").equals("true")) {
                addProxyToJLableStyle_bug1291070_fix();
            }
        } catch (Exception e) {
            LOGGER.error("Could not load NimbusLookAndFeel: " + e.getMessage(), e);
        } 
    }
    
    /**
     *  Replaces the Nimbus style factory with one that proxies the
     *  SynthStyle of JLabels so that a missing font falls back to
     *  the "defaultFont".
     */
    private static void addProxyToJLableStyle_bug1291070_fix(){
        try{
            // Captures the factory in use at call time, which is the Nimbus one since this runs
            // right after Nimbus is installed; the proxy delegates every lookup to it.
            final SynthStyleFactory styleFactory =
                                NimbusLookAndFeel.getStyleFactory();

            SynthStyleFactory proxyOfStyleFactory = new SynthStyleFactory(){
                    @Override
                    public SynthStyle getStyle(final JComponent c,
                                               final Region id){
                        final SynthStyle style = styleFactory.getStyle(c, id);
                        // Only labels get a proxied style; every other component receives the
                        // original style unchanged, and a new proxy is built on each lookup for a
                        // label.
                        if(c instanceof JLabel){
                            return (SynthStyle)Enhancer.create(SynthStyle.class,
                                            new InvocationHandler(){
                                @Override
                                public Object invoke(Object obj, Method method,
                                                     Object[] args) 
                                                     throws Throwable{
                                    try{
                                        // Every call is forwarded to the real style; only a get
                                        // call whose key argument is "font" and whose result is
                                        // not a Font is replaced by the defaultFont from
                                        // UIManager.
                                        final Object rv = method.invoke(style, args);
                                        if(!method.getName().equals("get") 
                                                                || 
                                           !args[1].equals("font")  
                                           || 
                                           rv instanceof Font
                                           ){
                                            return rv;
                                        }
                                        return UIManager.getFont("defaultFont");
                                    }catch(Exception e){
                                        // If the real getFontForState call throws, the default
                                        // font is returned instead; any other failing method
                                        // rethrows the exception caught from the reflective call.
                                        if(method.getName().equals("getFontForState")){
                                            return UIManager.getFont("defaultFont");
                                        }
                                        throw e;
                                    }
                                }
                            });
                        }
                        return style;
                    }
            };
            //then set this Style Factory for the UI Pluggable Look and Feel
            NimbusLookAndFeel.setStyleFactory(proxyOfStyleFactory);
        } catch (Exception e){
            // setStyleFactory is the last step, so on failure the original style factory stays in
            // place and only a warning is logged.
            LOGGER.warn("Failed to create style factory proxy.", e);
        }
    }
    
    
    
    private static void registerMacCopyAndPasteActions() {
        // Adds Command-key bindings to the shared focus input maps so text fields, areas and panes
        // copy, paste, cut and select all with Command as well.
        InputMap im = (InputMap) UIManager.get("TextField.focusInputMap");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK),  "copy-to-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK),  "paste-from-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK),  "cut-to-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.META_DOWN_MASK),  "select-all");

        im = (InputMap) UIManager.get("TextArea.focusInputMap");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK),  "copy-to-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK),  "paste-from-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK),  "cut-to-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.META_DOWN_MASK),  "select-all");

        im = (InputMap) UIManager.get("TextPane.focusInputMap");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.META_DOWN_MASK),  "copy-to-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK),  "paste-from-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.META_DOWN_MASK),  "cut-to-clipboard");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.META_DOWN_MASK),  "select-all");

        im = (InputMap) UIManager.get("PasswordField.focusInputMap");
        // Password fields get only Command-V paste; copy, cut and select-all are not bound for
        // them here.
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.META_DOWN_MASK),  "paste-from-clipboard");
    }
}
