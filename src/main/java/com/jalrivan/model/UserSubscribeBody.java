/*
 * Request body to follow or unfollow a user by social_id; the constructor leaves auth_token null.
 */
package com.jalrivan.model;

public class UserSubscribeBody {
    public String auth_token;
    public String social_id;
    public boolean subscribe;

    public UserSubscribeBody(String social_id, boolean subscribe) {
        this.social_id = social_id;
        this.subscribe = subscribe;
    }
}
