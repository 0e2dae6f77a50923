// Stand-in for the push SDK core's lib.push.core.api.SetConfigRequest: sends the user's push and
// marketing agreement ("Y"/"N") to the push server; when it answers "000" they are kept as the SDK
// preferences noti_flag and mkt_flag, which PushReceiver checks before showing a message. The
// callback gets the server's code either way.
package lib.push.core.api;

import android.content.Context;

import lib.push.core.common.util.Logger;
import lib.push.core.common.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SetConfigRequest {
    private final Context context;

    public SetConfigRequest(Context context) {
        this.context = context.getApplicationContext();
    }

    public void request(final String notiFlag, final String mktFlag, final ApiManager.APICallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("notiFlag", notiFlag);
            params.put("mktFlag", mktFlag);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }
        ApiManager.call(context, "api/setConfig", params, new ApiManager.APICallback() {
            @Override
            public void response(String code, JSONObject json) {
                if (ApiManager.CODE_SUCCESS.equals(code)) {
                    PreferenceUtil.put(context, "noti_flag", notiFlag);
                    PreferenceUtil.put(context, "mkt_flag", mktFlag);
                }
                callback.response(code, json);
            }
        });
    }
}
