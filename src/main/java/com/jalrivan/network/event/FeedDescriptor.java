/*
 * Event carrying feed query parameters together with a target object, assembled through the nested
 * Builder. The Builder constructor takes the target, and the chainable setters fill the optional
 * fields. build passes the builder to the private constructor, which hands the target to
 * TargetedEvent and copies each field. Any field that was never set stays null. The resulting
 * fields are public, so they can still be changed after building.
 */
package com.jalrivan.network.event;

import com.jalrivan.model.FeedScope;

public class FeedDescriptor extends TargetedEvent {
    public String uid;
    public String kind;
    public FeedScope feedScope;
    public String distance;
    public Long shown_before_offer;

    private FeedDescriptor(Builder builder) {
        super(builder.target);
        uid = builder.uid;
        kind = builder.kind;
        feedScope = builder.feedScope;
        distance = builder.distance;
        shown_before_offer = builder.shown_before_offer;
    }

    public static class Builder{
        private String uid;
        private String kind;
        private FeedScope feedScope;
        private String distance;
        private Long shown_before_offer;
        /**
         * Package-private, unlike the other builder fields; the private constructor reads it
         * directly to pass it to the superclass.
         */
        Object target;

        public Builder(Object target) {
            this.target = target;
        }

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        /**
         * Fills shown_before_offer, even though the setter name differs from the field name.
         */
        public Builder setShownBefore(Long shown_before_offer) {
            this.shown_before_offer = shown_before_offer;
            return this;
        }

        public Builder setKind(String kind) {
            this.kind = kind;
            return this;
        }

        public Builder setScope(FeedScope scope) {
            this.feedScope = scope;
            return this;
        }

        public Builder setDistance(String distance) {
            this.distance = distance;
            return this;
        }

        public FeedDescriptor build(){
            return new FeedDescriptor(this);
        }

    }
}
