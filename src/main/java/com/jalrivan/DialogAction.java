/*
 * Offer actions whose display names come from the offer_actions string array by ordinal, so the
 * two orders must match.
 */
package com.jalrivan;

import android.content.Context;

public enum DialogAction {
    BOOKMARK_OFFER, SHARE_OFFER, REPORT_OFFER, DELETE_OFFER;

    public String getName(Context context) {
        return context.getResources().getStringArray(R.array.offer_actions)[this.ordinal()];
    }
}
