package ch.dunes.reflection;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates a plain call expression on a target object, such as "invalidateAll()" or
 * "invalidate('Person', '3')", or a chain of them ("getAdaptor().getPluginName()"). Arguments are
 * string literals in single or double quotes.
 */
public final class Reflector {

	private Reflector() {
	}

	public static Object invokeExpressionOnTarget(String expression, Object target) throws Exception {
		Object current = target;
		String rest = expression.trim();
		while (!rest.isEmpty()) {
			int open = rest.indexOf('(');
			int close = closingParenthesis(rest, open);
			String name = rest.substring(0, open).trim();
			List<String> args = parseArguments(rest.substring(open + 1, close));
			current = invoke(current, name, args);
			rest = rest.substring(close + 1).trim();
			if (rest.startsWith(".")) {
				rest = rest.substring(1).trim();
			} else if (!rest.isEmpty()) {
				throw new IllegalArgumentException("Unexpected text '" + rest + "' in expression '" + expression + "'");
			}
		}
		return current;
	}

	private static int closingParenthesis(String text, int open) {
		if (open <= 0) {
			throw new IllegalArgumentException("Not a call expression: '" + text + "'");
		}
		char quote = 0;
		for (int i = open + 1; i < text.length(); i++) {
			char c = text.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == ')') {
				return i;
			}
		}
		throw new IllegalArgumentException("Missing ')' in '" + text + "'");
	}

	private static List<String> parseArguments(String text) {
		List<String> args = new ArrayList<String>();
		String rest = text.trim();
		while (!rest.isEmpty()) {
			char quote = rest.charAt(0);
			int end = rest.indexOf(quote, 1);
			if ((quote != '\'' && quote != '"') || end < 0) {
				throw new IllegalArgumentException("Arguments must be quoted strings: '" + text + "'");
			}
			args.add(rest.substring(1, end));
			rest = rest.substring(end + 1).trim();
			if (rest.startsWith(",")) {
				rest = rest.substring(1).trim();
			}
		}
		return args;
	}

	private static Object invoke(Object target, String name, List<String> args) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
				return method.invoke(target, args.toArray());
			}
		}
		throw new NoSuchMethodException(target.getClass().getName() + "." + name + " with " + args.size() + " argument(s)");
	}
}
