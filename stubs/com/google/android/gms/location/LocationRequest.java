// Stand-in for Play services location's LocationRequest, built by LocationRequest.Builder.
package com.google.android.gms.location;

public final class LocationRequest {
    private final int priority;
    private final long intervalMillis;
    private final long minUpdateIntervalMillis;
    private final boolean waitForAccurateLocation;
    private final long durationMillis;

    private LocationRequest(Builder b) {
        priority = b.priority;
        intervalMillis = b.intervalMillis;
        minUpdateIntervalMillis = b.minUpdateIntervalMillis;
        waitForAccurateLocation = b.waitForAccurateLocation;
        durationMillis = b.durationMillis;
    }

    public long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private long minUpdateIntervalMillis = -1L;
        private boolean waitForAccurateLocation;
        private long durationMillis = Long.MAX_VALUE;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            this.waitForAccurateLocation = waitForAccurateLocation;
            return this;
        }

        public Builder setDurationMillis(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        public LocationRequest build() {
            // As in the library: an unset minimum update interval follows the interval.
            if (minUpdateIntervalMillis == -1L) minUpdateIntervalMillis = intervalMillis;
            return new LocationRequest(this);
        }
    }
}
