/*
 * Holds one process-wide cached pool that creates threads named "Client worker" on demand and
 * reuses idle ones.
 */
package ch.dunes.vso.app.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The client's shared pool for work that must not run on the event thread.
 */
public final class Threads {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "Client worker");
		// Daemon threads do not keep the JVM running when the client exits.
		thread.setDaemon(true);
		return thread;
	});

	private Threads() {
	}

	public static ExecutorService get() {
		return EXECUTOR;
	}
}
