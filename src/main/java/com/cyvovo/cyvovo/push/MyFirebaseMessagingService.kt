package com.cyvovo.cyvovo.push

import res.NotificationIcons
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.cyvovo.cyvovo.base.BaseMainActivity
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService

/**
 * FCM 메시지를 수신해 상황에 따라 직접 알림을 표시하고, 갱신된 토큰을 저장하는 서비스
 */
class MyFirebaseMessagingService : FlutterFirebaseMessagingService() {

    val channelId = "default_channel"
    val channelName = "일반 알림"

    override fun onMessageReceived(message: RemoteMessage) {
        // 반드시 super를 호출하여 Flutter Firebase 플러그인의 리스너에도 메시지를 전달해야 합니다.
        super.onMessageReceived(message)

        // The title falls back from the notification payload to the data field "title", then to a
        // fixed default. The body falls back to an empty string, so a notification is still shown
        // without text.
        val title = message.notification?.title ?: message.data["title"] ?: "✈️ 여행이 쉬워지다 Nimbus Air"
        val body = message.notification?.body ?: message.data["body"] ?: ""
        
        // 서버 측에서 notification 페이로드를 보냈는지 여부 확인
        val hasNotificationPayload = message.notification != null

        // Background messages that carry a notification payload are left to the system display, so
        // the same message is not shown twice.
        val inForeground = isAppInForeground(this)

        // 앱이 포그라운드에 있으면 직접 알림을 표시합니다.
        if (inForeground) {
            showNotification(title, body)
        } else {
            // 백그라운드에서는 notification 페이로드가 없는 데이터 메시지만 직접 표시합니다.
            if (!hasNotificationPayload) {
                showNotification(title, body)
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // FCM 토큰이 발급되거나 갱신될 때 네이티브에서도 즉시 SharedPreferences에 저장합니다.
        // 이렇게 하면 앱이 완전히 종료된 상태에서 지오펜스가 백그라운드로 동작하더라도 즉시 토큰을 꺼내 쓸 수 있습니다.
        getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .edit()
            .putString("flutter.fcm_token", token)
            .apply()
    }

    fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created only once. Later calls find it and skip creation.
        if (nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(
                NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }

    fun isAppInForeground(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        // A null process list is treated as background.
        val processes = am.runningAppProcesses ?: return false
        val packageName = context.packageName
        
        if (processes.isEmpty()) return false

        // Only the process named exactly like the package counts. Processes with suffixed names,
        // such as ":remote", are ignored.
        for (processInfo in processes) {
            // 프로세스 이름이 패키지명과 일치하는지 확인
            if (processInfo.processName == packageName) {
                // 해당 프로세스의 중요도가 Foreground(100) 또는 Visible(200) 상태인지 판별
                if (processInfo.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                       processInfo.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                    return true
                }
            }
        }
        return false
    }

    fun showNotification(title: String, body: String) {
        ensureChannel()

        val intent = Intent(this, BaseMainActivity::class.java).apply {
            // CLEAR_TOP together with NEW_TASK brings an existing BaseMainActivity to the front
            // instead of stacking a second one.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so they all share one
        // PendingIntent. FLAG_MUTABLE is added only on API 31+, where a mutability flag must be
        // stated.
        val pending = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        )

        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(NotificationIcons.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_HIGH) // 헤드업 알림 팝업 유지
            .build()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // nanoTime cut to an Int differs from call to call, so each message stays as its own
        // notification instead of replacing the last one.
        nm.notify(System.nanoTime().toInt(), notification)
    }
}
