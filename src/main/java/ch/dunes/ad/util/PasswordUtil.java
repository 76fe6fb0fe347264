/*
 * Holds one static helper that encodes a password into the byte form written to an account's
 * unicodePwd.
 */
package ch.dunes.ad.util;

import java.nio.charset.StandardCharsets;

public class PasswordUtil {

	/**
	 * The unicodePwd value Active Directory expects: the password in double quotes, UTF-16LE encoded.
	 */
	public static byte[] createUnicodePassword(String password) {
		return ("\"" + password + "\"").getBytes(StandardCharsets.UTF_16LE);
	}
}
