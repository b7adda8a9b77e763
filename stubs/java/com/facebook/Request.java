// Stand-in for the Facebook SDK's Request: only the me-request, answered without a network from
// the session's signed-in account. The answer is posted to the main looper, the way the real
// asynchronous call would arrive.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final String id = session != null && session.getState().isOpened() ? session.getUserId() : null;
                GraphUser user = null;
                if (id != null) {
                    user = new GraphUser() {
                        @Override public String getId() { return id; }
                    };
                }
                Response response = new Response(Request.this, id == null ? "session is not open" : null);
                if (callback != null) callback.onCompleted(user, response);
            }
        });
    }
}
