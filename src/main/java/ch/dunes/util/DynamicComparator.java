/*
 * For each comparison, calls the named method on both objects through reflection and orders the
 * results.
 */
package ch.dunes.util;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Compares objects by the value of a public no-argument method named like "getName()". Nulls sort
 * first; values that are not Comparable compare by their text.
 */
public class DynamicComparator implements Comparator<Object> {

	private final String methodName;

	public DynamicComparator(String method) {
		// A trailing "()" is dropped, so "getName()" and "getName" look up the same method.
		this.methodName = method.endsWith("()") ? method.substring(0, method.length() - 2) : method;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(Object a, Object b) {
		Object va = valueOf(a);
		Object vb = valueOf(b);
		if (va == null || vb == null) {
			// A null object or a null result counts as smallest, and two nulls compare as equal.
			return va == null ? (vb == null ? 0 : -1) : 1;
		}
		// vb must be an instance of va's class. An Integer 10 against a Long 9 falls back to text,
		// where "10" sorts before "9".
		if (va instanceof Comparable && va.getClass().isInstance(vb)) {
			return ((Comparable) va).compareTo(vb);
		}
		return va.toString().compareTo(vb.toString());
	}

	private Object valueOf(Object o) {
		if (o == null) {
			return null;
		}
		try {
			Method m = o.getClass().getMethod(methodName);
			return m.invoke(o);
		} catch (Exception e) {
			// Any failure, such as a missing or non-public method, aborts the sort with this
			// exception.
			throw new IllegalArgumentException("cannot call " + methodName + "() on " + o.getClass().getName(), e);
		}
	}
}
