/*
 * Base event holding an arbitrary target object, set by the constructor and publicly mutable.
 */
package com.jalrivan.network.event;

public class TargetedEvent {
    public TargetedEvent(Object target) {
        this.target = target;
    }

    public Object target;
}
