/*
 * Modal Swing login dialog that collects a host, user name and password, authenticates on a
 * background daemon thread and, on success, initializes the application and builds its main frame.
 * initialize assembles the widget tree from the create*Panel helpers, which also assign the input
 * fields that the focus chain and listeners use later. A login goes from action_login to
 * executeLogin, which starts one thread running _doLogin. _doLogin disables the inputs, checks the
 * server version, authenticates and turns each failure into a localized status message, or hands
 * off to adapterLoginSuccess. Every widget update is posted to the event dispatch thread.
 */
package ch.dunes.vso.app;

import ch.dunes.gui.ComponentBlinker;
import ch.dunes.gui.GradientBackgroundPanel;
import ch.dunes.gui.ImagePanel;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.ApplicationFrame;
import ch.dunes.gui.application.VCOTitleBarPanel;
import ch.dunes.gui.graphics.VCOColors;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.graphics.VCONimbusStyle;
import ch.dunes.gui.plaf.VCONimbusProgressBarUI;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.DynamicInfo;
import ch.dunes.util.Localizator;
import ch.dunes.util.StringUtil;
import ch.dunes.util.UserToken;
import ch.dunes.util.network.IPHelper;
import ch.dunes.vso.plaf.VSOUIUtils;
import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.model.server.InactiveNodeException;
import com.vmware.o11n.util.VCOVersionValidator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InvalidClassException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;

import javax.security.auth.login.LoginException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import info.clearthought.layout.TableLayout;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.remoting.RemoteConnectFailureException;
import org.springframework.web.client.HttpServerErrorException;

public class VSOLoginDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Static, so it is ready before the instance field initializers below build the two actions
	 * from resource strings.
	 */
	private static Localizator _localizator = new Localizator(VSOLoginDialog.class.getClassLoader(),
			"ch/dunes/vso/app/resources/VSO");
	
	/**
	 * Shared by the host panel and the button panel so that both columns have the same width.
	 */
	private final static int LEFT_PANEL_WIDTH = 350;
	
	// maximum number of shown sign for error, status and warning message
	private final static int STATUS_TEXT_AREA_STRING_LIMIT = 30;
	
	private JTextField tfUserName;
	private JPasswordField tfPassword;
	private JComboBox hostPopup;
	private JTextArea statusTextArea;
	private JButton loginButton;
	/**
	 * False by default, so the close button and Escape do nothing until setCancelable(true) is
	 * called.
	 */
	private boolean cancelEnabled;
	/**
	 * Incremented once per failed attempt; when it exceeds maxLoginCount (3), that is on the
	 * fourth failure, the dialog is disposed.
	 */
	private int loginCount;
	private int maxLoginCount = 3;
	/**
	 * Non-null while an attempt runs, which lets executeLogin ignore a second request; _doLogin
	 * clears it in its finally block.
	 */
	private Thread loginThread;
	/**
	 * Compares the server against this client's application version and build number.
	 */
	private VCOVersionValidator versionValidator;
	
	/**
	 * Shared by the login button, the window-wide Enter binding and the password field's Enter
	 * key. The progress bar shown here is hidden again only by setErrorStatus.
	 */
	protected Action action_login = new AbstractAction(_localizator
			.getResourceString("LOGIN")) {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			progress.setVisible(true);
			executeLogin();
		}
	};

	/**
	 * Reached from the cancel button and the window-wide Escape binding; it has an effect only
	 * when cancelEnabled is true.
	 */
	protected Action action_cancel = new AbstractAction(_localizator
			.getResourceString("CANCEL_ACTION")) {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			cancelLogin();
		}
	};
	
	private ServerDunesObject serverDunesObject;
	private ApplicationFrameFactory applicationFrameFactory;
	private ApplicationFrame applicationFrame;
	private JProgressBar progress;

	/**
	 * The version validator is built before initialize, and the true flag makes the dialog modal.
	 */
	public VSOLoginDialog(Frame parent) {
		super(parent, _localizator.getResourceString("LOGIN_TITLE"), true);
		versionValidator = new VCOVersionValidator(
		                        DynamicInfo.getApplicationVersion(), 
		                        DynamicInfo.getBuildNumber());
		initialize();
	}
	
	/**
	 * Null until authentication succeeds; it is assigned on the login thread.
	 */
	public ServerDunesObject getServerDunesObject() {
		return serverDunesObject;
	}
	
	/**
	 * Must run before any action fires, because createMainPanel and createBottomPanel assign the
	 * fields the actions and listeners use.
	 */
	protected void initialize() {
		this.getContentPane().setLayout(new GridLayout(1, 1));
		this.setResizable(false);

		ImagePanel backgroundImage = new ImagePanel(new FlowLayout(FlowLayout.LEFT));
		backgroundImage.setBackImage(UIUtils.getIconImage(this,
				"/ch/dunes/gui/graphics/images/appBgPattern.png").getImage());
		backgroundImage.add(createLogoPanel(), BorderLayout.NORTH);
		backgroundImage.add(createMainPanel(), BorderLayout.CENTER);
		backgroundImage.add(createBottomPanel(), BorderLayout.SOUTH);

		GradientBackgroundPanel mainContainer = new GradientBackgroundPanel();
		mainContainer.setLayout(new BorderLayout());
		mainContainer.setOpaque(true);
		mainContainer.setStartBackgroundColor(VCONimbusStyle.LOGIN_PANEL_START_BACKGROUND);
		mainContainer.setEndBackgroundColor(VCONimbusStyle.LOGIN_PANEL_END_BACKGROUND);
		mainContainer.add(backgroundImage);

		this.getContentPane().add(mainContainer);

		// Closing is routed through windowClosing to loginCanceled, so a non-cancelable dialog
		// stays open when its close button is pressed.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter() {

			@Override
			public void windowActivated(WindowEvent e) {
				// Every time the window is activated, focus returns to the host combo.
				awtSelectFirstResponder();
			}



			@Override
			public void windowClosing(WindowEvent e) {
				loginCanceled();
			}
		});

		// Valid only after createMainPanel and createBottomPanel have created tfPassword,
		// loginButton and hostPopup. It makes Tab go password, then login button, then host.
		tfPassword.setNextFocusableComponent(loginButton);
		loginButton.setNextFocusableComponent(hostPopup);

		pack();
	}

	/**
	 * Builds a TableLayout grid. The columns are a 50 px margin, the labels, a zero gap, the
	 * fields filling the width and a 12 px margin. Rows 1, 3 and 5 hold host, user and password,
	 * separated by 15 and 4 px gaps. Constraint "3, 3" means column 3, row 3.
	 */
	private JPanel createHostPanel() {
		double[][] sizes = new double[2][];

		sizes[0] = new double[] { 50, TableLayout.PREFERRED, 0, TableLayout.FILL, 12 };
		
		// macOS uses preferred row heights and a 70 px top margin; other systems use minimum
		// heights and a 73 px margin.
		if (UIUtils.isMacOs()) {
			sizes[1] = new double[] { 
					70, 
					TableLayout.MINIMUM, 
					15, 
					TableLayout.PREFERRED, 
					4, 
					TableLayout.PREFERRED, 
					18, 
					TableLayout.MINIMUM 
			};
		} else {
			sizes[1] = new double[] { 
					73, 
					TableLayout.MINIMUM, 
					15, 
					TableLayout.MINIMUM, 
					4, 
					TableLayout.MINIMUM, 
					10, 
					TableLayout.MINIMUM 
			};
		}

		JPanel backPanel = new JPanel(new TableLayout(sizes));
		backPanel.setOpaque(false);
		backPanel.setMinimumSize(new Dimension(LEFT_PANEL_WIDTH, 200));
		backPanel.setPreferredSize(new Dimension(LEFT_PANEL_WIDTH, 200));

		JLabel hostname = createLabel(_localizator.getResourceString("HOST_FIELD") + " ");
		hostname.setFont(VCOFonts.LOGIN_FIELD_LABEL);
		hostname.setForeground(Color.white);
		hostname.setName("host");
		hostname.setHorizontalAlignment(SwingConstants.LEFT);
		backPanel.add(hostname, "1, 1");

		// Only one of these two builders runs, and each assigns hostPopup.
		if (UIUtils.isMacOs()) {
			backPanel.add(createHostPopupPanelMac(), "3, 1");
		} else {
			backPanel.add(createHostPopupPanelWindows(), "3, 1");
		}

		final JLabel username = createLabel(_localizator.getResourceString("USERNAME_FIELD") + " ");
		username.setName("username");
		username.setFont(VCOFonts.LOGIN_FIELD_LABEL);
		username.setForeground(Color.white);
		username.setHorizontalAlignment(SwingConstants.LEFT);
		tfUserName = new JTextField();
		tfUserName.setName("userNameInput");
		tfUserName.setFont(VCOFonts.FIELD);
		final JPanel bPanel = new JPanel(new GridLayout(1, 1));
		bPanel.setOpaque(false);
		bPanel.add(tfUserName);
		// The wrapper and label are repainted on every focus change, and the whole name is
		// selected on entry so that typing replaces it.
		tfUserName.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				bPanel.repaint();
				username.repaint();
				tfUserName.selectAll();
			}

			@Override
			public void focusLost(FocusEvent e) {
				bPanel.repaint();
				username.repaint();
			}
		});
		// Enter in the user name field moves on to the password instead of logging in.
		tfUserName.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				tfPassword.requestFocus();
			}
		});

		backPanel.add(username, "1, 3");
		backPanel.add(bPanel, "3, 3");

		final JLabel password = createLabel(_localizator.getResourceString("PASSWORD_FIELD") + " ");
		password.setName("password");
		password.setBorder(null);
		password.setFont(VCOFonts.LOGIN_FIELD_LABEL);
		password.setForeground(Color.white);
		password.setHorizontalAlignment(SwingConstants.LEFT);
		tfPassword = UIUtils.createPasswordField();
		tfPassword.setName("passwordInput");
		tfPassword.setFont(VCOFonts.FIELD);
		final JPanel bPanel1 = new JPanel(new GridLayout(1, 1));
		bPanel1.setOpaque(false);
		bPanel1.add(tfPassword);
		tfPassword.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				bPanel1.repaint();
				password.repaint();
			}

			@Override
			public void focusLost(FocusEvent e) {
				bPanel1.repaint();
				password.repaint();
			}
		});
		// Enter in the password field starts the login directly.
		tfPassword.addActionListener(action_login);

		backPanel.add(password, "1, 5");
		backPanel.add(bPanel1, "3, 5");
		return backPanel;
	}

	/**
	 * Places host fields, separator and product logo left to right below a 60 px top inset.
	 */
	private JPanel createMainPanel() {
		JPanel container = new JPanel(new BorderLayout());
		container.setOpaque(false);
		container.setBorder(new EmptyBorder(60, 0, 0, 0));
		JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		mainPanel.setOpaque(false);
		mainPanel.add(createHostPanel());
		mainPanel.add(createSeparatorPanel());
		mainPanel.add(createProductPanel());
		container.add(mainPanel);
		return container;
	}

	/**
	 * @return JPanel with separator
	 */
	private JPanel createSeparatorPanel() {
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.setBorder(new EmptyBorder(50, 0, 0, 0));
		pnl.setPreferredSize(new Dimension(2, 200));
		pnl.setOpaque(false);

		JSeparator separator = new JSeparator(JSeparator.VERTICAL);
		separator.setPreferredSize(new Dimension(1, 120));
		separator.setBackground(new Color(71, 71, 71));
		separator.setOpaque(true);
		pnl.add(separator, BorderLayout.WEST);

		JSeparator separator2 = new JSeparator(JSeparator.VERTICAL);
		separator2.setPreferredSize(new Dimension(1, 120));
		separator2.setBackground(new Color(57, 152, 204));
		separator2.setOpaque(true);
		pnl.add(separator2, BorderLayout.CENTER);

		return pnl;
	}

	private JPanel createButtonPanel() {
		JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		btnPanel.setOpaque(false);
		btnPanel.setPreferredSize(new Dimension(LEFT_PANEL_WIDTH, 50));

		// Assigns the loginButton field that initialize, checkingServerVersion and endLogin use.
		loginButton = UIUtils.createButton(action_login);
		loginButton.setName("loginButton");
		// Enter anywhere in the focused window triggers login, and Escape triggers cancel.
		loginButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "submit");
		loginButton.getActionMap().put("submit", action_login);

		JButton cancelButton = UIUtils.createButton(action_cancel);
		// Keeps the cancel button from becoming the dialog's default button.
		cancelButton.setDefaultCapable(false);
		cancelButton.setFocusPainted(false);
		cancelButton.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		cancelButton.getActionMap().put("cancel", action_cancel);

		btnPanel.add(cancelButton);
		btnPanel.add(loginButton);
		return btnPanel;
	}

	private JPanel createBottomPanel() {
		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		bottomPanel.setOpaque(false);
		bottomPanel.add(createButtonPanel(), BorderLayout.EAST);
		bottomPanel.add(createStatusPanel());

		return bottomPanel;
	}

	/**
	 * The progress bar starts hidden and is shown by action_login. The status area below it is
	 * read-only and transparent and holds every status, warning and error message.
	 */
	private JPanel createStatusPanel() {
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.setOpaque(false);
		JPanel progressBarContainer = new JPanel(new BorderLayout());
		progressBarContainer.setPreferredSize(new Dimension(200, 10));
		progressBarContainer.setBorder(new EmptyBorder(0, 20, 5, 8));
		progressBarContainer.setOpaque(false);
		progress = new JProgressBar();
		progress.setBackground(VCONimbusStyle.PROGRESS_BAR_BACKGROUND);
		progress.setForeground(VCONimbusStyle.PROGRESS_BAR_FOREGROUND);

		VCONimbusProgressBarUI progressUI = new VCONimbusProgressBarUI();
		progress.setUI(progressUI);
		progress.setVisible(false);
		progressBarContainer.add(progress);
		pnl.add(progressBarContainer, BorderLayout.NORTH);
		
		statusTextArea = new JTextArea("");
		statusTextArea.setOpaque(false);
		// Alpha 0 makes the background fully transparent, so the gradient shows through.
		statusTextArea.setBackground(new Color(0, 0, 0, 0));
		statusTextArea.setFont(VCOFonts.GLOBALBOLD);
		statusTextArea.setEditable(false);
		statusTextArea.setBorder(new EmptyBorder(0, 20, 0, 8));
		statusTextArea.setAlignmentX(2.0f);
		statusTextArea.setAlignmentY(0.0f);
		pnl.add(statusTextArea);

		return pnl;
	}

	private Component createProductPanel() {
		JPanel pnl = new JPanel(new BorderLayout());
		pnl.setOpaque(false);
		pnl.setBorder(new EmptyBorder(12, 0, 48, 0));
		JLabel lblVCO = new JLabel(UIUtils.getIconImage(
				VCOTitleBarPanel.class, "/ch/dunes/gui/graphics/images/orchestratorLogo18.png"));
		lblVCO.setVerticalAlignment(JLabel.TOP);
		lblVCO.setBorder(new EmptyBorder(0, 12, 0, 0));
		pnl.add(lblVCO);
		return pnl;
	}

	/**
	 * A left-aligned row with 30 px gaps holding only the header logo.
	 */
	private JPanel createLogoPanel() {
		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.LEFT, 30, 30));
		pnl.setOpaque(false);
		JLabel vmwareLogo = new JLabel(UIUtils.getIconImage(
				VCOTitleBarPanel.class, "/ch/dunes/gui/graphics/images/vmwareLogoAppHeader.png"));
		pnl.add(vmwareLogo);

		return pnl;
	}

	/**
	 * Deferred with invokeLater so it is safe to call from the login thread. Selecting the editor
	 * text lets the user overwrite the host at once.
	 */
	protected void awtSelectFirstResponder() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				hostPopup.requestFocus();
				if (hostPopup.isEditable()) {
					hostPopup.getEditor().selectAll();
				}
			}
		});
	}

	/**
	 * Sets default styling; the callers in createHostPanel then override font, color and
	 * alignment.
	 */
	protected JLabel createLabel(String title) {
		JLabel label = new JLabel(title);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		label.setFont(VCOFonts.FIELDLABEL);
		label.setForeground(VCOColors.LOGINLABEL);
		label.setBorder(new EmptyBorder(0, 0, 1, 0));
		return label;
	}

	/**
	 * Seeds an editable combo with "localhost". In the TableLayout the combo fills column 0, row
	 * 1, with zero-sized rows around it.
	 */
	protected JPanel createHostPopupPanelMac() {
		String[] elements = { "localhost" };
		double[][] sizes = new double[2][];
		sizes[0] = new double[] { TableLayout.FILL, 0, TableLayout.PREFERRED };
		sizes[1] = new double[] { 0, TableLayout.FILL, 0 };
		TableLayout layout1 = new TableLayout(sizes);

		JPanel globalHostPanel = new JPanel(new GridLayout(1, 1));
		globalHostPanel.setOpaque(false);

		JPanel hostPanel = new JPanel(layout1);
		hostPanel.setOpaque(false);

		hostPopup = new JComboBox(elements);
		hostPopup.setName("hostInput");
		hostPopup.setFont(VCOFonts.FIELD);
		hostPopup.setForeground(VCOColors.FIELDTEXT_EDITABLE);
		hostPanel.add(hostPopup, "0, 1");
		hostPopup.setEditable(true);
		// Any action event, including Enter in the editor or a change of selection, moves focus to
		// the user name field.
		hostPopup.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				tfUserName.requestFocus();
			}
		});
		
		globalHostPanel.add(hostPanel);
		return globalHostPanel;
	}

	/**
	 * Same combo as the Mac variant, but placed in the center of a BorderLayout instead of a
	 * TableLayout.
	 */
	protected JPanel createHostPopupPanelWindows() {
		String[] elements = { "localhost" };

		JPanel globalHostPanel = new JPanel(new GridLayout(1, 1));
		globalHostPanel.setOpaque(false);

		JPanel hostPanel = new JPanel(new BorderLayout());
		hostPanel.setOpaque(false);

		hostPopup = new JComboBox(elements);
		hostPopup.setName("hostInput");
		hostPopup.setFont(VCOFonts.FIELD);
		hostPopup.setForeground(VCOColors.FIELDTEXT_EDITABLE);
		hostPopup.setMaximumSize(new Dimension(50, 17));
		hostPanel.add(hostPopup, BorderLayout.CENTER);
		hostPopup.setEditable(true);
		hostPopup.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				tfUserName.requestFocus();
			}
		});
		globalHostPanel.add(hostPanel);
		return globalHostPanel;
	}

	/**
	 * Replaces all entries. Null hosts leave the list empty. The default host is moved to the top
	 * and selected. For example, hosts {"one","two"} with default "Two " give {"Two","one"},
	 * because the match ignores case and the input is trimmed.
	 */
	public void setHostList(String[] hosts, String defaultHost) {
		hostPopup.removeAllItems();
		if (hosts != null) {
			for (String host : hosts) {
				hostPopup.addItem(host);
			}
		}
		if (defaultHost != null) {
			appendToHostList(defaultHost);
		}
		if (hostPopup.isEditable()) {
			hostPopup.getEditor().selectAll();
		}
	}

	/**
	 * Returns the entries in display order; appendToHostList puts the most recent successful host
	 * first.
	 */
	public String[] getHostList() {
		String[] result = new String[hostPopup.getItemCount()];
		for (int i = 0; i < hostPopup.getItemCount(); i++) {
			result[i] = (String) hostPopup.getItemAt(i);
		}
		return result;
	}

	/**
	 * Null clears the field instead of leaving the old text.
	 */
	public void setUsername(String uname) {
		if (uname != null) {
			tfUserName.setText(uname);
		} else {
			tfUserName.setText("");
		}
	}

	public String getUsername() {
		return tfUserName.getText();
	}

	/**
	 * Starts at most one attempt at a time; a request made while loginThread is set is ignored.
	 * The daemon flag keeps the thread from holding the JVM open.
	 */
	protected void executeLogin() {
		if (loginThread == null) {
			loginThread = new Thread(new Runnable() {
				public void run() {
					VSOLoginDialog.this._doLogin();
				}
			}, "VSO Login");
			loginThread.setDaemon(true);
			loginThread.start();
		}
	}

	protected void cancelLogin() {
		loginCanceled();
	}

	/**
	 * Runs on the login thread. Every failure sets errorMessage and increments loginCount. The
	 * second try block then reports either the error or the success, and always clears
	 * loginThread.
	 */
	private void _doLogin() {
		
		IVSOFactoryClient factory = null;
		String errorMessage = null;
		String hostName = null;

		try {
		    
			// For an editable combo this is the typed or selected text. A null item throws
			// NullPointerException here, which the final catch turns into the plain ERROR_LOGIN
			// message.
			hostName = hostPopup.getSelectedItem().toString();
			
			IUserToken userToken = new UserToken(tfUserName.getText(), tfPassword.getPassword());
			// Element 0 is the host and element 1 is the port text; both go to the auth service
			// and to the version check.
			String[] hostAndPort = IPHelper.parseHostAndPort(hostName);
			VSOClientAuthService authService = new VSOClientAuthService(
					hostAndPort[0], 
					hostAndPort[1], 
					userToken);

			// Posted before any network call, so the inputs are disabled while the check and the
			// login run.
			checkingServerVersion();
			
			// Verify if server version is compatible
			// with the client version
			String warning = versionValidator.validate(
			                            hostAndPort[0], 
			                            VSOClientAuthService.parseServerPort(hostAndPort[1]));
			// A non-empty warning stays on screen for 3 s before login continues. If loginCanceled
			// interrupts the sleep, the InterruptedException ends in the generic Exception branch.
			if (!warning.isEmpty()) {
			    // Shows the warning message for a few seconds
			    setWarningStatus(warning);
			    Thread.sleep(3000);
			} else {
			    SwingUtilities.invokeLater(new Runnable() {
			        public void run() {
			            setJTextAreaTextAndToolTipTextValueWithShownStringLimit(statusTextArea,
                                _localizator.getResourceString("LOGIN_IN_PROGRESS"), STATUS_TEXT_AREA_STRING_LIMIT);
			        }
			    });
			}

			// The server object is stored in a field because adapterLoginSuccess and success()
			// read it later.
			factory = authService.login();
			serverDunesObject = factory.getServerObject();
        
		} catch (IllegalStateException e) {
			errorMessage = _localizator.getResourceString("ERROR_CONNECTION");
			factory = null;
			loginCount++;
		} catch (URISyntaxException e) {
			errorMessage = _localizator.getResourceString("ERROR_CONNECTION");
			factory = null;
			loginCount++;
		} catch (RemoteException e) {
			errorMessage = _localizator.getResourceString("ERROR_CONNECTION");
			factory = null;
			loginCount++;
		} catch (LoginException ex) {
		    errorMessage = handleLoginException(ex);
			factory = null;
			loginCount++;
		} catch (DunesServerException ex) {
			// Chooses the message from the wrapped cause: inactive node or HTTP 503 gives the
			// not-active-node text; connect failure or IllegalArgumentException gives the
			// connection text; a nested LoginException is parsed like a direct one; anything else
			// gives the exception's own localized message.
			if (ex.getCause() instanceof InactiveNodeException) {
				errorMessage = _localizator.getResourceString("ERROR_NOT_ACTIVE_NODE"); 
			} else if (ex.getCause() instanceof HttpServerErrorException
					&& ((HttpServerErrorException)ex.getCause()).getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE) {
				errorMessage = _localizator.getResourceString("ERROR_NOT_ACTIVE_NODE"); 
			} else if (ex.getCause() instanceof RemoteConnectFailureException
					|| ex.getCause() instanceof IllegalArgumentException) {
				errorMessage = _localizator.getResourceString("ERROR_CONNECTION");
			} else if (ex.getCause() instanceof LoginException) {
				errorMessage = handleLoginException((LoginException)ex.getCause());
			} else {
				errorMessage = ex.getLocalizedMessage();
			}
			factory = null;
			loginCount++;
        } catch (Exception e) {
            // UndeclaredThrowableException is unwrapped so the checks below see the real cause. An
            // InvalidClassException, a serialization class mismatch, is reported as an
            // incompatible server version, with details written to stderr.
            Exception ex = e;
            if (e instanceof UndeclaredThrowableException) {
                ex = (Exception)((UndeclaredThrowableException)e).getUndeclaredThrowable();
            }
            if (ex instanceof InvalidClassException) {
                errorMessage = _localizator.getResourceString("INCOMPATIBLE_SERVER_VERSION_ERROR");
                System.err.println(ex.getMessage());
            } else if(ex instanceof NullPointerException) {
                errorMessage = _localizator.getResourceString("ERROR_LOGIN");
            } else {
                errorMessage = _localizator.getResourceString("ERROR_LOGIN") + ":" + ex.getMessage();
            }
			factory = null;
			loginCount++;
		} 

		try {
			// Too many failures re-enable the inputs and dispose the dialog, but execution still
			// falls through to report this error.
			if (loginCount > maxLoginCount) {
				endLogin();
				adapterLoginError();
			}

			// setErrorStatus blocks until the EDT has shown the message; its checked exceptions
			// are rethrown unchecked, and the finally block still clears loginThread.
			if (errorMessage != null) {
				try {
					endLogin();
					setErrorStatus(errorMessage);						
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				awtSelectFirstResponder();
			} else if (factory != null) {
				final String loggedInHost = hostName;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						appendToHostList(loggedInHost);
					}
				});
				adapterLoginSuccess();
			}
		} finally {
			loginThread = null;
		}
	}

    /**
     * Shows the progress color and the version-check text and disables all inputs until endLogin
     * re-enables them.
     */
    private void checkingServerVersion() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                statusTextArea.setForeground(VCONimbusStyle.LOGIN_PROGRESS_STATUS);
                setJTextAreaTextAndToolTipTextValueWithShownStringLimit(statusTextArea,
                        _localizator.getResourceString("CHECKING_SERVER_VERSION"), STATUS_TEXT_AREA_STRING_LIMIT);

                // disable fields to avoid changing its values
                hostPopup.setEnabled(false);
                tfUserName.setEnabled(false);
                tfPassword.setEnabled(false);
                loginButton.setEnabled(false);
            }
        });
    }

    /**
     * A message of the form "[tag]text" yields the text after the first ']'. For example, "[x] Bad
     * password" has ']' at index 2 and yields " Bad password", leading space kept. A null message,
     * or one without a leading '[' and some ']', yields the generic ERROR_LOGIN text.
     */
    private String handleLoginException(LoginException ex) {
        String errorMessage;
        if ((ex.getMessage() != null) && (ex.getMessage().startsWith("[")) && (ex.getMessage().indexOf(']') != -1)) {
        	int i = ex.getMessage().indexOf(']');
        	errorMessage = ex.getMessage().substring(i + 1);
        } else {
        	errorMessage = _localizator.getResourceString("ERROR_LOGIN");
        }
        return errorMessage;
    }

	/**
	 * invokeAndWait makes the login thread wait until the red, blinking message is visible. It
	 * also clears the password and hides the progress bar.
	 */
	private void setErrorStatus(final String errorMsg) throws InterruptedException, InvocationTargetException {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				statusTextArea.setForeground(Color.red);
				setJTextAreaTextAndToolTipTextValueWithShownStringLimit(statusTextArea, errorMsg, STATUS_TEXT_AREA_STRING_LIMIT);

				ComponentBlinker blinker = new ComponentBlinker(1, statusTextArea, null, Color.white); 
				blinker.blink();
				
				tfPassword.setText("");
				progress.setVisible(false);
			}			
		});
	}
	
    /**
     * Keeps the current foreground. It uses the progress color set by checkingServerVersion,
     * because that earlier invokeLater runnable is handled first in EDT queue order.
     */
    private void setWarningStatus(final String warningMsg) throws InterruptedException, InvocationTargetException {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                setJTextAreaTextAndToolTipTextValueWithShownStringLimit(statusTextArea, warningMsg, STATUS_TEXT_AREA_STRING_LIMIT);
                            
                ComponentBlinker blinker = new ComponentBlinker(1, statusTextArea, null, Color.white); 
                blinker.blink();
            }           
        });
    }

	/**
	 * Method to add different string message for text area and tooltip text shown on mouse over.
	 * In case if a string which needs to be shown in text area is longer the constant
	 * STATUS_TEXT_AREA_STRING_LIMIT, only part is shown in text area and then dots are 
	 * added "abcdefg...". However whole string's text message is shown in tool tip text.
	 * 
	 * @param jTextArea some JTextArea to set text message in it
	 * @param message message available in all ways
	 * @param shownStringLimit the number of shown signs in jTextArea 
	 */
	private void setJTextAreaTextAndToolTipTextValueWithShownStringLimit(JTextArea jTextArea, String message, int shownStringLimit) {
	    // With the limit of 30, a 45-character message shows its first 30 characters plus "...",
	    // 33 in all, and the tooltip holds all 45. A 30-character message is left whole, and a
	    // limit of 0 or less turns truncation off.
	    String textAreaMessage = message;
	    String textAreaToolTipTextMessage = message;
        if ( (shownStringLimit > 0) && (message != null) && (message.length() > shownStringLimit) ) { 
             String dots = "...";
             textAreaMessage = message.substring(0, shownStringLimit) + dots;
        }
        jTextArea.setText(textAreaMessage);
        jTextArea.setToolTipText(textAreaToolTipTextMessage);
	}
	
	
	/**
	 * Disposing ends the modal setVisible call in the caller; success() then returns false because
	 * applicationFrame is still null.
	 */
	protected void adapterLoginError() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				VSOLoginDialog.this.dispose();
			}
		});
	}
		
	/**
	 * Called on the login thread after authentication. It initializes the application through
	 * InitialLoader, whose progress messages are posted to the status area on the EDT, then
	 * creates the frame and disposes the dialog. The try block covers only frame creation and
	 * disposal.
	 */
	protected void adapterLoginSuccess() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				statusTextArea.setForeground(VCONimbusStyle.LOGIN_PROGRESS_STATUS);
				setJTextAreaTextAndToolTipTextValueWithShownStringLimit(statusTextArea,
				        _localizator.getResourceString("LOGIN_SUCCESS"), STATUS_TEXT_AREA_STRING_LIMIT);							
			}
		});
		InitialLoader.initializeApplication(
				(IVSOFactoryClient) serverDunesObject.getFactory(),
				new ProgressListener() {
					public void updateStatus(final String message) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
                                setJTextAreaTextAndToolTipTextValueWithShownStringLimit(statusTextArea, 
                                        message, STATUS_TEXT_AREA_STRING_LIMIT);                              
							}
						});
					}
				});
		try {
			// Needs setApplicationFrameFactory to have been called; a null factory throws here and
			// is reported through the catch below.
			applicationFrame = applicationFrameFactory.createFrame(serverDunesObject);
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					VSOLoginDialog.this.dispose();
				}
			});
        } catch (Throwable e) {
            try {
            	endLogin();
            	if (StringUtil.isBlank(e.getMessage())) {
                    // A blank message shows the class instead. For example, "class
                    // java.lang.NullPointerException" is cut to "class
                    // java.lang.NullPointerExc..." by the 30-character limit.
                    setErrorStatus(e.getClass().toString());
            	} else {
                    setErrorStatus(e.getMessage());
            	}
            } catch (InterruptedException e1) {
            } catch (InvocationTargetException e1) {
            }
        }
	}
	
	protected void adapterLoginCanceled() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				VSOLoginDialog.this.dispose();
			}
		});
	}
	
	/**
	 * Interrupting wakes a login thread blocked in the warning sleep or in invokeAndWait. The
	 * dialog is then disposed whether or not a login was running.
	 */
	protected void loginCanceled() {
		if (cancelEnabled) {
			// try to interrupt the thread if it is ready
			if (loginThread != null) {
				loginThread.interrupt();
			}
			adapterLoginCanceled();
		}
	}
	
	/**
	 * Posted with invokeLater, so it runs before the setErrorStatus runnable queued right after
	 * it.
	 */
	protected void endLogin() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				hostPopup.setEnabled(true);
				tfUserName.setEnabled(true);
				tfPassword.setEnabled(true);
				loginButton.setEnabled(true);
			}
		});
	}

	public void setCancelable(boolean b) {
		cancelEnabled = b;
	}

	/**
	 * trimToNull turns null, empty and whitespace-only input into null, which is skipped. Only the
	 * first case-insensitive match is removed before the new name is inserted at index 0 and
	 * selected.
	 */
	protected void appendToHostList(String newHost) {
		newHost = StringUtils.trimToNull(newHost);
		if (newHost != null) {
			int itemCount = hostPopup.getItemCount();
			for (int i=0; i<itemCount; i++) {
				String host = (String) hostPopup.getItemAt(i);
				if (newHost.equalsIgnoreCase(host)) {
					hostPopup.removeItemAt(i);
					break;
				}
			}
			hostPopup.insertItemAt(newHost, 0);
			hostPopup.setSelectedIndex(0);
		}
	}

	/**
	 * Both fields must be set: the server object after authentication and the frame after
	 * createFrame succeeds.
	 */
	public boolean success() {
		return serverDunesObject != null && applicationFrame != null;
	}
	
	/**
	 * Stand-alone harness with two sample hosts. setVisible blocks until the modal dialog is
	 * disposed, and the process then exits.
	 */
	public static void main(String[] args) {
		VSOUIUtils.setVSOLookAndFeel();
		JFrame f = new JFrame("TEST");
		f.setVisible(true);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		VSOLoginDialog login = new VSOLoginDialog(f);
		login.setHostList(new String[] { "one", "two" }, null);
		UIUtils.centerWindow(login);
		login.setCancelable(true);
		login.setVisible(true);
		System.exit(0);
	}

	/**
	 * Must be set before a login reaches adapterLoginSuccess, which uses it to create the frame.
	 */
	public void setApplicationFrameFactory(ApplicationFrameFactory applicationFrameFactory) {
		this.applicationFrameFactory = applicationFrameFactory;
	}	
	
	public ApplicationFrame getApplicationFrame() {
		return applicationFrame;
	}
}
