// Stand-in for the push SDK core's lib.push.core.model.PushMessage: one push message read from the
// extras PushReceiver fills from the MQTT payload (i, notiTitle, t, notiMsg, message, sound,
// notiImg, d, popupFlag) or that an FCM intent carries.
package lib.push.core.model;

import android.os.Bundle;

public class PushMessage {
    public String msgId;
    public String notiTitle;
    public String msgType;
    public String notiMsg;
    public String message;
    public String sound;
    public String notiImg;
    public String data;
    public String popupFlag;

    public PushMessage(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        msgId = bundle.getString("i");
        notiTitle = bundle.getString("notiTitle");
        msgType = bundle.getString("t");
        notiMsg = bundle.getString("notiMsg");
        message = bundle.getString("message");
        sound = bundle.getString("sound");
        notiImg = bundle.getString("notiImg");
        data = bundle.getString("d");
        popupFlag = bundle.getString("popupFlag");
    }

    @Override
    public String toString() {
        return "PushMessage{msgId=" + msgId + ", notiTitle=" + notiTitle + ", msgType=" + msgType
                + ", notiMsg=" + notiMsg + ", message=" + message + ", sound=" + sound
                + ", notiImg=" + notiImg + ", data=" + data + ", popupFlag=" + popupFlag + "}";
    }
}
