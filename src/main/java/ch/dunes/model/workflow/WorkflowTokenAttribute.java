/*
 * Holds one start value of a run as text, together with its parameter's name and type.
 */
package ch.dunes.model.workflow;

import java.io.Serializable;

/**
 * An input value of a run: its parameter's name and type and the value as text.
 */
public class WorkflowTokenAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Unlike type and value, the name is a public field with no getter and can still be changed
	 * after construction.
	 */
	public String name;
	private final String type;
	private final String stringValue;

	public WorkflowTokenAttribute(String name, String type, String stringValue) {
		this.name = name;
		this.type = type;
		this.stringValue = stringValue;
	}

	public String getType() {
		return type;
	}

	public String getStringValue() {
		return stringValue;
	}
}
