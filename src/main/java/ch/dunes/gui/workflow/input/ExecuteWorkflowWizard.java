/*
 * Builds the input dialog of a run from the workflow's presentation and fills each field before
 * showing it. The caller sets the parameters, initial values, starter attributes and factory
 * first, because showDialog reads them all. With a user change, showDialog also adds a run-as
 * group. After the dialog closes, getWorkflowTokenAttributes turns the values back into text and
 * getUserToken gives the credentials. Object-typed fields get a chooser on the factory's server
 * through getChooser.
 */
package ch.dunes.gui.workflow.input;

import ch.dunes.gui.presentation.input.PresentationWizard;
import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.ServerDunesObject;
import ch.dunes.model.client.IVSOFactoryClient;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.type.TypeConverter;
import ch.dunes.model.workflow.WorkflowTokenAttribute;
import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.tree.PolicyTemplateTreeChooserDialog;
import ch.dunes.vso.tree.SDKTreeChooserDialog;
import ch.dunes.vso.tree.ScriptModuleTreeChooserDialog;
import ch.dunes.vso.tree.WorkflowTreeChooserDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.swing.JFrame;

/**
 * Asks for the inputs of a workflow before it runs, as its presentation lays them out. A field
 * shows first the value of a starter object, else the initial value (a former run's) or the
 * presentation's default value, whichever comes first ({@code overrideDefaults}: the initial
 * value). With a user change it also asks for the user name and password to run as.
 */
public class ExecuteWorkflowWizard extends PresentationWizard {

	private static final long serialVersionUID = 1L;
	/**
	 * Keys under which the run-as fields are stored and read back by getUserToken.
	 */
	private static final String USER = "user";
	private static final String PASSWORD = "password";

	private final boolean changeUser;
	private final boolean overrideDefaults;
	/**
	 * Never null, because setInitialParameters swaps null for an empty list, so the loops over it
	 * need no check.
	 */
	private Collection<? extends IParameter> parameters = new ArrayList<IParameter>();
	/**
	 * These may be null; showDialog treats null as empty.
	 */
	private Collection<WorkflowTokenAttribute> initialValues;
	private Collection<Attribute> attributes;
	private IVSOFactoryClient factory;

	/**
	 * @param schedule whether the run is to be scheduled (no scheduler in this program: false)
	 */
	public ExecuteWorkflowWizard(JFrame owner, boolean changeUser, boolean schedule, boolean overrideDefaults) {
		super(owner);
		this.changeUser = changeUser;
		this.overrideDefaults = overrideDefaults;
	}

	public void setInitialParameters(Collection<? extends IParameter> parameters) {
		this.parameters = parameters == null ? new ArrayList<IParameter>() : parameters;
	}

	public void setItemName(String name) {
		setTitle(text("START_WORKFLOW_TITLE", name));
	}

	public void setInitialValues(Collection<WorkflowTokenAttribute> initialValues) {
		this.initialValues = initialValues;
	}

	public void setAttributes(Collection<Attribute> attributes) {
		this.attributes = attributes;
	}

	public void setFactory(IVSOFactoryClient factory) {
		this.factory = factory;
	}

	@Override
	public void showDialog() {
		// Works on a clone of the set presentation, or on a new empty one when none is set, and
		// hands the result to setPresentation below.
		ParameterPresentation shown = presentation == null ? new ParameterPresentation()
				: (ParameterPresentation) presentation.clone();
		shown.synchronizeWithParameterList(new ArrayList<IParameter>(parameters));
		for (Iterator<PresentationParameter> i = shown.getAllPresentationParameter(); i.hasNext();) {
			PresentationParameter parameter = i.next();
			String name = parameter.getParameterName();
			Object initial = null;
			// The loop does not stop at a match, so when two initial values share a name the last
			// one wins.
			for (WorkflowTokenAttribute a : initialValues == null ? new ArrayList<WorkflowTokenAttribute>() : initialValues) {
				if (a.name.equals(name)) {
					// Initial values are text and are turned into the parameter's type; objects
					// are looked up through the factory.
					initial = TypeConverter.getSharedConverter().toObject(parameter.getParameter().getType(), a.getStringValue(), factory);
				}
			}
			Object defaultValue = getDefaultValue(parameter);
			if (defaultValue instanceof String) { // an object's id once a run's inputs are saved as defaults
				// A String default is converted with the parameter's type, like an initial value;
				// other defaults are used as they are.
				defaultValue = TypeConverter.getSharedConverter().toObject(parameter.getParameter().getType(), (String) defaultValue, factory);
			}
			// Example: initial 5 and default 3 give 5 with overrideDefaults and 3 without; when
			// one of them is null, the other is taken either way.
			Object value = overrideDefaults ? first(initial, defaultValue) : first(defaultValue, initial);
			// A starter attribute of the same name beats both, and it is applied even when its
			// value is null; here too the last match wins.
			for (Attribute a : attributes == null ? new ArrayList<Attribute>() : attributes) {
				if (a.getName().equals(name)) {
					value = a.getValue();
				}
			}
			setInitialValue(name, value);
		}
		// The run-as group is added after the inputs were filled, so its fields start with no
		// value except the user name below.
		if (changeUser) {
			PresentationElement user = new PresentationElement(text("RUN_AS"));
			user.getParameters().add(new PresentationParameter(new Attribute(USER, "string", null)));
			user.getParameters().add(new PresentationParameter(new Attribute(PASSWORD, "SecureString", null)));
			shown.addElement(user);
			// Without a factory the user field starts empty.
			setInitialValue(USER, factory == null ? null : factory.getToken().getUsername());
		}
		setPresentation(shown);
		super.showDialog();
	}

	/** An object type is chosen with its chooser on the wizard's server. */
	@Override
	protected Supplier<Object> getChooser(String type) {
		// There is no chooser (null) without a factory or for a type that is not an object type.
		if (factory == null || !TypeConverter.isObjectType(type)) {
			return null;
		}
		String[] types = { type };
		// The dialog is made only when the supplier is called, and each call gets its own thread
		// pool for loading the tree, shut down after showAndSelect returns.
		return () -> {
			ExecutorService loader = Executors.newCachedThreadPool();
			ServerDunesObject server = factory.getServerObject();
			// A type with a colon is a plug-in type (module:type). Workflow and PolicyTemplate
			// have their own choosers, and every other object type falls to the script module
			// chooser.
			Object chosen = type.contains(":")
					? SDKTreeChooserDialog.createChooser(this, server, null, types, false, false, loader).showAndSelect()
					: "Workflow".equals(type) ? WorkflowTreeChooserDialog.createChooser(this, server, types, loader).showAndSelect()
					: "PolicyTemplate".equals(type) ? PolicyTemplateTreeChooserDialog.createChooser(this, server, types, loader).showAndSelect()
					: ScriptModuleTreeChooserDialog.createChooser(this, server, types, loader).showAndSelect();
			loader.shutdown();
			return chosen;
		};
	}

	private static Object first(Object a, Object b) {
		return a != null ? a : b;
	}

	/** The user to run as (with a user change). */
	public IUserToken getUserToken() {
		// An empty password field gives an empty char array rather than null.
		String password = (String) getValue(PASSWORD);
		return new UserToken((String) getValue(USER), password == null ? new char[0] : password.toCharArray());
	}

	/** The inputs given, as text (an object as its id), leaving out those left empty. */
	public Collection<WorkflowTokenAttribute> getWorkflowTokenAttributes() {
		List<WorkflowTokenAttribute> result = new ArrayList<WorkflowTokenAttribute>();
		// Only the set parameters are read back, so the run-as fields never appear among the
		// attributes.
		for (IParameter parameter : parameters) {
			Object value = getValue(parameter.getName());
			if (value != null) {
				result.add(new WorkflowTokenAttribute(parameter.getName(), parameter.getType(),
						TypeConverter.getSharedConverter().toString(parameter.getType(), value)));
			}
		}
		return result;
	}
}
