/*
 * Extends PresentationWizard with one common step holding a name, a category and an optional
 * copy-history flag, keyed by fixed parameter names. showDialog sets the texts, builds the
 * presentation, moves the common step to its index and fills still-missing values from
 * presentation defaults before showing the modal dialog. canFinish rejects a blank name, then lets
 * afterFinish decide through isObjectNameCorrect.
 */
package ch.dunes.gui.presentation.input;

import ch.dunes.model.Attribute;
import ch.dunes.model.IParameter;
import ch.dunes.model.client.VSOFactoryClient;
import ch.dunes.model.presentation.ParameterPresentation;
import ch.dunes.model.presentation.PresentationElement;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.workflow.WorkflowCategory;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the name and category of a copy of an object and, when offered, whether its version
 * history is copied. Subclasses name the category type and the texts, may add steps before the
 * common one, and check the name once the user finishes ({@link #afterFinish()}).
 */
public abstract class DuplicateObjectWizard extends PresentationWizard {

	private static final long serialVersionUID = 1L;
	/**
	 * These names key the base wizard's values, labels and fields, so the getters, setters and
	 * presentation must all use the same ones.
	 */
	private static final String OBJECT_NAME = "objectName";
	private static final String CATEGORY = "category";
	private static final String COPY_HISTORY = "copyHistory";

	/** Whether the name given is accepted; set by {@link #afterFinish()}. */
	protected boolean isObjectNameCorrect;
	/**
	 * Used only by getChoices; while it is null, the category gets a text field.
	 */
	private VSOFactoryClient factory;

	public DuplicateObjectWizard(Frame parent) {
		super(parent);
	}

	protected abstract String getCategoryType();

	protected String getDialogTitle() {
		return getDuplicationStepTitle();
	}

	protected abstract String getDuplicationStepInfo();

	protected abstract String getDuplicationStepTitle();

	protected abstract String getNewObjectCategoryLabel();

	protected abstract String getNewObjectLabel();

	/** Checks the name given; accepts it unless overridden. */
	protected void afterFinish() {
		isObjectNameCorrect = true;
	}

	/** The qualifiers of the name field; none here. */
	protected void setObjectNameQualifiers(PresentationParameter parameter) {
	}

	public boolean getCopyHistory() {
		// A missing value, or anything other than Boolean.TRUE, reads as false.
		return Boolean.TRUE.equals(getValue(COPY_HISTORY));
	}

	/** Where the step with the name, category and history option stands among the steps. */
	protected int getCommonParametersStepIndex() {
		// showDialog clamps this index to the number of other steps, so a large index puts the
		// common step last.
		return 0;
	}

	protected boolean hasCopyHistoryOption() {
		return true;
	}

	/** Adds the step with the name, category and history option (their parameters are the wizard's own). */
	protected void initPresentationAndParameters(List<IParameter> parameters, ParameterPresentation presentation) {
		// showDialog takes the first element added here as the common step, so an override that
		// adds steps must let this run first.
		PresentationElement step = new PresentationElement(getDuplicationStepTitle());
		PresentationParameter name = new PresentationParameter(new Attribute(OBJECT_NAME, "string", null));
		setObjectNameQualifiers(name);
		step.getParameters().add(name);
		step.getParameters().add(new PresentationParameter(new Attribute(CATEGORY, getCategoryType(), null)));
		if (hasCopyHistoryOption()) {
			step.getParameters().add(new PresentationParameter(new Attribute(COPY_HISTORY, "boolean", null)));
		}
		presentation.addElement(step);
	}

	public Object getCategory() {
		return getValue(CATEGORY);
	}

	public String getObjectName() {
		return (String) getValue(OBJECT_NAME);
	}

	public void setFactory(VSOFactoryClient factory) {
		this.factory = factory;
	}

	public void setDefaultObjectName(String name) {
		setInitialValue(OBJECT_NAME, name);
	}

	public void setDefaultCategory(Object category) {
		setInitialValue(CATEGORY, category);
	}

	public void setDefaultCopyHistory(boolean copyHistory) {
		setInitialValue(COPY_HISTORY, copyHistory);
	}

	/** The categories of the server, top down, for a workflow category. */
	@Override
	protected List<?> getChoices(String type) {
		// Other types, and any type while no factory is set, get null and so a text field.
		if (!"WorkflowCategory".equals(type) || factory == null) {
			return null;
		}
		// The copy keeps the server's root list unchanged by the inserts below.
		List<WorkflowCategory> all = new ArrayList<WorkflowCategory>(factory.getServerObject().getRootWorkflowCategorys());
		// Inserting each category's children right after it gives a depth-first order: roots [R1,
		// R2], with R1 holding C1, become [R1, C1, R2], and C1's children are inserted when the
		// loop reaches C1.
		for (int i = 0; i < all.size(); i++) {
			all.addAll(i + 1, all.get(i).getWorkflowCategorys());
		}
		return all;
	}

	@Override
	public void showDialog() {
		setTitle(getDialogTitle());
		setInfo(getDuplicationStepInfo());
		setLabel(OBJECT_NAME, getNewObjectLabel());
		setLabel(CATEGORY, getNewObjectCategoryLabel());
		setLabel(COPY_HISTORY, text("COPY_HISTORY"));
		ParameterPresentation wizardPresentation = new ParameterPresentation();
		initPresentationAndParameters(new ArrayList<IParameter>(), wizardPresentation);
		List<PresentationElement> steps = wizardPresentation.getElements();
		// Example: the common step plus subclass steps S1 and S2, with index 1, gives [S1, common,
		// S2].
		PresentationElement common = steps.remove(0);
		steps.add(Math.min(getCommonParametersStepIndex(), steps.size()), common);
		setPresentation(wizardPresentation);
		for (PresentationElement step : steps) {
			for (PresentationParameter parameter : step.getParameters()) {
				// Only values not set earlier, for example by setDefaultObjectName, take the
				// presentation's default.
				if (getValue(parameter.getParameterName()) == null) {
					setInitialValue(parameter.getParameterName(), getDefaultValue(parameter));
				}
			}
		}
		super.showDialog();
	}

	/** A name is needed; then the subclass checks it. */
	@Override
	protected boolean canFinish() {
		// trim makes a name made only of spaces count as missing.
		if (getObjectName() == null || getObjectName().trim().isEmpty()) {
			showError(text("MANDATORY_VALUE", getNewObjectLabel()));
			return false;
		}
		afterFinish();
		return isObjectNameCorrect;
	}
}
