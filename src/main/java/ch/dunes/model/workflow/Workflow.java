/*
 * Holds one workflow: its place in a category, its runs, and the inputs, presentation and allowed
 * operations read from its definition. The factory set on the workflow is passed down to every
 * run. Whenever the factory is an IVSOFactory, it is used to reload the runs and to store the
 * definition. loadContent fills the inputs, presentation and allowed operations from the XML.
 * saveContent goes the other way: it first rebuilds the XML from them and then stores it.
 */
package ch.dunes.model.workflow;

import ch.dunes.model.Attribute;
import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.IVersionable;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.util.DunesServerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A workflow of a category, with its runs (tokens). A new workflow adds itself to its category.
 */
public class Workflow extends DunesObject implements IVersionable {

	private static final long serialVersionUID = 1L;

	private WorkflowCategory workflowCategory;
	/**
	 * Every change copies the array, so callers can iterate the runs while other code adds to
	 * them.
	 */
	private final List<WorkflowToken> workflowTokens = new CopyOnWriteArrayList<WorkflowToken>();

	public Workflow(String id, String name, WorkflowCategory category) {
		super(id, name);
		this.workflowCategory = category;
		// A null category is allowed; the workflow then sits in no category list, as with copies
		// made by WorkflowHelper.
		if (category != null) {
			category.getWorkflows().add(this);
		}
	}

	public WorkflowCategory getWorkflowCategory() {
		return workflowCategory;
	}

	public void setWorkflowCategory(WorkflowCategory workflowCategory) {
		// Only the reference changes: the workflow is neither removed from the old category's list
		// nor added to the new one.
		this.workflowCategory = workflowCategory;
	}

	public String getCategoryPath() {
		return DunesCategory.pathOf(workflowCategory);
	}

	/**
	 * The runs of this workflow; the list is mutable (a new run is added to it).
	 */
	public Collection<WorkflowToken> getWorkflowTokens() {
		return workflowTokens;
	}

	@Override
	public void setFactory(Object factory) {
		super.setFactory(factory);
		// Each run gets the same factory, and each run passes it on to its own child runs.
		for (WorkflowToken token : workflowTokens) {
			token.setFactory(factory);
		}
	}

	/**
	 * Loads the runs again from the server that the workflow came from.
	 */
	public void invalidateWorkflowTokens() {
		// Without an IVSOFactory nothing happens and the current runs stay as they are.
		if (getFactory() instanceof IVSOFactory) {
			Collection<WorkflowToken> tokens = ((IVSOFactory) getFactory()).getWorkflowTokens(getId());
			workflowTokens.clear();
			workflowTokens.addAll(tokens);
			// The runs just loaded do not have the factory yet; setting it again hands it to all
			// of them.
			setFactory(getFactory());
		}
	}

	private String objectName;
	private VersionHistory versionHistory;
	private WorkflowContent workflowContent;
	private String allowedOperations;
	/**
	 * The reader clears and refills this list; callers may change it before saveContent writes it
	 * out.
	 */
	private List<Attribute> parameters = new ArrayList<Attribute>();
	/**
	 * Starts empty and is replaced as a whole each time the reader runs.
	 */
	private ParameterPresentation presentation = new ParameterPresentation();

	/** The type of the object that the workflow acts on, e.g. "Workflow:name=generic". */
	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public VersionHistory getVersionHistory() {
		return versionHistory;
	}

	public void setVersionHistory(VersionHistory versionHistory) {
		this.versionHistory = versionHistory;
	}

	/** The stored definition, handed over by the server with the workflow. */
	public WorkflowContent getWorkflowContent() {
		return workflowContent;
	}

	public void setWorkflowContent(WorkflowContent workflowContent) {
		this.workflowContent = workflowContent;
	}

	public void setXmlContent(String xml) {
		if (workflowContent == null) {
			// The new content takes the workflow's own id, which may be null for a workflow not
			// yet stored.
			workflowContent = new WorkflowContent(getId(), xml);
		}
		workflowContent.setXmlContent(xml);
	}

	/** The inputs, ordered as defined. */
	public List<Attribute> getParameters() {
		return parameters;
	}

	public ParameterPresentation getPresentation() {
		return presentation;
	}

	public void setPresentation(ParameterPresentation presentation) {
		this.presentation = presentation;
	}

	/** What users may do with it: letters such as "v" (view), "e" (edit), "f" (execute). */
	public String getAllowedOperations() {
		return allowedOperations;
	}

	public void setAllowedOperations(String allowedOperations) {
		this.allowedOperations = allowedOperations;
	}

	/** Reads the inputs, presentation and allowed operations from the stored definition. */
	public void loadContent() {
		if (workflowContent != null && workflowContent.getXmlContent() != null) {
			// The reader replaces the inputs, the presentation and the allowed operations; an
			// unreadable text throws IllegalArgumentException. With no content or no XML, nothing
			// changes.
			new XmlWorkflowContentReader().loadWorkflowFromDBContent(this, workflowContent.getXmlContent());
		}
	}

	/** Writes the definition from the inputs, presentation and allowed operations, and stores it on the server. */
	public void saveContent() throws DunesServerException {
		// The XML is rebuilt and set here first, so the local definition is updated even when
		// there is no IVSOFactory to store it.
		setXmlContent(new XmlWorkflowContentWriter().getXmlContentFromWorkflow(this));
		if (getFactory() instanceof IVSOFactory) {
			((IVSOFactory) getFactory()).saveWorkflowContent(getId(), workflowContent.getXmlContent());
		}
	}
}
