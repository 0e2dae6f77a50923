// Stand-in for Play services location's GeofenceStatusCodes: the geofencing status codes on top
// of the served CommonStatusCodes.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GeofenceStatusCodes extends CommonStatusCodes {
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;

    private GeofenceStatusCodes() {
    }

    public static String getStatusCodeString(int statusCode) {
        if (statusCode == GEOFENCE_TOO_MANY_GEOFENCES) return "GEOFENCE_TOO_MANY_GEOFENCES";
        return CommonStatusCodes.getStatusCodeString(statusCode);
    }
}
