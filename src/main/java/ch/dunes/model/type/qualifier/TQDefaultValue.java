/*
 * Fixes the qualifier name to NAME, which the workflow reader compares against when it decides to
 * create this subclass.
 */
package ch.dunes.model.type.qualifier;

import ch.dunes.model.type.TypeQualifier;

/**
 * The qualifier that gives a parameter its default value.
 */
public class TQDefaultValue extends TypeQualifier {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "defaultValue";

	public TQDefaultValue() {
		super(NAME);
	}
}
