/*
 * Request body for a deal message, which can be a proposal with offer ids or, through the second
 * constructor, a payment with amount, currency and payee.
 */
package com.jalrivan.model;

import java.util.List;

public class SendMessageBody {

    public String auth_token;
    public long deal_id;
    public String body;
    public boolean is_proposal;
    public List<Long> offer_ids;

    public SendMessageBody() {
        // NOP
    }

    /**
     * Sets only payment; the other fields keep their defaults (null, 0, false) until assigned.
     */
    public SendMessageBody(Payment payment) {
        this.payment = payment;
    }

    public static class Payment {
        public long amount;
        public String currency;
        public String payee;

        public Payment(long amount, String currency, String payee) {
            this.amount = amount;
            this.currency = currency;
            this.payee = payee;
        }
    }

    public Payment payment;
}
