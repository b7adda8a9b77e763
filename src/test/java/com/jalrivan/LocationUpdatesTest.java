/*
 * Robolectric tests that feed simulated GPS fixes through the shadowed location manager and check
 * how LocationHelper answers callers, adds or drops its update listener as the top task changes,
 * and posts a LocationUpdateRequest on the bus that ends up on the backend's device record. Each
 * test signs in, sets the top task, and idles the main looper so the helper can register before
 * any fix arrives.
 */
package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.jalrivan.network.Dispatcher;
import com.jalrivan.util.U;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationUpdatesTest extends AppHarness {

    /**
     * The cast result is backed by a Robolectric shadow, which the tests use both to inject fixes
     * and to read the registered listeners.
     */
    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Stamps the fix with wall-clock time and delivers it through the shadow. It then idles the
     * main looper so that callbacks the helper posts have run before the caller asserts.
     */
    static void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstFixGoesToTheWaitingCallerAndIsPushedTenMinutesAfterTheLastPush() throws Exception {
        signIn(newId());
        topTask(app().getPackageName());
        shadowOf(Looper.getMainLooper()).idle();
        LocationHelper helper = LocationHelper.getInstance();
        List<Location> got = new ArrayList<>();
        // This caller asks before any fix exists, so it waits for the first one.
        helper.getLocation(got::add);
        final List<Dispatcher.LocationUpdateRequest> pushes = new ArrayList<>();
        App.bus.register(new Object() {
            @Subscribe public void push(Dispatcher.LocationUpdateRequest r) { pushes.add(r); }
        });
        // wall-clock time: the last push was eleven minutes ago
        ReflectionHelpers.setField(helper, "mLastUpdateTime", new Date(System.currentTimeMillis() - 11 * 60 * 1000));

        // Two fixes in a row: the first answers the waiting caller, and the second must not call
        // it again.
        fix(50.45, 30.52);
        fix(49.84, 24.03);
        assertEquals(1, got.size());
        assertEquals(50.45, got.get(0).getLatitude(), 0);
        // A request made after the fixes is answered at once with the newest one, 49.84.
        helper.getLocation(got::add);
        assertEquals(49.84, got.get(1).getLatitude(), 0);
        // Only one push is made. The first fix comes eleven minutes after the faked last push, so
        // it is sent; the second comes moments after that push.
        assertEquals(1, pushes.size());

        String uuid = U.readDeviceId(app());
        // The upload is asynchronous, so this polls the device record until the server has counted
        // the update; the stored coordinates are those of the first fix.
        waitFor("location on the server", () -> device(uuid).get("location_updates").getAsInt() == 1);
        assertEquals(50.45, device(uuid).get("latitude").getAsDouble(), 0);
        assertEquals(30.52, device(uuid).get("longitude").getAsDouble(), 0);
    }

    @Test
    public void fixInTheBackgroundStopsTheUpdatesUntilTheAppIsBack() throws Exception {
        signIn(newId());
        topTask("com.other.app");
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is registered even while another app is on top.
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

        fix(50.45, 30.52);
        fix(49.84, 24.03);
        List<Location> got = new ArrayList<>();
        LocationHelper.getInstance().getLocation(got::add);
        assertEquals(50.45, got.get(0).getLatitude(), 0);
        // The first background fix removes the listener, so the second fix never reaches the
        // helper and 50.45 is what it keeps.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());

        topTask(app().getPackageName()); // back in the foreground
        startMain();
        fix(46.48, 30.72);
        // Coming back to the foreground through MainActivity registers the listener again, and the
        // new fix replaces the kept one.
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        LocationHelper.getInstance().getLocation(got::add);
        assertEquals(46.48, got.get(1).getLatitude(), 0);
    }

    @Test
    public void lastKnownFixAtConnectionAnswersAtOnce() throws Exception {
        // Set while no listener exists, this fix becomes the provider's last known location, which
        // the helper answers from at once after it connects.
        fix(46.48, 30.72); // before sign-in: the provider's last known fix
        signIn(newId());
        topTask(app().getPackageName());
        shadowOf(Looper.getMainLooper()).idle();
        List<Location> got = new ArrayList<>();
        LocationHelper.getInstance().getLocation(got::add);
        assertEquals(46.48, got.get(0).getLatitude(), 0);
    }
}
