/*
 * Parses the expression into a method name and a list of string arguments. It then calls the first
 * public method of the target that has that name and that argument count.
 */
package ch.dunes.reflection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates a plain call expression on a target object, such as "invalidateAll()" or
 * "invalidate('Person', '3')". Arguments are string literals in single or double quotes.
 */
public final class Reflector {

	private Reflector() {
	}

	public static Object invokeExpressionOnTarget(String expression, Object target) throws Exception {
		String call = expression.trim();
		int open = call.indexOf('(');
		// open <= 0 also rejects a call with no name, such as "('a')".
		if (open <= 0 || !call.endsWith(")")) {
			throw new IllegalArgumentException("Not a call expression: '" + expression + "'");
		}
		String name = call.substring(0, open).trim();
		List<String> args = parseArguments(call.substring(open + 1, call.length() - 1));
		for (Method method : target.getClass().getMethods()) {
			// getMethods has no fixed order, so when overloads share the same argument count, any
			// one of them may be taken.
			if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
				// The arguments are always Strings, so a matching method with other parameter
				// types fails in invoke. Exceptions the method throws come wrapped in
				// InvocationTargetException.
				return method.invoke(target, args.toArray());
			}
		}
		throw new NoSuchMethodException(target.getClass().getName() + "." + name + " with " + args.size() + " argument(s)");
	}

	private static List<String> parseArguments(String text) {
		List<String> args = new ArrayList<String>();
		String rest = text.trim();
		while (!rest.isEmpty()) {
			char quote = rest.charAt(0);
			// There is no escaping: an argument ends at the next quote of the same kind. So
			// "'a,b'" gives a,b, and a double quote may sit inside single quotes.
			int end = rest.indexOf(quote, 1);
			if ((quote != '\'' && quote != '"') || end < 0) {
				throw new IllegalArgumentException("Arguments must be quoted strings: '" + text + "'");
			}
			args.add(rest.substring(1, end));
			rest = rest.substring(end + 1).trim();
			// The comma is optional, so "'a' 'b'" also yields two arguments; "invalidate('Person',
			// '3')" yields Person and 3.
			if (rest.startsWith(",")) {
				rest = rest.substring(1).trim();
			}
		}
		return args;
	}
}
