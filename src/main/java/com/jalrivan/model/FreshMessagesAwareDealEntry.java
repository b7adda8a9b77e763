/*
 * Pairs a deal list entry with a new-messages flag and a message count. The constructor stores all
 * three as given and does not check that the flag agrees with the count.
 */
package com.jalrivan.model;

public class FreshMessagesAwareDealEntry {
    public DealListEntry dealListEntry;
    public boolean hasNewMessages;
    public long freshMessagesCount;

    public FreshMessagesAwareDealEntry(DealListEntry dealListEntry, boolean hasNewMessages, long freshMessagesCount) {
        this.dealListEntry = dealListEntry;
        this.hasNewMessages = hasNewMessages;
        this.freshMessagesCount = freshMessagesCount;
    }
}
