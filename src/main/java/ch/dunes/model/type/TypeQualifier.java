/*
 * Names a kind of qualifier and creates values bound to it. The name is fixed at construction.
 */
package ch.dunes.model.type;

import java.io.Serializable;

/**
 * A kind of qualifier that a presentation puts on a parameter ("mandatory", "defaultValue"...).
 */
public class TypeQualifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public TypeQualifier(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** A new, empty value of this qualifier. */
	public TypeQualifierValue createDefaultValue() {
		// The new value has no type and neither a text nor an object, so both of its getters give
		// null.
		return new TypeQualifierValue(this);
	}
}
