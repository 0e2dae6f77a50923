/*
 * Handles a tap on a push notification by logging the message and reporting it as read on a
 * background thread. Any link found in the message data is stored as MainActivity's pending URL
 * before a screen opens. MainActivity opens if it already exists, and the intro screen opens
 * otherwise. ReadMessageTask sends the read report through ReadMsgRequest, and the single shared
 * ReadMessageCallback logs the reply.
 */
package com.cyvovo.neweastarjet.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lib.push.core.api.ApiManager;
import lib.push.core.api.ReadMsgRequest;
import lib.push.core.common.util.PushUtil;
import lib.push.core.model.PushMessage;

import com.cyvovo.neweastarjet.component.activity.IntroActivity;
import com.cyvovo.neweastarjet.component.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.AppLog;

public final class NotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PushMessage pushMessage = new PushMessage(intent.getExtras());
        String logMessage = "NotificationClick = " +  pushMessage;
        if (intent.getAction() != null)
            logMessage += (" intent action = " + intent.getAction());

        AppLog.log$default(AppLog.INSTANCE, logMessage, null, 2, null);

        // The read request takes an array; here it holds one entry built from this message's id.
        JSONArray arr = new JSONArray();
        arr.put(PushUtil.getReadParam(pushMessage.msgId));
        // onReceive runs on the main thread, so the network call goes to a new thread, and the
        // screen below opens without waiting for it.
        new Thread(new ReadMessageTask(context, arr)).start(); // 메시지 읽기 전송

        try {
            // A missing key yields an empty link; missing or non-JSON data throws, so no pending URL
            // is set.
            String url = new JSONObject(pushMessage.data).optString("l", "");
            AppLog.log$default(AppLog.INSTANCE, "link Url = " + url, null, 2, null);
            // Set before the activity start below; on a parse failure this line is skipped and any
            // earlier pending URL stays as it was.
            MainActivity.Companion.setPendingUrl(url);
        } catch (JSONException | NullPointerException e) {
            // 데이터가 없거나 JSON이 아니면 링크 없이 진행
        }

        // An existing MainActivity gets its own intent; otherwise the app starts over from
        // IntroActivity through newTopIntent.
        context.startActivity(MainActivity.Companion.isCreated() ?
                MainActivity.Companion.createIntent(context) : IntroActivity.Companion.newTopIntent(context));
    }

    /**
     * 노티피케이션 클릭시 읽기 전송
     */
    private static final class ReadMessageTask implements Runnable {

        private final Context context;
        private final JSONArray array;

        private ReadMessageTask(Context context, JSONArray array) {
            this.context = context;
            this.array = array;
        }

        @Override
        public final void run() {
            ReadMsgRequest readRequest = new ReadMsgRequest(context);
            readRequest.request(array, ReadMessageCallback.instance);
        }
    }

    /**
     * 노티피케이션 클릭시 읽기 전송
     * 읽기 전송 응답 콜백
     */
    private static final class ReadMessageCallback implements ApiManager.APICallback {

        /**
         * Stateless, so one instance serves every read request.
         */
        private static final ReadMessageCallback instance = new ReadMessageCallback();

        @Override
        public final void response(String gcmId, JSONObject msgObj) {
            AppLog.log$default(AppLog.INSTANCE, "Read Message get", null, 2, null);
        }
    }
}
