/*
 * Request body naming an offer by id; the one-argument constructor leaves auth_token null.
 */
package com.jalrivan.model;

public class OfferBody {

    public long offer_id;
    public String auth_token;

    public OfferBody(long offer_id, String auth_token) {
        this.offer_id = offer_id;
        this.auth_token = auth_token;
    }

    public OfferBody(long offer_id) {
        this.offer_id = offer_id;
    }
}
