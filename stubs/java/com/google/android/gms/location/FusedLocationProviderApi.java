// Stand-in for Play services' fused location API: there is no fused provider here, so it hands on
// to Android's LocationManager. requestLocationUpdates registers an android.location listener on
// the GPS and network providers (those the LocationManager has) and forwards their fixes to the
// app's listener; removeLocationUpdates unregisters it; getLastLocation is the newest last known
// fix of those providers.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> registered =
            new HashMap<LocationListener, android.location.LocationListener>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        Location best = null;
        for (String provider : providers(lm)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = locationManager(client);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
            @Override public void onProviderEnabled(String provider) { }
            @Override public void onProviderDisabled(String provider) { }
        };
        for (String provider : providers(lm)) {
            lm.requestLocationUpdates(provider, 0L, 0f, forwarder, Looper.getMainLooper());
        }
        registered.put(listener, forwarder);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = registered.remove(listener);
        if (forwarder != null) locationManager(client).removeUpdates(forwarder);
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> providers(LocationManager lm) {
        List<String> wanted = new ArrayList<String>(Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER));
        wanted.retainAll(lm.getAllProviders());
        return wanted;
    }
}
