// Stand-in for the orchestration server: its factory, answering from the data file (format in
// server-data.properties): users and their rights, the methods that need a right, and the objects
// that the client's views list (workflow categories, workflows, runs, actions, configuration
// elements, policy templates, packages, authorization elements).
package ch.dunes.vso.server;

import ch.dunes.model.type.ConvertorContext;
import ch.dunes.model.sdk.SDKFinderException;
import ch.dunes.model.sdk.ModuleInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.authorization.AuthorizationElement;
import ch.dunes.model.configuration.ConfigurationElement;
import ch.dunes.model.configuration.ConfigurationElementCategory;
import ch.dunes.model.dunes.DunesCategory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.dunes.PolicyTemplate;
import ch.dunes.model.dunes.PolicyTemplateCategory;
import ch.dunes.model.dunes.ScriptModule;
import ch.dunes.model.dunes.ScriptModuleCategory;
import ch.dunes.model.dunes.VersionHistory;
import ch.dunes.model.dunes.VersionHistoryItem;
import ch.dunes.model.dunes.xml.XmlScriptModuleReader;
import ch.dunes.model.pkg.Package;
import ch.dunes.model.workflow.Workflow;
import ch.dunes.model.workflow.WorkflowCategory;
import ch.dunes.model.workflow.WorkflowToken;
import ch.dunes.util.DunesServerException;
import ch.dunes.model.Attribute;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.resource.ResourceElementCategory;
import ch.dunes.model.type.TypeQualifierValue;
import ch.dunes.model.type.qualifier.TQDefaultValue;
import ch.dunes.model.workflow.WorkflowContent;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.model.workflow.XmlWorkflowContentWriter;
import ch.dunes.vso.sdk.api.IUserToken;

public class ServerVSOFactory implements IVSOFactory {
	/** The user whose credentials came with the call being served; null when they were refused. */
	static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

	private final Properties data;
	private final Map<String, DunesObject> objects = new ConcurrentHashMap<>();

	public ServerVSOFactory(Properties data) throws Exception {
		this.data = data;
		for (String id : ids("workflow.category.")) {
			category(id, "workflow.category.", (i, f, p) -> new WorkflowCategory(i, f[0], (WorkflowCategory) p));
		}
		for (String id : ids("workflow.")) {
			String[] f = fields("workflow." + id);
			Workflow workflow = new Workflow(id, f[0], (WorkflowCategory) objects.get(f[1]));
			workflow.setLocallyModified(f.length > 2 && Boolean.parseBoolean(f[2]));
			objects.put(id, workflow);
		}
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (String id : ids("run.")) {
			String[] f = fields("run." + id);
			objects.put(id, new WorkflowToken(id, (Workflow) objects.get(f[0]), date.parse(f[1]), f[2]));
		}
		for (String id : ids("run.")) {
			String[] f = fields("run." + id);
			if (f.length > 3) {
				((WorkflowToken) objects.get(f[3])).getChildWorkflowTokens().add((WorkflowToken) objects.get(id));
			}
		}
		for (String id : ids("action.category.")) {
			objects.put(id, new ScriptModuleCategory(id, data.getProperty("action.category." + id)));
		}
		for (String id : ids("action.")) {
			String[] f = fields("action." + id);
			objects.put(id, new ScriptModule(id, f[0], (ScriptModuleCategory) objects.get(f[1])));
		}
		for (String id : ids("configuration.category.")) {
			category(id, "configuration.category.", (i, f, p) -> new ConfigurationElementCategory(i, f[0],
					(ConfigurationElementCategory) p));
		}
		for (String id : ids("configuration.")) {
			String[] f = fields("configuration." + id);
			objects.put(id, new ConfigurationElement(id, f[0], (ConfigurationElementCategory) objects.get(f[1])));
		}
		for (String id : ids("policytemplate.category.")) {
			category(id, "policytemplate.category.", (i, f, p) -> new PolicyTemplateCategory(i, f[0],
					(PolicyTemplateCategory) p));
		}
		for (String id : ids("policytemplate.")) {
			String[] f = fields("policytemplate." + id);
			objects.put(id, new PolicyTemplate(id, f[0], (PolicyTemplateCategory) objects.get(f[1])));
		}
		for (String id : ids("package.")) {
			objects.put(id, new Package(id, data.getProperty("package." + id)));
		}
		for (String id : ids("authorization.")) {
			objects.put(id, new AuthorizationElement(id, data.getProperty("authorization." + id)));
		}
		loadWorkflowContents();
	}

	/** The ids of the keys "<prefix><id>" (not those of a longer prefix such as "<prefix>category."). */
	private List<String> ids(String prefix) {
		List<String> ids = new ArrayList<>();
		for (String key : new TreeSet<>(data.stringPropertyNames())) {
			String id = key.substring(Math.min(prefix.length(), key.length()));
			if (key.startsWith(prefix) && !id.startsWith("category.")) {
				ids.add(id);
			}
		}
		return ids;
	}

	private String[] fields(String key) {
		return data.getProperty(key).split("\\|");
	}

	/** How a category is made from its id, fields and parent. */
	private interface CategoryMaker {
		DunesObject make(String id, String[] fields, DunesObject parent);
	}

	/** Makes a category ("<name>|<parent id>") after its parent. */
	private DunesObject category(String id, String prefix, CategoryMaker maker) {
		if (!objects.containsKey(id)) {
			String[] f = fields(prefix + id);
			DunesObject parent = f.length < 2 || f[1].isEmpty() ? null : category(f[1], prefix, maker);
			objects.put(id, maker.make(id, f, parent));
		}
		return objects.get(id);
	}

	boolean checkPassword(String user, String password) {
		return password.equals(data.getProperty("user." + user));
	}

	/**
	 * The exporter has checked the credentials before this runs.
	 */
	@Override
	public void login() {
	}

	/** The user's right: "admin", "edit" or none ("rights.<user>"). */
	private String right() {
		return data.getProperty("rights." + CURRENT_USER.get(), "");
	}

	@Override
	public boolean hasEditRights() {
		return right().equals("edit") || hasAdminRights();
	}

	@Override
	public boolean hasAdminRights() {
		return right().equals("admin");
	}

	/** A method listed as "method.<name>=edit|admin" needs that right. */
	@Override
	public void checkIfMethodAllowed(String method) throws DunesServerException {
		String needed = data.getProperty("method." + method);
		if ("admin".equals(needed) && !hasAdminRights() || "edit".equals(needed) && !hasEditRights()) {
			throw new DunesServerException("User " + CURRENT_USER.get() + " may not call " + method);
		}
	}

	private <T> List<T> all(Class<T> type, boolean rootsOnly) {
		List<T> list = new ArrayList<>();
		for (DunesObject o : new TreeMap<>(objects).values()) {
			if (type.isInstance(o) && (!rootsOnly || ((DunesCategory<?, ?>) o).getParent() == null)) {
				list.add(type.cast(o));
			}
		}
		return list;
	}

	@Override
	public Collection<WorkflowCategory> getRootWorkflowCategorys() {
		return all(WorkflowCategory.class, true);
	}

	@Override
	public Collection<WorkflowToken> getWorkflowTokens(String workflowId) {
		return new ArrayList<>(((Workflow) objects.get(workflowId)).getWorkflowTokens());
	}

	@Override
	public Collection<WorkflowToken> getChildWorkflowTokens(String workflowTokenId) {
		return new ArrayList<>(((WorkflowToken) objects.get(workflowTokenId)).getChildWorkflowTokens());
	}

	@Override
	public Collection<ScriptModuleCategory> getAllScriptModuleCategorys() {
		return all(ScriptModuleCategory.class, false);
	}

	@Override
	public Collection<ConfigurationElementCategory> getRootConfigurationElementCategorys() {
		return all(ConfigurationElementCategory.class, true);
	}

	@Override
	public Collection<PolicyTemplateCategory> getRootPolicyTemplateCategorys() {
		return all(PolicyTemplateCategory.class, true);
	}

	@Override
	public Collection<Package> getAllPackages() {
		return all(Package.class, false);
	}

	@Override
	public Collection<AuthorizationElement> getAllAuthorizationElements() {
		return all(AuthorizationElement.class, false);
	}

	@Override
	public int getChildsCountForWorkflow(Workflow workflow) {
		return ((Workflow) objects.get(workflow.getId())).getWorkflowTokens().size();
	}

	@Override
	public int getChildsCountForWorkflowCategory(WorkflowCategory category) {
		WorkflowCategory c = (WorkflowCategory) objects.get(category.getId());
		return c.getWorkflowCategorys().size() + c.getWorkflows().size();
	}

	@Override
	public int getChildsCountForWorkflowToken(WorkflowToken token) {
		return ((WorkflowToken) objects.get(token.getId())).getChildWorkflowTokens().size();
	}

	@Override
	public int getChildsCountForPolicyTemplateCategory(PolicyTemplateCategory category) {
		PolicyTemplateCategory c = (PolicyTemplateCategory) objects.get(category.getId());
		return c.getPolicyTemplateCategorys().size() + c.getPolicyTemplates().size();
	}

	@Override
	public int getChildsCountForConfigurationElementCategory(ConfigurationElementCategory category) {
		ConfigurationElementCategory c = (ConfigurationElementCategory) objects.get(category.getId());
		return c.getConfigurationElementCategorys().size() + c.getConfigurationElements().size();
	}

	@Override
	public synchronized Package createPackage(String name) throws DunesServerException {
		checkIfMethodAllowed("updatePackageOnly");
		for (Package p : all(Package.class, false)) {
			if (p.getName().equals(name)) {
				throw new DunesServerException("A package " + name + " already exists");
			}
		}
		Package p = new Package(newId("k"), name);
		objects.put(p.getId(), p);
		return p;
	}

	/** A package file is a properties file: "name=<package name>". */
	@Override
	public synchronized Package importPackage(byte[] content) throws DunesServerException {
		if (!hasEditRights()) {
			throw new DunesServerException("User " + CURRENT_USER.get() + " may not import packages");
		}
		Properties file = new Properties();
		try {
			file.load(new ByteArrayInputStream(content));
		} catch (IOException | IllegalArgumentException e) {
			throw new DunesServerException("Not a package file: " + e.getMessage());
		}
		// Every other key of the file is ignored, and a package that already has this name is
		// returned as it is, without being replaced.
		String name = file.getProperty("name", "").trim();
		if (name.isEmpty()) {
			throw new DunesServerException("Not a package file: no name");
		}
		for (Package p : all(Package.class, false)) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		Package p = new Package(newId("k"), name);
		objects.put(p.getId(), p);
		return p;
	}

	@Override
	public byte[] exportPackage(String packageId) throws DunesServerException {
		if (!(objects.get(packageId) instanceof Package)) {
			throw new DunesServerException("No package " + packageId);
		}
		Properties file = new Properties();
		// The file holds only the package's name, the one key that importPackage reads back.
		file.setProperty("name", objects.get(packageId).getName());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			file.store(out, "Package");
		} catch (IOException e) {
			throw new DunesServerException(e.getMessage());
		}
		return out.toByteArray();
	}

	@Override
	public synchronized AuthorizationElement createAuthorizationElement(String name) throws DunesServerException {
		if (!hasAdminRights()) {
			throw new DunesServerException("User " + CURRENT_USER.get() + " may not add authorizations");
		}
		AuthorizationElement a = new AuthorizationElement(newId("z"), name);
		objects.put(a.getId(), a);
		return a;
	}

	/** An id that no object has yet. */
	private String newId(String prefix) {
		int n = objects.size();
		while (objects.containsKey(prefix + n)) {
			n++;
		}
		return prefix + n;
	}

	/** The plug-ins that the data file names, started on the first inventory call. */
	private ServerInventory inventory;

	private synchronized ServerInventory inventory() throws SDKFinderException {
		if (inventory == null) {
			try {
				inventory = new ServerInventory(data);
			} catch (Exception e) {
				throw ServerInventory.failure("The plug-ins cannot start", e);
			}
		}
		return inventory;
	}

	@Override
	public ModuleInfo[] getAllModuleInfo() throws DunesServerException {
		try {
			return inventory().getAllModuleInfo();
		} catch (SDKFinderException e) {
			throw new DunesServerException(e.getMessage());
		}
	}

	@Override
	public ModuleInfo getModuleInfoForName(String moduleName) {
		try {
			return inventory().getModuleInfo(moduleName);
		} catch (SDKFinderException e) {
			// A failure to start the plug-ins is dropped here, so every module then reads as one
			// that does not exist.
			return null;
		}
	}

	@Override
	public List findRelation(String type, String id, String relation, ConvertorContext context) throws SDKFinderException {
		// The ConvertorContext is ignored: plug-in objects always come back as the inventory's
		// FinderResult or NullObject values, whatever the context asks for.
		return inventory().findRelation(type, id, relation, CURRENT_USER.get());
	}

	@Override
	public int hasChildrenInRelation(String type, String id, String relation) throws SDKFinderException {
		return inventory().hasChildrenInRelation(type, id, relation, CURRENT_USER.get());
	}

	@Override
	public Object findForId(String type, String id, ConvertorContext context) throws SDKFinderException {
		// The context is ignored here too; a type without ":" is looked up only by id among the
		// data file's own objects, whatever type it names, and an unknown id gives null, not a
		// NotFoundObject.
		return type.contains(":") ? inventory().findForId(type, id, CURRENT_USER.get()) : objects.get(id);
	}

	@Override
	public void invalidateSDKPlugin(String moduleName) throws SDKFinderException {
		inventory().invalidate(moduleName, null, null, CURRENT_USER.get());
	}

	@Override
	public void invalidateSDKObject(String type, String id) throws SDKFinderException {
		inventory().invalidate(null, type, id, CURRENT_USER.get());
	}

	/** The deleted actions' histories by id, made from "deleted.action.<id>" on first use. */
	private Map<String, VersionHistory> deletedActions;

	/**
	 * A deleted action's history keeps the deleted version "-1.0.0", whose content is the action's
	 * XML as XmlScriptModuleReader reads it.
	 */
	private synchronized Map<String, VersionHistory> deletedActions() {
		if (deletedActions == null) {
			deletedActions = new TreeMap<>();
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			for (String id : ids("deleted.action.")) {
				String[] f = fields("deleted.action." + id);
				String xml = String.format("<script-module id=\"%s\" name=\"%s\" version=\"1.0.0\" module=\"%s\"/>",
						xml(id), xml(f[0]), xml(objects.get(f[1]).getName()));
				VersionHistory history = new VersionHistory(id);
				try {
					history.setDeletionDate(date.parse(f[2]));
				} catch (ParseException e) {
					throw new IllegalStateException("Bad date of deleted action " + id + ": " + f[2]);
				}
				history.addItem(new VersionHistoryItem("-1.0.0", xml));
				deletedActions.put(id, history);
			}
		}
		return deletedActions;
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	@Override
	public synchronized Collection<VersionHistory> findDeletedVersionHistoriesByType(String type) {
		// Only deleted actions are kept, so any other type always gets an empty list.
		return "ScriptModule".equals(type) ? new ArrayList<>(deletedActions().values()) : new ArrayList<>();
	}

	/** The action comes back in the module that its XML names (made anew if it is gone). */
	@Override
	public synchronized ScriptModule restoreScriptModuleFromVersionHistory(String dunesObjectId) throws DunesServerException {
		if (!hasEditRights()) {
			throw new DunesServerException("User " + CURRENT_USER.get() + " may not restore actions");
		}
		VersionHistory history = deletedActions().get(dunesObjectId);
		if (history == null) {
			throw new DunesServerException("No deleted action " + dunesObjectId);
		}
		XmlScriptModuleReader reader = new XmlScriptModuleReader();
		ScriptModule read;
		try {
			read = (ScriptModule) reader.readFromXml(history.getItemContent(history.findVersion("-1.0.0")));
		} catch (Exception e) {
			throw new DunesServerException("Unreadable action " + dunesObjectId + ": " + e.getMessage());
		}
		ScriptModuleCategory module = null;
		for (ScriptModuleCategory c : all(ScriptModuleCategory.class, false)) {
			if (c.getName().equals(reader.getScriptModuleCategoryName())) {
				module = c;
			}
		}
		if (module == null) {
			module = new ScriptModuleCategory(newId("ac"), reader.getScriptModuleCategoryName());
			objects.put(module.getId(), module);
		}
		ScriptModule action = new ScriptModule(read.getId(), read.getName(), module);
		action.setVersion(read.getVersion());
		objects.put(action.getId(), action);
		// The action leaves the deleted list only in memory, for the life of this object; the data
		// file is never written back.
		deletedActions.remove(dunesObjectId);
		return action;
	}

	/**
	 * Each workflow's definition from its inputs ("input.<workflow id>=[*]<name>:<type>[:<default>]|..",
	 * asked for on one step, "*" for a mandatory one) and each run's inputs ("runinput.<run id>=<name>=<value>|..").
	 */
	private void loadWorkflowContents() {
		for (Workflow workflow : all(Workflow.class, false)) {
			PresentationElement step = new PresentationElement(null);
			for (String input : data.getProperty("input." + workflow.getId(), "").split("\\|")) {
				boolean mandatory = input.startsWith("*");
				String[] f = input.substring(mandatory ? 1 : 0).split(":", 3);
				if (f.length > 2 && !f[1].matches("string|number|boolean|Date")) {
					f = new String[] { f[0], f[1] + ":" + f[2] }; // an inventory type ("AD:User") has no default
				}
				if (f.length > 1) {
					Attribute parameter = new Attribute(f[0], f[1], null);
					workflow.getParameters().add(parameter);
					PresentationParameter p = new PresentationParameter(parameter);
					if (mandatory) {
						p.addTypeQualifierValue(TypeQualifierValue.createStaticTypeQualifierValue("mandatory", "boolean", "true"));
					}
					if (f.length > 2) {
						TypeQualifierValue value = new TQDefaultValue().createDefaultValue();
						value.setType(f[1]);
						value.setContentValue(f[2]);
						p.addTypeQualifierValue(value);
					}
					step.getParameters().add(p);
				}
			}
			workflow.getPresentation().addElement(step);
			workflow.setWorkflowContent(new WorkflowContent(workflow.getId(),
					new XmlWorkflowContentWriter().getXmlContentFromWorkflow(workflow)));
		}
		for (String id : ids("runinput.")) {
			WorkflowToken token = (WorkflowToken) objects.get(id);
			for (String input : fields("runinput." + id)) {
				String[] f = input.split("=", 2);
				token.getInputParameters().add(new WorkflowTokenAttribute(f[0], typeOf(token.getWorkflowId(), f[0]), f[1]));
			}
		}
	}

	/** The type of a workflow's input; null when it has no such input. */
	private String typeOf(String workflowId, String input) {
		for (Attribute a : ((Workflow) objects.get(workflowId)).getParameters()) {
			if (a.getName().equals(input)) {
				return a.getType();
			}
		}
		return null;
	}

	private void checkEditRights(String what) throws DunesServerException {
		if (!hasEditRights()) {
			throw new DunesServerException("User " + CURRENT_USER.get() + " may not " + what);
		}
	}

	private <T> T find(Class<T> type, String id) throws DunesServerException {
		if (!type.isInstance(objects.get(id))) {
			throw new DunesServerException("No " + type.getSimpleName() + " " + id);
		}
		return type.cast(objects.get(id));
	}

	/** Records a completed run (the stand-in has no engine to run a workflow's items). */
	@Override
	public synchronized WorkflowToken executeWorkflow(Workflow workflow, Collection<WorkflowTokenAttribute> attributes,
			IUserToken user) throws DunesServerException {
		checkIfMethodAllowed("executeWorkflow");
		if (user != null && !user.getUsername().equals(CURRENT_USER.get())
				&& !checkPassword(user.getUsername(), new String(user.getPassword()))) {
			throw new DunesServerException("Invalid user name or password for " + user.getUsername());
		}
		Workflow w = find(Workflow.class, workflow.getId());
		WorkflowToken token = new WorkflowToken(newId("t"), w, new java.util.Date(), "completed");
		// Only each input's name is checked against the workflow's inputs; its type and value are
		// stored as given, and the run is marked "completed" at once.
		for (WorkflowTokenAttribute a : attributes) {
			if (typeOf(w.getId(), a.name) == null) {
				throw new DunesServerException("Workflow " + w.getName() + " has no input " + a.name);
			}
			token.getInputParameters().add(a);
		}
		objects.put(token.getId(), token);
		return token;
	}

	@Override
	public synchronized Workflow insertNewWorkflow(Workflow workflow, WorkflowContent content, VersionHistory history)
			throws DunesServerException {
		checkEditRights("add workflows");
		WorkflowCategory category = find(WorkflowCategory.class, workflow.getWorkflowCategory().getId());
		for (Workflow w : category.getWorkflows()) {
			if (w.getName().equals(workflow.getName())) {
				throw new DunesServerException("A workflow " + w.getName() + " is already in " + category.getPath());
			}
		}
		Workflow w = new Workflow(newId("w"), workflow.getName(), category);
		w.setObjectName(workflow.getObjectName());
		w.setVersion(workflow.getVersion());
		w.setVersionHistory(history);
		w.setWorkflowContent(new WorkflowContent(w.getId(), content.getXmlContent()));
		w.loadContent();
		objects.put(w.getId(), w);
		return w;
	}

	@Override
	public synchronized void saveWorkflowContent(String workflowId, String xmlContent) throws DunesServerException {
		checkEditRights("change workflows");
		Workflow w = find(Workflow.class, workflowId);
		w.setXmlContent(xmlContent);
		w.loadContent();
	}

	@Override
	public synchronized void deleteWorkflow(String workflowId) throws DunesServerException {
		checkEditRights("delete workflows");
		Workflow w = find(Workflow.class, workflowId);
		for (WorkflowToken token : w.getWorkflowTokens()) {
			deleteWorkflowToken(token.getId());
		}
		w.getWorkflowCategory().getWorkflows().remove(w);
		objects.remove(workflowId);
	}

	@Override
	public synchronized void deleteWorkflowToken(String workflowTokenId) throws DunesServerException {
		checkEditRights("delete runs");
		WorkflowToken token = find(WorkflowToken.class, workflowTokenId);
		((Workflow) objects.get(token.getWorkflowId())).getWorkflowTokens().remove(token);
		for (WorkflowToken t : all(WorkflowToken.class, false)) {
			t.getChildWorkflowTokens().remove(token);
		}
		objects.remove(workflowTokenId);
	}

	@Override
	public Collection<Workflow> findWorkflowsByName(String text) {
		List<Workflow> found = new ArrayList<>();
		for (Workflow w : all(Workflow.class, false)) {
			if (w.getName().toLowerCase().contains(text == null ? "" : text.toLowerCase())) {
				found.add(w);
			}
		}
		return found;
	}

	/** The stand-in holds no localization resources: a workflow has none to copy. */
	@Override
	public synchronized ResourceElementCategory copyLocalizationResources(String fromWorkflowId, String toWorkflowId)
			throws DunesServerException {
		checkEditRights("add resources");
		// Both ids are ignored and nothing is looked up, so even an unknown workflow id gives null
		// once the edit-rights check passes.
		return null;
	}
}
