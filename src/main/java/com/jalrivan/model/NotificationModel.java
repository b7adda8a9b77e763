/*
 * One notification: id, action and its target id, display text, image, event type and a numeric
 * creation time.
 */
package com.jalrivan.model;

public class NotificationModel {
    public long id;
    public String action;
    public String action_id;

    public String display;
    public String text;
    public String image_url;
    public String event_type;
    public long created_at;
}
