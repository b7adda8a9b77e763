/*
 * A deal chat message, including a proposal flag and status; its attached offers arrive as one
 * comma-separated id string.
 */
package com.jalrivan.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Message {
    public long id;
    public String sender_id;
    public String recipient_id;
    public String body;
    public Date created_at;
    public boolean is_proposal;
    public String status;
    public long deal_id;
    public String offer_ids;

    /**
     * A null or empty offer_ids gives an empty list, and "12,40" gives [12, 40]. A part that is
     * not a plain long, such as " 40" with a space, makes parseLong throw NumberFormatException.
     */
    public List<Long> getOfferIds() {
        List<Long> result = new ArrayList<>();
        if (!TextUtils.isEmpty(offer_ids)) {
            for (String oid : offer_ids.split(",")) {
                result.add(Long.parseLong(oid));
            }
        }
        return result;
    }
}
