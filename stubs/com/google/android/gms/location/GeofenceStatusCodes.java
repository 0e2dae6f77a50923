// Stand-in for Play services location's GeofenceStatusCodes: the geofencing status codes on top
// of the served CommonStatusCodes.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GeofenceStatusCodes extends CommonStatusCodes {
    private GeofenceStatusCodes() {
    }
}
