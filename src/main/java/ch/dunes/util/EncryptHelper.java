/*
 * Turns a Base64 text back into the UTF-8 string it encodes. Text that is not valid Base64 makes
 * the decoder throw IllegalArgumentException.
 */
package ch.dunes.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reads passwords kept in old configuration files, which store them Base64 encoded (UTF-8).
 */
public class EncryptHelper {

	public static String decrypt(String encrypted) {
		return new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8);
	}
}
