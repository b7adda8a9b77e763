/*
 * One hashtag's feed: its name, follow state, follower and offer counts, and the offers
 * themselves.
 */
package com.jalrivan.model;

import java.util.List;

public class HashtagFeedResponse {

    public String name;
    public boolean followed;
    public int followers;
    public int offers_count;
    public List<SMOffer> offers;
}
