/*
 * Compares with equals; two nulls are equal, and exactly one null is unequal.
 */
package ch.dunes.util;

/**
 * Null-safe equality of two values.
 */
public class ObjectCompare {

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
