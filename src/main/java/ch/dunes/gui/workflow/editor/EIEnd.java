/*
 * Edits the end element of a workflow through two tabs: a General tab with a mode combo and a
 * business-status text field, and an exception tab built by the inherited createExceptionTab. The
 * last combo entry is always the exception mode. The entries before it are either one normal entry
 * or one entry per configured end status. updateField copies the edited WorkflowItemEnd into the
 * widgets and updateObject writes them back. With custom statuses, the chosen status and the text
 * are stored together in the business-status-change string. As binding map delegate, it adds new
 * variables to the owning workflow through WorkflowVariablesHelper and then refreshes the editor
 * tables.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.CheckableTextField;
import ch.dunes.gui.ControllerHelper;
import ch.dunes.gui.UIUtils;
import ch.dunes.gui.plaf.VMOLightPanelUI;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.util.StringUtil;
import ch.dunes.vso.plaf.VSOUIUtils;

import com.vmware.o11n.workflow.schemadesigner.palette.WorkflowEndStatus;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;

public class EIEnd extends EditorItem implements BindingMapEditorDelegate {
	private static final long serialVersionUID = 1L;

	private JComboBox cbMode;
	private JTabbedPane tabbedPane;
	private CheckableTextField bStatusField;
	/**
	 * Custom end statuses. When non-empty, they replace the normal entry in the mode combo, and
	 * updateField and updateObject switch to the combined "status : text" storage.
	 */
	private List<WorkflowEndStatus> statuses;

	/**
	 * statuses must be assigned before initializeEndElement, because createGeneralTab reads it to
	 * build the combo entries.
	 */
	public EIEnd(List<WorkflowEndStatus> statuses) {
		this.statuses = statuses;
		initializeEndElement();
	}

	private void initializeEndElement() {
		tabbedPane = VSOUIUtils.getTabbedPane();
		// Tab order matters: updateTab enables and disables index 1, which must be the exception
		// tab.
		tabbedPane.add(getResourceString("END_GENERAL_TAB"), createGeneralTab());
		tabbedPane.add(getResourceString("TAB_EXCEPTION"), createExceptionTab());
		add(tabbedPane);
	}
	
	@Override
	public Dimension getMinimumSize() {
		// The minimum size comes from the tabbed pane's layout, so the editor can shrink no
		// further than its tabs need.
		return tabbedPane.getLayout().minimumLayoutSize(tabbedPane);
	}

	/**
	 * The exception tab is enabled only while the last combo entry (exception mode) is selected.
	 * If the tab is disabled while showing, selection falls back to General so a disabled tab is
	 * not left on screen.
	 */
	private void updateTab() {
		if (cbMode.getSelectedIndex() == cbMode.getItemCount()-1) {
			tabbedPane.setEnabledAt(1, true);
		}
		else {
			tabbedPane.setEnabledAt(1, false);
			if (tabbedPane.getSelectedIndex() == 1) {
				tabbedPane.setSelectedIndex(0);
			}
		}
	}

	/******************* COMPONENT PLACEMENT ***********************/

	private JComponent createGeneralTab() {
		JPanel centerPanel = new JPanel();
		centerPanel.setOpaque(true);
		centerPanel.setUI(new VMOLightPanelUI());

		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout layout = new GridBagLayout();
		centerPanel.setLayout(layout);
		c.fill = GridBagConstraints.HORIZONTAL;

		int pos = 0;
		c.insets = new Insets(4, 2, 4, 2);
		c.weighty = 0;

		// Without statuses, index 0 is normal and index 1 is exception, which equal the stored end
		// modes 0 and 1. With statuses ["Done", "Failed"] the entries become "Done", "Failed" and
		// the exception entry, so exception sits at index 2.
		String[] modes = new String[] { getResourceString("END_MODE_NORMAL"), getResourceString("END_MODE_EXCEPTION")};
		if (statuses.size() > 0) {
			modes = new String[statuses.size()+1];
			int i = 0;
			for (WorkflowEndStatus status : statuses) {
				modes[i] = status.getValue();
				i++;
			}
			modes[i] = getResourceString("END_MODE_EXCEPTION");
			
		}
		cbMode = ControllerHelper
				.createPopup(
						centerPanel,
						pos++,
						getResourceString("MODE_FIELD"),
						layout,
						c,
						(String) null,
						modes);
		registerComponentEdition(cbMode);

		// Every selection change re-syncs the exception tab and saves the object right away.
		cbMode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateTab();
				saveObject();
			}
		});

		bStatusField = new CheckableTextField();
		bStatusField.setOpaque(false);
		ControllerHelper.placeSpecialComponent(centerPanel, pos++,
				getResourceString("BUSINESS_STATUS_CHANGE"), layout, c,
				bStatusField);
		
		// The separator takes weighty 1.0, so its row absorbs the spare vertical space and keeps
		// the rows above at the top. Fill NONE keeps it from stretching.
		JSeparator lower = new JSeparator();
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridwidth = 4;
		c.fill = GridBagConstraints.NONE;
		c.weighty = 1.0;
		c.gridy = pos++;
		layout.setConstraints(lower, c);
		centerPanel.add(lower);
		return centerPanel;
	}

	/******************* DATA EDITION CODE ******************/

	@Override
	public void updateField() {
		WorkflowItemEnd wiEnd = (WorkflowItemEnd) getEditedObject();
		// When nothing is edited, only the status field is cleared; the combo keeps its selection.
		if (wiEnd != null) {
			setExceptionBindName(wiEnd.getExceptionBindingName());
			if (statuses.size()>0) {
				updateFieldCustomEndStatuses(wiEnd);
			}
			else {
				bStatusField.setValue(wiEnd.getBusinessStatusChange());
				// Without custom statuses, the stored end mode 0 or 1 is used directly as the
				// combo index.
				cbMode.setSelectedIndex(wiEnd.getEndMode());
			}
		}
		else {
			bStatusField.setValue(null);
		}
		// Runs after loading so the exception tab matches the loaded mode.
		updateTab();
	}

	/**
	 * Splits a stored business status of the form "status : text" back into the combo and the
	 * field. Statuses are tried in list order, and the first one whose value starts the stored
	 * text wins. With ["Done", "Failed"]: "Failed : timeout" selects Failed and shows "timeout";
	 * "Done" selects Done and leaves the field empty; "Done later" selects Done and shows "Done
	 * later" unchanged; "Other" matches nothing, selects index 0 and shows "Other" unchanged.
	 */
	private void updateFieldCustomEndStatuses(WorkflowItemEnd wiEnd) {
		int i = 0;
		// end mode 1 is the exception mode
		if (wiEnd.getEndMode() != 1) {
			boolean matchFound = false;
			for (WorkflowEndStatus status : statuses) {
				if (wiEnd.getBusinessStatusChange()!= null
						&& wiEnd.getBusinessStatusChange().startsWith(status.getValue())) {
					String prefix = status.getValue() + " : ";
					if (wiEnd.getBusinessStatusChange().startsWith(prefix)) {
						bStatusField.setValue(wiEnd.getBusinessStatusChange().substring(prefix.length()));
					}
					else if (wiEnd.getBusinessStatusChange().length()>status.getValue().length()){
						bStatusField.setValue(wiEnd.getBusinessStatusChange());
					}
					else {
						bStatusField.setValue(null);
					}
					// i is the status's position in statuses, which is also its combo index
					// because the combo was filled in the same order.
					cbMode.setSelectedIndex(i);
					matchFound = true;
					break;
				}
				i++;
			}
			if (!matchFound) {
				bStatusField.setValue(wiEnd.getBusinessStatusChange());
				cbMode.setSelectedIndex(0);
			}
		}
		else {
			bStatusField.setValue(wiEnd.getBusinessStatusChange());
			cbMode.setSelectedIndex(cbMode.getItemCount()-1);
		}
	}

	@Override
	public Object updateObject() {
		WorkflowItemEnd wiEnd = (WorkflowItemEnd) getEditedObject();
		// Only 0 or 1 is stored as the end mode. The chosen custom status survives only inside the
		// business-status string.
		wiEnd.setEndMode(isExceptionMode() ? 1 : 0);
		wiEnd.setExceptionBindingName(getExceptionBindName());
		if (statuses.size()>0 && !isExceptionMode()) {
			// For example, "Failed" with text "timeout" is stored as "Failed : timeout", which
			// updateFieldCustomEndStatuses splits back apart.
			wiEnd.setBusinessStatusChange(getModeWithBusinessStatus());
		}
		else {
			wiEnd.setBusinessStatusChange(bStatusField.getValue());
		}
		
		return getEditedObject();
	}

	private String getModeWithBusinessStatus() {
		// Blank text stores just the status name, for example "Done", which reloads with an empty
		// field.
		if (!StringUtil.isBlank(bStatusField.getValue())) {
			return (String) cbMode.getSelectedItem() + " : " + bStatusField.getValue();
		}		
		return (String) cbMode.getSelectedItem();
	}
	
	private boolean isExceptionMode() {
		// Uses the same last-entry test as updateTab.
		return cbMode.getSelectedIndex() == cbMode.getItemCount()-1;
	}

	/******************* COMPONENT ENABLED SETTER CODE ***********/

	@Override
	public void setEditable(boolean b) {
		super.setEditable(b);
		UIUtils.setComponentState(cbMode, b);
		bStatusField.setEnabled(b);
	}

	@Override
	public boolean selectViewer(String tabName) {
		// There are no sub-viewers, so no tab name is ever selected.
		return false;
	}

	@Override
	public String getSelectedViewer() {
		return "";
	}

	/**
	 * Returns null when no end element is being edited.
	 */
	public Workflow getWorkflow() {
		WorkflowItemEnd end = (WorkflowItemEnd) getEditedObject();
		if (end != null) {
			return end.getWorkflow();
		}
		return null;
	}

	@Override
	public void doAddAttribute(BindingMapEditor editor, Attribute att) {
		// Each delegate action changes the workflow and then refreshes the tables so the new or
		// changed variable shows up.
		WorkflowVariablesHelper.addAttributeToWorkflow(getWorkflow(), att);
		getEditionCallback().refreshTables();
	}

	@Override
	public void doAddInputParameter(BindingMapEditor editor,
			ScriptModuleParameter param) {
		WorkflowVariablesHelper.addInputParameterToWorkflow(getWorkflow(), param);
		getEditionCallback().refreshTables();
	}

	@Override
	public void doAddOutputParameter(BindingMapEditor editor,
			ScriptModuleParameter param) {
		WorkflowVariablesHelper.addOutputParameterToWrofklow(getWorkflow(), param);
		getEditionCallback().refreshTables();
	}

	@Override
	public void doUpdateParameter(BindingMapEditor editor, IParameter param) {
		WorkflowVariablesHelper.updateWorkflowParameter(getWorkflow(), param);
		getEditionCallback().refreshTables();
	}

	@Override
	public IVSOFactoryClient getFactory(BindingMapEditor editor) {
		return (IVSOFactoryClient) getWorkflow().getFactory();
	}

	@Override
	public String getNextVariableName(BindingMapEditor editor, String base) {
		return WorkflowVariablesHelper.getNextVariable(getWorkflow(), base);
	}

	@Override
	public Collection getBindingVariables(boolean isInput, String type) {
		return WorkflowVariablesHelper.fillBindingVariables(getWorkflow(), null, type, isInput);
	}

	@Override
	public void didModifyBindings(BindingMapEditor editor) { }

	@Override
	protected String getExceptionLinkTitle() {
		return getResourceString("EXCEPTION_BINDING_IN_NAME");
	}

	@Override
	protected String getExceptionLinkDescription() {
		return getResourceString("EXCEPTION_BINDING_IN_DESCRIPTION");
	}
}
