/*
 * A user's profile: name, two avatar sizes, counts of offers, deals, followers and following,
 * rating, social id, follow state, bio, city and country.
 */
package com.jalrivan.model;

public class Profile {
    public String user_name;
    public String avatar_url;
    public String large_avatar_url;
    public long offers_count;
    public long deals_count;
    public long followers_count;
    public long following_count;
    public long rating;
    public String social_id;
    public boolean followed_by_me;

    public String bio;
    public String city;
    public String country;
}
