/*
 * Read-only interface with just a name and a type, and no value.
 */
package ch.dunes.model;

/**
 * A named, typed value of a workflow or an action (an input, an output, an attribute).
 */
public interface IParameter {

	String getName();

	/** The type name, such as "string", "number", "boolean" or a model type. */
	String getType();
}
