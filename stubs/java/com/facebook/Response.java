// Stand-in for the Facebook SDK's Response: the answer to a stand-in Request (no network); it
// carries the request and, when the request failed, the error text.
package com.facebook;

public class Response {

    private final Request request;
    private final String error;

    Response(Request request, String error) {
        this.request = request;
        this.error = error;
    }

    public Request getRequest() {
        return request;
    }

    public String getError() {
        return error;
    }
}
