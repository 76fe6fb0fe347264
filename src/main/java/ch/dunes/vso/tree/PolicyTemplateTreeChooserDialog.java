/*
 * Lets the user pick one object from a tree of policy templates in a modal dialog, optionally
 * limited to a set of type names. Each constructor builds a ViewerPane, registers a tree view
 * rooted at the server object and wires a selection listener. Each selection change runs
 * didSelectElement, which stores the pick in result and enables or disables the accept action.
 * showAndSelect places the window, blocks while the modal dialog is visible, then saves the window
 * bounds and split position as preferences and returns result. Accept keeps result, while cancel
 * and closing the window reset it to null; all three dispose the tree view.
 */
package ch.dunes.vso.tree;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.application.Application;
import ch.dunes.gui.graphics.VCONimbusStyle;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerSelectionListener;
import ch.dunes.gui.viewer.ViewerViewDisplayFilter;
import ch.dunes.gui.viewer.tree.ViewerViewTree;
import ch.dunes.gui.viewer.tree.ViewerViewTreePath;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.views.PolicyTemplateView;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.ExecutorService;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class PolicyTemplateTreeChooserDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private ViewerPane viewerPane;
	private ViewerViewTree policyTemplateViewerView;
	private ActionMap actionMap = new ActionMap();
	private ServerDunesObject serverRootObject;
	private JButton cancelButton;
	private JButton okButton;

	/**
	 * Type names the selected object's name must match, ignoring case; null lets any DunesObject
	 * through.
	 */
	private String[] restrictedTypes = null;

	/**
	 * Set by each selection change and cleared by cancel or close; showAndSelect returns it once
	 * the modal dialog has been dismissed.
	 */
	private Object result = null;

	private Action actionAccept = new AbstractAction(getLocalizator()
			.getResourceString("SELECT_TITLE"), null) {

		@Override
		public void actionPerformed(ActionEvent e) {
			// The accepted object stays in result; only the view and the window are released.
			disposeViewerView();
			dispose();
		}
	};

	private Action actionCancel = new AbstractAction(getLocalizator()
			.getResourceString("CANCEL_TITLE"), null) {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Clearing the pick makes showAndSelect return null.
			result = null;
			disposeViewerView();
			dispose();
		}
	};
	private ExecutorService backgroundLoader;

	public PolicyTemplateTreeChooserDialog(Dialog owner,
			ServerDunesObject serverObject, Object rootObject,
			String[] restricted, ExecutorService service) {
		// Modal, so setVisible in showAndSelect blocks until the dialog is hidden or disposed.
		super(owner, true);
		serverRootObject = serverObject;
		this.restrictedTypes = restricted;
		this.backgroundLoader = service;
		initialize();
	}

	public PolicyTemplateTreeChooserDialog(Frame owner,
			ServerDunesObject serverObject, Object rootObject,
			String[] restricted, ExecutorService service) {
		super(owner, true);
		serverRootObject = serverObject;
		this.restrictedTypes = restricted;
		this.backgroundLoader = service;
		initialize();
	}

	/**
	 * Builds the pane and tree view, attaches the window and selection listeners, then lays out
	 * the pane in the centre and the buttons at the bottom; each constructor calls it once, after
	 * the fields are set.
	 */
	protected void initialize() {
		viewerPane = new ViewerPane(getActionMap(), true, null);
		viewerPane.setLocalizator(getLocalizator());
		viewerPane.setOpaque(true);
		viewerPane.setBackground(UIManager.getColor("title-background"));
		viewerPane.historyManager.action_navigateBack.putValue("SmallIcon",
				UIUtils
						.getIconImage(this,
								"/ch/dunes/vso/app/resources/images/History-Backward-16x16.png"));
		viewerPane.historyManager.action_navigateForward.putValue("SmallIcon",
				UIUtils
						.getIconImage(this,
								"/ch/dunes/vso/app/resources/images/History-Forward-16x16.png"));

		// The view is rooted at getRootObject, which returns the server object given to the
		// constructor.
		policyTemplateViewerView = PolicyTemplateView
				.createViewerView(viewerPane, getRootObject(),
						backgroundLoader);
		viewerPane.registerView(policyTemplateViewerView);

		addWindowListener(new WindowAdapter() {
			private boolean splitRestored;

			@Override
			public void windowActivated(WindowEvent e) {
				// The stored location applies on the first activation only, so later ones keep the
				// user's divider. A stored location of 0 counts as "never saved" and keeps the
				// pane's own default.
				int div = Application.getDefaultApplication()
						.getIntegerPreference(
								"POLICY_TEMPLATE_TREE_CHOOSER_SPLIT_LOCATION");
				if (div != 0 && !splitRestored) {
					viewerPane.setSplitViewLocation(div);
				}
				splitRestored = true;
				viewerPane.activated();
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// Closing through the window frame counts as cancel: result is cleared and the
				// view disposed.
				result = null;
				disposeViewerView();
			}
		});

		viewerPane.addViewerSelectionListener(new ViewerSelectionListener() {

			public void selectionChanged(ViewerPane pane,
					ViewerSelection selection) {
				didSelectElement(selection.getObject());
			}

			public void inspectorSelectionChanged(ViewerPane pane,
					Object object) {
				didSelectElement(object);
			}
		});

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(viewerPane, BorderLayout.CENTER);
		getContentPane().add(createActionPanel(), BorderLayout.SOUTH);
	}

	/**
	 * Unwraps a tree path to its last element, then accepts it only if it is a DunesObject whose
	 * name matches one restricted type ignoring case; for example, restrictions {"PolicyTemplate"}
	 * accept an object named "policytemplate", while an empty array accepts nothing. An invalid
	 * pick clears result and disables accept, so an earlier choice is not returned after the user
	 * moves to an invalid node.
	 */
	private void didSelectElement(Object selected) {
		boolean valid = false;
		Object obj = selected;
		if (obj instanceof ViewerViewTreePath) {
			obj = ((ViewerViewTreePath) obj).getLastObject();
		}
		if (obj instanceof DunesObject) {
			if (restrictedTypes != null) {
				for (String type : restrictedTypes) {
					if (((DunesObject) obj).getDunesObjectName()
							.equalsIgnoreCase(type)) {
						valid = true;
						break;
					}
				}
			} else {
				valid = true;
			}
		}
		result = valid ? obj : null;
		actionAccept.setEnabled(valid);
	}

	private JPanel createActionPanel() {
		JPanel fullPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
		buttonPanel.setOpaque(false);

		cancelButton = UIUtils.createButton(actionCancel);
		cancelButton.setDefaultCapable(false);
		buttonPanel.add(cancelButton);

		okButton = UIUtils.createButton(actionAccept);
		okButton.setDefaultCapable(false);
		buttonPanel.add(okButton);

		fullPanel.setOpaque(true);
		fullPanel.setBackground(VCONimbusStyle.PANEL_BACKGROUND);
		fullPanel.add(buttonPanel, BorderLayout.EAST);
		fullPanel.doLayout();

		return fullPanel;
	}

	/**
	 * Uses the saved bounds if present, otherwise centres a 640x480 window: on a 1920x1080 screen
	 * x = 960 - 320 = 640 and y = 540 - 240 = 300.
	 */
	public Object showAndSelect() {
		Rectangle rec = Application.getDefaultApplication()
				.getRectanglePreference("POLICY_TEMPLATE_TREE_CHOOSER_FRAME");
		if (rec == null) {
			Dimension s = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension d = new Dimension(640, 480);
			int x = (int) (s.getWidth() / 2.0) - (int) (d.getWidth() / 2.0);
			int y = (int) (s.getHeight() / 2.0) - (int) (d.getHeight() / 2.0);
			rec = new Rectangle(x, y, d.width, d.height);
		}
		setBounds(rec);
		// Blocks here because the dialog is modal; the lines after run only once it has been
		// hidden or disposed.
		setVisible(true);
		// Saving after the dialog closes keeps the size, position and divider the user left, ready
		// for the next showing.
		Application.getDefaultApplication().setRectanglePreferences(
				"POLICY_TEMPLATE_TREE_CHOOSER_FRAME", getBounds());
		Application.getDefaultApplication()
				.setIntegerPreference(
						"POLICY_TEMPLATE_TREE_CHOOSER_SPLIT_LOCATION",
						viewerPane.getSplitViewLocation());

		return result;
	}

	private Localizator getLocalizator() {
		return Application.getDefaultApplication().getLocalizator();
	}

	public ActionMap getActionMap() {
		return actionMap;
	}

	protected Object getRootObject() {
		return serverRootObject;
	}

	/**
	 * Picks the constructor matching the owner type; a window that is neither a Dialog nor a
	 * Frame, null included, yields null. The server object also serves as the tree root.
	 */
	public static PolicyTemplateTreeChooserDialog createChooser(
			Window win, ServerDunesObject serverObject, String[] types,
			ExecutorService service) {
		PolicyTemplateTreeChooserDialog result = null;
		if (win instanceof Dialog) {
			result = new PolicyTemplateTreeChooserDialog((Dialog) win,
					serverObject, serverObject, types, service);
		} else if (win instanceof Frame) {
			result = new PolicyTemplateTreeChooserDialog((Frame) win,
					serverObject, serverObject, types, service);
		}

		return result;
	}

	public void addTreeDisplayFilter(ViewerViewDisplayFilter filter) {
		policyTemplateViewerView.addDisplayFilter(filter);
	}

	/**
	 * Runs on accept, cancel and window closing, before the dialog goes away.
	 */
	protected void disposeViewerView() {
		policyTemplateViewerView.dispose();
	}

	/**
	 * Wraps the object in a selection for the "policytemplate" view and hands it to the pane.
	 */
	public void setSelectedElement(Object obj) {
		ViewerSelection sel = new ViewerSelection("policytemplate", obj);
		viewerPane.setSelection(sel);
	}
}
