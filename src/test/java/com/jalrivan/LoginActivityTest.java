/*
 * Tests for the login screen against the test backend: the Facebook and VK buttons, a stored token
 * that skips login, and a backend that is down at the first start. The auth state is read back
 * from App, and the tracked install and sign-ins are read from the backend's device record, keyed
 * by the device id.
 */
package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.jalrivan.backend.Backend;
import com.jalrivan.fragment.PeopleFragment;
import com.jalrivan.model.SocialType;
import com.jalrivan.util.U;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class LoginActivityTest extends AppHarness {

    /**
     * The record may not exist until the first tracking call lands, which is why the waits check
     * it for null.
     */
    private static JsonObject device() {
        return device(U.readDeviceId(app()));
    }

    @Test
    public void facebookSignInOpensMainScreen() throws Exception {
        String fbId = newId();
        // Sets the Facebook id the sign-in flow ends up with, as the assertion on App.getSocialId
        // confirms.
        System.setProperty("fb.user.id", fbId);
        Intent next = signInWith(R.id.fb_btn);

        // The token App stores must equal the one the backend gives for the same provider and id.
        assertEquals(backend.signIn("fb", fbId), App.getAuthToken());
        assertEquals(fbId, App.getSocialId());
        assertEquals(SocialType.FACEBOOK, App.getSocialType());
        // trackSignin is sent in the background, so the test polls until the record's sign_ins
        // JSON text contains this id.
        waitFor("trackSignin", () -> device() != null && device().get("sign_ins").toString().contains(fbId));

        // the user's own channel is listened to: an alert published there reaches the bus
        final List<MainActivity.ShowAlertNotification> alerts = new ArrayList<>();
        App.bus.register(new Object() {
            @Subscribe public void alert(MainActivity.ShowAlertNotification a) { alerts.add(a); }
        });
        JsonObject msg = new JsonObject();
        msg.addProperty("event_type", "new_message");
        msg.addProperty("action_id", "7");
        msg.addProperty("text", "hi");
        // Publishing on "user:<id>" after sign-in must come back on the bus as a
        // ShowAlertNotification carrying the message text.
        backend.publish("user:" + fbId, msg);
        waitFor("alert", () -> !alerts.isEmpty());
        assertEquals("hi", alerts.get(0).text);

        // Starts MainActivity from the intent returned by signInWith; the people list is its first
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PeopleFragment);
    }

    @Test
    public void vkSignInOpensMainScreen() throws Exception {
        String vkId = newId();
        System.setProperty("vk.user.id", vkId);
        signInWith(R.id.vk_btn);

        assertEquals(backend.signIn("vk", vkId), App.getAuthToken());
        assertEquals(vkId, App.getSocialId());
        assertEquals(SocialType.VK, App.getSocialType());
        waitFor("trackSignin", () -> device() != null && device().get("sign_ins").toString().contains(vkId));
    }

    @Test
    public void storedTokenSkipsLoginAndInstallIsTracked() throws Exception {
        // DEVICE_ID_SENT_KEY turns true only once install tracking has reached the backend.
        waitFor("trackInstall", () -> App.sharedPreferences.getBoolean(Const.DEVICE_ID_SENT_KEY, false));
        assertTrue(device().get("installed").getAsBoolean());

        signIn(newId());
        // With a token already stored, LoginActivity forwards straight to MainActivity.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutBackendLoginStaysAndInstallIsTriedAgain() throws Exception {
        String url = System.getProperty("server.url");
        int port;
        // Binding to port 0 takes a free port, and the socket closes when the try ends, so nothing
        // listens at the new URL until Backend.start uses that port.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        System.setProperty("server.url", "http://127.0.0.1:" + port);
        Backend later = null;
        try {
            waitFor("first trackInstall", () -> App.sharedPreferences.getBoolean(Const.DEVICE_ID_SENT_KEY, false));
            // Cleared preferences plus a second onCreate act as a fresh install that starts while
            // the backend is unreachable.
            App.sharedPreferences.edit().clear().commit();
            app().onCreate(); // a fresh install started with the backend down
            String fbId = newId();
            System.setProperty("fb.user.id", fbId);
            LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
            login.findViewById(R.id.fb_btn).performClick();
            // Gives the failing requests time to finish. Afterwards no screen has opened, no token
            // is held and the install flag is still false.
            idleAwhile(1500);
            assertNull(shadowOf(login).peekNextStartedActivity());
            assertNull(App.getAuthToken());
            assertFalse(App.sharedPreferences.getBoolean(Const.DEVICE_ID_SENT_KEY, false));

            later = Backend.start(port);
            // The same tap now reaches the backend started on that port and opens the main screen.
            login.findViewById(R.id.fb_btn).performClick();
            waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
            assertEquals(later.signIn("fb", fbId), App.getAuthToken());

            // Because the flag stayed false after the failed attempt, the next start sends
            // trackInstall again.
            app().onCreate(); // the next start sends trackInstall again
            waitFor("trackInstall", () -> App.sharedPreferences.getBoolean(Const.DEVICE_ID_SENT_KEY, false));
        } finally {
            // The URL is restored and the late backend stopped, so later tests reach the shared
            // backend.
            System.setProperty("server.url", url);
            if (later != null) later.stop();
        }
    }
}
