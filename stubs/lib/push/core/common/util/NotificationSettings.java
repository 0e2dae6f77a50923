// Stand-in for the push SDK core's lib.push.core.common.util.NotificationSettings: the push and
// notification settings the SDK's receivers and services read, each from ConfigStore (manifest
// meta-data, overridable through the SDK preferences) or from the application info.
package lib.push.core.common.util;

import android.content.Context;

public class NotificationSettings {

    /** The MQTT server, e.g. tcp://host:1883 (meta-data mqtt_server_uri). */
    public static String getServerUri(Context context) {
        return ConfigStore.get(context, "mqtt_server_uri");
    }

    /** The id the device was certified under; MQTT connects as this user (app_user_id). */
    public static String getAppUserId(Context context) {
        return ConfigStore.get(context, "app_user_id");
    }

    /** "Y" when push comes over MQTT (mqtt_flag). */
    public static String getMqttFlag(Context context) {
        return ConfigStore.get(context, "mqtt_flag");
    }

    /** "Y" when the app's own MQTT server is used (mqtt_server_flag). */
    public static String getMqttServerFlag(Context context) {
        return ConfigStore.get(context, "mqtt_server_flag");
    }

    /** The application's label, used as channel name and summary title. */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** Raw resource id of the notification sound (noti_sound), 0 for the default ringtone. */
    public static int getNotiSound(Context context) {
        return resourceId(context, "noti_sound");
    }

    /** Fixed body text for image notifications (noti_content_text), null when unset. */
    public static String getContentText(Context context) {
        return ConfigStore.get(context, "noti_content_text");
    }

    public static int getSmallIcon(Context context) {
        return resourceId(context, "noti_small_icon");
    }

    public static int getLargeIcon(Context context) {
        return resourceId(context, "noti_large_icon");
    }

    /** The accent colour as "#RRGGBB"/"#AARRGGBB" (noti_icon_color), null when unset. */
    public static String getIconColor(Context context) {
        String color = ConfigStore.get(context, "noti_icon_color");
        // A "#..." value in the manifest is compiled into the colour's int.
        return color == null || color.startsWith("#") ? color : String.format("#%08X", Integer.parseInt(color));
    }

    /** "Y" in noti_toast_flag: text-type popups are shown as a toast. */
    public static boolean isToastEnabled(Context context) {
        return "Y".equals(ConfigStore.get(context, "noti_toast_flag"));
    }

    /** "Y" in push_popup_foreground_flag: the popup screen opens only over the app itself. */
    public static boolean isForegroundPopupOnly(Context context) {
        return "Y".equals(ConfigStore.get(context, "push_popup_foreground_flag"));
    }

    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    /** A resource named in the manifest with android:resource; 0 when unset. */
    private static int resourceId(Context context, String key) {
        String value = ConfigStore.get(context, key);
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger.error(e.getMessage());
            return 0;
        }
    }
}
