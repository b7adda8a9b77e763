/*
 * A feed offer: its content, location, reaction counts, author, badge, state flags, hashtags,
 * price and currency.
 */
package com.jalrivan.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Serializable, so every field type must also be serializable; a new field of some other type
 * would need to implement Serializable too.
 */
public class SMOffer implements Serializable {
    public long id;
    public String kind;
    public String image_url;
    public String description;
    public String city;
    public String country;

    public long likes_count;
    public long comments_count;
    public long dislikes_count;

    public String user_name;
    public String user_avatar_url;
    public String user_social_id;
    public String badge;

    public String grabbed;

    public boolean liked;
    public boolean disliked;
    public boolean commentable;

    public boolean selected;

    public Date created_at;
    public List<String> hashtags;

    /**
     * Price is held as a string here, while NewOfferBody sends it as an int.
     */
    public String price;
    public String currency;
}
