/*
 * Duplicates a workflow through a wizard dialog and inserts the copy on the server. The two public
 * entry points each build a wizard and pass it to the private duplicateWorkflow. One wizard is a
 * plain anonymous DuplicateObjectWizard. The other is InputParametersDuplicationWizard, seeded
 * with default input values. duplicateWorkflow proposes a unique name, shows the dialog, obtains
 * the copy, inserts it through the factory, then updates the viewer and copies localization
 * resources. createNewWorkflow and getNewWorkflowName serve both paths. The inner wizard also
 * rewrites the copy's presentation so the values entered for its inputs become default values.
 */
package ch.dunes.vso.app.controller;

import ch.dunes.gui.UIUtils;
import ch.dunes.gui.presentation.input.DuplicateObjectWizard;
import ch.dunes.gui.viewer.ViewerPane;
import ch.dunes.gui.viewer.ViewerSelection;
import ch.dunes.gui.viewer.ViewerView;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.type.TypeQualifier;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowHelper;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.XmlWorkflowContentReader;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;
import ch.dunes.util.DunesServerException;
import ch.dunes.util.Localizator;
import ch.dunes.vso.app.DialogHelper;
import ch.dunes.vso.app.views.Views;

import com.vmware.o11n.localization.LocalizationProvider;
import com.vmware.o11n.localization.LocalizationProviderFactory;

import java.awt.Frame;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Action_DuplicateWorkflow {

    /**
     * Resource strings for the wizard titles and labels, read from the DuplicateWorkflow bundle
     * through this class's class loader and shared by both wizards.
     */
    private static Localizator _localizator = new Localizator(Action_DuplicateWorkflow.class.getClassLoader(),"ch/dunes/vso/app/controller/DuplicateWorkflow");
    private static final Logger LOGGER = LoggerFactory.getLogger(Action_DuplicateWorkflow.class);

    /**
     * Uses the wizard that also shows the workflow's input parameters, pre-filled from
     * defaultInputs; that wizard builds the copy itself and never keeps version history.
     */
    public static void duplicateWorkflowWithDefaultInputs(ViewerPane viewerPane, Workflow workflow, Collection<WorkflowTokenAttribute> defaultInputs) {
        Frame parentFrame = UIUtils.getParentFrame(viewerPane);
        InputParametersDuplicationWizard chooser = new InputParametersDuplicationWizard(parentFrame, workflow, defaultInputs);
        duplicateWorkflow(viewerPane, workflow, chooser);
    }

    /**
     * Plain duplication: the anonymous wizard only supplies labels, a mandatory name field and a
     * check that the name is free in the chosen category.
     */
    public static void duplicateWorkflow(ViewerPane viewerPane, Workflow workflow) {
        Frame parentFrame = UIUtils.getParentFrame(viewerPane);
        DuplicateObjectWizard wizard =
        new DuplicateObjectWizard(parentFrame) {
            protected String getCategoryType() {
                return "WorkflowCategory";
            }

            protected String getDialogTitle() {
                return _localizator.getResourceString("DUPLICATE_WORKFLOW");
            }

            protected String getDuplicationStepInfo() {
                return _localizator.getResourceString("INFORMATION_DESC");
            }

            protected String getDuplicationStepTitle() {
                return _localizator.getResourceString("DUPLICATE_WORKFLOW");
            }

            protected String getNewObjectCategoryLabel() {
                return _localizator.getResourceString("WORKFLOW_CATEGORY");
            }

            protected String getNewObjectLabel() {
                return _localizator.getResourceString("NEW_WORKFLOW_NAME");
            }
            
            // Runs when the user finishes: compares the entered name with each workflow name in
            // the chosen category using exact, case-sensitive String.equals. On a match it shows
            // the already-exists dialog and sets isObjectNameCorrect to false; otherwise it sets
            // it to true.
            protected void afterFinish() {
            	boolean exists = false;
            	WorkflowCategory currentCategory = (WorkflowCategory)getCategory();
				String objectName = getObjectName();
            	Collection<Workflow> col = currentCategory.getWorkflows();
            	Iterator<Workflow> iter = col.iterator();
            	
            	while(iter.hasNext()){
            		Workflow wkfl = iter.next();
            		if(wkfl.getName().equals(objectName)){
            			exists = true;
            			break;
            		}
            	}
            	
        		if (exists) DialogHelper.elementAlreadyExist(null);
        		this.isObjectNameCorrect = !exists; 
            }
            
            // Keeps the base qualifiers, then adds a static "mandatory" boolean qualifier with
            // value "true", so the name field must be filled.
            protected void setObjectNameQualifiers(PresentationParameter parameter) {
                super.setObjectNameQualifiers(parameter);
                parameter.addTypeQualifierValue(TypeQualifierValue.createStaticTypeQualifierValue("mandatory", "boolean", Boolean.TRUE.toString()));
            }

        };
        duplicateWorkflow(viewerPane, workflow, wizard);
    }


    /**
     * Shared flow for both wizards. Any exception is caught here, printed and logged, and is not
     * rethrown. This includes the DunesServerException raised when the insert returns null.
     * Callers therefore get no signal that duplication failed.
     */
    private static void duplicateWorkflow(ViewerPane viewerPane, Workflow workflow,
            DuplicateObjectWizard wizard) {
        VSOFactoryClient factory = (VSOFactoryClient) workflow.getFactory();
        try {
            WorkflowCategory currentCategory = workflow.getWorkflowCategory();
            // Default name is the localized COPY_OF prefix, a space and the original name, e.g.
            // "Copy of Deploy" when the prefix reads "Copy of". It is then made unique within the
            // original category.
            String newWorkflowNameBase = viewerPane.getResourceString("COPY_OF")+" "+
            workflow.getName();
            String newWorkflowName = getNewWorkflowName(currentCategory,newWorkflowNameBase);

            wizard.setFactory(factory);
            wizard.setDefaultObjectName(newWorkflowName);
            // Defaults to the original category and to copying history;
            // InputParametersDuplicationWizard ignores the latter because its getCopyHistory
            // returns false.
            wizard.setDefaultCategory(workflow.getWorkflowCategory());
            wizard.setDefaultCopyHistory(true);
            wizard.showDialog();
            // If the dialog was not finished, nothing is created and the method just returns.
            if (wizard.isFinished()) {
                Workflow nwf = null;
                // The inputs wizard produces a copy whose presentation already carries the entered
                // defaults. The plain path clones with the chosen category, name and history
                // choice.
                if(wizard instanceof InputParametersDuplicationWizard) {
                    nwf = ((InputParametersDuplicationWizard)wizard).getNewWorkflow();
                } else {
                    nwf = createNewWorkflow(workflow,(WorkflowCategory)wizard.getCategory(),wizard.getObjectName(),wizard.getCopyHistory());
                }
                // The server insert receives the copy's content and version history explicitly and
                // returns the stored workflow, or null on failure.
                Workflow newWorkflow = factory.insertNewWorkflow(nwf,nwf.getWorkflowContent(),nwf.getVersionHistory());
                if (newWorkflow == null) {
                    throw new DunesServerException("Unable to duplicate workflow");
                } else {
                    // Content is loaded before setAllowedOperations so that saveContent writes the
                    // full content back with the "vef" operations set.
                    newWorkflow.loadContent();
                    newWorkflow.setAllowedOperations("vef");
                    newWorkflow.saveContent();
                    WorkflowCategory newCategory = (WorkflowCategory) wizard.getCategory();
                    // Add the new workflow to its parent category
                    newCategory.getWorkflows().add(newWorkflow);
                    // The new workflow was appended to the category's local workflow collection
                    // first, so the viewer is told the category changed and the selection then
                    // moves to the copy.
                    viewerPane.didModifyObject(newCategory);
                    viewerPane.setSelection(new ViewerSelection(null, null, newWorkflow, null));
                    
                    // Localization resources of the original are copied to the new workflow. When
                    // a root resource category is returned, it is inserted into the Resources
                    // view.
                    LocalizationProvider localizationProvider = LocalizationProviderFactory.getLocalizationProvider(factory);
                    ResourceElementCategory createdResourcesRoot = localizationProvider.copyResources(workflow,newWorkflow);
                    if (createdResourcesRoot != null) {
                        ViewerView view = viewerPane.getViewNamed(Views.RESOURCES.getViewName());
                        view.didInsertObject(createdResourcesRoot);
                    }
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
            LOGGER.error(e.getMessage(), e);
        }
    }
    
    /**
     * Clones the workflow under the new name and reparents it to the target category. It keeps the
     * original object name, or uses the generic one when that is null. Without history, the
     * version is cleared and an empty VersionHistory is attached. The content's workflow id is
     * cleared in every case.
     */
    private static Workflow createNewWorkflow(Workflow workflow, WorkflowCategory category, String name, boolean copyHistory) {
        category.getWorkflows();
        Workflow newWorkflow = WorkflowHelper.cloneWorkflow(workflow,name,null);
        // Set the workflow parent
        newWorkflow.setWorkflowCategory(category);
        // Set the object name
        if(workflow.getObjectName()!=null){
            newWorkflow.setObjectName(workflow.getObjectName());
        }else{
            //context object name of any
            newWorkflow.setObjectName("Workflow:name=generic");
        }
        // Only when history is not copied; with copyHistory true the cloned version data is left
        // as WorkflowHelper produced it.
        if(!copyHistory) {
            newWorkflow.setVersion(null);
            newWorkflow.setVersionHistory(new VersionHistory(null));
        }
        // Clear the workflow id of the content
        newWorkflow.getWorkflowContent().setWorkflowId(null);
        // The returned workflow is not stored yet; duplicateWorkflow inserts it through the
        // factory.
        return newWorkflow;
    }
    
    /**
     * Returns the first name not used in the category. For base "Copy of A", if that is taken it
     * tries "Copy of A (2)", then "(3)" and so on. No "(1)" is ever produced because i is
     * incremented before the first suffix. Each retry rescans the whole category from the start,
     * and the loop ends only after a full scan finds no equal name.
     */
    private static String getNewWorkflowName(WorkflowCategory currentCategory, String newWorkflowNameBase) {
        String newWorkflowName = newWorkflowNameBase;
        boolean exists = true;
        int i = 1;
        // Check that there isn't already a workflow with the same name
        outer:
        while(exists){
            Collection<Workflow> col = currentCategory.getWorkflows();
            Iterator<Workflow> iter = col.iterator();
            while(iter.hasNext()){
                Workflow wkfl = iter.next();
                if(wkfl.getName().equals(newWorkflowName)){
                    i++;
                    newWorkflowName = newWorkflowNameBase+" ("+i+")";
                    // Restarts the outer loop so the new candidate is checked against every
                    // workflow again, including those already passed.
                    continue outer;
                }
            }
            exists = false;
        }
        return newWorkflowName;
    }
    
    /**
     * Wizard that, besides name and category, shows the workflow's own input parameters pre-filled
     * from given token attributes. getNewWorkflow turns the values entered there into default
     * values on the copy's presentation.
     */
    private static class InputParametersDuplicationWizard extends DuplicateObjectWizard {
        private static final long serialVersionUID = 1L;
        /**
         * Default inputs keyed by attribute name; if two attributes share a name, the later one
         * replaces the earlier.
         */
        private Map<String, WorkflowTokenAttribute> tokenInputValues = new HashMap<String, WorkflowTokenAttribute>();
        private ParameterPresentation userInputsPresentation;
        /**
         * Workflow being duplicated; its presentation and parameters feed the wizard page, and it
         * is the source cloned in getNewWorkflow.
         */
        private Workflow workflow;

        /**
         * defaultInputs must not be null, since the for-each loop iterates it directly.
         */
        public InputParametersDuplicationWizard(Frame parent, Workflow workflow, Collection<WorkflowTokenAttribute> defaultInputs) {
            super(parent);
            for(WorkflowTokenAttribute attr : defaultInputs) {
                tokenInputValues.put(attr.name, attr);
            }
            this.workflow = workflow;
        }

        /**
         * History is never copied on this path, and hasCopyHistoryOption hides the choice from the
         * user.
         */
        @Override
        public boolean getCopyHistory() {
            return false;
        }

        @Override
        protected int getCommonParametersStepIndex() {
            return 1;
        }
        
        /**
         * Same exact-name check as the plain wizard: a name already present in the chosen category
         * shows the already-exists dialog and marks the name as incorrect.
         */
        protected void afterFinish() {
            boolean exists = false;
            WorkflowCategory currentCategory = (WorkflowCategory)getCategory();
            String objectName = getObjectName();
            Collection<Workflow> col = currentCategory.getWorkflows();
            Iterator<Workflow> iter = col.iterator();
			
            while(iter.hasNext()){
                Workflow wkfl = iter.next();
                if(wkfl.getName().equals(objectName)){
                    exists = true;
                    break;
                }
            }
            
            if (exists) DialogHelper.elementAlreadyExist(null);
            this.isObjectNameCorrect = !exists;
        }

        /**
         * Requires initPresentationAndParameters to have run, since userInputsPresentation is used
         * directly. It clones the workflow and loads the clone's model from its stored XML. Each
         * presentation parameter's default is then replaced by the value entered in the wizard,
         * and a null value leaves it with no default. Finally it attaches that presentation and
         * serializes the model back into the XML content that duplicateWorkflow sends to the
         * server.
         */
        public Workflow getNewWorkflow() {
            Workflow result = createNewWorkflow(
                    workflow, (WorkflowCategory) getCategory(), getObjectName(), getCopyHistory());

            XmlWorkflowContentReader reader = new XmlWorkflowContentReader();
            // Populates the clone's object model from its XML so the writer below serializes a
            // complete workflow together with the new presentation.
            reader.loadWorkflowFromDBContent(result, result.getWorkflowContent().getXmlContent());

            Iterator<PresentationParameter> paramsIter = userInputsPresentation.getAllPresentationParameter();
            while(paramsIter.hasNext()) {
                PresentationParameter parameter = paramsIter.next();
                Object value = getValue(parameter.getParameterName());
                // Each value is typed with the parameter's declared type, not with the type of any
                // original token attribute.
                assignDefaultValue(parameter, value, parameter.getParameter().getType());
            }

            result.setPresentation(userInputsPresentation);

            // Rewriting the XML is what makes the new defaults persist, since insertNewWorkflow is
            // given getWorkflowContent of this result.
            XmlWorkflowContentWriter writer = new XmlWorkflowContentWriter();
            String xml = writer.getXmlContentFromWorkflow(result);
            result.setXmlContent(xml);

            return result;
        }

        protected String getCategoryType() {
            return "WorkflowCategory";
        }

        protected String getDuplicationStepTitle() {
            return _localizator.getResourceString("SAVE_AS_NEW_WORKFLOW");
        }

        protected String getDuplicationStepInfo() {
            return _localizator.getResourceString("INFORMATION_DESC");
        }

        protected String getNewObjectCategoryLabel() {
            return _localizator.getResourceString("WORKFLOW_CATEGORY");
        }

        protected String getNewObjectLabel() {
            return _localizator.getResourceString("NEW_WORKFLOW_NAME");
        }

        /**
         * Hides the copy-history choice, consistent with getCopyHistory always returning false.
         */
        protected boolean hasCopyHistoryOption() {
            return false;
        }

        /**
         * After the base setup, the workflow's parameters are appended to the wizard's list. The
         * workflow's presentation is cloned, and the cloned elements are added to the wizard's
         * presentation so the page shows the workflow's own input layout. The clone is
         * synchronized with the full parameter list. Every presentation parameter then gets its
         * default from tokenInputValues; one with no matching name has its existing default
         * removed.
         */
        protected void initPresentationAndParameters(List<IParameter> parameters, ParameterPresentation presentation) {
            super.initPresentationAndParameters(parameters, presentation);
            ParameterPresentation inputsPresentation = this.workflow.getPresentation();
            parameters.addAll(this.workflow.getParameters());

            userInputsPresentation = (ParameterPresentation) inputsPresentation.clone();
            List<PresentationElement> clonedElements = userInputsPresentation.getElements();
            for(PresentationElement element : clonedElements) {
                presentation.addElement(element);
            }

            userInputsPresentation.synchronizeWithParameterList(parameters);

            Iterator<PresentationParameter> paramsIter = presentation.getAllPresentationParameter();
            while(paramsIter.hasNext()) {
                PresentationParameter param = paramsIter.next();
                assignDefaultValue(param, tokenInputValues);
            }
        }

        /**
         * Looks up the token attribute by parameter name; a missing key yields null, which only
         * removes the current default.
         */
        private void assignDefaultValue(PresentationParameter element, Map<String, WorkflowTokenAttribute> defaultInputValues) {
            String paramName = element.getParameterName();
            assignDefaultValue(element, defaultInputValues.get(paramName));
        }

        /**
         * Builds the default from a token attribute's string value and type, after removing any
         * previous default qualifier.
         */
        private void assignDefaultValue(PresentationParameter element, WorkflowTokenAttribute value) {
            removeDefaultTypeQualifier(element);
            if(value!=null) {
                TypeQualifier defaultQualifier = new TQDefaultValue();
                TypeQualifierValue defaultValue = defaultQualifier.createDefaultValue();
                defaultValue.setContentValue(value.getStringValue());
                defaultValue.setType(value.getType());
                element.addTypeQualifierValue(defaultValue);
            }
        }

        /**
         * Builds the default from a live value and an explicit type, used when the wizard
         * finishes; null leaves the parameter without a default.
         */
        private void assignDefaultValue(PresentationParameter element, Object value, String type) {
            removeDefaultTypeQualifier(element);
            if(value!=null) {
                TypeQualifier defaultQualifier = new TQDefaultValue();
                TypeQualifierValue defaultValue = defaultQualifier.createDefaultValue();
                defaultValue.setType(type);
                defaultValue.setValue(value);
                element.addTypeQualifierValue(defaultValue);
            }
        }

        /**
         * Matches by qualifier name against a fresh TQDefaultValue. Only the first matching value
         * is removed, and the loop stops immediately after the removal.
         */
        private void removeDefaultTypeQualifier(PresentationParameter element) {
            TypeQualifier defaultQualifier = new TQDefaultValue();
            for(TypeQualifierValue val : element.getTypeQualifierValues()) {
                if(val.getTypeQualifier().getName().equals(defaultQualifier.getName())) {
                    element.removeTypeQualifierValue(val);
                    break;
                }
            }
        }
    }
}
