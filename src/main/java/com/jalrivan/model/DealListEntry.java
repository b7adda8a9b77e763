/*
 * Summary of one deal for a list: both parties' names, ids and avatars, the offer id and image,
 * the status, a badge string and the last message.
 */
package com.jalrivan.model;

public class DealListEntry {
    public long id;
    public String owner_name;
    public String buyer_id;
    public String buyer_avatar;
    public String buyer_name;
    public long offer_id;
    public String offer_image;
    public String status;
    public String badge;

    public String owner_id;
    public String owner_avatar;
    public Message last_message;
}
