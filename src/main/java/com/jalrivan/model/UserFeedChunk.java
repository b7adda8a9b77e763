/*
 * One batch of a user feed, holding a list of offers.
 */
package com.jalrivan.model;

import java.util.List;

public class UserFeedChunk {
    public List<SMOffer> offers;
}
