/*
 * Lists the calls a client makes on the server, grouped by kind of object: workflows and their
 * runs, actions, configurations, policy templates, packages, authorization and plug-in inventory.
 * login checks the credentials, and the rights methods and checkIfMethodAllowed tell what the user
 * may change. Trees are filled from the Root and All lists; the getChildsCount methods and
 * hasChildrenInRelation tell leaves apart without loading children, and findRelation loads plug-in
 * children. A run starts with executeWorkflow, and its state is followed by reading
 * getWorkflowTokens again.
 */
package ch.dunes.model;

import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.ModuleInfo;
import java.util.List;
import java.rmi.RemoteException;
import java.util.Collection;

import javax.security.auth.login.LoginException;

import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.configuration.IConfigurationElementFactory;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.DunesServerException;
import ch.dunes.vso.sdk.api.IUserToken;

/**
 * The server's factory: the calls that the client makes on the server. Objects come with their
 * sub-categories, elements and runs.
 */
public interface IVSOFactory extends IConfigurationElementFactory {

	/**
	 * Checks the credentials that come with the call; a refusal is a LoginException whose message
	 * reads "[code]text".
	 */
	void login() throws LoginException;

	/** The logged-in user's rights. */
	boolean hasEditRights();

	/**
	 * Whether the user is an administrator, which createAuthorizationElement requires.
	 */
	boolean hasAdminRights();

	/** Throws when the logged-in user may not call the method. */
	void checkIfMethodAllowed(String method) throws DunesServerException;

	/**
	 * The top-level workflow categories, where the workflow tree starts.
	 */
	Collection<WorkflowCategory> getRootWorkflowCategorys();

	/**
	 * All runs of a workflow, looked up by the workflow's id; polling this is how a run's changed
	 * state is seen.
	 */
	Collection<WorkflowToken> getWorkflowTokens(String workflowId);

	/**
	 * The child runs of a run, looked up by the run's id.
	 */
	Collection<WorkflowToken> getChildWorkflowTokens(String workflowTokenId);

	/**
	 * Every script module category, not only the top-level ones that the Root methods give.
	 */
	Collection<ScriptModuleCategory> getAllScriptModuleCategorys();

	/**
	 * The top-level configuration categories.
	 */
	Collection<ConfigurationElementCategory> getRootConfigurationElementCategorys();

	/**
	 * The top-level policy template categories.
	 */
	Collection<PolicyTemplateCategory> getRootPolicyTemplateCategorys();

	/**
	 * Every package on the server.
	 */
	Collection<Package> getAllPackages();

	/**
	 * Every authorization element.
	 */
	Collection<AuthorizationElement> getAllAuthorizationElements();

	/** The number of runs of a workflow. */
	int getChildsCountForWorkflow(Workflow workflow);

	/** The number of sub-categories and workflows of a category. */
	int getChildsCountForWorkflowCategory(WorkflowCategory category);

	/** The number of child runs of a run. */
	int getChildsCountForWorkflowToken(WorkflowToken token);

	/** The number of sub-categories and templates of a category. */
	int getChildsCountForPolicyTemplateCategory(PolicyTemplateCategory category);

	/** A new empty package; needs the right of "updatePackageOnly". */
	Package createPackage(String name) throws DunesServerException;

	/** Stores the package of a package file (the server's own format); needs edit rights. */
	Package importPackage(byte[] content) throws DunesServerException;

	/** The package file of a package. */
	byte[] exportPackage(String packageId) throws DunesServerException;

	/** A new authorization element; administrators only. */
	AuthorizationElement createAuthorizationElement(String name) throws DunesServerException;

	/** The plug-ins that the server hosts. */
	ModuleInfo[] getAllModuleInfo() throws RemoteException, DunesServerException;

	/**
	 * One plug-in by module name, where getAllModuleInfo gives them all.
	 */
	ModuleInfo getModuleInfoForName(String moduleName);

	/**
	 * The objects in a relation of an inventory object ("CHILDREN": its children); the type is
	 * "&lt;module&gt;:&lt;plug-in type&gt;", "&lt;module&gt;:" with a null id for the module's roots.
	 */
	List findRelation(String type, String id, String relation, ConvertorContext context) throws SDKFinderException;

	/** The number of objects in the relation, unknown: 0; -1 when there are none. */
	int hasChildrenInRelation(String type, String id, String relation) throws SDKFinderException;

	/**
	 * The inventory object, a NotFoundObject when its plug-in has none of that type and id; for a
	 * type of the server ("Workflow") the server's object of that id.
	 */
	Object findForId(String type, String id, ConvertorContext context) throws SDKFinderException;

	/** The plug-in drops what it holds in memory and reads it again. */
	void invalidateSDKPlugin(String moduleName) throws SDKFinderException;

	/**
	 * Like invalidateSDKPlugin, but for one inventory object given by type and id.
	 */
	void invalidateSDKObject(String type, String id) throws SDKFinderException;

	/** The histories of the deleted objects of a type ("ScriptModule"). */
	Collection<VersionHistory> findDeletedVersionHistoriesByType(String type);

	/** Puts a deleted action back in its module from its history; needs edit rights. */
	ScriptModule restoreScriptModuleFromVersionHistory(String dunesObjectId) throws DunesServerException;

	/**
	 * Starts a workflow with these inputs as the user of the token (whose password is checked when
	 * it is not the caller); the new run comes with its inputs and state.
	 */
	WorkflowToken executeWorkflow(Workflow workflow, Collection<WorkflowTokenAttribute> attributes, IUserToken user)
			throws DunesServerException;

	/** Stores a new workflow in its category with its definition; needs edit rights. */
	Workflow insertNewWorkflow(Workflow workflow, WorkflowContent content, VersionHistory history) throws DunesServerException;

	/** Replaces a workflow's stored definition; needs edit rights. */
	void saveWorkflowContent(String workflowId, String xmlContent) throws DunesServerException;

	/** Deletes a workflow and its runs; needs edit rights. */
	void deleteWorkflow(String workflowId) throws DunesServerException;

	/** Deletes a run; needs edit rights. */
	void deleteWorkflowToken(String workflowTokenId) throws DunesServerException;

	/** The workflows whose name contains the text, case aside. */
	Collection<Workflow> findWorkflowsByName(String text);

	/**
	 * Copies the localization resources of a workflow for another one; the category made for them,
	 * null when the first has none.
	 */
	ResourceElementCategory copyLocalizationResources(String fromWorkflowId, String toWorkflowId) throws DunesServerException;
}
