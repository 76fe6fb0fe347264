package ch.dunes.model;

import java.io.Serializable;

/**
 * A named, typed parameter with an optional value: a workflow's input, or a starter object handed
 * to a run.
 */
public class Attribute implements IParameter, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String type;
	private Object value;

	public Attribute(String name, String type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
