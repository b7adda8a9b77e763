/*
 * Request body holding a single uuid string.
 */
package com.jalrivan.model;

public class TrackInstallBody {
    public String uuid;

    public TrackInstallBody(String uuid) {
        this.uuid = uuid;
    }
}
