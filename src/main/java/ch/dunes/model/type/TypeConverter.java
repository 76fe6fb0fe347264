/*
 * Converts parameter values in both directions. toObject picks a parse rule by the type name,
 * while toString picks a format by the value's class and ignores the type. Object types turn back
 * into objects only when the context given is an IVSOFactory. Every other text is returned
 * unchanged.
 */
package ch.dunes.model.type;

import ch.dunes.model.IVSOFactory;
import ch.dunes.model.dunes.DunesObject;
import ch.dunes.model.sdk.FinderResult;
import ch.dunes.model.sdk.SDKFinderException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns values of the parameter types into text and back: "string", "number" (a Double),
 * "boolean", "Date" (ISO date and time), an object type (see isObjectType) as the object's id, read
 * again through the server (the context); other types keep their text.
 */
public class TypeConverter {

	/**
	 * Keeps no state, so one instance serves all callers; TypeQualifierValue converts through it.
	 */
	private static final TypeConverter sharedConverter = new TypeConverter();
	/**
	 * Has no time zone or fraction part, so parsing and formatting use the JVM's default time
	 * zone.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public static TypeConverter getSharedConverter() {
		return sharedConverter;
	}

	/** Whether the values of a type are objects of the server ("Workflow") or of a plug-in ("AD:User"). */
	public static boolean isObjectType(String type) {
		// matches tests the whole text, so "Workflow" counts but "WorkflowToken" does not; any
		// colon, as in "AD:User", is enough.
		return type != null && (type.contains(":") || type.matches("Workflow|ScriptModule|PolicyTemplate"));
	}

	/** The value of a text (null stays null); a text that does not parse is an IllegalArgumentException. */
	public Object toObject(String type, String text, Object context) {
		if (text == null) {
			return null;
		}
		if ("number".equals(type)) {
			// "3" gives 3.0. A blank or non-numeric text throws NumberFormatException, which is
			// itself an IllegalArgumentException.
			return Double.valueOf(text.trim());
		} else if ("boolean".equals(type)) {
			// Never fails: only "true" in any letter case gives true, so "yes" gives false.
			return Boolean.valueOf(text.trim());
		} else if ("Date".equals(type)) {
			try {
				// A new SimpleDateFormat is made for each call because instances of it are not
				// thread-safe and this converter is shared.
				return new SimpleDateFormat(DATE_FORMAT).parse(text.trim());
			} catch (ParseException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		} else if (isObjectType(type) && context instanceof IVSOFactory) {
			try {
				return ((IVSOFactory) context).findForId(type, text, null);
			} catch (SDKFinderException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
		}
		return text;
	}

	public String toString(String type, Object value) {
		if (value == null) {
			return null;
		}
		// Dates and object kinds are tested before the generic text form. That form is what every
		// other value takes, numbers and booleans included, so 3.0 gives "3.0".
		if (value instanceof Date) {
			return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
		} else if (value instanceof FinderResult) {
			return ((FinderResult) value).getId();
		} else if (value instanceof DunesObject) {
			return ((DunesObject) value).getId();
		}
		return value.toString();
	}

	/** Stands for a value that is null: the inventory shows it as "Nothing to display". */
	public static class NullObject implements java.io.Serializable {
		private static final long serialVersionUID = 1L;
	}
}
