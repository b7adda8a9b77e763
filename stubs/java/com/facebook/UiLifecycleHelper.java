// Stand-in for the Facebook SDK's UiLifecycleHelper: follows the activity's lifecycle so that the
// given status callback hears the active session's changes while the activity is resumed. It makes
// a fresh (not yet opened) active session when there is none. No login screen is involved, so
// activity results and saved state carry nothing for it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) Session.setActiveSession(new Session());
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) session.addCallback(callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null && callback != null) session.removeCallback(callback);
    }

    public void onDestroy() {
    }
}
