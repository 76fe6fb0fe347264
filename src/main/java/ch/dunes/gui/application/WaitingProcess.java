/*
 * Interface for work that reports progress through a token and returns a result, or fails with any
 * exception.
 */
package ch.dunes.gui.application;

/**
 * Work run behind a WaitingDialog; it reports its progress through the token.
 */
public interface WaitingProcess {

	Object execute(WaitingToken token) throws Exception;
}
