/*
 * Swing panel that edits one ConditionElement of a workflow item. It shows a link button naming
 * the tested variable, a label with its type, a combo of comparators and, to the right, a
 * type-specific editor for the comparison value. setCurrentElement loads the element, and
 * updateFields rebuilds the combo and places the value editor. getCurrentElement or endEdition
 * writes the comparator key, the converted value and the variable name back into that same
 * element. The variable is replaced through a BindingMapEditor that calls back into this panel as
 * its delegate, and those callbacks reach the workflow through the current WorkflowItem.
 */
package ch.dunes.gui.workflow.editor;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.editor.DunesObjectEditor;
import ch.dunes.gui.editor.Editor;
import ch.dunes.gui.editor.EmptyEditor;
import ch.dunes.gui.editor.SDKEnumerationEditor;
import ch.dunes.gui.graphics.VCOFonts;
import ch.dunes.gui.plaf.VCOComboBoxEditor;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.dunes.ScriptModuleParameter;
import ch.dunes.model.sdk.FinderAttribute;
import ch.dunes.model.type.Type;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.workflow.BindingElement;
import ch.dunes.model.workflow.ConditionElement;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowItem;
import ch.dunes.util.Localizator;
import ch.dunes.vso.attributes.editor.AttributesCellDelegate;
import ch.dunes.vso.attributes.editor.AttributesCellEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class ConditionElementEditor
        extends JPanel
        implements ActionListener,BindingMapEditorDelegate,AttributesCellDelegate {
    private static final long serialVersionUID = 1L;
    /**
     * Strings come from the Editor resource bundle, loaded through BindingMapEditor's class
     * loader; only the NOT_SET entry is read here.
     */
    private static Localizator _localizator = new Localizator(BindingMapEditor.class.getClassLoader(),
            "ch/dunes/gui/workflow/editor/Editor");
    private ConditionElement currentElement;
    private WorkflowItem currentItem;
    /**
     * Name of the variable under test. It is kept apart from currentElement until
     * updateConditionElement copies it in, and getBindingElement uses it as the bind name.
     */
    private String exportName;

    private JButton variableButton;
    private JLabel variableTypeLabel;
    private JComboBox comparatorComboBox;
    private AttributesCellEditor editor;
    /**
     * Null when no element is loaded or its type is null. Other methods check the type before
     * touching it for that reason.
     */
    private Editor componentEditor;
    private JPanel comparisonPanel;
    private ConditionElementEditorDelegate delegate;
    private BindingMapEditor bindingMapEditor;
    /**
     * One shared editor instance, reused for every element of type Task; its values are the fixed
     * state names listed here.
     */
    private StateComparisonEditor taskStateEditor=new StateComparisonEditor(new String[] { "Running","Completed","Failed","Canceled"});
    /**
     * Stored so that each newly placed comparison editor gets the same editable state.
     */
    private boolean editable=true;

    private boolean isRemovable=true;

    private JPanel leftPanel;

    public ConditionElementEditor() {
        super(new BorderLayout());
        initialize();
    }

    private void initialize() {
        // The link button's action command routes clicks through actionPerformed to
        // askToChangeVariable.
        variableButton = UIUtils.createLinkButton("Not set","cmd.variable.change",null,this);
        variableButton.setMinimumSize(new Dimension(50,18));
        
        variableButton.setBorderPainted(true);
        variableButton.setBorder(new EmptyBorder(2,0,0,0));
        
        variableTypeLabel = new JLabel();
        variableTypeLabel.setFont(UIUtils.getNormalTextFont());
        comparatorComboBox = new JComboBox();
        comparatorComboBox.setEditor(new VCOComboBoxEditor());
        comparatorComboBox.setFont(VCOFonts.FIELD);
        comparatorComboBox.setActionCommand("cmd.comparator.change");
        comparatorComboBox.addActionListener(this);
        comparatorComboBox.setBorder(null);
        // A second listener on the same combo. Any change of selection, including those made here
        // by setSelectedIndex or by refilling the combo, re-places the value editor for the new
        // comparator's arity.
        comparatorComboBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                placeEditor(calculateArity((JComboBox)e.getSource()));
            }

        });

        // A single cell, so comparisonPanel holds at most the one value editor that placeEditor
        // adds.
        GridLayout lay=new GridLayout(1,1);
        lay.setHgap(0);
        lay.setVgap(1);

        comparisonPanel = new JPanel(lay);
        comparisonPanel.setOpaque(false);
        Border in=new EmptyBorder(0,0,0,0);

        Border out=new EmptyBorder(1,0,1,2);
        Border full=new CompoundBorder(out,in);
        
        comparisonPanel.setBorder(full);
        
        FlowLayout layout=new FlowLayout(FlowLayout.LEFT);
        layout.setVgap(1);
        leftPanel=new JPanel(layout);
        leftPanel.setOpaque(false);

        leftPanel.add(variableTypeLabel);
        leftPanel.add(variableButton);
        leftPanel.add(comparatorComboBox);

        setOpaque(false);
        add(leftPanel,BorderLayout.WEST);
        add(comparisonPanel,BorderLayout.CENTER);
        setBorder(new EmptyBorder(2,2,2,2));

        editor = new AttributesCellEditor(this);

        // This panel is the binding editor's delegate. Explicit "no binding" is disallowed, and
        // the creation mask is passed on as given.
        bindingMapEditor=new BindingMapEditor(this,true);
        bindingMapEditor.setAllowExplicitNoBinding(false);
        bindingMapEditor.setCreationMask(6);
    }

    /**
     * Returns the selected comparator's arity, else the first item's arity, else 2 for an empty
     * combo. For example, with nothing selected and "is defined" as the first item, the result is
     * 1.
     */
    private int calculateArity(JComboBox combo)
    {
        int arity=2;
        ConditionElementComparator cmp=(ConditionElementComparator)(ConditionElementComparator)combo.getSelectedItem();
        if (cmp!=null)
          {
            arity=cmp.getArity();
          }
        else
          {
            int items=combo.getModel().getSize();
            if (items>0)
              {
                cmp=(ConditionElementComparator)(ConditionElementComparator)combo.getItemAt(0);
                arity=cmp.getArity();
              }
          }
        return arity;
    }

    /**
     * Showing the label rebuilds the panel in its original order so the label returns in front of
     * the button and combo. Hiding removes only the label.
     */
    public void setTypeLabelVisible(boolean isVisible)
      {
        if (isVisible)
          {
            leftPanel.removeAll();
            leftPanel.add(variableTypeLabel);
            leftPanel.add(variableButton);
            leftPanel.add(comparatorComboBox);
          }
        else
          {
            leftPanel.remove(variableTypeLabel);
          }
      }

    /**
     * Also applies to the value editor already shown; editors placed later receive the stored flag
     * from placeEditor.
     */
    public void setEditable(boolean b) {
        editable=b;
        variableButton.setEnabled(b);
        UIUtils.setComponentState(comparatorComboBox,b);
        if (b) {
            setBackground(UIUtils.dunesControlBackground);

        } else {
            setBackground(UIUtils.dunesGray50);
        }
        if (componentEditor!=null) {
            componentEditor.setEditable(b);
        }
    }
    @Override
    public boolean isEditable() {
        return editable;
    }

    /**
     * Flushes the on-screen values into the element first, so callers see the edited state.
     */
    public ConditionElement getCurrentElement() {
        updateConditionElement();
        return currentElement;
    }
    public WorkflowItem getCurrentWorkflowItemCondition() {
        return currentItem;
    }
    public void setCurrentElement(WorkflowItem condition,ConditionElement currentElement) {
        this.currentElement = currentElement;
        this.currentItem = condition;
        updateFields();
    }

    /**
     * Selects the entry whose key matches. An unknown key selects index 0, or nothing when the
     * combo is empty.
     */
    private ConditionElementComparator selectComboBox(String comparator)
      {
        for (int i=0;i<comparatorComboBox.getItemCount();i++)
          {
            ConditionElementComparator cmp=(ConditionElementComparator)comparatorComboBox.getItemAt(i);
            if (cmp.sameComparator(comparator))
            {
                comparatorComboBox.setSelectedIndex(i);
                return (ConditionElementComparator)comparatorComboBox.getSelectedItem();
            }
          }
        if (comparatorComboBox.getItemCount()>0)
          {
            comparatorComboBox.setSelectedIndex(0);
          }
        return (ConditionElementComparator)comparatorComboBox.getSelectedItem();
      }

    /**
     * Order matters: the combo is filled before a comparator is selected, and the editor is placed
     * only after selection, because its kind and visibility depend on the selected comparator.
     */
    private void updateFields() {

        populateComparatorCombo();

        if (currentElement!=null) {
            exportName=currentElement.getVariable();
            variableButton.setText( exportName != null ? exportName : _localizator.getResourceString("NOT_SET"));
            variableTypeLabel.setText(currentElement.getType()!= null ? currentElement.getType() : "");
            String comp=currentElement.getComparator();
    
            // With no stored comparator, the selection is left as refilling the combo set it.
            if (comp!=null)
            {
                selectComboBox(comp);
            }
            String txt=currentElement.getComparison();
            placeEditor(calculateArity(comparatorComboBox));
            String comparisonType=getComparisonType();
    
            // A non-null comparison type implies a non-null element type, so placeEditor has set
            // componentEditor. Text the converter rejects clears the value editor instead.
            if (comparisonType!=null) {
    
                try
                  {
                    Object  val=TypeConverter.getSharedConverter().toObject(comparisonType,txt,null);
                    componentEditor.setEditorValue(val);
                  }
                catch (Exception ex)
                  {
                    componentEditor.setEditorValue(null);
                  }
            }
        } else {
            exportName = null;
            variableButton.setText(_localizator.getResourceString("NOT_SET"));
            variableTypeLabel.setText("");
            if (comparatorComboBox.getItemCount()>0) {
                comparatorComboBox.setSelectedIndex(0);
            }
            // With no element, placeEditor only empties the panel and drops the value editor, so
            // the arity passed has no effect.
            placeEditor(2);
        }
        revalidate();
    }

    /**
     * Always empties the panel first. A value field, sized 100x16, is added only for non-boolean
     * types whose arity is above 1. A DunesObjectEditor result is kept as componentEditor but is
     * neither shown nor made editable here.
     */
    private void placeEditor(int operatorArity)
    {
        comparisonPanel.removeAll();
        if (currentElement!=null && currentElement.getType()!=null) {
            componentEditor = getComparisonEditor();
            if (componentEditor instanceof DunesObjectEditor){
            } else {
                if (!currentElement.getType().equals ("boolean")){
                    JComponent cmp=componentEditor.getComponent(true,false,true);
                    cmp.setPreferredSize(new Dimension(100,16));
                    if (operatorArity>1) {
                        comparisonPanel.add(cmp);
                    }
                }
                componentEditor.setEditable(editable);
            }
            comparisonPanel.validate();
            comparisonPanel.repaint();
        } else {
            componentEditor = null;
        }
    }
    /**
     * Task maps to the shared state combo, and composite types map to an empty editor. Types
     * containing ':' (SDK types) get an editor chosen from the selected comparator. Any other type
     * gets the attribute cell editor for that type name.
     */
    private Editor getComparisonEditor() {
        String type=currentElement.getType();
        if (type.equalsIgnoreCase("Task")) {
            return taskStateEditor;
        } else if (Type.isCompositeType(type)) {
            return new EmptyEditor();
        } else if (type.indexOf(':')!=-1) {
            // The comparator key is matched, ignoring case, against the names of type-0 finder
            // attributes. The matching attribute's result type picks the editor: a further SDK
            // type gives an enumeration editor bound to the workflow factory, another type gives
            // its cell editor, and no result type gives a string editor. No match, or a lookup
            // failure, also falls back to a string editor.
            ConditionElementComparator cmp=getComboBoxComparator();
            if (cmp!=null && cmp.getComparator()!=null) {
                try {
                    FinderAttribute[] finderAttributes = getFactory(null).getAttributesForType(currentElement.getType());
                    for (FinderAttribute attribute : finderAttributes) {
                        if (attribute.getType() == 0) {
                            if (cmp.getComparator().equalsIgnoreCase(attribute.getName())) {
                                String linkedType=attribute.getPossibleResultType();
                                if (linkedType!=null) {
                                    if (linkedType.indexOf(':')!=-1) {
                                        SDKEnumerationEditor ed=new SDKEnumerationEditor(linkedType);
                                        ed.setFactory(getFactory(null));
                                        return ed;
                                    } else {
                                        return editor.getEditorForType(linkedType);
                                    }
                                } else {
                                    return editor.getEditorForType("string");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return editor.getEditorForType("string");
            } else {
                return new EmptyEditor(); // currently not selected
            }
        }
        return editor.getEditorForType(type);
    }

    /**
     * Type used to convert the comparison to and from text. Task states and SDK-type comparisons
     * are stored as strings, null stays null, and other types pass through unchanged.
     */
    private String getComparisonType() {
        String type=currentElement.getType();
        if (type==null) {
            return type;
        }
        if (type.equalsIgnoreCase("Task")) {
            type="string";
        }
        if (type.indexOf(':')!=-1) {
            type="string";
        }

        return type;
    }

    public void endEdition() {
        updateConditionElement();
    }

    private ConditionElementComparator getComboBoxComparator()
    {
        return ((ConditionElementComparator)comparatorComboBox.getSelectedItem());
    }

    /**
     * Writes the selected comparator's key (null when the combo is empty), then the value text,
     * then the variable name. Task values are stored via toString of the selected state. Other
     * values go through TypeConverter, and a conversion failure prints the trace and stores null.
     */
    protected void updateConditionElement() {
        if (currentElement!=null) {
            currentElement.setComparator(getComboBoxComparator()!=null ? getComboBoxComparator().getComparator() : null);
            String txt=null;
            if (currentElement.getType()!=null && currentElement.getType().equalsIgnoreCase("Task")) {
                txt=componentEditor.getEditorValue().toString();
            } else if (getComparisonType()!=null) {
                try {
                    txt=TypeConverter.getSharedConverter().toString(getComparisonType(),componentEditor.getEditorValue());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            currentElement.setComparison(txt);
            currentElement.setVariable(exportName);
        }
    }

    /**
     * Plain types take the comparisons and arities that ConditionElement lists for them, keyed by
     * index. SDK types (containing ':') ask the workflow factory. No element, or a null type,
     * leaves the combo empty.
     */
    private void populateComparatorCombo()
    {
        String type=null;
        if (currentElement!=null){
            type=currentElement.getType();
        }
        List<ConditionElementComparator> cmps=new Vector<ConditionElementComparator>();
        if (type!=null) {
            if (type.indexOf(':')==-1)
              {
                String[] elements = ConditionElement.getPossibleComparison(type);
                int[] arities = ConditionElement.getPossibleArities(type);
                cmps = ConditionElementComparator.fromArray(elements,arities);
              }
            else
              {
                cmps = ConditionElementComparator.fromSDKype(getFactory(null),type);
              }
        }

        // Emptying and refilling changes the combo's selection, which fires the arity listener and
        // re-places the editor before updateFields selects the stored comparator.
        comparatorComboBox.removeAllItems();
        for (ConditionElementComparator cmp : cmps)
          {
            comparatorComboBox.addItem(cmp);
          }
    }

    private void validateComparison() {

    }

    /**
     * Both the bind name and the name are the current variable; the result is null when no element
     * is loaded.
     */
    public BindingElement getBindingElement() {
        if (currentElement!=null){
            BindingElement be=new BindingElement(exportName,exportName,currentElement.getType());
            return be;
        }
        return null;
    }

    public void actionPerformed(ActionEvent e) {
        String command=e.getActionCommand();
        // Comparator changes are handled by the anonymous listener added in initialize, which is
        // why the next branch does nothing.
        if (command.equals("cmd.variable.change")){
            askToChangeVariable();
        } else if (command.equals("cmd.comparator.change")) {
        } else if (command.equals("cmd.comparison.change")) {
            validateComparison();
        }
    }

    /**
     * Like the other delegate callbacks, this dereferences currentItem, so setCurrentElement must
     * have been given a non-null WorkflowItem first.
     */
    public Collection getBindingVariables(boolean isInput,String typeFilter) {
        return WorkflowVariablesHelper.fillBindingVariables(getCurrentWorkflowItemCondition().getWorkflow(),null,typeFilter,isInput);
    }
    public Workflow getWorkflow()   {
        return getCurrentWorkflowItemCondition().getWorkflow();
    }
    public void doAddAttribute(BindingMapEditor editor,Attribute att) {
        WorkflowVariablesHelper.addAttributeToWorkflow(getWorkflow(),att);
        notifyAttributeAdded(att);
    }

    public void doAddInputParameter(BindingMapEditor editor,ScriptModuleParameter param) {
        WorkflowVariablesHelper.addInputParameterToWorkflow(getWorkflow(),param);
        notifyParameterAdded(param);
    }

    public void doAddOutputParameter(BindingMapEditor editor,ScriptModuleParameter param) {
        WorkflowVariablesHelper.addOutputParameterToWrofklow(getWorkflow(),param);
        notifyParameterAdded(param);
    }

    /**
     * Any parameter that is not an Attribute is cast to ScriptModuleParameter, so any other
     * IParameter type throws ClassCastException.
     */
    public void doUpdateParameter(BindingMapEditor editor, IParameter param) {
        WorkflowVariablesHelper.updateWorkflowParameter(getWorkflow(),param);
        if (param instanceof Attribute) {
            notifyAttributeAdded((Attribute)param);
        } else {
            notifyParameterAdded((ScriptModuleParameter)param);
        }
    }

    public void didModifyBindings(BindingMapEditor editor) {
    }

    /**
     * The editor argument is ignored; the factory always comes from the current workflow.
     */
    public IVSOFactoryClient getFactory(BindingMapEditor editor) {
        return (IVSOFactoryClient) getWorkflow().getFactory();
    }
    /**
     * Value editor for Task conditions: a combo of fixed state names whose selected item is the
     * value. Passing null selects the first state.
     */
    public class StateComparisonEditor extends JComboBox implements Editor,ActionListener {

        public StateComparisonEditor(String[] available)
          {
            super(available);
          }

        public JComponent getComponent(boolean editableMode,boolean isSelected,boolean hasBorder) {
            UIUtils.setComponentState(this,editableMode);
            return this;
        }

        public void initializeData() {
        }

        public void setupEditor(List<TypeQualifierValue> tqv,Map<String,?> ognlMap) {
        }

        public void setEditorValue(Object val) {
            String txt="NULL";
            if (val!=null){
                this.setSelectedItem(val);
            } else {
                this.setSelectedIndex(0);
            }
        }

        public Object getEditorValue() {
            return getSelectedItem();
        }

        public void endEdition() {
        }

        public void selectAll() {
        }

        public int clickCount() {
            return 1;
        }

        public void setEditable(boolean f) {
            UIUtils.setComponentState(this,f);
        }

        public void actionPerformed(ActionEvent e) {
            setEditorValue(getSelectedItem());
        }

        public void setError(String error) {
        }

    }

    public String getNextVariableName(BindingMapEditor editor,String base) {
        return WorkflowVariablesHelper.getNextVariable(getWorkflow(),base);
    }

    /**
     * The chosen variable may have a different type, so the combo and the value editor are rebuilt
     * from the new element.
     */
    private void askToChangeVariable() {
        currentElement = changeConditionElement(this,currentElement);
        populateComparatorCombo();
        updateFields();
        validateComparison();
    }

    /**
     * Stand-alone demo that shows the panel in a frame with a number condition and no workflow
     * item, so delegate callbacks have no workflow to reach.
     */
    public static void main(String[] args) {
        UIUtils.setDunesLookAndFeel();
        JFrame f=new JFrame("TEST");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        ConditionElementEditor editor=new ConditionElementEditor();
        ConditionElement element = new ConditionElement();
        element.setVariable("TEST me ");
        element.setType("number");
        element.setComparator("0");
        element.setComparison("XXXX");
        editor.setCurrentElement(null,element);
        editor.setEditable(true);
        f.getContentPane().add(editor,BorderLayout.NORTH);
        f.setBounds(100,100,400,400);
        f.setVisible(true);
    }

    private boolean isComparableType(String type) {
        if (type!=null && !type.equalsIgnoreCase("SecureString")) {
            return true;
        }
        return false;
    }

    protected void notifyAttributeAdded(Attribute att) {
        if (delegate!=null) {
            delegate.didAddAttribute(this,att);
        }
    }
    protected void notifyParameterAdded(ScriptModuleParameter param) {
        if (delegate!=null) {
            delegate.didAddParameter(this,param);
        }
    }

    public ConditionElementEditorDelegate getDelegate() {
        return delegate;
    }
    public void setDelegate(ConditionElementEditorDelegate delegate) {
        this.delegate = delegate;
    }
    /**
     * Binds into a fresh element so that a cancelled choice leaves the current element untouched;
     * on success the new element replaces it.
     */
    public ConditionElement changeConditionElement(ConditionElementEditor editor,ConditionElement currentElement) {
        ConditionElement element=new ConditionElement();
        boolean isOk=bindingMapEditor.bindElementExternaly(element);
        if (isOk) {
            return element;
        }
        return currentElement;
    }

    /**
     * This no-argument variant returns null, and useFactory reports false. The class's own factory
     * lookups go through getFactory(BindingMapEditor).
     */
    public IVSOFactoryClient getFactory() {
        return null;
    }

    public boolean useFactory() {
        return false;
    }

    /**
     * Rejects a name that the workflow reports as a duplicate parameter, or that equals, ignoring
     * case, a bind name in the item's input bindings. Without a current item, every name is
     * accepted.
     */
    public boolean isElementNameValid(BindingMapEditor editor,String name)
      {
        if (currentItem!=null)
          {
            if (!currentItem.getWorkflow().checkDuplicateParameterName(null,name))
              {
                return false;
              }
            
            Collection<BindingElement> bindings = currentItem.getInBinding();
            for (BindingElement element : bindings)
              {
                if (element.getBindName().equalsIgnoreCase(name))
                  {
                    return false;
                  }
              }
          }
        return true;
      }
    
    public void navigateConfigurationElement(ConfigurationElement element, String param)
      {
      }
    /**
     * @return Returns the bindingMapEditor.
     */
    public BindingMapEditor getBindingMapEditor()
    {
        return bindingMapEditor;
    }
    /**
     * @param bindingMapEditor The bindingMapEditor to set.
     */
    public void setBindingMapEditor(BindingMapEditor bindingMapEditor)
    {
        this.bindingMapEditor = bindingMapEditor;
    }

    /**
     * Leaves the panel showing "not set", with an empty combo and no value editor.
     */
    public void clearCondition() {
        currentElement = null;
        updateFields();
    }
    /**
     * @return Returns the isRemovable.
     */
    public boolean isRemovable()
    {
        return isRemovable;
    }
    
    /**
     * @param isRemovable The isRemovable to set.
     */
    public void setRemovable(boolean isRemovable)
    {
        this.isRemovable = isRemovable;
    }
    
}
