package ch.dunes.model.type;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns values of the parameter types into text and back: "string", "number" (a Double),
 * "boolean", "Date" (ISO date and time); other types keep their text.
 */
public class TypeConverter {

	private static final TypeConverter sharedConverter = new TypeConverter();
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public static TypeConverter getSharedConverter() {
		return sharedConverter;
	}

	/** The value of a text (null stays null); a text that does not parse is an IllegalArgumentException. */
	public Object toObject(String type, String text, Object context) {
		if (text == null) {
			return null;
		}
		if ("number".equals(type)) {
			return Double.valueOf(text.trim());
		} else if ("boolean".equals(type)) {
			return Boolean.valueOf(text.trim());
		} else if ("Date".equals(type)) {
			try {
				return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
			} catch (ParseException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		return text;
	}

	public String toString(String type, Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		}
		return value.toString();
	}

	/** Stands for a value that is null: the inventory shows it as "Nothing to display". */
	public static class NullObject implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
}
