/*
 * Edits the cases of a switch element: an editable list of conditions on top and a default-case
 * editor below. The default case is the always-true condition with a comparator. setItems splits
 * it out of the condition list, and getItems appends it again as the last item. When a case's
 * target changes, the old out-edge is removed and a new one is added through the figure action
 * handler, both keyed by the condition id. setEditedItemData and setEditionCallback must be called
 * before items are loaded or edited, since the list controller and link listeners use the switch,
 * the workflow and the callback.
 */
package ch.dunes.gui.workflow.editor.expression;

import ch.dunes.gui.workflow.editor.ConditionElementEditor;
import ch.dunes.gui.workflow.editor.ConditionElementEditorDelegate;
import ch.dunes.gui.workflow.editor.IWorkflowItemEditorTool;
import ch.dunes.model.Attribute;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.workflow.ConditionElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.model.workflow.WorkflowItemEnd;
import ch.dunes.model.workflow.WorkflowItemSwitch;
import ch.dunes.util.StringUtil;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class SwitchExpressionEditor extends JPanel {
	public static String EVENT_WORKFLOW_ITEM_CREATED = "WorkflowItemCreatedEvent";
	
	private static final long serialVersionUID = 1L;
	
	private EditableListComponent<ConditionElement> genericConditionsEditor;
	private DefaultCaseEditor defaultCaseEditor;
	
	private WorkflowItemSwitch switchItem;
	private Workflow workflow;
	private IWorkflowItemEditorTool editionCallback;

	/**
	 * Refreshes the tables when a condition editor adds a parameter or attribute. It is skipped
	 * while no callback has been set.
	 */
	private ConditionElementEditorDelegate conditionElementEditorDelegate = new ConditionElementEditorDelegate() {
		@Override
		public void didAddParameter(ConditionElementEditor editor, ScriptModuleParameter param) {
			if (editionCallback != null) {
				editionCallback.refreshTables();
			}
		}
		
		@Override
		public void didAddAttribute(ConditionElementEditor editor, Attribute att) {
			if (editionCallback != null) {
				editionCallback.refreshTables();
			}
		}
	};
	
	public SwitchExpressionEditor() {
		setLayout(new BorderLayout());
		setOpaque(false);
		// Must run before the add calls, because it creates both child editors.
		initialize();
		add(genericConditionsEditor, BorderLayout.NORTH);
		add(defaultCaseEditor, BorderLayout.CENTER);
	}

	private void initialize() {
		genericConditionsEditor = new EditableListComponent<ConditionElement>(new EditableListComponent.ItemController<ConditionElement>() {
			@Override
			public ConditionElement endEdition(JComponent itemEditor) {
				return ((SwitchCaseEditor)itemEditor).endEdition();
			}
			
			@Override
			public ConditionElement createNewItem() {
				// Pending edits are committed first, then an end element is added next to the
				// switch. The new case is taken as the last entry of the switch's conditions
				// afterwards.
				endAllEditions();
				editionCallback.getFigureActionHandler().addNextTo(switchItem, new WorkflowItemEnd(), true);
				return (ConditionElement) switchItem.getConditions().get(switchItem.getConditions().size()-1);
			}
			
			@Override
			public JComponent createItemEditor(ConditionElement conditionElement) {
				SwitchCaseEditor newField = new SwitchCaseEditor();
				newField.setCurrentElement(switchItem, conditionElement, workflow);
				newField.addLinkChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						endAllEditions();
						ConditionElement cond = ((SelectSwitchNextItemAction)evt.getSource()).getConditionElement();
						disconnectItem(cond, (String) evt.getOldValue());
						connectItem(cond, (String) evt.getNewValue());
					}
				});
				newField.setConditionElementEditorDelegate(conditionElementEditorDelegate);
				return newField;
			}
			
			@Override
			public void updateItemEditor(ConditionElement item, JComponent editor) {
				((SwitchCaseEditor)editor).setCurrentElement(switchItem, item, workflow);
			}
			
			@Override
			public void deleteItem(ConditionElement item) {
				endAllEditions();
				// Removes the condition from the switch, then removes its out-edge by id.
				switchItem.removeCondition(item);
				disconnectItem(item, item.getConditionLabel());
			}
		});		
		defaultCaseEditor = new DefaultCaseEditor();
		defaultCaseEditor.addLinkChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				endAllEditions();
				ConditionElement cond = ((SelectSwitchNextItemAction)evt.getSource()).getConditionElement();
				disconnectItem(cond, (String) evt.getOldValue());
				connectItem(cond, (String) evt.getNewValue());
			}
		});
	}

	/**
	 * Commits in-progress edits in both editors before the switch's conditions or edges change.
	 */
	private void endAllEditions() {
		genericConditionsEditor.endEdition();
		defaultCaseEditor.endEdition();
	}
	
	private void connectItem(ConditionElement cond, String item) {
		// The target is looked up by name; an unknown name adds no edge.
		WorkflowItem toConnect = workflow.findItemWithName(item);
		if (toConnect != null) {
			editionCallback.getFigureActionHandler().addOutEdgeWithId(switchItem, toConnect, cond.getId());
		}
	}

	private void disconnectItem(ConditionElement element, String oldItem) {
		// disconnect the old edge first
		if (StringUtil.hasText(oldItem)) {
			element.setConditionLabel("");
			editionCallback.getFigureActionHandler().removeOutEdgeById(switchItem, element.getId());
		} 
		// an empty link has been selected: we have to reload
		else {
			setEditedItemData(workflow, switchItem);
			setItems(switchItem.getConditions());
		} 
	}

	public void setEditable(boolean b) {
		genericConditionsEditor.setEditable(b);
		defaultCaseEditor.setEnabled(b);
	}
	
	/**
	 * Only stores the references; setItems must be called to show the conditions.
	 */
	public void setEditedItemData(Workflow workflow, WorkflowItemSwitch switchItem) {
		this.workflow = workflow;
		this.switchItem = switchItem;
	}
	
	public void setEditionCallback(IWorkflowItemEditorTool editionCallback) {
		this.editionCallback = editionCallback;
	}

	public void setItems(Collection<ConditionElement> conditions) {
		ArrayList<ConditionElement> genericConditions = new ArrayList<ConditionElement>();
		for (ConditionElement el : conditions) {
			// do this test only on non empty items, as exception link do not
			// have comparator
			if (el.getComparator() == null || !ConditionElement.isAlwaysTrueCondition(el)) {
				genericConditions.add(el);
				continue;
			}
			defaultCaseEditor.setCurrentElement(switchItem, el, workflow);
		}
		genericConditionsEditor.setItems(genericConditions);
	}

	public List<ConditionElement> getItems() {
		List<ConditionElement> genericConditions = genericConditionsEditor.getItems();
		// The default case goes last, after all generic conditions.
		genericConditions.add(defaultCaseEditor.endEdition());
		return genericConditions;
	}
}
