// Stand-in for the push SDK core's lib.push.core.common.util.PushUtil: the entry that the read
// report (api.ReadMsgRequest) takes for one message.
package lib.push.core.common.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PushUtil {

    /** {"msgId": msgId, "readTime": yyyyMMddHHmmss of now}. */
    public static JSONObject getReadParam(String msgId) {
        JSONObject read = new JSONObject();
        try {
            read.put("msgId", msgId);
            read.put("readTime", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }
        return read;
    }
}
