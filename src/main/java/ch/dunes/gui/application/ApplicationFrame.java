package ch.dunes.gui.application;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

import ch.dunes.gui.UIUtils;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.VSOAboutPanel;

/**
 * The client's main window for one server: the views in the centre and a Help menu with About.
 */
public class ApplicationFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private static Localizator _localizator = new Localizator(ApplicationFrame.class.getClassLoader(),
			"ch/dunes/vso/app/resources/VSO");

	private final ServerDunesObject serverObject;
	private final JPanel centerPanel = new JPanel(new BorderLayout());

	public ApplicationFrame(ServerDunesObject serverObject) {
		super(_localizator.getResourceString("MAIN_FRAME_TITLE") + " - " + serverObject.getDisplayName());
		this.serverObject = serverObject;
		getContentPane().add(centerPanel, BorderLayout.CENTER);

		JMenu help = UIUtils.getMenu(_localizator.getResourceString("HELP_MENU"), null);
		help.add(UIUtils.getMenuItem(new AbstractAction(_localizator.getResourceString("ABOUT_MENU")) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				new VSOAboutPanel(ApplicationFrame.this).setVisible(true);
			}
		}, null));
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(help);
		setJMenuBar(menuBar);

		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(new Dimension(1024, 720));
		if (Application.getDefaultApplication() != null) {
			Application.getDefaultApplication().setFocusFrame(this);
		}
	}

	public ServerDunesObject getServerObject() {
		return serverObject;
	}

	/**
	 * The panel in the middle of the window that holds the views.
	 */
	public JPanel getCenterPanel() {
		return centerPanel;
	}
}
