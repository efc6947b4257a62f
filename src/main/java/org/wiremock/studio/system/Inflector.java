/*
 * Stateless word-form converter used through one shared instance: camelCase rebuilds a string by
 * upper-casing each word start, and underscore inserts underscores at case changes and lower-cases
 * the result.
 */
package org.wiremock.studio.system;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts words between camelCase and lower_underscore forms, e.g. "date_and_time" to
 * "dateAndTime" and "userFirstName" to "user_first_name". Letters already upper case are kept.
 */
public class Inflector {

    private static final Inflector INSTANCE = new Inflector();
    /**
     * Group 1 is the start or an underscore and group 2 the character after it; only group 2 is
     * kept, so "date_and_time" becomes "DateAndTime".
     */
    private static final Pattern WORD_START = Pattern.compile("(^|_)(.)");

    public static Inflector getInstance() {
        return INSTANCE;
    }

    public String camelCase(String word, boolean uppercaseFirstLetter) {
        if (word == null) return null;
        String trimmed = word.trim();
        // Returning early keeps setCharAt(0) below from running on an empty builder.
        if (trimmed.isEmpty()) return "";
        Matcher matcher = WORD_START.matcher(trimmed);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // quoteReplacement stops a dollar sign or backslash in the text from being read as a
            // group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(2).toUpperCase()));
        }
        matcher.appendTail(result);
        if (!uppercaseFirstLetter) {
            result.setCharAt(0, Character.toLowerCase(result.charAt(0)));
        }
        return result.toString();
    }

    public String underscore(String camelCaseWord) {
        if (camelCaseWord == null) return null;
        // E.g. "HTMLParser" becomes "HTML_Parser" after the first pattern, then "html_parser";
        // hyphens also turn into underscores.
        return camelCaseWord.trim()
                .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
                .replaceAll("([a-z\\d])([A-Z])", "$1_$2")
                .replace('-', '_')
                .toLowerCase();
    }
}
