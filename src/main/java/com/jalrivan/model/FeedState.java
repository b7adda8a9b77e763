/*
 * Feed filter made of a scope, a distance and a list of deal types; getKind turns the types into
 * the kind string.
 */
package com.jalrivan.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FeedState {

    public FeedScope feedScope;
    public List<DealType> dealTypes;
    public Integer distance;

    /**
     * Used as the distance in both default states below.
     */
    public static final int ANY_DISTANCE = 55;

    public enum DealType {
        GIFT, SALE, CHANGE;
    }

    public FeedState(FeedScope feedScope, Integer distance, DealType... dealTypes) {
        this.feedScope = feedScope;
        // Copied into an ArrayList so types can be added or removed later; the list from asList
        // alone is fixed-size.
        this.dealTypes = new ArrayList<>(Arrays.asList(dealTypes));
        this.distance = distance;
    }

    public String getKind() {
        // Exactly three entries, as in both defaults, gives null. Otherwise the lowercased names
        // are joined with "/" in list order, so GIFT, CHANGE gives "gift/change" and an empty list
        // gives "".
        if (dealTypes.size() == 3)
            return null;
        else {
            StringBuilder sb = new StringBuilder();
            for (DealType dt : dealTypes) {
                if (sb.length() != 0) {
                    sb.append("/");
                }
                sb.append(dt.name().toLowerCase());
            }
            return sb.toString();
        }
    }

    public static final FeedState DEFAULT_PEOPLE_FEED_STATE = new FeedState(FeedScope.USERS_AND_HASHTAGS, ANY_DISTANCE, DealType.GIFT, DealType.SALE, DealType.CHANGE);

    /**
     * Same as the people default but with a null scope.
     */
    public static final FeedState DEFAULT_FEED_STATE = new FeedState(null, ANY_DISTANCE, DealType.GIFT, DealType.SALE, DealType.CHANGE);
}
