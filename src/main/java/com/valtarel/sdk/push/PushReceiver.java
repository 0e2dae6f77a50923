/*
 * Receives push broadcasts from FCM and from an MQTT channel, forwards each message to receivers
 * the app configures, records it in MessageDatabase, shows it as a system notification or popup,
 * and keeps a launcher badge count. onReceive copies the fields of an MQTT JSON payload into the
 * intent extras, then routes by action: badge updates sent back by a notification's own click and
 * dismiss intents, a badge reset, or a new message. A new message passes the quiet-hour check and
 * an optional image download in loadImageThenShow, and then handleMessage forwards, deduplicates
 * and displays it. The image callbacks leave pushImage and imageLoaded for showNotification to
 * read, and prefStore, rebuilt on every onReceive, holds the badge count.
 */
package com.valtarel.sdk.push;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import androidx.core.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import lib.push.core.PushEventListener;
import lib.push.core.network.VolleyHolder;
import lib.push.core.model.MessageRecord;
import lib.push.core.model.PushMessage;
import lib.push.core.common.util.ConfigStore;
import lib.push.core.common.util.DateUtil;
import lib.push.core.common.util.DeviceInfo;
import lib.push.core.common.util.Logger;
import lib.push.core.common.util.NotificationSettings;
import lib.push.core.common.util.PrefStore;
import lib.push.core.common.util.PreferenceUtil;
import lib.push.core.common.util.StringUtil;
import lib.push.core.database.MessageDatabase;
import lib.push.core.image.BitmapCache;

import com.valtarel.sdk.push.mqtt.RestartReceiver;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Most methods are synchronized on this instance, so a Volley image callback and a new broadcast
 * to the same instance take turns on one lock rather than running the notification steps at the
 * same time.
 */
public class PushReceiver extends BroadcastReceiver implements PushEventListener {

    /**
     * Built with no Looper argument, so it posts to the looper of the thread that created the
     * receiver; it is used only to schedule the delayed wake lock release.
     */
    private final Handler handler = new Handler();
    private PowerManager powerManager;
    /**
     * Replaced each time a message wakes the screen; releaseWakeLockTask releases whichever lock
     * this field holds when the task fires.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Bitmap from the last successful image load, drawn as the big picture by
     * showImageNotification; loadImageThenShow clears it for each new message.
     */
    private Bitmap pushImage;
    /**
     * Set afresh at the start of every onReceive; the badge methods read and write the stored
     * count through it, so they rely on onReceive having set it first.
     */
    private PrefStore prefStore;
    /**
     * True only after onResponse delivered a real bitmap; showNotification uses it to choose
     * between the picture and the text layout.
     */
    private boolean imageLoaded = false;
    /**
     * Posted 30 seconds after a screen-waking acquire; the isHeld check matters because releasing
     * a wake lock that is not held throws.
     */
    private final Runnable releaseWakeLockTask = new Runnable() {

        @Override
        public void run() {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    };

    /**
     * Builds a broadcast back to this receiver that carries the whole push bundle plus a type, 1
     * for a dismissal and 2 for a click, which onReceive reads from the
     * pushreceiver.badge.update.type extra.
     */
    private PendingIntent createBadgeIntent(Context context, Bundle bundle, int type) {
        Intent intent = new Intent(context, PushReceiver.class);
        intent.setAction("pushreceiver.badge.update");
        intent.putExtras(bundle);
        intent.putExtra("pushreceiver.badge.update.type", type);

        // The request code comes from the msgId and the badge type, so each notification keeps its
        // own dismiss (1) and click (2) PendingIntent with its own message's extras.
        int requestCode = (bundle.getString("i") + "_" + type).hashCode();
        // FLAG_UPDATE_CURRENT refreshes the extras when a PendingIntent with the same request code
        // already exists, and FLAG_IMMUTABLE stops the code that fires it from filling in further
        // extras.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns the channel ID to post on. IDs are decimal counters kept under noti_channel_id;
     * because an app cannot change a channel's sound or vibration after creating it, a changed
     * preference is applied by deleting the channel and creating the next ID.
     */
    @TargetApi(26)
    private String ensureNotificationChannel(Context context, NotificationManager manager, String currentChannelId) {
        NotificationChannel notiChannel = manager.getNotificationChannel(currentChannelId);

        // The wanted settings: badge from the SDK config, sound and vibration from the user
        // preferences, where only an exact Y counts as on, so an empty value means off here.
        boolean isShowBadge = "Y".equals(ConfigStore.get(context, "noti_o_badge"));
        boolean isPlaySound = "Y".equals(PreferenceUtil.get(context, "ring_flag"));
        boolean isEnableVibe = "Y".equals(PreferenceUtil.get(context, "vibe_flag"));
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        Logger.debug("AppSetting isShowBadge " + ConfigStore.get(context, "noti_o_badge") + " isPlaySound " + PreferenceUtil.get(context, "ring_flag") + " isEnableVibe " + PreferenceUtil.get(context, "vibe_flag") + " isGroup " + ConfigStore.get(context, "noti_group_flag"));

        // No channel with this ID exists yet, so it is created with the wanted settings and the
        // same ID is returned; the stored preference is left as it is.
        if (notiChannel == null) {
            Logger.debug("notification initialized");
            NotificationChannel notificationChannel = new NotificationChannel(currentChannelId, NotificationSettings.getAppName(context), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(isShowBadge);

            notificationChannel.enableVibration(isEnableVibe);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(1);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // The pattern alternates wait and vibrate durations in milliseconds: wait 1 s, then
            // vibrate 1 s.
            if (isEnableVibe) {
                long[] vibrateArray = new long[]{1000, 1000};
                notificationChannel.setVibrationPattern(vibrateArray);
            }

            if (isPlaySound) {
                Uri uri = null;

                // A non-positive resource ID throws on purpose so the catch falls back to the
                // default notification sound; any other failure in this block lands on the same
                // fallback.
                try {
                    int notiSound = NotificationSettings.getNotiSound(context);
                    if (notiSound > 0) {
                        uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + notiSound);
                        Logger.debug("notiSound " + notiSound + " uri " + uri.toString());
                    } else {
                        throw new Exception("default ringtone is set");
                    }
                } catch (Exception e) {
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Logger.error(e.getMessage());
                }

                // USAGE_NOTIFICATION makes the system play the sound through the notification
                // stream.
                notificationChannel.setSound(uri, (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                Logger.debug("setChannelSound ring with initialize notichannel");
            } else {
                // A null sound makes the channel silent; without this call a new channel would get
                // the default notification sound.
                notificationChannel.setSound(null, null);
                Logger.debug("setChannelSound muted with initialize notichannel");
            }
            manager.createNotificationChannel(notificationChannel);
            return currentChannelId;
        } else {
            Logger.debug("notification is exist");
            // Reads back what the existing channel actually has, which also reflects changes the
            // user made in the system settings.
            boolean isSetShowBadge = notiChannel.canShowBadge();
            boolean isSetPlaySound = false;
            // Any non-null channel sound counts as sound on, whichever URI it points at.
            if (notiChannel.getSound() != null) {
                int notiSound = NotificationSettings.getNotiSound(context);
                Uri uri;
                if (notiSound > 0) {
                    uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + notiSound);
                } else {
                    uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                Logger.debug("channel : " + notiChannel.getSound().toString() + " set : " + uri.toString());
                notiChannel.getSound().toString().equals(uri.toString());
                isSetPlaySound = true;
            }
            boolean isSetEnableVibe = notiChannel.shouldVibrate();

            Logger.debug("ChannelSetting isShowBadge " + (isSetShowBadge ? "Y" : "N") + " isPlaySound " + (isSetPlaySound ? "Y" : "N") + " isEnableVibe " + (isSetEnableVibe ? "Y" : "N"));

            // Example: channel 3 exists with vibration on and the user sets vibe_flag to N;
            // isEnableVibe false differs from isSetEnableVibe true, so channel 3 is deleted and
            // channel 4 is created without vibration.
            if (isShowBadge != isSetShowBadge || isPlaySound != isSetPlaySound || isEnableVibe != isSetEnableVibe) {
                Logger.debug("notification setting is not matched");

                // Only the SDK's previous channel is deleted; the app's other channels stay.
                manager.deleteNotificationChannel(currentChannelId);

                // A stored ID that is not a number leaves this at 0, so the replacement channel
                // becomes 1.
                int currentChannel = 0;

                try {
                    currentChannel = Integer.parseInt(currentChannelId);
                } catch (Exception e) {
                    Logger.debug("currentChannel parsing " + e.getMessage());
                }

                // The next ID is the current one plus one, for example 3 becomes 4; creating a
                // channel again under a deleted ID would bring back its old settings, so the ID
                // must change.
                String newchannelString = "" + (currentChannel + 1);
                Logger.debug("newchannelString : " + newchannelString);
                NotificationChannel notificationChannel = new NotificationChannel(newchannelString, NotificationSettings.getAppName(context), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setShowBadge(isShowBadge);
                notificationChannel.enableVibration(isEnableVibe);
                notificationChannel.setLightColor(1);
                notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                if (isEnableVibe) {
                    long[] vibrateArray = new long[]{1000, 1000};
                    notificationChannel.setVibrationPattern(vibrateArray);
                }

                if (isPlaySound) {
                    Uri uri = null;

                    try {
                        int notiSound = NotificationSettings.getNotiSound(context);
                        if (notiSound > 0) {
                            uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + notiSound);
                            Logger.debug("notiSound " + notiSound + " uri " + uri.toString());
                        } else {
                            throw new Exception("default ringtone is set");
                        }
                    } catch (Exception e) {
                        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Logger.error(e.getMessage());
                    }

                    notificationChannel.setSound(uri, (new AudioAttributes.Builder()).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                    Logger.debug("setChannelSound ring with initialize notichannel");
                } else {
                    notificationChannel.setSound(null, null);
                    Logger.debug("setChannelSound muted with initialize notichannel");
                }

                // Saved so later calls, including updateGroupSummary, start from the new ID.
                PreferenceUtil.put(context, "noti_channel_id", newchannelString);
                manager.createNotificationChannel(notificationChannel);
                return newchannelString;
            } else {
                // Every compared setting matches, so the existing channel is reused unchanged.
                return currentChannelId;
            }
        }
    }

    /**
     * Runs once per message, after any image load has finished. It first forwards the raw extras
     * to the app's push receiver, then for complete messages records the msgId and shows a
     * notification and maybe a popup; incomplete messages may instead wake the screen and
     * broadcast MQTT.FORCE_START to RestartReceiver.
     */
    private synchronized void handleMessage(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        PushMessage pushMsg = new PushMessage(bundle);
        Logger.info("onMessage pushMsg : " + pushMsg);

        // Push Receiver Intent
        Intent innerIntent = null;
        // The action falls back to a default built from the package name when none is configured.
        String action = ConfigStore.get(context, "push_receiver_action");
        if (TextUtils.isEmpty(action)) {
            action = "com.tms.sdk.push." + context.getPackageName();
        }

        String receiverClass = ConfigStore.get(context, "push_receiver_class");
        Logger.info("PRO_PUSH_RECEIVER_CLASS " + receiverClass);

        // A configured receiver class makes the broadcast explicit; if that class cannot be
        // loaded, the implicit broadcast with the action below is used instead.
        if (receiverClass != null) {
            try {
                Class<?> clazz = Class.forName(receiverClass);
                innerIntent = new Intent(context, clazz).putExtras(bundle);
                innerIntent.setAction(action);
            } catch (ClassNotFoundException e) {
                Logger.error(e.getMessage());
            }
        }

        if (innerIntent == null) {
            innerIntent = new Intent(action).putExtras(bundle);
        }

        // setPackage limits delivery to this app; the package name is also added as a category, so
        // for the implicit form a receiver's intent filter must list that category to match.
        if (innerIntent != null) {
            innerIntent.setPackage(context.getPackageName());
            innerIntent.addCategory(context.getPackageName());
            context.sendBroadcast(innerIntent);
        }

        // msgId, title, message and type must all be non-empty; the forward above has already
        // happened whichever way this goes.
        if (!StringUtil.isEmpty(pushMsg.msgId) && !StringUtil.isEmpty(pushMsg.notiTitle) && !StringUtil.isEmpty(pushMsg.notiMsg) && !StringUtil.isEmpty(pushMsg.msgType)) {
            MessageDatabase messageDb = MessageDatabase.getInstance(context);
            // Duplicate check: a msgId already stored means this delivery was seen before, so
            // nothing is stored or shown again.
            MessageRecord message = messageDb.selectMessage(pushMsg.msgId);

            if (message != null && message.msgId.equals(pushMsg.msgId)) {
                Logger.info("already exist msg");
            } else {
                Logger.info("msg inserted");
                // Only a stub row is stored: the msgId, unread and unclicked flags, status 0 and a
                // fixed expire value.
                MessageRecord msg = new MessageRecord();
                msg.readFlag = "N";
                msg.clickFlag = "N";
                msg.expireTime = "999999";
                msg.status = "0";
                msg.msgId = pushMsg.msgId;
                messageDb.insertMessage(msg);

                Logger.info("NOTI FLAG : " + PreferenceUtil.get(context, "noti_flag"));
                // Unless launcher badges are enabled, the stored count is reset to 0 here, so the
                // increment made while showing the notification brings it to 1.
                if (!"Y".equals(ConfigStore.get(context, "noti_launcher_badge"))) {
                    clearBadge(context, false);
                }

                // A notification is shown when either noti_flag or mkt_flag is Y.
                if ("Y".equals(PreferenceUtil.get(context, "noti_flag")) || "Y".equals(PreferenceUtil.get(context, "mkt_flag"))) {
                    // The screen is woken only when configured and only if it is off;
                    // releaseWakeLockTask releases the lock 30 seconds later.
                    if ("Y".equals(ConfigStore.get(context, "screen_wakeup_flag"))) {
                        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "myapp:tag");
                        if (!powerManager.isScreenOn()) {
                            wakeLock.acquire();
                            handler.postDelayed(releaseWakeLockTask, 30000L);
                        }
                    }

                    Logger.info("version code :" + Build.VERSION.SDK_INT);

                    // Must follow the image load, because showNotification reads imageLoaded and
                    // pushImage, which the load set.
                    showNotification(context, bundle);

                    Logger.info("ALERT FLAG : " + PreferenceUtil.get(context, "alert_flag"));
                    Logger.info("NOT POPUP FLAG : " + pushMsg.popupFlag);

                    // The popup needs both the message's own popupFlag and the user's alert_flag
                    // to be Y.
                    if ("Y".equals(pushMsg.popupFlag) && "Y".equals(PreferenceUtil.get(context, "alert_flag"))) {
                        showPopup(context, bundle);
                    }
                }
            }
        } else {
            Logger.info("msgId or notiTitle or notiMsg or msgType is null");
            // Reached for incomplete messages; both MQTT flags must be Y before anything happens.
            if ("Y".equals(NotificationSettings.getMqttFlag(context)) && "Y".equals(NotificationSettings.getMqttServerFlag(context))) {
                if ("Y".equals(ConfigStore.get(context, "screen_wakeup_flag"))) {
                    powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "myapp:mywakelocktag");
                    if (!powerManager.isScreenOn()) {
                        wakeLock.acquire();
                        handler.postDelayed(releaseWakeLockTask, 30000L);
                    }
                }

                Intent i = new Intent(context, RestartReceiver.class);
                i.setAction("MQTT.FORCE_START");
                context.sendBroadcast(i);
            }
        }

    }

    /**
     * Called for notification clicks (badge type 2). The action comes from noti_receiver, then
     * noti_receiver_action, then a default built from the package name; a loadable
     * noti_receiver_class makes the intent explicit.
     */
    private void broadcastToNotiReceiver(Context context, Bundle bundle) {
        // Notification click receiver intent
        Intent innerIntent = null;
        String action = ConfigStore.get(context, "noti_receiver");
        if (TextUtils.isEmpty(action)) {
            action = ConfigStore.get(context, "noti_receiver_action");
            if (TextUtils.isEmpty(action)) {
                action = "com.tms.sdk.click." + context.getPackageName();
            }
        }

        String receiverClass = ConfigStore.get(context, "noti_receiver_class");
        if (receiverClass != null) {
            Logger.info("PRO_NOTI_RECEIVER_CLASS " + receiverClass);
            try {
                Class<?> clazz = Class.forName(receiverClass);
                innerIntent = new Intent(context, clazz).putExtras(bundle);

                if (action != null) {
                    innerIntent.setAction(action);
                }
            } catch (ClassNotFoundException e) {
                Logger.error(e.getMessage());
            }
        }

        if (innerIntent == null) {
            Logger.debug("innerIntent == null");
            innerIntent = new Intent(action).putExtras(bundle);
        }

        // Limited to this app's package; unlike the push broadcast in handleMessage, no category
        // is added, so a filter needs no category to match.
        innerIntent.setPackage(context.getPackageName());

        Logger.info("broadcastToPushNotiReceiver " + innerIntent.toString());
        context.sendBroadcast(innerIntent);
    }

    /**
     * Turns a count into launcher badge broadcasts. noti_o_badge Y enables the badge, and with
     * grouping not Y the count also becomes the notification number. Example: noti_o_badge Y,
     * noti_group_flag Y and count 3 give no setNumber, but a broadcast of 3 when
     * noti_launcher_badge is Y.
     */
    @SuppressWarnings("deprecation")
    private void updateBadgeCount(Context context, NotificationCompat.Builder mBuilder, int badgeCount) {
        boolean isBadge = false;
        boolean isWidgetBadge = false;

        if ("Y".equals(ConfigStore.get(context, "noti_o_badge"))) {
            if ("Y".equals(ConfigStore.get(context, "noti_group_flag"))) {
                isWidgetBadge = true;
                isBadge = false;
            } else {
                isWidgetBadge = true;
                isBadge = true;
            }
        } else {
            isWidgetBadge = false;
            isBadge = false;
        }

        if (isBadge) {
            if (mBuilder != null) {
                mBuilder.setNumber(badgeCount);
            }
        }

        // Badges turned off force the count to 0, and a 0 is always broadcast, which clears any
        // badge a launcher already shows.
        if (!isWidgetBadge) {
            badgeCount = 0;
        }

        // A nonzero count goes out only when noti_launcher_badge is Y.
        if (badgeCount == 0 || "Y".equals(ConfigStore.get(context, "noti_launcher_badge"))) {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                ComponentName comp = intent.getComponent();
                // Carries package, launch activity class and count; only apps that register a
                // receiver for this action receive it.
                Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                badge.putExtra("badge_count_package_name", comp.getPackageName());
                badge.putExtra("badge_count_class_name", comp.getClassName());
                badge.putExtra("badge_count", badgeCount);
                Logger.debug("badge : " + badgeCount + " package : " + comp.getPackageName() + " class : " + comp.getClassName());

                // Each matching receiver's package gets its own copy through setPackage, so every
                // one of them is addressed directly; with no matches nothing is sent.
                List<ResolveInfo> mList = pm.queryBroadcastReceivers(badge, 0);
                if (mList.size() > 0) {
                    for (ResolveInfo info : mList) {
                        Intent launcherIntent = new Intent(badge);
                        if (info != null) {
                            launcherIntent.setPackage(info.resolvePackageName);
                            context.sendBroadcast(launcherIntent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only API 25 and below keep this count; from API 26 on the method returns before touching
     * storage or launchers. Example: a stored 2 becomes 3 and 3 is passed on with the builder.
     */
    private void increaseBadge(Context context, NotificationCompat.Builder mBuilder, PrefStore prefs) {
        if (Build.VERSION.SDK_INT > 25)
            return;

        int badgeCount = prefs.getInt("pref_badge_count", 0);
        badgeCount++;
        prefs.putInt("pref_badge_count", badgeCount);
        updateBadgeCount(context, mBuilder, badgeCount);
    }

    /**
     * Stores 0 and broadcasts 0 without a builder, so no notification number changes.
     */
    private void resetBadge(Context context, PrefStore prefs) {
        prefs.putInt("pref_badge_count", 0);
        updateBadgeCount(context, null, 0);
    }

    /**
     * Decides whether a popup may show now. It returns false whenever the keyguard is locked;
     * otherwise it finds the foreground process or top task and compares its name with this
     * package and, when push_popup_showing_flag is Y, with launcher-like names.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("DefaultLocale")
    private boolean isAppInForeground(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLockedScreen;
        // isKeyguardLocked on API 28 and up, the older restricted-input check below that.
        if (Build.VERSION.SDK_INT >= 28) {
            isLockedScreen = keyguardManager.isKeyguardLocked();
        } else {
            isLockedScreen = keyguardManager.inKeyguardRestrictedInputMode();
        }

        if (isLockedScreen) {
            Logger.debug("screen is locked");
        } else {
            Logger.debug("screen is unlocked");
        }

        if (!isLockedScreen) {
            String topActivity = null;
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT > 20) {
                List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                RunningAppProcessInfo topProcess = null;
                Field processStateField = null;
                try {
                    // processState is read by reflection, since the code reaches it through
                    // getDeclaredField rather than a public accessor.
                    processStateField = RunningAppProcessInfo.class.getDeclaredField("processState");
                } catch (NoSuchFieldException e) {
                    Logger.error(e.getMessage());
                }
                for (RunningAppProcessInfo process : processes) {
                    // Among IMPORTANCE_FOREGROUND processes, the first whose processState equals 2
                    // is taken as the top one and the scan stops.
                    if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        Integer state = null;
                        try {
                            state = processStateField.getInt(process);
                        } catch (IllegalAccessException e) {
                            Logger.error(e.getMessage());
                        } catch (IllegalArgumentException e) {
                            Logger.error(e.getMessage());
                        }
                        if (state != null && state == 2) {
                            topProcess = process;
                            break;
                        }
                    }
                }
                topActivity = topProcess.processName;
            } else {
                // API 20 and below: the package of the first running task's top activity.
                List<RunningTaskInfo> runningTasks = am.getRunningTasks(10);
                RunningTaskInfo topTask = runningTasks.get(0);
                topActivity = topTask.topActivity.getPackageName();
            }
            Logger.error("TOP Activity : " + topActivity);

            if ("Y".equals(ConfigStore.get(context, "push_popup_showing_flag"))) {
                // With the flag Y, any name containing launcher or locker in any letter case,
                // three fixed package names, or this app counts as foreground. Example: a process
                // named com.example.launcher3 matches, so the popup may show.
                if (topActivity.toLowerCase().indexOf("launcher") != -1 || topActivity.toLowerCase().indexOf("locker") != -1 || topActivity.equals("com.google.android.googlequicksearchbox") || topActivity.equals("com.cashslide") || topActivity.equals("com.kakao.home") || topActivity.equals(context.getPackageName())) {
                    return true;
                }
            } else if (topActivity.equals(context.getPackageName())) {
                return true;
            }
        }

        return false;
    }

    private boolean hasNotiImage(Bundle bundle) {
        boolean isImagePush = true;
        try {
            if (!DeviceInfo.isSupportedOsVersion()) {
                throw new Exception("wrong os version");
            }

            String notiImage = bundle.getString("notiImg");
            Logger.info("notiImg:" + notiImage);
            if (notiImage == null || "".equals(notiImage) || notiImage.indexOf("http") == -1) {
                throw new Exception("no image type");
            }

        } catch (Exception e) {
            isImagePush = false;
            Logger.error("isImagePush:" + e.getMessage());
        }

        return isImagePush;
    }

    /**
     * Compares the current time and the window ends as plain integers from
     * DateUtil.getCurrentTime, so all three must be numeric strings or Integer.valueOf throws.
     * Returns true when the message may be shown.
     */
    private boolean isOutsideQuietHours(String etqStart, String etqEnd) {
        int start = Integer.valueOf(etqStart);
        int end = Integer.valueOf(etqEnd);
        int now = Integer.valueOf(DateUtil.getCurrentTime());
        Logger.error(start + ", " + end + ", " + now);
        // Same-day window, both ends inside it. Example with start 9 and end 18: now 20 gives
        // true, now 9 gives false.
        if (start < end) {
            return now < start || end < now;
        } else {
            // The window wraps past midnight. Example with start 22 and end 6: now 12 gives 6 <=
            // 12 and 22 >= 12, so true; now 23 fails 22 >= 23, so false; now 6 or now 22 gives
            // true.
            return end <= now && start >= now;
        }
    }

    /**
     * Entry point for a push message. When a quiet window is set and isOutsideQuietHours returns
     * false, the message is dropped entirely. Nothing is forwarded, stored or shown.
     */
    private synchronized void loadImageThenShow(final Context context, final Intent intent) {
        // Each message starts with no image; only its own image load sets one.
        imageLoaded = false;
        pushImage = null;
        // The quiet window applies only when both ends are set and differ; equal ends mean no
        // window at all.
        String etqStart = PreferenceUtil.get(context, "etq_start");
        String etqEnd = PreferenceUtil.get(context, "etq_end");
        boolean isAllowed = true;
        if (!StringUtil.isEmpty(etqStart) && !StringUtil.isEmpty(etqEnd) && !etqStart.equals(etqEnd)) {
            isAllowed = this.isOutsideQuietHours(etqStart, etqEnd);
        }

        Logger.info("Auto Push Cancel : " + isAllowed);
        if (isAllowed) {
            // With an image URL the message waits for the download, and handleMessage then runs
            // from a Volley callback instead of here.
            if (this.hasNotiImage(intent.getExtras())) {
                try {
                    RequestQueue mRequestQueue = VolleyHolder.getRequestManager().getRequestQueue();
                    // The shared queue's cache is emptied and a fresh BitmapCache is used, so the
                    // image is fetched again rather than served from an earlier response.
                    mRequestQueue.getCache().clear();
                    ImageLoader mImageLoader = new ImageLoader(mRequestQueue, new BitmapCache());
                    mImageLoader.get(intent.getStringExtra("notiImg"), new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.error("onErrorResponse:" + error.getMessage());
                            imageLoaded = false;
                            PushReceiver.this.handleMessage(context, intent);
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            // Volley's ImageLoader first calls back with a null bitmap when the
                            // image is not already in its memory cache, then again once it
                            // arrives; only the call carrying a bitmap continues, so handleMessage
                            // runs once.
                            if (response == null) {
                                Logger.error("response is null");
                            } else if (response.getBitmap() == null) {
                                Logger.error("bitmap is null");
                            } else {
                                imageLoaded = true;
                                pushImage = response.getBitmap();
                                Logger.info("imageWidth:" + pushImage.getWidth());
                                PushReceiver.this.handleMessage(context, intent);
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failure while setting up the load falls back to showing the message
                    // without a picture.
                    Logger.error(e.getMessage());
                    this.handleMessage(context, intent);
                }
            } else {
                this.handleMessage(context, intent);
            }
        }

    }

    private synchronized void showNotification(Context context, Bundle bundle) {
        Logger.info("showNotification");
        Logger.info("Push Image State ->" + this.imageLoaded);
        if (this.imageLoaded) {
            this.showImageNotification(context, bundle);
        } else {
            this.showTextNotification(context, bundle);
        }

    }

    /**
     * Same API limit as increaseBadge. The count never drops below 0: a stored 0 stays 0, yet 0 is
     * still stored and broadcast.
     */
    private void decreaseBadge(Context context, PrefStore prefs) {
        if (Build.VERSION.SDK_INT > 25)
            return;

        int badgeCount = prefs.getInt("pref_badge_count", 0);
        if (badgeCount > 0) {
            badgeCount--;
        }

        prefs.putInt("pref_badge_count", badgeCount);
        updateBadgeCount(context, null, badgeCount);
    }

    @SuppressLint({"NewApi"})
    private synchronized void showImageNotification(Context context, Bundle bundle) {
        Logger.info("showNotificationImageStyle");
        PushMessage pushMsg = new PushMessage(bundle);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // An empty channel preference means the first channel, ID 0.
        String currentChannelId = PreferenceUtil.get(context, "noti_channel_id");
        if (StringUtil.isEmpty(currentChannelId)) {
            currentChannelId = "0";
        }

        NotificationCompat.Builder mBuilder;
        // API 26 and up need a channel; ensureNotificationChannel may return a new ID when the
        // settings changed.
        if (Build.VERSION.SDK_INT > 25) {
            String channelId = ensureNotificationChannel(context, notificationManager, currentChannelId);
            mBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }

        // A click sends type 2 and a swipe-away type 1 back to this receiver, which adjusts the
        // badge and forwards clicks.
        mBuilder.setContentIntent(createBadgeIntent(context, bundle, 2));
        mBuilder.setDeleteIntent(createBadgeIntent(context, bundle, 1));
        mBuilder.setAutoCancel(true);
        // HTML in the title is rendered; API 25 and up use the overload with flags 0, the legacy
        // mode, and an empty title is passed through unparsed.
        mBuilder.setContentTitle(StringUtil.isNotEmpty(pushMsg.notiTitle) ? (Build.VERSION.SDK_INT > 24 ? Html.fromHtml(pushMsg.notiTitle, 0) : Html.fromHtml(pushMsg.notiTitle)) : pushMsg.notiTitle);
        // The text is the content text configured in NotificationSettings when that is non-empty,
        // otherwise notiMsg, and it is then HTML-rendered the same way as the title.
        mBuilder.setContentText(StringUtil.isNotEmpty(StringUtil.isEmpty(NotificationSettings.getContentText(context)) ? pushMsg.notiMsg : NotificationSettings.getContentText(context)) ? (Build.VERSION.SDK_INT > 24 ? Html.fromHtml(StringUtil.isEmpty(NotificationSettings.getContentText(context)) ? pushMsg.notiMsg : NotificationSettings.getContentText(context), 0) : Html.fromHtml(StringUtil.isEmpty(NotificationSettings.getContentText(context)) ? pushMsg.notiMsg : NotificationSettings.getContentText(context))) : (StringUtil.isEmpty(NotificationSettings.getContentText(context)) ? pushMsg.notiMsg : NotificationSettings.getContentText(context)));
        mBuilder.setTicker(pushMsg.notiMsg);
        // The LED turns on for 1000 ms and off for 2000 ms.
        mBuilder.setLights(0xff00ff00, 1000, 2000);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The builder sound is set only in normal ringer mode and when ring_flag is Y or unset; on
        // API 26 and up the channel's own sound setting is what plays.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            if ("Y".equals(PreferenceUtil.get(context, "ring_flag")) || StringUtil.isEmpty(PreferenceUtil.get(context, "ring_flag"))) {
                try {
                    int notiSound = NotificationSettings.getNotiSound(context);
                    Logger.debug("notiSound : " + notiSound);
                    if (notiSound > 0) {
                        mBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + notiSound));
                    } else {
                        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            } else {
                Logger.debug("ring flag N");
            }
        }

        int smallIc;
        int largeIc;
        // API 21 and up get separate small and large icons plus an accent color; older versions
        // use the large icon resource as the small icon and no large icon.
        if (Build.VERSION.SDK_INT >= 21) {
            smallIc = NotificationSettings.getSmallIcon(context);
            largeIc = NotificationSettings.getLargeIcon(context);
            mBuilder.setColor(Color.parseColor(NotificationSettings.getIconColor(context)));
        } else {
            smallIc = NotificationSettings.getLargeIcon(context);
            largeIc = 0;
        }

        Logger.info("small icon :" + smallIc);
        // Non-positive resource IDs are skipped, leaving the builder without that icon.
        if (smallIc > 0) {
            mBuilder.setSmallIcon(smallIc);
        }

        Logger.info("large icon :" + largeIc);
        if (largeIc > 0) {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIc));
        }

        // Default vibration when vibe_flag is Y or unset.
        if ("Y".equals(PreferenceUtil.get(context, "vibe_flag")) || StringUtil.isEmpty(PreferenceUtil.get(context, "vibe_flag"))) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        if (this.pushImage == null) {
            Logger.error("mPushImage is null");
        }

        Spanned spannedTitle = null;
        Spanned spannedMsg = null;
        // The legacy parse runs first and is replaced by the flags overload on API 25 and up when
        // the text is non-empty.
        spannedTitle = Html.fromHtml(pushMsg.notiTitle);
        spannedMsg = Html.fromHtml(pushMsg.notiMsg);
        if (StringUtil.isNotEmpty(pushMsg.notiTitle)) {
            if (Build.VERSION.SDK_INT > 24)
                spannedTitle = Html.fromHtml(pushMsg.notiTitle, 0);
        }
        if (StringUtil.isNotEmpty(pushMsg.notiMsg)) {
            if (Build.VERSION.SDK_INT > 24)
                spannedMsg = Html.fromHtml(pushMsg.notiMsg, 0);
        }
        // The expanded view shows pushImage with the title and the message as summary text.
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(mBuilder);
        bigPictureStyle.bigPicture(this.pushImage);
        bigPictureStyle.setBigContentTitle(spannedTitle);
        bigPictureStyle.setSummaryText(spannedMsg);

        mBuilder.setStyle(bigPictureStyle);

        // noti_group_flag N clears all of this app's notifications so only the new one remains;
        // any other value, unset included, groups on API 24 and up and refreshes the summary.
        if ("N".equals(ConfigStore.get(context, "noti_group_flag"))) {
            notificationManager.cancelAll();
        } else if (Build.VERSION.SDK_INT >= 24) {
            mBuilder.setGroup("com.valtarel.sdk.notification_type");
            // Runs before notify, so the summary counts the notifications already showing and not
            // the one being posted.
            updateGroupSummary(context, notificationManager);
        }

        // The badge is bumped before building, so a setNumber done inside it is part of the posted
        // notification.
        increaseBadge(context, mBuilder, this.prefStore);
        notificationManager.notify(generateNotificationId(), mBuilder.build());
    }

    /**
     * Posts a plain or big-text notification. It follows the same steps as showImageNotification,
     * but the text is always notiMsg and the style depends on big_text_mode.
     */
    @SuppressLint("InlinedApi")
    private synchronized void showTextNotification(Context context, Bundle bundle) {
        Logger.info("showNotificationTextStyle");
        PushMessage pushMsg = new PushMessage(bundle);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String currentChannelId = PreferenceUtil.get(context, "noti_channel_id");
        if (StringUtil.isEmpty(currentChannelId)) {
            currentChannelId = "0";
        }

        NotificationCompat.Builder mBuilder;
        if (Build.VERSION.SDK_INT > 25) {
            String channelId = ensureNotificationChannel(context, notificationManager, currentChannelId);
            mBuilder = new NotificationCompat.Builder(context, channelId);
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }

        mBuilder.setContentIntent(createBadgeIntent(context, bundle, 2));
        mBuilder.setDeleteIntent(createBadgeIntent(context, bundle, 1));
        mBuilder.setAutoCancel(true);
        mBuilder.setContentTitle(StringUtil.isNotEmpty(pushMsg.notiTitle) ? (Build.VERSION.SDK_INT > 24 ? Html.fromHtml(pushMsg.notiTitle, 0) : Html.fromHtml(pushMsg.notiTitle)) : pushMsg.notiTitle);
        mBuilder.setContentText(StringUtil.isNotEmpty(pushMsg.notiMsg) ? (Build.VERSION.SDK_INT > 24 ? Html.fromHtml(pushMsg.notiMsg, 0) : Html.fromHtml(pushMsg.notiMsg)) : pushMsg.notiMsg);
        mBuilder.setTicker(pushMsg.notiMsg);
        mBuilder.setLights(1, 1000, 2000);
        mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            if ("Y".equals(PreferenceUtil.get(context, "ring_flag")) || StringUtil.isEmpty(PreferenceUtil.get(context, "ring_flag"))) {
                try {
                    int notiSound = NotificationSettings.getNotiSound(context);
                    Logger.debug("notiSound : " + notiSound);
                    if (notiSound > 0) {
                        mBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + notiSound));
                    } else {
                        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            } else {
                Logger.debug("ring flag N");
            }
        }

        int smallIc;
        int largeIc;
        if (Build.VERSION.SDK_INT >= 21) {
            smallIc = NotificationSettings.getSmallIcon(context);
            largeIc = NotificationSettings.getLargeIcon(context);
            mBuilder.setColor(Color.parseColor(NotificationSettings.getIconColor(context)));
        } else {
            smallIc = NotificationSettings.getLargeIcon(context);
            largeIc = 0;
        }

        Logger.info("small icon :" + smallIc);
        if (smallIc > 0) {
            mBuilder.setSmallIcon(smallIc);
        }

        Logger.info("large icon :" + largeIc);
        if (largeIc > 0) {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIc));
        }

        if ("Y".equals(PreferenceUtil.get(context, "vibe_flag")) || StringUtil.isEmpty(PreferenceUtil.get(context, "vibe_flag"))) {
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
        }

        Logger.info("BIG_TEXT MODE : " + ConfigStore.get(context, "big_text_mode"));
        // big_text_mode Y lets the full message expand instead of being cut to one line.
        if ("Y".equals(ConfigStore.get(context, "big_text_mode"))) {
            Spanned spannedTitle = Html.fromHtml(pushMsg.notiTitle);
            Spanned spannedMsg = Html.fromHtml(pushMsg.notiMsg);
            if (StringUtil.isNotEmpty(pushMsg.notiTitle)) {
                if (Build.VERSION.SDK_INT > 24)
                    spannedTitle = Html.fromHtml(pushMsg.notiTitle, 0);
            }
            if (StringUtil.isNotEmpty(pushMsg.notiMsg)) {
                if (Build.VERSION.SDK_INT > 24)
                    spannedMsg = Html.fromHtml(pushMsg.notiMsg, 0);
            }

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(mBuilder);
            bigTextStyle.setBigContentTitle(spannedTitle);
            bigTextStyle.bigText(spannedMsg);

            mBuilder.setStyle(bigTextStyle);
        }

        // Same grouping rule as the picture path: N clears all, anything else groups on API 24 and
        // up.
        if ("N".equals(ConfigStore.get(context, "noti_group_flag"))) {
            notificationManager.cancelAll();
        } else if (Build.VERSION.SDK_INT >= 24) {
            mBuilder.setGroup("com.valtarel.sdk.notification_type");
            updateGroupSummary(context, notificationManager);
        }

        increaseBadge(context, mBuilder, this.prefStore);
        notificationManager.notify(generateNotificationId(), mBuilder.build());
    }

    /**
     * Shows a Toast for type T messages when toasts are enabled, otherwise starts the configured
     * popup activity. Any exception, including a null msgType, is logged and dropped.
     */
    private synchronized void showPopup(Context context, Bundle bundle) {
        try {
            PushMessage msg = new PushMessage(bundle);
            if (NotificationSettings.isToastEnabled(context) && msg.msgType.equals("T")) {
                Toast.makeText(context, msg.notiMsg, Toast.LENGTH_SHORT).show();
            } else {
                String pushPopupActivity = ConfigStore.get(context, "push_popup_activity");
                // No configured activity means no popup at all, so the PushPopupActivity fallback
                // below only covers a class name that cannot be loaded.
                if (StringUtil.isEmpty(pushPopupActivity)) {
                    return;
                }

                Class<?> clazz = null;

                try {
                    clazz = Class.forName(pushPopupActivity);
                } catch (ClassNotFoundException e) {
                    Logger.error(e.getMessage());
                    clazz = PushPopupActivity.class;
                }

                Logger.info("pushPopupActivity :" + pushPopupActivity);
                Intent i = new Intent(context, clazz);
                // NEW_TASK is required to start an activity from a receiver's context; NO_HISTORY
                // drops it from the back stack once the user leaves it.
                i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                i.putExtras(bundle);

                // With foreground-only popups enabled, the activity starts only when
                // isAppInForeground returns true.
                if (!NotificationSettings.isForegroundPopupOnly(context) || this.isAppInForeground(context)) {
                    context.startActivity(i);
                }
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public int generateNotificationId() {
        // The current time in milliseconds modulo Integer.MAX_VALUE always fits a non-negative int.
        // For example, 1700000000000 gives 1340435223.
        return (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
    }

    /**
     * Keeps one summary notification under the fixed ID 30000 for the shared group. With more than
     * one other active notification it posts or replaces the summary, otherwise it cancels it.
     * Example: two messages plus the summary give length 3, minus one for 30000, so 2 and the
     * summary is refreshed.
     */
    @TargetApi(23)
    protected void updateGroupSummary(Context context, NotificationManager mNotifyManager) {
        StatusBarNotification[] activeNotifications = mNotifyManager.getActiveNotifications();
        int grouped = activeNotifications.length;
        int smallIc = 0;
        int largeIc = 0;

        for (StatusBarNotification statusBarNotification : activeNotifications) {
            // Leaves the summary itself out of the count.
            if (statusBarNotification.getId() == 30000) {
                --grouped;
            }
        }

        if (grouped > 1) {
            String currentChannelId = PreferenceUtil.get(context, "noti_channel_id");
            if (StringUtil.isEmpty(currentChannelId)) {
                currentChannelId = "0";
            }

            NotificationCompat.Builder mBuilder;
            // Here a channel also requires the app's target SDK to be above 25.
            if (Build.VERSION.SDK_INT > 25 && NotificationSettings.getTargetSdkVersion(context) > 25) {
                String channelId = ensureNotificationChannel(context, mNotifyManager, currentChannelId);
                mBuilder = new NotificationCompat.Builder(context, channelId);
            } else {
                mBuilder = new NotificationCompat.Builder(context);
            }

            mBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
            mBuilder.setContentTitle(NotificationSettings.getAppName(context));
            mBuilder.setContentText("\uc0c8\ub85c\uc6b4 \uba54\uc2dc\uc9c0\uac00 \uc788\uc2b5\ub2c8\ub2e4");
            mBuilder.setGroup("com.valtarel.sdk.notification_type");
            mBuilder.setGroupSummary(true);
            NotificationCompat.InboxStyle mInboxStyle = new NotificationCompat.InboxStyle();

            // One inbox line per active message, taken from its ticker text, which both builders
            // set to notiMsg.
            for (StatusBarNotification statusBarNotification : activeNotifications) {
                if (statusBarNotification.getId() != 30000) {
                    mInboxStyle.addLine(statusBarNotification.getNotification().tickerText);
                }
            }

            mBuilder.setStyle(mInboxStyle);
            if (Build.VERSION.SDK_INT >= 21) {
                smallIc = NotificationSettings.getSmallIcon(context);
                largeIc = NotificationSettings.getLargeIcon(context);
                String color = NotificationSettings.getIconColor(context);
                if (color != null) {
                    mBuilder.setColor(Color.parseColor(color));
                }
            } else {
                smallIc = NotificationSettings.getLargeIcon(context);
            }

            Logger.info("small icon :" + smallIc);
            if (smallIc > 0) {
                mBuilder.setSmallIcon(smallIc);
            }

            Logger.info("large icon :" + largeIc);
            if (largeIc > 0) {
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIc));
            }

            // Always the same ID, so the summary is replaced rather than added again.
            mNotifyManager.notify(30000, mBuilder.build());
        } else {
            mNotifyManager.cancel(30000);
        }
    }

    /**
     * Public reset: with isAll true every notification of the app is also cancelled, and the
     * stored count is always set to 0 and 0 broadcast.
     */
    public void clearBadge(Context context, boolean isAll) {
        if (isAll) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }

        this.prefStore.putInt("pref_badge_count", 0);
        updateBadgeCount(context, null, 0);
    }

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        Logger.info("onReceive() -> " + intent.toString());
        this.prefStore = new PrefStore(context);

        if (!intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            try {
                // An MQTT message carries its data as one JSON string extra; the known keys are
                // copied into plain extras so later steps read a single bundle format. Without
                // that string the parse throws, the catch logs it, and the extras stay as they
                // were.
                String payload = intent.getStringExtra("org.mosquitto.android.mqtt.MSG");
                Logger.info("onReceive() action : " + intent.getAction() + " message : " + payload);
                JSONObject json = new JSONObject(payload);
                if (json.has("i")) {
                    intent.putExtra("i", json.getString("i"));
                }

                if (json.has("notiTitle")) {
                    intent.putExtra("notiTitle", json.getString("notiTitle"));
                }

                if (json.has("t")) {
                    intent.putExtra("t", json.getString("t"));
                }

                if (json.has("notiMsg")) {
                    intent.putExtra("notiMsg", json.getString("notiMsg"));
                }

                if (json.has("message")) {
                    intent.putExtra("message", json.getString("message"));
                }

                if (json.has("sound")) {
                    intent.putExtra("sound", json.getString("sound"));
                }

                if (json.has("notiImg")) {
                    intent.putExtra("notiImg", json.getString("notiImg"));
                }

                if (json.has("d")) {
                    intent.putExtra("d", json.getString("d"));
                }

                if (json.has("popupFlag")) {
                    intent.putExtra("popupFlag", json.getString("popupFlag"));
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }

            // Badge updates come from the PendingIntents built by createBadgeIntent.
            if (intent.getAction().equals("pushreceiver.badge.update")) {
                int badgeType = intent.getIntExtra("pushreceiver.badge.update.type", 0);
                switch (badgeType) {
                    // Dismissals are throttled in a 5-second window. Inside the window the counter
                    // allows a decrease while it is at most 45 and resets the badge to 0 past
                    // that. Example from counter 0: dismissals 1 to 46 in one window each decrease
                    // the badge, and the 47th resets it.
                    case 1:
                        long prevTime = this.prefStore.getLong("pushreceiver.badge.update.time");
                        long nowTime = (new Date()).getTime();
                        int cnt = this.prefStore.getIntValue("pushreceiver.badge.update.countInTime");
                        // The first dismissal with no stored time records the time, counts it, and
                        // falls through to the decrease after the block.
                        if (prevTime == 0L) {
                            this.prefStore.putLong("pushreceiver.badge.update.time", nowTime);
                            this.prefStore.putInt("pushreceiver.badge.update.countInTime", ++cnt);
                        } else {
                            // The window start moves only here and on reset, so it is measured
                            // from the first dismissal of a burst, not the latest.
                            if (nowTime - prevTime >= 5000L) {
                                this.decreaseBadge(context, this.prefStore);
                                this.prefStore.putLong("pushreceiver.badge.update.time", nowTime);
                                this.prefStore.putInt("pushreceiver.badge.update.countInTime", 0);
                                return;
                            }

                            if (cnt <= 45) {
                                this.decreaseBadge(context, this.prefStore);
                                this.prefStore.putInt("pushreceiver.badge.update.countInTime", ++cnt);
                                return;
                            }

                            this.resetBadge(context, this.prefStore);
                            this.prefStore.putLong("pushreceiver.badge.update.time", nowTime);
                            this.prefStore.putInt("pushreceiver.badge.update.countInTime", 0);
                            return;
                        }
                        this.decreaseBadge(context, this.prefStore);
                        break;
                    // Click: forward the message to the app's click receiver, then decrease the
                    // badge.
                    case 2:
                        this.broadcastToNotiReceiver(context, intent.getExtras());
                        this.decreaseBadge(context, this.prefStore);
                        break;
                }
            } else if ("pushreceiver.badge.go.back".equals(intent.getAction())) {
                boolean isCancelAll = intent.getBooleanExtra("pushreceiver.badge.go.back.extra", false);
                this.clearBadge(context, isCancelAll);
            } else {
                // Both push sources, and any other action, end up in loadImageThenShow; the checks
                // here only log the source.
                if (intent.getAction().equals("org.mosquitto.android.mqtt.MSGRECVD")) {
                    Logger.info("onReceive:receive from private server");
                } else if (intent.getAction().equals("com.google.android.fcm.intent.RECEIVE")) {
                    Logger.info("onReceive:receive from FCM(GCM)");
                }

                this.loadImageThenShow(context, intent);
            }
        }
    }
}
