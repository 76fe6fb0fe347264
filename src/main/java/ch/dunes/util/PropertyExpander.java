package ch.dunes.util;

import java.util.Properties;

public class PropertyExpander {

	private static final char FILE_SEPARATOR = System.getProperty("file.separator").charAt(0);
	private static final char PATH_SEPARATOR = System.getProperty("path.separator").charAt(0);

    /**
     * Replaces any instances of <code>&lt;prefix&gt;&lt;property name&gt;&lt;suffix&gt;</code> in
     * <code>value</code> with the corresponding property from <code>props</code>.
     * A default can be given as <code>&lt;property name&gt;:&lt;default&gt;</code>.
     * Afterwards '/' and ':' are converted to the platform file and path separators.
     *
     * @param value value containing property variables
     * @return input string with all property-value variables expanded.
     *         If a property does not exist and has no default, then no
     *         expansion is performed.
     */
    public static String replaceProperties(String value, Properties props, String prefix, String suffix) {
    	String expanded = PropertyExpander.replacePropertiesPvt(value, props, prefix, suffix);

    	// replace file separator in filesystem versions
    	expanded = expanded.replace('/', FILE_SEPARATOR);
    	expanded = expanded.replace(':', PATH_SEPARATOR);

    	// replace back the ones originally there
    	expanded = expanded.replace((char)0, ':');
    	expanded = expanded.replace((char)1, '/');

    	return expanded;
    }

    private static String replacePropertiesPvt(String value, Properties props, String prefix, String suffix) {

        int i = 0;
        for (;;) {
            int j = value.indexOf(prefix, i);

            // no more variables?
            if (j < 0 || j + suffix.length() + prefix.length() >= value.length()) {
                return value;
            }

            int k = value.indexOf(suffix, j + prefix.length());

            // no property?
            if (k < 0) {
                return value;
            }

            // Taking the last prefix before the suffix expands the innermost variable first, so
            // "${a${b}}" resolves b and then looks up a plus b's value.
            int jn = value.substring(0, k).lastIndexOf(prefix);
            String propertyName = value.substring(jn + prefix.length(), k);
            String defaultValue = null;

            // must check for defaults only in the last section
        	int colon = propertyName.indexOf(':');
        	// The default starts after the first ':'. A trailing ':' is kept in the name, so "x:"
        	// is looked up literally.
        	if (colon >= 0 && colon < (propertyName.length() - 1)) {
				defaultValue = propertyName.substring(colon + 1);
				propertyName = propertyName.substring(0, colon);
			}

            String propertyValue = (String)props.get(propertyName);

            if (propertyValue == null) {
				propertyValue = defaultValue;
			}

            if (propertyValue != null) {
            	// we must pretend that / and : do not exist
            	propertyValue = propertyValue.replace(':', (char)0);
            	propertyValue = propertyValue.replace('/', (char)1);
                String nextValue = value.substring(0, jn) + propertyValue;
	            if (k < value.length() - suffix.length()) {
                    value = nextValue + value.substring(k + suffix.length());
	            } else {
                    value = nextValue;
	            }
            } else {
                // An unresolved variable is left as is, and the search resumes at its suffix.
                i = k;
            }

        }
    }

	public static String replaceProperties(String value) {
		return PropertyExpander.replaceProperties(value, System.getProperties(), "${", "}");
	}

}
