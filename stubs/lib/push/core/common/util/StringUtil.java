// Stand-in for the push SDK core's lib.push.core.common.util.StringUtil: null-or-empty checks.
package lib.push.core.common.util;

public class StringUtil {

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
