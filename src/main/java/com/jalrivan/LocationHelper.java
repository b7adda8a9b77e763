/*
 * Keeps one shared instance that connects to Google Play services, reads the last known fix on
 * connect and then subscribes to fused location updates every five minutes at balanced power. Each
 * fix is cached, handed once to any pending callback, and offered to pushLocationToServer, which
 * posts it on the app bus with the device id at most once per ten minutes. init must run first,
 * because it stores the context and builds the request that onConnected and startLocationUpdates
 * rely on.
 */
package com.jalrivan;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.jalrivan.network.Dispatcher;
import com.jalrivan.util.U;

import java.util.Date;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final String TAG = "LocationHelper";

    static LocationHelper instance = new LocationHelper();

    public static LocationHelper getInstance() {
        return instance;
    }

    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    private Date mLastUpdateTime = new Date();
    /**
     * A Date used only as a duration of 600000 ms; init halves it to 300000 ms for both the normal
     * and the fastest update interval.
     */
    private Date updateInterval = new Date(10 * 60 * 1000); // 10 min
    private Context context;
    private OnRecieveLocationCallback callback;

    /**
     * A single listener object, so removeLocationUpdates here can detach exactly what
     * startLocationUpdates attached.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            mLastLocation = loc;
            if (callback != null) {
                callback.onRecieveLocation(loc);
                // The pending callback fires for one fix only and is then dropped.
                callback = null;
            }
            pushLocationToServer(loc);
            // Keep receiving updates only while the app is in the foreground
            if (!U.isForeground(context)) {
                // MainActivity.onResume requests them again through resumeLocationUpdates.
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                Log.i(TAG, "removeLocationUpdates");
            }
            Log.i(TAG, "onLocationChanged: " + loc.toString());
        }
    };


    public void init(Context context) {
        this.context = context;
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(updateInterval.getTime() / 2);
        mLocationRequest.setFastestInterval(updateInterval.getTime() / 2);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        buildGoogleApiClient();
    }
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // getLastLocation can return null when no fix is known yet, so nothing is pushed and only
        // the update request follows.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) pushLocationToServer(mLastLocation);
        startLocationUpdates();
        Log.i(TAG, "onConnected");
    }

    private void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListener);
    }

    /**
     * Requests updates again when the app is back in the foreground, since a fix in the background
     * removes them. Does nothing before init (no one signed in) or before the client connects.
     */
    public void resumeLocationUpdates() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) startLocationUpdates();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Crashlytics.log(Log.ERROR, TAG, "onConnectionFailed, error: " + result.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Crashlytics.log(Log.ERROR, TAG, "onConnectionSuspended, code: " + cause);
    }

    /**
     * Throttles posts by time rather than by distance: mLastUpdateTime starts at construction, so
     * nothing is posted during the first ten minutes after that.
     */
    void pushLocationToServer(Location l) {
        Date now = new Date();
        // Strict comparison: with the last post at t, a fix at t+600000 is dropped and one at
        // t+600001 is posted.
        if (mLastUpdateTime.getTime() + updateInterval.getTime() < now.getTime()) {
            App.bus.post(new Dispatcher.LocationUpdateRequest(l, U.readDeviceId(context)));
            Log.i(TAG, "pushLocationToServer, l: "+l.toString());
            // The timestamp advances only when a post happens, so dropped fixes never push the
            // next allowed post later.
            mLastUpdateTime = new Date(now.getTime());
        }
    }

    /**
     * Answers at once from the cached fix, or else keeps only this callback, replacing any earlier
     * one still waiting for the next update.
     */
    public void getLocation(OnRecieveLocationCallback cb) {
        if (mLastLocation != null) cb.onRecieveLocation(mLastLocation);
        else callback = cb;
    }

    public interface OnRecieveLocationCallback {
        abstract public void onRecieveLocation(Location l);
    }
}
