package util;

/**
 * String checks for values that come back from pages.
 */
public final class StringUtil {
    private StringUtil() {
    }

    public static boolean hasValue(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * A script result arrives JSON-quoted ("\"true\""); this strips the quotes.
     */
    public static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String text = value.trim();
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            text = text.substring(1, text.length() - 1);
        }
        return text;
    }
}
