/*
 * Posts a high-importance notification on a fixed debug channel, with the given title and
 * expandable text.
 */
package util

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import app.boardingpass.R

object NotificationHelper {
    @SuppressLint("MissingPermission")
    fun showDebugNotification(ctx: Context, title: String, text: String) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channelId = "geofence_debug"
        // The channel is created on every call; creating a channel whose id already exists still
        // leaves only one channel.
        nm.createNotificationChannel(
            NotificationChannel(channelId, "Geofence Debug", NotificationManager.IMPORTANCE_HIGH)
        )

        val n = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("\ufe0f\u2708\ufe0f $title")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(text)
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()

        // The time-based id, truncated to Int, gives each call its own id, so a new notification
        // normally does not replace an earlier one.
        nm.notify(System.nanoTime().toInt(), n)
    }
}
