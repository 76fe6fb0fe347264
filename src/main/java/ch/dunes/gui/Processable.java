/*
 * Callback whose result, or thrown exception, the progress dialog hands back to its caller.
 */
package ch.dunes.gui;

/**
 * A piece of work that runs while a progress dialog is shown.
 */
public interface Processable {

	Object execute() throws Exception;
}
