/*
 * Robolectric tests for the hashtag screen opened through MainActivity with show_hashtag. They
 * check the offer list and counters, following and unfollowing, reloading on return, and the empty
 * state.
 */
package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;

public class HashtagTest extends AppHarness {

    @Test
    public void hashtagScreenShowsPagesAndFollows() throws Exception {
        String me = newId();
        signIn(me);
        String owner = backend.signIn("fb", newId());
        // Seven #bikes offers and one #home offer. The screen must list and count only the seven.
        for (int i = 0; i < 7; i++) postOffer(owner, "Wheel " + i + " #bikes");
        postOffer(owner, "Lamp #home");
        MainActivity main = startMain("show_hashtag", "bikes");

        ListView offers = (ListView) main.findViewById(R.id.list);
        waitFor("two pages", () -> offers.getCount() == 7);
        assertEquals("#bikes", text(main, R.id.ab_text));
        assertEquals("7", text(main, R.id.offers_count));
        assertEquals("0", text(main, R.id.followers_count));

        ToggleButton follow = (ToggleButton) main.findViewById(R.id.follow_button);
        assertFalse(follow.isChecked());
        follow.performClick();
        waitFor("subscribed", () -> user(me).getAsJsonArray("hashtags").toString().equals("[\"bikes\"]"));
        waitFor("button back", () -> follow.isShown());
        assertTrue(follow.isChecked());

        // A second click unsubscribes, and the toggle comes back unchecked.
        follow.performClick();
        waitFor("unsubscribed", () -> user(me).getAsJsonArray("hashtags").size() == 0);
        waitFor("button back", () -> follow.isShown());
        assertFalse(follow.isChecked());

        postOffer(owner, "Bell #bikes");
        leaveAndReturn(); // the offers load again
        // After returning, the newly posted offer is listed first.
        waitFor("reloaded", () -> offers.getCount() == 8);
        assertEquals("Bell #bikes", offersShown(offers).get(0));
    }

    @Test
    public void hashtagWithoutOffersSaysSo() throws Exception {
        signIn(newId());
        // The tag is passed with its leading #, yet the header shows it just once, as with "bikes"
        // above.
        MainActivity main = startMain("show_hashtag", "#nothinghere");
        waitFor("empty text", () -> main.findViewById(R.id.no_offers_text).isShown());
        assertEquals("#nothinghere", text(main, R.id.ab_text));
        assertEquals("0", text(main, R.id.offers_count));
    }
}
