/*
 * Fields of an incoming PubNub message: action and its id, display text, text, image and event
 * type.
 */
package com.jalrivan.model;

public class PubNubMessage{
    public String action;
    public String action_id;

    public String display;
    public String text;
    public String image_url;
    public String event_type;
}
