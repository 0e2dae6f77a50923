// Stand-in for Play services location's LocationRequest, built by LocationRequest.Builder: keeps the
// minimum update interval, which the stand-in client reads.
package com.google.android.gms.location;

public final class LocationRequest {
    private final long minUpdateIntervalMillis;

    private LocationRequest(long minUpdateIntervalMillis) {
        this.minUpdateIntervalMillis = minUpdateIntervalMillis;
    }

    public long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    public static final class Builder {
        private long minUpdateIntervalMillis;

        /**
         * Priority and interval are dropped here; the library takes the interval as minimum when
         * none is set, but here it stays 0.
         */
        public Builder(int priority, long intervalMillis) {
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            return this;
        }

        public Builder setDurationMillis(long durationMillis) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(minUpdateIntervalMillis);
        }
    }
}
