// Stand-in for the push SDK core's lib.push.core.api.ReadMsgRequest: marks the listed messages read
// in the message database, reports the reads ({"reads": [PushUtil.getReadParam(msgId), ...]}) to
// the push server, and calls back with the server's code.
package lib.push.core.api;

import android.content.Context;

import lib.push.core.common.util.Logger;
import lib.push.core.database.MessageDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadMsgRequest {
    private final Context context;

    public ReadMsgRequest(Context context) {
        this.context = context.getApplicationContext();
    }

    public void request(JSONArray reads, ApiManager.APICallback callback) {
        MessageDatabase db = MessageDatabase.getInstance(context);
        for (int i = 0; i < reads.length(); i++) {
            JSONObject read = reads.optJSONObject(i);
            if (read != null) {
                db.updateReadFlag(read.optString("msgId"), "Y");
            }
        }
        JSONObject params = new JSONObject();
        try {
            params.put("reads", reads);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }
        ApiManager.call(context, "api/readMsg", params, callback);
    }
}
