/*
 * One static check that decides whether a user may bookmark an offer.
 */
package com.jalrivan.util;

import com.jalrivan.model.SMOffer;

/**
 * Helper functions
 */
public class H {
    /**
     * True only when the offer's user_social_id differs from ourUid, its badge is not "favorite"
     * and grabbed equals "no"; a null ourUid, badge or grabbed throws.
     */
    public static boolean isBookmarkable(SMOffer offer, String ourUid) {
        return !ourUid.equals(offer.user_social_id) && !offer.badge.equals("favorite") && offer.grabbed.equals("no");
    }
}
