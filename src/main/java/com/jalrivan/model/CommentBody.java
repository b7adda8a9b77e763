/*
 * Request body for posting a comment: the auth token, the comment text and the id of the target
 * offer.
 */
package com.jalrivan.model;

public class CommentBody {
    public String auth_token;
    public String body;
    public long offer_id;

    public CommentBody(String auth_token, String body, long offer_id) {
        this.auth_token = auth_token;
        this.body = body;
        this.offer_id = offer_id;
    }
}
