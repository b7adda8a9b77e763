/*
 * Lists the four scopes a feed can be limited to: subscribed hashtags, followed users, users and
 * hashtags together, or friends.
 */
package com.jalrivan.model;

public enum FeedScope {
    WITH_SUBSCRIBED_HASHTAGS, FROM_FOLLOWED_USERS, USERS_AND_HASHTAGS, FROM_FRIENDS;
}
