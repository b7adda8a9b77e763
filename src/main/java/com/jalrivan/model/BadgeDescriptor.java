/*
 * Groups three int values for a badge: background, text color and badge text, each set once in the
 * constructor.
 */
package com.jalrivan.model;

public class BadgeDescriptor {

    public int background;
    public int textColor;
    public int badgeText;

    public BadgeDescriptor(int background, int textColor, int badgeText) {
        this.background = background;
        this.textColor = textColor;
        this.badgeText = badgeText;
    }
}
