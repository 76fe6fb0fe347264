/*
 * Single-method interface that gives the version of a packageable object.
 */
package ch.dunes.model;

/**
 * A model object that a package can hold; it carries a version.
 */
public interface IPackageable {

	String getVersion();
}
