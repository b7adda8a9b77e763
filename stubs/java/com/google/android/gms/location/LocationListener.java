// Stand-in for Play services' location LocationListener: gets the fixes the stand-in fused
// location API hands on from Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
