/*
 * Holds only an action and its action id.
 */
package com.jalrivan.model;

public class PMessage{
    public String action;
    public String action_id;
}
