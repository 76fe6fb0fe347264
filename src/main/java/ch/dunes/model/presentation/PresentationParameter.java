/*
 * Links a parameter to the qualifier values chosen for it. The name is taken once when the object
 * is built and never changes, while setParameter can swap the parameter object. This lets lookups
 * by name keep working after a parameter is replaced.
 */
package ch.dunes.model.presentation;

import ch.dunes.model.IParameter;
import ch.dunes.model.type.TypeQualifierValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * How one parameter is asked for: the parameter and its qualifiers (mandatory, default value...).
 */
public class PresentationParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String parameterName;
	private IParameter parameter;
	private final List<TypeQualifierValue> typeQualifierValues = new ArrayList<TypeQualifierValue>();

	public PresentationParameter(IParameter parameter) {
		// A null parameter throws NullPointerException here.
		this.parameterName = parameter.getName();
		this.parameter = parameter;
	}

	public String getParameterName() {
		return parameterName;
	}

	public IParameter getParameter() {
		return parameter;
	}

	public void setParameter(IParameter parameter) {
		this.parameter = parameter;
	}

	public void addTypeQualifierValue(TypeQualifierValue value) {
		typeQualifierValues.add(value);
	}

	public void removeTypeQualifierValue(TypeQualifierValue value) {
		typeQualifierValues.remove(value);
	}

	public Collection<TypeQualifierValue> getTypeQualifierValues() {
		return typeQualifierValues;
	}

	/** The value of the qualifier of that name, null when it is not set. */
	public TypeQualifierValue getTypeQualifierValue(String qualifierName) {
		for (TypeQualifierValue value : typeQualifierValues) {
			// If qualifier names repeat, the first match wins.
			if (value.getTypeQualifier().getName().equals(qualifierName)) {
				return value;
			}
		}
		return null;
	}

	PresentationParameter copy() {
		PresentationParameter copy = new PresentationParameter(parameter);
		// The copy gets its own list but shares the same parameter and the same qualifier value
		// objects, so a change to one of those objects shows in both.
		copy.typeQualifierValues.addAll(typeQualifierValues);
		return copy;
	}
}
