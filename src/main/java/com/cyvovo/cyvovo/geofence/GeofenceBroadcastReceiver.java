/*
 * Reacts to geofence transition broadcasts by starting a foreground service for each geofence that
 * qualifies. onReceive filters on the action, event errors and the transition type. It then reads
 * the FCM token and device ID that the Flutter plugin stored in shared preferences. For each
 * triggering geofence it asks BoardingPassManager whether the flight is today's and loads the
 * stored info. It then derives the PNR and nationality and takes a per-PNR lock before starting
 * GeofenceApiForegroundService. The lock decides whether a given PNR starts a service on this
 * broadcast.
 */
package com.cyvovo.cyvovo.geofence;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.boardingpass.BoardingPassManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cyvovo.cyvovo.service.GeofenceApiForegroundService;

import java.util.List;

import org.json.JSONObject;

/**
 * Receives geofence transition events and starts GeofenceApiForegroundService
 * for each triggered geofence that belongs to a flight of today.
 */
public final class GeofenceBroadcastReceiver extends android.content.BroadcastReceiver {
    private static final String GEOFENCE_INFO_PREFS = "geofence_info";

    public static final Companion COMPANION = new Companion(null);

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

            // Broadcasts with any other action are ignored.
            if (Intrinsics.areEqual(intent.getAction(), "com.cyvovo.cyvovo.GEOFENCE_EVENT")) {
                GeofencingEvent event = GeofencingEvent.fromIntent(intent);
                // Events that are null or report an error are dropped without further work.
                if (event != null && !event.hasError()) {
                    int transition = event.getGeofenceTransition();
                    // Only ENTER and DWELL transitions lead to work; EXIT produces nothing.
                    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                        List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
                        if (triggeringGeofences == null) {
                            // A null list is treated as empty, so the loop below simply does not
                            // run.
                            triggeringGeofences = CollectionsKt.emptyList();
                        }

                        context.getSharedPreferences(GEOFENCE_INFO_PREFS, Context.MODE_PRIVATE);
                        // The token and device ID are read once per broadcast and shared by every
                        // geofence in the event. The keys carry the "flutter." prefix that the
                        // Flutter shared_preferences plugin adds to its keys.
                        SharedPreferences flutterPrefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                        String fcmToken = flutterPrefs.getString("flutter.fcm_token", null);
                        String deviceId = flutterPrefs.getString("flutter.device_id", null);

                        for (Geofence geofence : triggeringGeofences) {
                            String geofenceId = geofence.getRequestId();
                            // A null request ID throws a NullPointerException here and ends the
                            // whole broadcast, not just this geofence.
                            Intrinsics.checkNotNullExpressionValue(geofenceId, "getRequestId(...)");

                            // 당일 여정 여부 확인
                            if (!BoardingPassManager.INSTANCE.isTodayFlight(context, geofenceId)) {
                                continue;
                            }

                            // 지오펜스에 해당하는 예약 정보 로드 (PNR, 국적 추출용)
                            JSONObject info = BoardingPassManager.INSTANCE.loadGeofenceInfo(context, geofenceId);
                            if (info == null) {
                                continue;
                            }
                            // Without a stored recordLocator, the PNR falls back to a value
                            // computed by StringsKt.substringBefore from geofenceId and "_". Nationality falls back
                            // to "KR".
                            String pnr = info.optString("recordLocator", StringsKt.substringBefore(geofenceId, "_", geofenceId));
                            String nationality = info.optString("nationality", "KR");

                            // A blank PNR, such as an empty stored recordLocator, skips this
                            // geofence. In the condition below, the lock is evaluated last, so it
                            // is only taken when the token and device ID are both non-empty. When
                            // lock returns false, no service starts for this PNR.
                            if (!StringsKt.isBlank(pnr)) {
                                // PNR 게이트 획득 및 토큰/기기 ID 확인
                                if (fcmToken != null
                                        && !Intrinsics.areEqual(fcmToken, "")
                                        && deviceId != null
                                        && !Intrinsics.areEqual(deviceId, "")
                                        && BoardingPassManager.INSTANCE.lock(context, pnr)) {
                                    // 게이트 획득 → BoardingPass API 호출
                                    Intent serviceIntent = new Intent(context, GeofenceApiForegroundService.class);
                                    // Everything the service needs travels as Intent extras under
                                    // these keys.
                                    serviceIntent.putExtra("geofenceId", geofenceId);
                                    serviceIntent.putExtra("recordLocator", pnr);
                                    serviceIntent.putExtra("nationality", nationality);
                                    serviceIntent.putExtra("fcmToken", fcmToken);
                                    serviceIntent.putExtra("deviceId", deviceId);
                                    // On Android 8 and later, a service started this way must call
                                    // startForeground within a few seconds or the system stops it.
                                    // ContextCompat falls back to startService on older versions.
                                    ContextCompat.startForegroundService(context, serviceIntent);
                                }
                            }
                        }
                    }
                }
            }
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(@Nullable DefaultConstructorMarker marker) {
            this();
        }
    }
}
