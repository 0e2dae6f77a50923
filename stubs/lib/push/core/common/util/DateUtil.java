// Stand-in for the push SDK core's lib.push.core.common.util.DateUtil: the current time of day as
// HHmm (e.g. "0930"), the form the quiet-hours bounds are stored in.
package lib.push.core.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String getCurrentTime() {
        return new SimpleDateFormat("HHmm", Locale.US).format(new Date());
    }
}
