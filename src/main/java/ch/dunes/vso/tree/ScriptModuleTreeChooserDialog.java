/*
 * A modal chooser that shows a server object's script-module tree in a ViewerPane and returns the
 * element the user picks. initialize builds the pane, registers the tree view and wires a
 * selection listener into didSelectElement, which stores the pick in result and enables accept
 * only for an allowed DunesObject. showAndSelect sizes the window from a saved preference, blocks
 * in setVisible until the dialog closes, then saves the bounds and divider position and returns
 * result. Cancel and the window close box both clear result, so only accept hands back a
 * selection.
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
import ch.dunes.vso.app.views.ScriptModuleView;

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

public class ScriptModuleTreeChooserDialog extends JDialog
{
	private ViewerPane viewerPane;
	private ViewerViewTree scriptModuleViewerView;
	private ActionMap actionMap = new ActionMap();
	
	private Object rootObject;
	private ServerDunesObject serverRootObject;
	
	private JButton cancelButton;
	private JButton okButton;

	/**
	 * Allowed object names, matched case-insensitively in didSelectElement; null accepts any
	 * DunesObject, while an empty array accepts none.
	 */
	private String[] restrictedTypes = null;
	
	/**
	 * Last valid pick or null; written by didSelectElement, cleared on cancel or window close, and
	 * read by showAndSelect once the modal loop ends.
	 */
	private Object result = null;

	/**
	 * Accept keeps result as the latest selection left it. Before any selection arrives the action
	 * has AbstractAction's default enabled state, so accepting then returns null.
	 */
	private Action actionAccept = new AbstractAction(getLocalizator().getResourceString("SELECT_TITLE"), null) {
		public void actionPerformed(ActionEvent e)
		{
			disposeViewerView();
			dispose();
		}
	};

	/**
	 * Clearing result first makes showAndSelect return null even if a valid element was selected.
	 */
	private Action actionCancel = new AbstractAction(getLocalizator().getResourceString("CANCEL_TITLE"), null) {
		public void actionPerformed(ActionEvent e)
		{
			result = null;
			disposeViewerView();
			dispose();
		}
	};

	private ExecutorService backgroundLoader;

	/**
	 * The arguments are stored before initialize runs because initialize reads the server object
	 * and executor to build the tree view.
	 */
	public ScriptModuleTreeChooserDialog(Dialog owner, ServerDunesObject serverObject, Object rootObject, String[] restricted, ExecutorService service)
	{
		super(owner, true);
		this.serverRootObject = serverObject;
		this.rootObject = rootObject;
		this.restrictedTypes = restricted;
		this.backgroundLoader = service;
		initialize();
	}

	public ScriptModuleTreeChooserDialog(Frame owner, ServerDunesObject serverObject, Object rootObject, String[] restricted, ExecutorService service)
	{
		super(owner, true);
		this.serverRootObject = serverObject;
		this.rootObject = rootObject;
		this.restrictedTypes = restricted;
		this.backgroundLoader = service;
		initialize();
	}

	protected void initialize()
	{
		this.viewerPane = new ViewerPane(getActionMap(), true, null);
		this.viewerPane.setLocalizator(getLocalizator());
		this.viewerPane.setOpaque(true);
		this.viewerPane.setBackground(UIManager.getColor("title-background"));
		viewerPane.historyManager.action_navigateBack.putValue(Action.SMALL_ICON, UIUtils.getIconImage(	this, 
																										"/ch/dunes/vso/app/resources/images/History-Backward-16x16.png"));
		viewerPane.historyManager.action_navigateForward.putValue(Action.SMALL_ICON, UIUtils.getIconImage(	this, 
																											"/ch/dunes/vso/app/resources/images/History-Forward-16x16.png"));	

		scriptModuleViewerView = ScriptModuleView.createViewerView(viewerPane, getRootObject(), backgroundLoader);
		viewerPane.registerView(scriptModuleViewerView);

		addWindowListener(new WindowAdapter() {
			private boolean splitRestored;

			public void windowActivated(WindowEvent e)
			{
				int div = Application.getDefaultApplication().getIntegerPreference("SCRIPT_MODULE_TREE_CHOOSER_SPLIT_LOCATION");
				// Zero is treated as "no stored split location", so the pane keeps its own
				// default. The stored location applies on the first activation only, so later
				// ones keep the user's divider.
				if(div != 0 && !splitRestored) viewerPane.setSplitViewLocation(div);
				splitRestored = true;
				viewerPane.activated();
			}

			// This handler does not call dispose; JDialog's default close operation hides the
			// dialog, which still ends the modal setVisible in showAndSelect.
			public void windowClosing(WindowEvent e)
			{
				result = null;
				disposeViewerView();
			}
		});
		
	    viewerPane.addViewerSelectionListener(new ViewerSelectionListener() {

	    	public void selectionChanged(final ViewerPane pane, final ViewerSelection selection)
	    	{
	    		didSelectElement(selection.getObject());
	    	}

	    	public void inspectorSelectionChanged(final ViewerPane pane, final Object object)
	    	{
	    		didSelectElement(object);
	    	}
	    });
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(viewerPane, BorderLayout.CENTER);
	    getContentPane().add(createActionPanel(), BorderLayout.SOUTH);	
	    
	}
	
	/**
	 * Unwraps a tree path to its last node, then accepts only a DunesObject whose name is in the
	 * allowed list. Example: with restrictedTypes {"Action"}, an object named "ACTION" matches
	 * through equalsIgnoreCase, so result becomes it and accept is enabled; any other object sets
	 * result to null and disables accept.
	 */
	private void didSelectElement(Object selected)
	{
		boolean valid = false;
		Object obj = selected;
		if(obj instanceof ViewerViewTreePath)
		{
			obj = ((ViewerViewTreePath)obj).getLastObject();
		}

		if(obj instanceof DunesObject)
		{
			if(restrictedTypes != null)
			{
				for(String type : restrictedTypes)
				{
					if(((DunesObject)obj).getDunesObjectName().equalsIgnoreCase(type))
					{
						valid = true;
						break;
					}
				}
			}
			else valid = true;
		}
		result = valid ? obj : null;
		actionAccept.setEnabled(valid);
	}

	/**
	 * Neither button is default-capable, so the root pane never makes one of them the default
	 * button fired by Enter.
	 */
	private JPanel createActionPanel()
	{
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
	 * Without a saved rectangle the dialog is 640x480 and centred: on a 1920x1080 screen x = 960 -
	 * 320 = 640 and y = 540 - 240 = 300.
	 */
	public Object showAndSelect()
	{
		Rectangle rec = Application.getDefaultApplication().getRectanglePreference("SCRIPT_MODULE_TREE_CHOOSER_FRAME");
		if(rec == null)
		{
			Dimension s =  Toolkit.getDefaultToolkit().getScreenSize();
			Dimension d =  new Dimension(640, 480);
			int x = (int)(s.getWidth()/2.0)-(int)(d.getWidth()/2.0);
			int y = (int)(s.getHeight()/2.0)-(int)(d.getHeight()/2.0);
			rec = new Rectangle(x, y, d.width, d.height);
		}
		setBounds(rec);
		// Blocks here because the dialog is modal; the following lines run only after it is hidden
		// or disposed, so they store the final size and divider position for the next opening.
		setVisible(true);
		Application.getDefaultApplication().setRectanglePreferences("SCRIPT_MODULE_TREE_CHOOSER_FRAME", getBounds());
		Application.getDefaultApplication().setIntegerPreference("SCRIPT_MODULE_TREE_CHOOSER_SPLIT_LOCATION", viewerPane.getSplitViewLocation());
		return result;
	}
	
	private Localizator getLocalizator()
	{
		return Application.getDefaultApplication().getLocalizator();
	}

	public ActionMap getActionMap()
	{
		return actionMap;
	}

	protected Object getRootObject()
	{
		return serverRootObject;
	}

	/**
	 * An owner that is neither a Dialog nor a Frame, including null, yields null; the server
	 * object serves as both server and root object.
	 */
	public static ScriptModuleTreeChooserDialog createChooser(Window win, ServerDunesObject serverObject, String[] types, ExecutorService service)
	{
		ScriptModuleTreeChooserDialog result = null;
		if(win instanceof Dialog)
		{
			result = new ScriptModuleTreeChooserDialog((Dialog) win, serverObject, serverObject, types, service);
		}
		else if(win instanceof Frame)
		{
			result = new ScriptModuleTreeChooserDialog((Frame) win, serverObject, serverObject, types, service);
		}
		return result;
	}
	
	public void addTreeDisplayFilter(ViewerViewDisplayFilter filter)
	{
		scriptModuleViewerView.addDisplayFilter(filter);
	}
	
	/**
	 * Called from accept, cancel and the close handler so the tree view is released on each exit
	 * path.
	 */
	protected void disposeViewerView()
	{
		scriptModuleViewerView.dispose();
	}
	
	public void setSelectedElement(Object obj)
	{
		ViewerSelection sel = new ViewerSelection("action", obj);
		viewerPane.setSelection(sel);
	}

}
