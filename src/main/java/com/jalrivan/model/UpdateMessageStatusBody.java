/*
 * Request body that sets a message's status string, identified by id, with the auth token.
 */
package com.jalrivan.model;

public class UpdateMessageStatusBody {
    public long id;
    public String auth_token;
    public String status;

    public UpdateMessageStatusBody(long id, String auth_token, String status) {
        this.id = id;
        this.auth_token = auth_token;
        this.status = status;
    }
}
