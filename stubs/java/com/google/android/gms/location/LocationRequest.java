// Stand-in for Play services' LocationRequest: the stand-in fused location API forwards every fix
// LocationManager gives, so the intervals and priority the app sets are accepted and not used.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
