// Stand-in for NiftyNotification's Configuration: how a banner looks and how long it stays.
// Durations are in milliseconds, padding and height in dp. The builder's setDispalyDuration keeps
// the spelling the app calls it by.
package com.gitonway.lee.niftynotification.lib;

import android.graphics.Color;
import android.view.Gravity;

/**
 * Holds the look and timing of a banner in fields that are fixed once built, which
 * NiftyNotificationView reads when it shows a banner. The Builder starts from set defaults, and
 * each setter replaces one default. Colour setters parse their string at once with
 * Color.parseColor, so an unknown colour string throws IllegalArgumentException from the setter,
 * not later from build().
 */
public class Configuration {

    final long animDuration;
    final long displayDuration;
    final int backgroundColor;
    final int textColor;
    final int iconBackgroundColor;
    final int textPadding;
    final int viewHeight;
    final int textLines;
    final int textGravity;

    private Configuration(Builder b) {
        animDuration = b.animDuration;
        displayDuration = b.displayDuration;
        backgroundColor = b.backgroundColor;
        textColor = b.textColor;
        iconBackgroundColor = b.iconBackgroundColor;
        textPadding = b.textPadding;
        viewHeight = b.viewHeight;
        textLines = b.textLines;
        textGravity = b.textGravity;
    }

    public static class Builder {
        private long animDuration = 700;
        private long displayDuration = 1500;
        private int backgroundColor = Color.BLACK;
        private int textColor = Color.WHITE;
        private int iconBackgroundColor = Color.WHITE;
        private int textPadding = 5;
        private int viewHeight = 48;
        private int textLines = 2;
        private int textGravity = Gravity.CENTER;

        public Builder setAnimDuration(long millis) {
            animDuration = millis;
            return this;
        }

        public Builder setDispalyDuration(long millis) {
            displayDuration = millis;
            return this;
        }

        public Builder setBackgroundColor(String color) {
            backgroundColor = Color.parseColor(color);
            return this;
        }

        public Builder setTextColor(String color) {
            textColor = Color.parseColor(color);
            return this;
        }

        public Builder setIconBackgroundColor(String color) {
            iconBackgroundColor = Color.parseColor(color);
            return this;
        }

        public Builder setTextPadding(int dp) {
            textPadding = dp;
            return this;
        }

        public Builder setViewHeight(int dp) {
            viewHeight = dp;
            return this;
        }

        public Builder setTextLines(int lines) {
            textLines = lines;
            return this;
        }

        public Builder setTextGravity(int gravity) {
            textGravity = gravity;
            return this;
        }

        public Configuration build() {
            return new Configuration(this);
        }
    }
}
