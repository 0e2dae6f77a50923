// Stand-in for Play services location's Geofence (com.google.android.gms.location.Geofence; the
// served client needs the Google Play services app of a device): a circular region with a request
// id, built by Geofence.Builder.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    /** The transitions (ENTER 1, EXIT 2, DWELL 4) this geofence reports. */
    int getTransitionTypes();

    /** Keeps what the stand-in client reads; the region, expiration and loitering delay are not used here. */
    final class Builder {
        private String requestId;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            return this;
        }

        public Geofence build() {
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
