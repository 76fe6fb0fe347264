/*
 * Gives catch blocks one call that records an exception, with its stack trace, at debug level
 * instead of leaving it unseen.
 */
package ch.dunes.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks an exception that is caught on purpose and not acted upon; it is only logged at debug level.
 */
public final class IgnoredException {

	private static final Logger log = LoggerFactory.getLogger(IgnoredException.class);

	private IgnoredException() {
	}

	public static void ignore(Throwable throwable) {
		log.debug("Ignored exception", throwable);
	}
}
