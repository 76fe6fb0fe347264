/*
 * One titled step. Its parameter list is live, and ParameterPresentation adds to it and removes
 * from it directly.
 */
package ch.dunes.model.presentation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A step of a presentation: a title and the parameters asked for on it.
 */
public class PresentationElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The title is null for the step that synchronizeWithParameterList creates.
	 */
	private final String title;
	private final List<PresentationParameter> parameters = new ArrayList<PresentationParameter>();

	public PresentationElement(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public List<PresentationParameter> getParameters() {
		return parameters;
	}
}
