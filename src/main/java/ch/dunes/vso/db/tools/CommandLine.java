package ch.dunes.vso.db.tools;

import java.util.StringTokenizer;

/**
 * Provide some utils functions to read program arguments.
 */
public class CommandLine {

    private String[] args = null;

    public CommandLine(String[] someArgs) {
        // A null array becomes empty, so every lookup finds nothing instead of throwing.
        if (someArgs == null) {
            someArgs = new String[0];
        }
        this.args = someArgs;
    }

    /**
     * Return true if program arguments contains 'keyword'
     */
    public boolean containsKeyword(final String keyword) {
        for (int ii = 0; ii < args.length; ii++) {
            // Exact, case-sensitive match on a whole argument.
            if (args[ii].equals(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return true if program arguments contains at least one of 'keywordsList' values (comma separed)
     */
    public boolean containsKeywordFrom(final String keywordsList) {
        // Splits on commas only, so spaces are kept: "-h, -help" would look for " -help". Empty
        // tokens are skipped.
        StringTokenizer tokenizer = new StringTokenizer(keywordsList, ",");
        while (tokenizer.hasMoreElements()) {
            String element = tokenizer.nextElement().toString();
            if (containsKeyword(element)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return a string value associated to 'keyword'
     */
    public String getKeywordValue(final String keyword) {
        // The keyword's value is the argument right after it, so the last argument is never
        // checked as a keyword and returns null. The next argument is returned even if it is
        // another keyword: "-u -p x" gives "-p" for "-u".
        for (int ii = 0; ii < args.length - 1; ii++) {
            if (args[ii].equals(keyword)) {
                return args[ii + 1];
            }
        }
        return null;
    }

    /**
     * Return a string value associated to 'keyword' or 'defaultValue' if no value assigned to 'keyword' in Program
     * arguments.
     */
    public String getKeywordValue(final String keyword, final String defaultValue) {
        // The default applies only when the keyword is absent or has no following argument.
        String argValue = getKeywordValue(keyword);
        if (argValue == null) {
            return defaultValue;
        }
        return argValue;
    }
}
