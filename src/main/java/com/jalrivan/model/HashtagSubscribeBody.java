/*
 * Request body to subscribe to or unsubscribe from a hashtag; the constructor leaves auth_token
 * null.
 */
package com.jalrivan.model;

public class HashtagSubscribeBody {
    public String auth_token;
    public String hashtag;
    public boolean subscribe;

    public HashtagSubscribeBody(String hashtag, boolean subscribe) {
        this.hashtag = hashtag;
        this.subscribe = subscribe;
    }
}
