// Stand-in for the Facebook SDK's Session: no network and no login screen. Opening signs in at
// once as the account named by the system property "fb.user.id" (default DEFAULT_USER_ID), makes
// an access token for it and tells the status callbacks; closeAndClearTokenInformation signs out.
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {

    public static final String USER_ID_PROPERTY = "fb.user.id";
    public static final String DEFAULT_USER_ID = "100000000000001";

    private static Session activeSession;

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private String userId;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** The permissions asked for are granted; the stand-in's token carries none. */
    public static class OpenRequest {
        StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    static void setActiveSession(Session session) {
        activeSession = session;
    }

    /** Makes a new session the active one and opens it; allowLoginUI is moot here. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    public void openForRead(OpenRequest request) {
        if (request.callback != null) addCallback(request.callback);
        userId = System.getProperty(USER_ID_PROPERTY, DEFAULT_USER_ID);
        accessToken = "fb-" + userId + "-" + UUID.randomUUID().toString().replace("-", "");
        setState(SessionState.OPENED);
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        userId = null;
        setState(SessionState.CLOSED);
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** The id of the signed-in account, null while not open; read by Request's me-request. */
    String getUserId() {
        return userId;
    }

    void addCallback(StatusCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void setState(SessionState newState) {
        state = newState;
        // A copy, since a callback may close the session (and so call back in) while we loop.
        for (StatusCallback cb : new ArrayList<StatusCallback>(callbacks)) {
            cb.call(this, newState, null);
        }
    }
}
