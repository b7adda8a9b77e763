// Stands in for PubNub's com.pubnub.api.Pubnub client (a realtime network that can't be had here):
// only what PubNubDispatcher calls. It reaches the backend replacement (stubs/backend) at the URL
// of the system property server.url, the app's REST setting:
//   GET  {server.url}/pubnub/subscribe/{channel}?since=N  -> {"next":M,"messages":[{...},...]}
//        (a long poll: the server waits about a second when nothing is new; since=-1 answers just
//        the current position, so a subscriber only gets what is published after it subscribed)
//   POST {server.url}/pubnub/push/{channel}  {"gcm_id":"..."}  -> records a push registration
// Each subscribed channel has its own daemon thread, which calls the channel's Callback.
package com.pubnub.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class Pubnub {
    static final int CONNECT_TIMEOUT_MS = 3000;
    static final int READ_TIMEOUT_MS = 15000;
    static final long RETRY_MS = 1000;

    private final Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();

    public Pubnub(String publishKey, String subscribeKey) {
        // The keys name an account on PubNub's network; the backend replacement needs none.
    }

    /**
     * Starts listening on the channel: everything published there after this call is handed to
     * callback.successCallback(channel, JSONObject), after callback.connectCallback. Subscribing
     * again to a channel replaces its callback.
     */
    public void subscribe(String channel, Callback callback) throws PubnubException {
        String base = baseUrl();
        if (base == null) throw new PubnubException("server.url is not set: no channel server");
        if (channel == null || channel.isEmpty()) throw new PubnubException("no channel");
        if (callback == null) throw new PubnubException("no callback");
        Subscription s = new Subscription(base, channel, callback);
        try {
            s.since = s.position(); // taken now, so nothing published after this call is missed
        } catch (IOException | JSONException e) {
            s.since = -1; // the thread keeps trying, and reports through errorCallback
        }
        Subscription old;
        synchronized (subscriptions) {
            old = subscriptions.put(channel, s);
        }
        if (old != null) old.cancel();
        s.start();
    }

    /** Stops listening on the channel (its thread ends, after callback.disconnectCallback). */
    public void unsubscribe(String channel) {
        Subscription s;
        synchronized (subscriptions) {
            s = subscriptions.remove(channel);
        }
        if (s != null) s.cancel();
    }

    /**
     * Registers the GCM registration id for pushes on the channel; answers on another thread with
     * successCallback(channel, JSONObject answer) or errorCallback.
     */
    public void enablePushNotificationsOnChannel(final String channel, final String gcmId, final Callback callback) {
        final String base = baseUrl();
        if (base == null || channel == null || gcmId == null) {
            if (callback != null)
                callback.errorCallback(channel, new PubnubError(PubnubError.CLIENT_ERROR,
                        base == null ? "server.url is not set" : channel == null ? "no channel" : "no registration id"));
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("gcm_id", gcmId);
                    String answer = request("POST", base + "/pubnub/push/" + enc(channel), body.toString(), null);
                    if (callback != null) callback.successCallback(channel, new JSONObject(answer));
                } catch (HttpStatusException e) {
                    if (callback != null)
                        callback.errorCallback(channel, new PubnubError(PubnubError.SERVER_ERROR, e.getMessage()));
                } catch (IOException | JSONException e) {
                    if (callback != null)
                        callback.errorCallback(channel, new PubnubError(PubnubError.CONNECTION_ERROR, String.valueOf(e)));
                }
            }
        }, "pubnub-push-" + channel);
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- plumbing

    static String baseUrl() {
        String url = System.getProperty("server.url");
        if (url == null) return null;
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url.isEmpty() ? null : url;
    }

    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The backend answered with an HTTP error status. */
    static final class HttpStatusException extends IOException {
        HttpStatusException(int status, String body) {
            super("HTTP " + status + ": " + body);
        }
    }

    static String request(String method, String url, String jsonBody, Subscription owner) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (owner != null) owner.current = c;
        try {
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setUseCaches(false);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (jsonBody != null) {
                byte[] b = jsonBody.getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setFixedLengthStreamingMode(b.length);
                OutputStream os = c.getOutputStream();
                os.write(b);
                os.close();
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                in.close();
            }
            String text = out.toString("UTF-8");
            if (status >= 400) throw new HttpStatusException(status, text);
            return text;
        } finally {
            if (owner != null) owner.current = null;
            c.disconnect();
        }
    }

    /** One subscribed channel: a daemon thread that long-polls it until cancelled. */
    static final class Subscription extends Thread {
        final String base;
        final String channel;
        final Callback callback;
        volatile long since = -1;
        volatile boolean cancelled;
        volatile HttpURLConnection current;

        Subscription(String base, String channel, Callback callback) {
            super("pubnub-" + channel);
            setDaemon(true);
            this.base = base;
            this.channel = channel;
            this.callback = callback;
        }

        String url(long from) {
            return base + "/pubnub/subscribe/" + enc(channel) + "?since=" + from;
        }

        long position() throws IOException, JSONException {
            return new JSONObject(request("GET", url(-1), null, this)).getLong("next");
        }

        void cancel() {
            cancelled = true;
            interrupt();
            HttpURLConnection c = current;
            if (c != null) c.disconnect();
        }

        @Override
        public void run() {
            boolean connected = false, failing = false;
            if (since >= 0) {
                connected = true;
                safely("connect", "connected", null);
            }
            while (!cancelled) {
                try {
                    JSONArray messages = null;
                    long next;
                    if (since < 0) {
                        next = position();
                    } else {
                        JSONObject answer = new JSONObject(request("GET", url(since), null, this));
                        next = answer.getLong("next");
                        messages = answer.optJSONArray("messages");
                    }
                    if (cancelled) break;
                    if (!connected) {
                        connected = true;
                        safely("connect", "connected", null);
                    } else if (failing) {
                        safely("reconnect", "reconnected", null);
                    }
                    failing = false;
                    for (int i = 0; messages != null && i < messages.length() && !cancelled; i++) {
                        Object m = messages.get(i);
                        safely("success", m instanceof JSONObject ? new JSONObject(m.toString()) : m, null);
                    }
                    since = next;
                } catch (IOException e) {
                    failing = fail(failing, e instanceof HttpStatusException ? PubnubError.SERVER_ERROR
                            : PubnubError.CONNECTION_ERROR, String.valueOf(e));
                } catch (JSONException e) {
                    failing = fail(failing, PubnubError.SERVER_ERROR, String.valueOf(e));
                }
            }
            safely("disconnect", "disconnected", null);
        }

        private boolean fail(boolean failing, int code, String text) {
            if (cancelled) return failing;
            if (!failing) safely("error", null, new PubnubError(code, text));
            try {
                Thread.sleep(RETRY_MS);
            } catch (InterruptedException ignored) {
                // cancelled: the loop ends
            }
            return true;
        }

        /** Calls one callback; an exception thrown by the app's callback does not end the thread. */
        private void safely(String which, Object message, PubnubError error) {
            try {
                if (which.equals("success")) callback.successCallback(channel, message);
                else if (which.equals("connect")) callback.connectCallback(channel, message);
                else if (which.equals("reconnect")) callback.reconnectCallback(channel, message);
                else if (which.equals("disconnect")) callback.disconnectCallback(channel, message);
                else callback.errorCallback(channel, error);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
