/*
 * Runs each rule of a fresh rule list on one workflow and keeps the messages for counting.
 * validate must be called before getErrorCount means anything.
 */
package ch.dunes.gui.workflow.validate;

import ch.dunes.model.workflow.Workflow;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a workflow against the rules of a factory and counts the faults.
 */
public class WorkflowValidator {

	private final Workflow workflow;
	private final StandardValidationRuleFactory factory;
	private final List<String> errors = new ArrayList<String>();

	public WorkflowValidator(Workflow workflow, StandardValidationRuleFactory factory) {
		this.workflow = workflow;
		this.factory = factory;
	}

	/** Checks again, the presentation too when asked. */
	public void validate(boolean withPresentation) {
		// The list is cleared first, so repeated checks do not add up.
		errors.clear();
		for (StandardValidationRuleFactory.ValidationRule rule : factory.createRules(withPresentation)) {
			rule.check(workflow, errors);
		}
	}

	/**
	 * Returns 0 before the first validate.
	 */
	public int getErrorCount() {
		return errors.size();
	}
}
