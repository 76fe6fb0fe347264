/*
 * Wraps another IVSOFactory. Most calls pass straight through, and a few add client-side steps.
 * Module infos looked up by name are cached in a concurrent map until invalidateSDKPlugin removes
 * that name. Workflows and workflow tokens that come back from the server get this client as their
 * factory. For a workflow, the topmost category above it gets this client too, so the whole tree
 * points back here. The constructor builds one ServerDunesObject that uses this client as its
 * factory, and that root hands the same factory to every root collection it fetches.
 */
package ch.dunes.model.client;

import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.ModuleInfo;
import java.util.List;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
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
 * The factory of one server for the logged-in user: hands each call to the server.
 */
public class VSOFactoryClient implements IVSOFactoryClient {
	/**
	 * Every call ends in this wrapped factory, and it is never replaced.
	 */
	private final IVSOFactory server;
	/**
	 * Only getToken returns this field; executeWorkflow takes its user as a parameter instead.
	 */
	private final IUserToken token;
	private final ServerDunesObject serverObject;
	/** The module infos read from the server, by name, until their plug-in is refreshed. */
	private final Map<String, ModuleInfo> moduleInfos = new ConcurrentHashMap<>();

	public VSOFactoryClient(IVSOFactory server, IUserToken token, String serverName) {
		this.server = server;
		this.token = token;
		// The root object is built last, after server and token are set, so its calls through this
		// client reach a ready wrapped factory.
		this.serverObject = new ServerDunesObject(this, serverName);
	}

	@Override
	public void login() throws LoginException {
		// Login resets no client state; the module info cache keeps its entries.
		server.login();
	}

	@Override
	public ServerDunesObject getServerObject() {
		return serverObject;
	}

	@Override
	public IUserToken getToken() {
		return token;
	}

	@Override
	public boolean hasEditRights() {
		// Rights are read from the server on every call, so ServerDunesObject and
		// AccessRightsHelper see the current rights.
		return server.hasEditRights();
	}

	@Override
	public boolean hasAdminRights() {
		return server.hasAdminRights();
	}

	@Override
	public void checkIfMethodAllowed(String method) throws DunesServerException {
		server.checkIfMethodAllowed(method);
	}

	@Override
	public Collection<WorkflowCategory> getRootWorkflowCategorys() {
		// The categories come back without a factory; ServerDunesObject.getRootWorkflowCategorys
		// adds that step.
		return server.getRootWorkflowCategorys();
	}

	@Override
	public Collection<WorkflowToken> getWorkflowTokens(String workflowId) {
		// Unlike the token from executeWorkflow, tokens returned here are not given a factory.
		return server.getWorkflowTokens(workflowId);
	}

	@Override
	public Collection<WorkflowToken> getChildWorkflowTokens(String workflowTokenId) {
		return server.getChildWorkflowTokens(workflowTokenId);
	}

	@Override
	public Collection<ScriptModuleCategory> getAllScriptModuleCategorys() {
		return server.getAllScriptModuleCategorys();
	}

	@Override
	public Collection<ConfigurationElementCategory> getRootConfigurationElementCategorys() {
		return server.getRootConfigurationElementCategorys();
	}

	@Override
	public Collection<PolicyTemplateCategory> getRootPolicyTemplateCategorys() {
		return server.getRootPolicyTemplateCategorys();
	}

	@Override
	public Collection<Package> getAllPackages() {
		return server.getAllPackages();
	}

	@Override
	public Collection<AuthorizationElement> getAllAuthorizationElements() {
		return server.getAllAuthorizationElements();
	}

	@Override
	public int getChildsCountForWorkflow(Workflow workflow) {
		return server.getChildsCountForWorkflow(workflow);
	}

	@Override
	public int getChildsCountForWorkflowCategory(WorkflowCategory category) {
		return server.getChildsCountForWorkflowCategory(category);
	}

	@Override
	public int getChildsCountForWorkflowToken(WorkflowToken token) {
		return server.getChildsCountForWorkflowToken(token);
	}

	@Override
	public int getChildsCountForPolicyTemplateCategory(PolicyTemplateCategory category) {
		return server.getChildsCountForPolicyTemplateCategory(category);
	}

	@Override
	public int getChildsCountForConfigurationElementCategory(ConfigurationElementCategory category) {
		return server.getChildsCountForConfigurationElementCategory(category);
	}

	@Override
	public Package createPackage(String name) throws DunesServerException {
		return server.createPackage(name);
	}

	@Override
	public Package importPackage(byte[] content) throws DunesServerException {
		return server.importPackage(content);
	}

	@Override
	public byte[] exportPackage(String packageId) throws DunesServerException {
		return server.exportPackage(packageId);
	}

	@Override
	public AuthorizationElement createAuthorizationElement(String name) throws DunesServerException {
		return server.createAuthorizationElement(name);
	}

	/**
	 * This skips the name cache: it always asks the server and stores nothing.
	 */
	@Override
	public ModuleInfo[] getAllModuleInfo() throws RemoteException, DunesServerException {
		return server.getAllModuleInfo();
	}

	@Override
	public ModuleInfo getModuleInfoForName(String moduleName) {
		// The first lookup of a name asks the server and keeps the answer, and later lookups
		// return the kept object until invalidateSDKPlugin removes it. A null answer is not
		// stored, so that name is asked again next time. ConcurrentHashMap allows no null key, so
		// a null moduleName throws NullPointerException.
		return moduleInfos.computeIfAbsent(moduleName, server::getModuleInfoForName);
	}

	@Override
	public List findRelation(String type, String id, String relation, ConvertorContext context) throws SDKFinderException {
		return server.findRelation(type, id, relation, context);
	}

	@Override
	public int hasChildrenInRelation(String type, String id, String relation) throws SDKFinderException {
		return server.hasChildrenInRelation(type, id, relation);
	}

	@Override
	public Object findForId(String type, String id, ConvertorContext context) throws SDKFinderException {
		return server.findForId(type, id, context);
	}

	@Override
	public void invalidateSDKPlugin(String moduleName) throws SDKFinderException {
		// The cache entry is removed first, so a later lookup goes to the server even if the call
		// below throws.
		moduleInfos.remove(moduleName);
		server.invalidateSDKPlugin(moduleName);
	}

	@Override
	public void invalidateSDKObject(String type, String id) throws SDKFinderException {
		// Only the server is told, because the client keeps no per-object cache.
		server.invalidateSDKObject(type, id);
	}

	@Override
	public Collection<VersionHistory> findDeletedVersionHistoriesByType(String type) {
		return server.findDeletedVersionHistoriesByType(type);
	}

	@Override
	public ScriptModule restoreScriptModuleFromVersionHistory(String dunesObjectId) throws DunesServerException {
		// No factory is set on the restored module here.
		return server.restoreScriptModuleFromVersionHistory(dunesObjectId);
	}

	/**
	 * There is one final lock object per client, so every caller of getLocker synchronizes on the
	 * same monitor. None of the methods shown here take the lock themselves.
	 */
	private final Object locker = new Object();

	/** The lock under which the client's lists of server objects are changed. */
	public Object getLocker() {
		return locker;
	}

	@Override
	public WorkflowToken executeWorkflow(Workflow workflow, Collection<WorkflowTokenAttribute> attributes, IUserToken user)
			throws DunesServerException {
		WorkflowToken token = server.executeWorkflow(workflow, attributes, user);
		// Only the returned token gets this factory; nothing is done to the workflow passed in.
		token.setFactory(this);
		return token;
	}

	@Override
	public Workflow insertNewWorkflow(Workflow workflow, WorkflowContent content, VersionHistory history) throws DunesServerException {
		Workflow inserted = server.insertNewWorkflow(workflow, content, history);
		// A null result is returned without adopting, so callers must check for it.
		if (inserted != null) {
			adopt(inserted);
		}
		return inserted;
	}

	@Override
	public void saveWorkflowContent(String workflowId, String xmlContent) throws DunesServerException {
		server.saveWorkflowContent(workflowId, xmlContent);
	}

	@Override
	public void deleteWorkflow(String workflowId) throws DunesServerException {
		server.deleteWorkflow(workflowId);
	}

	@Override
	public void deleteWorkflowToken(String workflowTokenId) throws DunesServerException {
		server.deleteWorkflowToken(workflowTokenId);
	}

	@Override
	public Collection<Workflow> findWorkflowsByName(String text) {
		Collection<Workflow> found = server.findWorkflowsByName(text);
		// Each found workflow is adopted, and the same collection is returned; an empty result
		// needs no work.
		for (Workflow workflow : found) {
			adopt(workflow);
		}
		return found;
	}

	/** Gives a workflow and the categories above it (with all they hold) this factory. */
	private void adopt(Workflow workflow) {
		// Climbs the parent links to the root category. setFactory on that root then pushes the
		// factory down to every sub-category and element, including this workflow's own category.
		// Example: for a workflow in Mail under Library, top moves from Mail to Library and then
		// stops.
		WorkflowCategory top = workflow.getWorkflowCategory();
		while (top != null && top.getParent() != null) {
			top = top.getParent();
		}
		// The factory is also set on the workflow directly, because a workflow with no category
		// has no root to reach it through.
		workflow.setFactory(this);
		if (top != null) {
			top.setFactory(this);
		}
	}

	@Override
	public ResourceElementCategory copyLocalizationResources(String fromWorkflowId, String toWorkflowId) throws DunesServerException {
		// The returned resource category gets no factory here.
		return server.copyLocalizationResources(fromWorkflowId, toWorkflowId);
	}
}
