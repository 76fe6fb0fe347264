/*
 * Single-method interface for model objects that are looked up by id.
 */
package ch.dunes.model;

/**
 * An object of the server's model, known by its id.
 */
public interface IModelObject {

	String getId();
}
