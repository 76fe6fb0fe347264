/*
 * Callback through which running work reports how far it has got and what to show.
 */
package ch.dunes.gui.application;

public interface WaitingToken {

	/**
	 * Progress from 0 to 1 and the text to show with it.
	 */
	void setProgress(double progress, String message);
}
