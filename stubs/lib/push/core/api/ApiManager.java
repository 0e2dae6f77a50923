// Stand-in for the push SDK core's lib.push.core.api.ApiManager: posts a JSON request to the push
// server (base URL: setting push_server_url) on OkHttp's worker threads and hands the server's
// result code and JSON to an APICallback on that thread. Success is code "000"; a request that
// gets no readable answer is reported as code "-1" with a null JSON.
package lib.push.core.api;

import android.content.Context;

import java.io.IOException;

import lib.push.core.common.util.ConfigStore;
import lib.push.core.common.util.Logger;
import lib.push.core.common.util.NotificationSettings;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {
    public static final String CODE_SUCCESS = "000";
    static final String CODE_FAILURE = "-1";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    public interface APICallback {
        void response(String code, JSONObject json);
    }

    /** Posts params, with the app user id added, to path under the push server's base URL. */
    static void call(Context context, String path, JSONObject params, final APICallback callback) {
        try {
            params.put("appUserId", NotificationSettings.getAppUserId(context));
            HttpUrl url = HttpUrl.get(ConfigStore.get(context, "push_server_url")).resolve(path);
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(params.toString(), JSON)).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Logger.error("api " + path + " failed: " + e.getMessage());
                    callback.response(CODE_FAILURE, null);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (Response r = response) {
                        JSONObject json = new JSONObject(r.body().string());
                        callback.response(json.optString("code", CODE_FAILURE), json);
                    } catch (JSONException e) {
                        Logger.error("api " + path + " answer: " + e.getMessage());
                        callback.response(CODE_FAILURE, null);
                    }
                }
            });
        } catch (JSONException | RuntimeException e) {
            Logger.error("api " + path + " not sent: " + e.getMessage());
            callback.response(CODE_FAILURE, null);
        }
    }
}
