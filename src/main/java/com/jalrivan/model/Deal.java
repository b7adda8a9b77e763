/*
 * Full state of a deal between an owner and a buyer: each party's id, name and avatar, the offer
 * image, a status string, each side's payment amount and currency, the offers each side
 * contributes and the message history. The can_ flags say which deal actions are allowed.
 */
package com.jalrivan.model;

import java.util.List;

public class Deal {
    public long id;
    public String owner_id;
    public String owner_avatar;
    public String owner_name;
    public String buyer_id;
    public String buyer_avatar;
    public String buyer_name;
    public String offer_image;
    public boolean can_propose_completion;
    public boolean can_complete_deal;
    public boolean can_leave_deal;
    public boolean can_rate_other_party;
    public boolean can_report_abuse;
    public boolean can_delete_deal_chat;
    public String status;

    public long owner_payment_amount;
    public String owner_payment_currency;
    public long buyer_payment_amount;
    public String buyer_payment_currency;

    public List<DOffer> buyer_offers;
    public List<DOffer> owner_offers;

    public List<Message> messages;

    /**
     * A minimal offer reference inside a deal, holding only its id and image URL.
     */
    public static class DOffer {
        public DOffer(long id, String image_url) {
            this.id = id;
            this.image_url = image_url;
        }

        public long id;
        public String image_url;
    }
}
