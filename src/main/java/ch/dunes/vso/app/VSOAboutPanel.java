/*
 * Builds and shows a modal about dialog. It lists the application version, build number and Java
 * VM vendor and version, above a license notice, a scrollable patents text and a link button that
 * opens a web page in the browser. The constructor calls initialize, which reads version info
 * first so the attribute values are ready. It then lays out a flat gray background with a banner
 * on top, attributes in the center, the legal area at the bottom and a fixed spacer on the left.
 * Closing disposes the dialog, and losing activation brings it back to the front. A main method
 * shows the dialog over a test frame.
 */
package ch.dunes.vso.app;

import ch.dunes.gui.GradientBackgroundPanel;
import ch.dunes.gui.ImagePanel;
import ch.dunes.gui.SimpleAttributeView;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.ActionButtonUI;
import ch.dunes.net.BrowserOpener;
import ch.dunes.util.DynamicInfo;
import ch.dunes.util.Localizator;
import ch.dunes.vso.plaf.VSOUIUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The about dialog, showing version, build and legal information.
 */
public class VSOAboutPanel extends JDialog
{
	private static final long serialVersionUID = 1L;
	/**
	 * Supplies the title and all labels and legal texts from the VSO resource bundle.
	 */
	private static Localizator _localizator = new Localizator(VSOAboutPanel.class.getClassLoader(), "ch/dunes/vso/app/resources/VSO");

	/**
	 * Filled by readAppInfo during initialize; null before that.
	 */
	private String vsoVersion = null;
	private String buildNumber = null;

	public VSOAboutPanel(JFrame parent) {
		super(parent, _localizator.getResourceString("MAIN_FRAME_TITLE"), true);

		initialize();
	}

	/**
	 * The version is chosen in three steps: "Unknown" without a default application, else the
	 * application's version string, and DynamicInfo's version whenever it is non-null, which
	 * overrides both. For example, application version A and DynamicInfo version B show B. A
	 * missing build number shows "Internal".
	 */
	private void readAppInfo(){
		if (Application.getDefaultApplication() != null) {
			vsoVersion = Application.getDefaultApplication().getVersionString();
		}
		else {
			vsoVersion = "Unknown";
		}

		if (DynamicInfo.getApplicationVersion() != null) {
			vsoVersion = DynamicInfo.getApplicationVersion();
		}
		buildNumber = DynamicInfo.getBuildNumber();

		if (buildNumber == null)  {
			buildNumber= "Internal";
		}

	}

	public void initialize()
	{
		setResizable(false);

		// Must run before the values array below is built, or version and build would be null.
		readAppInfo();

		// A one-by-one grid makes the background fill the whole content pane.
		getContentPane().setLayout(new GridLayout(1,1));

		GradientBackgroundPanel background = new GradientBackgroundPanel();
		// With resizing off, this preferred size is what pack uses to size the dialog.
		background.setPreferredSize(new Dimension(662, 460));
		background.setLayout(new BorderLayout());
		background.setOpaque(true);
		// Equal start and end colors make the gradient panel paint a flat gray.
		background.setStartBackgroundColor(UIUtils.vroGrayBackground);
		background.setEndBackgroundColor(UIUtils.vroGrayBackground);
		ImagePanel imagePanel = new ImagePanel();

		Image image = UIUtils.getIconImage(this, "/ch/dunes/gui/graphics/images/AboutPanelBanner.png").getImage();
		imagePanel.setBackImage(image);
		imagePanel.setOpaque(false);
		imagePanel.setLayout(new BorderLayout());
		background.add(imagePanel,BorderLayout.NORTH);

		getContentPane().add(background);

		final SimpleAttributeView attributeView = new SimpleAttributeView(2);
		attributeView.setOpaque(false);
		attributeView.setTextForeground(UIUtils.vroFontColor);
		attributeView.setValueFont(VCOFonts.GLOBALFONT);

		// Keys and values are paired by index, so both arrays must keep the same order and length.
		final String[] keys = new String[]{ _localizator.getResourceString("VERSION"),
				_localizator.getResourceString("BUILD_NUMBER"),
				_localizator.getResourceString("JAVA_VM_VENDOR"),
				_localizator.getResourceString("JAVA_VM_VERSION")};

		final String[] values = new String[] {
				vsoVersion,
				buildNumber,
				System.getProperty("java.vm.vendor"),
				System.getProperty("java.version")};

		attributeView.setAttributes(keys,values);

		background.add(attributeView,BorderLayout.CENTER);
		background.add(createPatentArea(), BorderLayout.SOUTH);
		// An empty panel 35 pixels wide indents the attributes, matching the 35-pixel left inset
		// of the legal area.
		background.add(createEmptyTransparentPanel(35, 0),BorderLayout.WEST);


		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				dispose();
			}

			@Override
			public void windowDeactivated(WindowEvent e) {
				toFront();
			}



		} );

		// pack must follow adding all children so their preferred sizes are known, and centering
		// uses the packed size.
		this.pack();
		UIUtils.centerWindow(this);
	}


	/**
	 * Only the preferred size matters; being non-opaque lets the background show through.
	 */
	private JPanel createEmptyTransparentPanel(int width, int height) {
		JPanel pnl = new JPanel();
		pnl.setOpaque(false);
		pnl.setPreferredSize(new Dimension(width, height));
		return pnl;
	}
	/**
	 * The patents scroll pane sits in grid row 0 and the license text in row 1, so the patents
	 * show above the license even though the license is added first. One constraints object is
	 * reused and changed between adds, which works because GridBagLayout copies constraints on
	 * each add.
	 */
	private JPanel createPatentArea() {
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.setOpaque(false);
		pnl.setBorder( new EmptyBorder(0,35,15,15));

		JPanel legalPanel = new JPanel(new GridBagLayout());
		legalPanel.setOpaque(false);
		JTextArea patentsArea;
		JScrollPane scrollPane;
		GridBagConstraints constraints = new GridBagConstraints();

		constraints.gridwidth = 2;
		constraints.gridheight = 1;
		constraints.insets = new Insets(10, 0, 5, 20);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0.1;

		JTextPane legalArea = new JTextPane();
		legalArea.setText(_localizator.getResourceString("LICENSE_NOTICE_ABOUT_PANEL"));
		legalArea.setFont(VCOFonts.LEGAL_ABOUT);
		legalArea.setOpaque(false);
		legalArea.setBorder(null);

    // Make a transparent background.
    legalArea.setBackground (new Color (0, 0, 0, 0));

    legalArea.setEditable(false);
    legalArea.setForeground (UIUtils.vroFontColor);



		constraints.gridx = 0;
		constraints.gridy = 1;
		legalPanel.add(legalArea, constraints);

		patentsArea = new JTextArea();

		// Wrapping lines means only vertical scrolling is needed.
		patentsArea.setLineWrap(true);
		patentsArea.setText(_localizator.getResourceString("PATENTS"));
		patentsArea.setEditable(false);
		scrollPane = new JScrollPane(patentsArea);
		scrollPane.setOpaque(false);
		// Equal preferred and minimum sizes keep the patents box at 500 by 150, so longer text
		// scrolls instead of growing the dialog.
		scrollPane.setPreferredSize(new Dimension(500,150));
		scrollPane.setMinimumSize(new Dimension(500,150));
		scrollPane.setBorder(new LineBorder(UIUtils.dunesGray));
		constraints.gridx = 0;
		constraints.gridy = 0;


		legalPanel.add(scrollPane, constraints);
		pnl.add(legalPanel,BorderLayout.CENTER);
		// The action's name is the button text. A failure opening the browser is only printed, and
		// the dialog stays open.
		JButton showDunesWebSite = UIUtils.createLinkButton(new AbstractAction("http://www.vmware.com")
		{
					private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent evt)
			{
				try
				{
					BrowserOpener.openUrl("http://www.vmware.com");
				}
				catch(Exception except)
				{
					except.printStackTrace();
				}
			}
		});

		showDunesWebSite.setUI(new ActionButtonUI(Color.white, VCOColors.LINK_COLOR_LIGHT, VCOColors.LINK_COLOR_LIGHT));
		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.LEADING,0,0));
		btnPanel.setOpaque(false);
		btnPanel.add(showDunesWebSite);
		pnl.add(btnPanel, BorderLayout.SOUTH);
		return pnl;
	}
	/**
	 * Manual test entry point: the dialog is modal, so setVisible blocks until it closes, and only
	 * then does the process exit.
	 */
	public static void main(String[] args)
	{
		VSOUIUtils.setVCONimbusLookAndFeel();



		JFrame mainFrame = new JFrame("TEST");
		mainFrame.setBounds(100, 100, 500, 500);
		mainFrame.setVisible(true);

		JTextField field = new JTextField();



		mainFrame.getContentPane().add(field);

		VSOAboutPanel panel = new VSOAboutPanel(mainFrame);
		panel.setVisible(true);
		System.exit(0);
	}
}
