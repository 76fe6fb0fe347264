/*
 * An ordered list of steps, each holding presentation parameters. getAllPresentationParameter
 * flattens them into a new list in step order. synchronizeWithParameterList searches that list by
 * name to update, add or drop entries so they match a workflow's current parameters. clone builds
 * new steps and new parameter entries, so the copy's lists can change without affecting this one.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.IParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * How the inputs of a workflow (or the fields of a wizard) are asked for: steps of parameters.
 */
public class ParameterPresentation implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private List<PresentationElement> elements = new ArrayList<PresentationElement>();

	public List<PresentationElement> getElements() {
		return elements;
	}

	public void addElement(PresentationElement element) {
		elements.add(element);
	}

	public Iterator<PresentationParameter> getAllPresentationParameter() {
		List<PresentationParameter> all = new ArrayList<PresentationParameter>();
		for (PresentationElement element : elements) {
			all.addAll(element.getParameters());
		}
		return all.iterator();
	}

	/**
	 * Each parameter of the list gets its presentation parameter (a new one goes to the last step),
	 * and presentation parameters of parameters not in the list are dropped.
	 */
	public void synchronizeWithParameterList(List<IParameter> parameters) {
		List<String> names = new ArrayList<String>();
		for (IParameter parameter : parameters) {
			names.add(parameter.getName());
			PresentationParameter found = null;
			for (Iterator<PresentationParameter> i = getAllPresentationParameter(); i.hasNext();) {
				PresentationParameter p = i.next();
				// There is no break, so if several entries share a name, the last one in step
				// order is updated.
				if (p.getParameterName().equals(parameter.getName())) {
					found = p;
				}
			}
			if (found != null) {
				found.setParameter(parameter);
			} else {
				// If there are no steps yet, an untitled step is created to hold the new
				// parameter.
				if (elements.isEmpty()) {
					elements.add(new PresentationElement(null));
				}
				elements.get(elements.size() - 1).getParameters().add(new PresentationParameter(parameter));
			}
		}
		for (PresentationElement element : elements) {
			// Names are checked against the full list passed in, so entries for names no longer
			// present are removed. A step left with no parameters stays in place.
			element.getParameters().removeIf(p -> !names.contains(p.getParameterName()));
		}
	}

	/** A copy whose steps and parameters can be changed without changing this one. */
	@Override
	public Object clone() {
		ParameterPresentation copy = new ParameterPresentation();
		for (PresentationElement element : elements) {
			PresentationElement e = new PresentationElement(element.getTitle());
			for (PresentationParameter p : element.getParameters()) {
				e.getParameters().add(p.copy());
			}
			copy.addElement(e);
		}
		return copy;
	}
}
