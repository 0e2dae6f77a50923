// Stand-in for Play services location's GeofencingClient (the served client needs the Google Play
// services app of a device): it keeps the app's geofences with the PendingIntent each was added
// with, and answers with completed Play services Tasks. A test or run plays the device through
// trigger(), which makes registered geofences fire.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class GeofencingClient {
    private static final Map<Context, Map<String, Registration>> registered = new WeakHashMap<>();

    private final Context context;

    private static final class Registration {
        final Geofence geofence;
        final PendingIntent pendingIntent;

        Registration(Geofence geofence, PendingIntent pendingIntent) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private static synchronized Map<String, Registration> of(Context app) {
        Map<String, Registration> map = registered.get(app);
        if (map == null) {
            map = new LinkedHashMap<>();
            registered.put(app, map);
        }
        return map;
    }

    /** Adds (or, for a known request id, replaces) the request's geofences. */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        Map<String, Registration> map = of(context);
        synchronized (map) {
            for (Geofence geofence : request.getGeofences()) {
                map.put(geofence.getRequestId(), new Registration(geofence, pendingIntent));
            }
        }
        return Tasks.forResult(null);
    }

    /** Removes the geofences with these request ids; unknown ids are ignored. */
    public Task<Void> removeGeofences(List<String> geofenceRequestIds) {
        Map<String, Registration> map = of(context);
        synchronized (map) {
            for (String id : geofenceRequestIds) map.remove(id);
        }
        return Tasks.forResult(null);
    }

    /**
     * Plays the device: the registered geofences among requestIds that report this transition fire,
     * through the PendingIntent each was added with. Returns whether any fired.
     */
    public static boolean trigger(Context context, int transition, String... requestIds) {
        Map<PendingIntent, ArrayList<String>> byIntent = new LinkedHashMap<>();
        Map<String, Registration> map = of(context.getApplicationContext());
        synchronized (map) {
            for (String id : requestIds) {
                Registration registration = map.get(id);
                if (registration == null || (registration.geofence.getTransitionTypes() & transition) == 0) continue;
                ArrayList<String> ids = byIntent.get(registration.pendingIntent);
                if (ids == null) {
                    ids = new ArrayList<>();
                    byIntent.put(registration.pendingIntent, ids);
                }
                ids.add(id);
            }
        }
        for (Map.Entry<PendingIntent, ArrayList<String>> entry : byIntent.entrySet()) {
            Intent fillIn = new Intent()
                    .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, entry.getValue());
            try {
                entry.getKey().send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
        return !byIntent.isEmpty();
    }
}
