/*
 * Request body with a longitude, latitude and uuid; the constructor takes longitude first, unlike
 * NewOfferBody.SMLocation.
 */
package com.jalrivan.model;

public class UpdateLocationBody {
    public double longitude;
    public double latitude;
    public String uuid;

    public UpdateLocationBody(double longitude, double latitude, String uuid) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.uuid = uuid;
    }
}
