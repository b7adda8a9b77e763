/*
 * Request body for creating an offer: token, image data, description, privacy, kind, price and
 * currency, image filter and location.
 */
package com.jalrivan.model;

public class NewOfferBody {
    public String auth_token;
    public String image_data;
    public String description;
    public String privacy;
    public String kind;

    public int price;
    public String currency;

    public String image_filter;

    public SMLocation location;

    public static class SMLocation {
        public double longitude;
        public double latitude;

        /**
         * Takes latitude first, the reverse of the field order, so callers must pass latitude,
         * then longitude.
         */
        public SMLocation(double latitude, double longitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }
    }
}
