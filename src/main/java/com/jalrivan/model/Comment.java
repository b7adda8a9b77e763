/*
 * One comment on an offer: comment, offer and sender ids, the sender's name and avatar, the text,
 * the creation time and a deletable flag.
 */
package com.jalrivan.model;

import java.util.Date;

public class Comment {

    public long id;
    public long offer_id;
    public long sender_id;
    public String sender_name;
    public String sender_avatar_url;
    public String body;
    public Date created_at;
    public boolean deletable;
}
