/*
 * Receives status texts to show while the client is being prepared.
 */
package ch.dunes.vso.app;

public interface ProgressListener {

	void updateStatus(String message);
}
