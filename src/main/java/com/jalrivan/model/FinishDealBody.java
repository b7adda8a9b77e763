/*
 * Request body that sets a deal's status, carrying the auth token, the deal id and the new status
 * string.
 */
package com.jalrivan.model;

public class FinishDealBody {
    public String auth_token;
    public long id;
    public String status;

    public FinishDealBody(String auth_token, long id, String status) {
        this.auth_token = auth_token;
        this.status = status;
        this.id = id;
    }
}
