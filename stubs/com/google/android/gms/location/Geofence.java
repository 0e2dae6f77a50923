// Stand-in for Play services location's Geofence (com.google.android.gms.location.Geofence; the
// served client needs the Google Play services app of a device): a circular region with a request
// id, built by Geofence.Builder.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;

    String getRequestId();

    /** The transitions (ENTER 1, EXIT 2, DWELL 4) this geofence reports. */
    int getTransitionTypes();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radius = -1f;
        private long expirationDuration = Long.MIN_VALUE;
        private int loiteringDelay = -1;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            expirationDuration = durationMillis < 0 ? -1L : durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            loiteringDelay = loiteringDelayMs;
            return this;
        }

        public Geofence build() {
            // The same checks as the library's builder.
            if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
            if (transitionTypes == 0) throw new IllegalArgumentException("Transitions types not set.");
            if ((transitionTypes & 4) != 0 && loiteringDelay < 0) {
                throw new IllegalArgumentException("Non-negative loitering delay needs to be set when transition types include GEOFENCE_TRANSITION_DWELLING.");
            }
            if (expirationDuration == Long.MIN_VALUE) throw new IllegalArgumentException("Expiration not set.");
            if (radius < 0f) throw new IllegalArgumentException("Geofence region not set.");
            return new Region(requestId, transitionTypes);
        }
    }

    /** A built geofence; GeofencingEvent rebuilds the triggering ones from their request ids. */
    final class Region implements Geofence {
        private final String requestId;
        private final int transitionTypes;

        Region(String requestId, int transitionTypes) {
            this.requestId = requestId;
            this.transitionTypes = transitionTypes;
        }

        @Override
        public String getRequestId() {
            return requestId;
        }

        @Override
        public int getTransitionTypes() {
            return transitionTypes;
        }
    }
}
