/*
 * Builds the rule list afresh on each call. Each rule is a lambda that appends its messages to a
 * shared list and does not stop at the first fault.
 */
package ch.dunes.gui.workflow.validate;

import ch.dunes.model.Attribute;
import ch.dunes.model.presentation.PresentationParameter;
import ch.dunes.model.workflow.Workflow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The rules that the workflow's own model can check: each input has a name and a type and no two
 * inputs share a name; the presentation asks only for inputs the workflow has.
 */
public class StandardValidationRuleFactory {

	/** One rule: adds a text per fault it finds. */
	public interface ValidationRule {
		void check(Workflow workflow, List<String> errors);
	}

	/** The rules on the inputs and, when asked, those on the presentation. */
	public List<ValidationRule> createRules(boolean withPresentation) {
		List<ValidationRule> rules = new ArrayList<ValidationRule>();
		rules.add((workflow, errors) -> {
			Set<String> names = new HashSet<String>();
			for (Attribute input : workflow.getParameters()) {
				// A nameless input is not added to the set, so two nameless inputs give two "no
				// name" messages rather than a duplicate message.
				if (input.getName() == null || input.getName().trim().isEmpty()) {
					errors.add("An input has no name");
				} else if (!names.add(input.getName())) {
					errors.add("Two inputs are named " + input.getName());
				}
				// The type is checked apart from the name, so one input can add two messages.
				if (input.getType() == null || input.getType().trim().isEmpty()) {
					errors.add("Input " + input.getName() + " has no type");
				}
			}
		});
		if (withPresentation) {
			rules.add((workflow, errors) -> {
				for (Iterator<PresentationParameter> i = workflow.getPresentation().getAllPresentationParameter(); i.hasNext();) {
					PresentationParameter p = i.next();
					// The parameter behind each presentation entry must be among the workflow's
					// inputs, as List.contains finds it.
					if (!workflow.getParameters().contains(p.getParameter())) {
						errors.add("The presentation asks for " + p.getParameterName() + ", which is no input");
					}
				}
			});
		}
		return rules;
	}
}
