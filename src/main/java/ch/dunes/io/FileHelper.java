/*
 * Static path helper that joins through java.io.File, so the platform's separator is used.
 */
package ch.dunes.io;

import java.io.File;

public class FileHelper {

	/**
	 * Joins a folder and a path below it with one separator.
	 */
	public static String appendToPath(String folder, String path) {
		return new File(folder, path).getPath();
	}
}
