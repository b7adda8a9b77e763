// Stands in for PubNub's com.pubnub.api.PubnubException: thrown by the client replacement's
// subscribe when it cannot subscribe (no server.url set, no channel).
package com.pubnub.api;

public class PubnubException extends Exception {
    public PubnubException(String message) {
        super(message);
    }
}
