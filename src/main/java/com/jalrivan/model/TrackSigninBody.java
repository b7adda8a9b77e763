/*
 * Request body holding an auth token and a uuid.
 */
package com.jalrivan.model;

public class TrackSigninBody {
    public TrackSigninBody(String auth_token, String uuid) {
        this.auth_token = auth_token;
        this.uuid = uuid;
    }
    public String auth_token;
    public String uuid;
}
