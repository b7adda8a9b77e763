/*
 * Tests push registration when the main screen starts. A registration id is stored under regIdKey
 * in the default SharedPreferences, together with the app version under appVersionKey, and the
 * backend's push snapshot lists that id under the channel "user:" plus the social id. A stored id
 * is reused only when its stored version equals the current one; otherwise a new id is registered
 * and both keys are overwritten.
 */
package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonArray;

import org.junit.Test;

public class PushRegistrationTest extends AppHarness {

    private static JsonArray pushIds(String channel) {
        JsonArray ids = backend.snapshot().getAsJsonObject("push").getAsJsonArray(channel);
        // A channel with no entry yields an empty array, so the size checks read 0 instead of
        // failing.
        return ids == null ? new JsonArray() : ids;
    }

    @Test
    public void mainScreenRegistersForPushOnTheUsersChannel() throws Exception {
        String id = newId();
        signIn(id);
        startMain();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        waitFor("push on user channel", () -> pushIds("user:" + id).size() == 1);
        assertEquals(pushIds("user:" + id).get(0).getAsString(), prefs.getString("regIdKey", null));
        // The version stored after a registration is 1, which the second test uses as the current
        // version.
        assertEquals(1, prefs.getInt("appVersionKey", 0));
    }

    @Test
    public void storedIdIsReusedOnlyForTheSameVersion() throws Exception {
        String id = newId();
        signIn(id);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // commit writes synchronously, so the main screen finds these values as it starts.
        prefs.edit().putString("regIdKey", "stored").putInt("appVersionKey", 1).commit();
        startMain();
        Thread.sleep(500); // time for a registration, were one started
        assertEquals("stored", prefs.getString("regIdKey", null));
        // The stored id was reused, so nothing was registered on the user's channel.
        assertEquals(0, pushIds("user:" + id).size());

        prefs.edit().putInt("appVersionKey", 0).commit(); // stored by an older version
        startMain();
        waitFor("new registration", () -> !"stored".equals(prefs.getString("regIdKey", null)));
        assertEquals(1, prefs.getInt("appVersionKey", 0));
        waitFor("push on user channel", () -> pushIds("user:" + id).size() == 1);
        // The new id on the channel must be a freshly registered one, not the stored value.
        assertFalse(pushIds("user:" + id).get(0).getAsString().equals("stored"));
    }
}
