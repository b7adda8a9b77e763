/*
 * The users and hashtags someone follows, with a new-offer count per user and a subscribed flag
 * per hashtag. The outer class and both nested types implement Serializable, so the whole response
 * can travel in a Bundle, as SelfFollowingPeopleFragment reads it.
 */
package com.jalrivan.model;

import java.io.Serializable;
import java.util.List;

public class SubscriptionsResponse implements Serializable {

    public static class User implements Serializable {

        public String social_id;
        public String name;
        public String avatar_url;
        public long new_offers_count;
    }

    public static class Hashtag implements Serializable {

        public long id;
        public String name;
        public boolean subscribed_by_me;
    }

    public List<User> users;
    public List<Hashtag> hashtags;
}
