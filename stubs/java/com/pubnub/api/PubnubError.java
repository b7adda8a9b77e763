// Stands in for PubNub's com.pubnub.api.PubnubError: what went wrong with a channel request made by
// the client replacement (Pubnub) against the backend replacement.
package com.pubnub.api;

public class PubnubError {
    /** The backend could not be reached or its answer could not be read. */
    public static final int CONNECTION_ERROR = 1;
    /** The backend answered with an HTTP error status. */
    public static final int SERVER_ERROR = 2;
    /** The request could not be made (no server.url, no channel...). */
    public static final int CLIENT_ERROR = 3;

    public final int errorCode;
    public final String errorString;

    public PubnubError(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    @Override
    public String toString() {
        return "PubnubError " + errorCode + ": " + errorString;
    }
}
