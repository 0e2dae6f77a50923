/*
 * Runs as a foreground service, started with geofence extras, that calls the traveler API through
 * FlightDateChecker once a network is available, then records the result and stops itself.
 * onCreate creates the low-importance channel that the ongoing notification in onStartCommand
 * posts to. onStartCommand reads geofenceId, recordLocator and nationality from the intent, and
 * the FCM token and device id from FlutterSharedPreferences. It stops at once if any of these is
 * missing. Otherwise control passes to callTravelerApi and then handleGeofenceEvent, or to
 * stopAfterFallback if the network wait times out.
 */
package com.cyvovo.cyvovo.service

import app.boardingpass.BoardingPassManager
import geofence.FlightDateStore
import res.NotificationIcons
import helper.FlightDateChecker
import util.NetworkUtils
import util.NotificationHelper
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import androidx.core.app.NotificationCompat

class GeofenceApiForegroundService : Service() {

    companion object {
        /**
         * 네트워크가 준비되면 전달받은 동작을 실행합니다.
         */
        fun runDeferredAction(action: () -> Unit) = action()

        /**
         * FlightDateChecker로 API를 호출하고 결과를 handleGeofenceEvent로 넘깁니다.
         */
        fun callTravelerApi(
            fcmToken: String,
            deviceId: String,
            nationality: String,
            recordLocator: String,
            prefs: SharedPreferences,
            service: GeofenceApiForegroundService,
            geofenceId: String,
        ) {
            // The check callback only carries a success flag, so prefs, the service and geofenceId
            // are passed through for the handler to use.
            FlightDateChecker().check(
                fcmToken = fcmToken,
                deviceId = deviceId,
                nationality = nationality,
                recordLocator = recordLocator,
            ) { isSuccess ->
                handleGeofenceEvent(prefs, recordLocator, service, geofenceId, isSuccess)
            }
        }

        /**
         * 여행자 API 결과에 따라 비행 날짜 저장·알림 표시·게이트 해제·서비스 종료를 처리합니다.
         */
        fun handleGeofenceEvent(
            prefs: SharedPreferences,
            recordLocator: String,
            service: GeofenceApiForegroundService,
            geofenceId: String,
            isSuccess: Boolean,
        ) {
            if (isSuccess) {
                // The key is per record: for recordLocator "ABC123" it reads
                // "flutter.flight_date_only_for_ABC123".
                val flightDateOnly = prefs.getString(
                    "flutter.flight_date_only_for_$recordLocator",
                    null,
                )
                // A null or empty date skips saving, but the geofence is still marked notified.
                if (!flightDateOnly.isNullOrEmpty()) {
                    FlightDateStore.saveFlightDate(service.applicationContext, recordLocator, flightDateOnly)
                }
                // removeGeofence = true drops this geofence, so a later entry does not trigger it
                // again.
                BoardingPassManager.markNotified(
                    context = service.applicationContext,
                    geofenceId = geofenceId,
                    removeGeofence = true,
                )
            } else {
                // 실패 시 해당 예약의 geofence를 제거하고 공항 도착 알림을 표시합니다.
                BoardingPassManager.removeRecordGeofences(
                    service.applicationContext,
                    recordLocator,
                )
                NotificationHelper.showDebugNotification(
                    service,
                    "✈️  '여행, 쉬워지다 Easy Flight, NIMBUS AIR'",
                    "공항 도착! 즐거운 여행을 위해 탑승권에서 탑승구와 탑승시간을 확인해 주세요.",
                )
            }
            // 결과와 관계없이 게이트를 해제하고 서비스를 종료합니다.
            BoardingPassManager.unlock(service.applicationContext, recordLocator)
            // Both branches unlock the record before stopping, so the record is not left locked
            // whatever the API result.
            service.stopSelf()
        }

        /**
         * 네트워크 대기 시간이 초과되면 해당 예약의 geofence를 제거하고 게이트를 해제한 뒤 서비스를 종료합니다.
         */
        fun stopAfterFallback(service: GeofenceApiForegroundService, recordLocator: String) {
            // On the timeout path no API call was made, so the record's geofences are removed
            // without showing any notification.
            BoardingPassManager.removeRecordGeofences(
                context = service.applicationContext,
                recordLocator = recordLocator,
            )
            BoardingPassManager.unlock(service.applicationContext, recordLocator)
            service.stopSelf()
        }
    }

    /**
     * Binding is not supported, so the service can only be started with intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // This id must match the channel used by the builder in onStartCommand, or the foreground
        // notification has no channel to post to.
        val channelId = "cyvovo_geofence_channel"
        val channel = NotificationChannel(
            channelId,
            "Geofence API Service",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = "✈️ '여행, 쉬워지다 Easy Flight, NIMBUS AIR'"
        val text = "위치 도달 확인 중..."

        val notification = NotificationCompat.Builder(this, "cyvovo_geofence_channel")
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(NotificationIcons.icon)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        // startForeground runs before input validation, so the foreground notification is posted
        // even on the early-stop path.
        startForeground(1001, notification)

        val geofenceId = intent?.getStringExtra("geofenceId")
        val recordLocator = intent?.getStringExtra("recordLocator")
        val nationality = intent?.getStringExtra("nationality")

        val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
        val fcmToken = prefs.getString("flutter.fcm_token", null)
        val deviceId = prefs.getString("flutter.device_id", null)

        // A missing value ends the service without any API call and without unlocking the record.
        if (geofenceId.isNullOrEmpty() || recordLocator.isNullOrEmpty() || fcmToken.isNullOrEmpty() || deviceId.isNullOrEmpty() || nationality.isNullOrEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // These vals hold the checked, non-null values that the performApiCall lambda captures.
        val safeGeofenceId = geofenceId
        val safeRecordLocator = recordLocator
        val safeNationality = nationality
        val service = this

        // 네트워크 확보 후 실행할 여행자 API 호출 동작입니다.
        val performApiCall: () -> Unit = {
            callTravelerApi(
                fcmToken = fcmToken,
                deviceId = deviceId,
                nationality = safeNationality,
                recordLocator = safeRecordLocator,
                prefs = prefs,
                service = service,
                geofenceId = safeGeofenceId,
            )
        }

        // 네트워크가 연결되어 있으면 즉시 호출하고, 아니면 최대 15초 동안 연결을 기다립니다.
        if (NetworkUtils.hasNetworkTransport(this)) {
            performApiCall()
        } else {
            // performApiCall runs only if a network arrives within 15000 ms; if none arrives,
            // stopAfterFallback removes the record's geofences, unlocks the record and stops the
            // service.
            NetworkUtils.awaitNetwork(
                context = this,
                timeoutMs = 15000L,
                onAvailable = { runDeferredAction(performApiCall) },
                onTimeout = { stopAfterFallback(service, safeRecordLocator) },
            )
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it, so a
        // lost run is not retried.
        return START_NOT_STICKY
    }
}
