/*
 * Request body for a deal message: token, deal id, text and attached offer ids.
 */
package com.jalrivan.model;

import java.util.List;

public class MessageBody {
    public String auth_token;
    public long deal_id;
    public String body;

    public List<Long> offer_ids;
}
