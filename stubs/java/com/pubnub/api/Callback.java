// Stands in for PubNub's com.pubnub.api.Callback: the five callbacks PubNubDispatcher overrides,
// each empty by default. The client replacement (Pubnub) calls them from its own threads.
package com.pubnub.api;

public abstract class Callback {
    /** A message published on the channel (an org.json.JSONObject), or the answer of a request. */
    public void successCallback(String channel, Object message) {
    }

    public void errorCallback(String channel, PubnubError error) {
    }

    public void connectCallback(String channel, Object message) {
    }

    public void reconnectCallback(String channel, Object message) {
    }

    public void disconnectCallback(String channel, Object message) {
    }
}
