/*
 * Request body for deleting one or more offers by id, along with the auth token.
 */
package com.jalrivan.model;

import java.util.Arrays;
import java.util.List;

public class DeleteOfferBody {
    public DeleteOfferBody(String auth_token, Long... offer_ids) {
        // Arrays.asList wraps the varargs array in a fixed-size list, so adding or removing ids
        // later throws; calling with no ids gives an empty list.
        this.offer_ids = Arrays.asList(offer_ids);
        this.auth_token = auth_token;
    }

    public String auth_token;
    public List<Long> offer_ids;
}
