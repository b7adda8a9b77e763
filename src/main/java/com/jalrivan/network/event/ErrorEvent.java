/*
 * Event that holds one arbitrary meta object, stored as given in a public field.
 */
package com.jalrivan.network.event;

public class ErrorEvent {
    public Object meta;

    public ErrorEvent(Object meta) {
        this.meta = meta;
    }
}
