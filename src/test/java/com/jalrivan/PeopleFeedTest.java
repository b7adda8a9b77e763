/*
 * Robolectric tests of the people feed on the main screen. Each test seeds users, offers, follows
 * and hashtag subscriptions through the test backend and the app's server interface. It then
 * starts MainActivity and waits until the list shows the expected offer descriptions in the
 * expected order. Filters are changed by clicking the settings container once to open the panel,
 * choosing buttons or the seek bar, and clicking the container again to close it. Those filters
 * live in the static FeedState.DEFAULT_PEOPLE_FEED_STATE, so the @After method puts them back
 * before the next test runs.
 */
package com.jalrivan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrivan.model.FeedScope;
import com.jalrivan.model.FeedState;
import com.jalrivan.model.HashtagSubscribeBody;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;

public class PeopleFeedTest extends AppHarness {

    /** The feed's filters live in FeedState's shared default, which outlives a test. */
    @After
    public void defaultFilters() {
        // Resets the three fields the tests below change: the scope goes back to users and
        // hashtags, the deal types to every value, and the distance to no limit.
        FeedState.DEFAULT_PEOPLE_FEED_STATE.feedScope = FeedScope.USERS_AND_HASHTAGS;
        // The values are copied into an ArrayList because the list returned by Arrays.asList has a
        // fixed size and cannot grow or shrink.
        FeedState.DEFAULT_PEOPLE_FEED_STATE.dealTypes = new ArrayList<>(asList(FeedState.DealType.values()));
        FeedState.DEFAULT_PEOPLE_FEED_STATE.distance = FeedState.ANY_DISTANCE;
    }

    /**
     * Subscribes the user holding this token to a hashtag, given without its '#'; the true flag in
     * the body asks for a subscription. The request goes through call as a lambda over its
     * callback.
     */
    private static void subscribe(String token, String hashtag) throws Exception {
        HashtagSubscribeBody body = new HashtagSubscribeBody(hashtag, true);
        body.auth_token = token;
        call(cb -> app().server.subcribeHashtag(body, cb));
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.list);
    }

    /**
     * Returns the header text, which the asserts expect to name the current scope.
     */
    private static String header(MainActivity main) {
        return ((TextView) main.findViewById(R.id.ab_text)).getText().toString();
    }

    @Test
    public void showsFollowedUsersAndHashtagsPageByPageAndRefreshPutsNewOnTop() throws Exception {
        // Sets up two followed sources, the seller and the tagger. A third user's offer must never
        // appear in the feed.
        String seller = newId(), tagger = newId();
        String sellerToken = backend.signIn("fb", seller);
        // The offers are posted from thing 0 up to thing 5, so a newest-first feed lists thing 5
        // before thing 0.
        for (int i = 0; i < 6; i++) postOffer(sellerToken, "gift", "thing " + i);
        postOffer(backend.signIn("fb", tagger), "sale", "road #bikes");
        postOffer(backend.signIn("fb", newId()), "gift", "not followed");
        String token = signIn(newId());
        follow(token, seller);
        subscribe(token, "bikes");
        MainActivity main = startMain();
        // Seven offers are expected here. The #bikes offer was posted after thing 5 and so comes
        // first. The unfollowed offer is absent.
        waitFor("followed offers", () -> offersShown(list(main)).equals(asList("road #bikes",
                "thing 5", "thing 4", "thing 3", "thing 2", "thing 1", "thing 0")));
        assertEquals("People & Hashtags", header(main));
        assertNull(main.findViewById(R.id.ab_back)); // a top screen, with no search of its own
        assertNull(main.findViewById(R.id.search));

        // People only: five offers a page; the short list's end shows, which asks for the next.
        main.findViewById(R.id.settings_button_container).performClick();
        // The second button narrows the scope to people only. The close click that follows applies
        // the choice.
        main.findViewById(R.id.second_btn).performClick();
        main.findViewById(R.id.settings_button_container).performClick();
        // The #bikes offer drops out because the scope no longer includes hashtags. The six offers
        // make one full page of five plus a page of one.
        waitFor("two pages", () -> offersShown(list(main)).equals(asList(
                "thing 5", "thing 4", "thing 3", "thing 2", "thing 1", "thing 0")));

        postOffer(sellerToken, "change", "new vase");
        pullToRefresh(main.findViewById(R.id.swipeRefreshLayout));
        // After the pull-to-refresh, the offer posted last must take position 0.
        waitFor("new offer on top", () -> offersShown(list(main)).get(0).equals("new vase"));
        // Scrolls to the last row. Reaching the end of the list asks for the next page.
        list(main).setSelection(list(main).getCount() - 1);
        idleAwhile(500); // the end asks for the page after the last offer shown: there is none
        // Exactly seven entries are expected. A page loaded twice would repeat the thing entries.
        assertEquals(asList("new vase", "thing 5", "thing 4", "thing 3", "thing 2", "thing 1", "thing 0"),
                offersShown(list(main)));
    }

    @Test
    public void closingSettingsSavesFiltersSetsHeaderAndReloads() throws Exception {
        String seller = newId();
        String sellerToken = backend.signIn("fb", seller);
        postOffer(sellerToken, "sale", "near sale", 50.46, 30.52);
        postOffer(sellerToken, "gift", "near gift", 50.46, 30.52);
        postOffer(sellerToken, "sale", "far sale", 40.0, 20.0);
        postOffer(backend.signIn("fb", newId()), "sale", "near #boats", 50.45, 30.53);
        String token = signIn(newId());
        postOffer(token, "gift", "mine", 50.45, 30.52);
        follow(token, seller);
        subscribe(token, "boats");
        MainActivity main = startMain();
        waitFor("first load", () -> offersShown(list(main)).size() == 4);

        View settings = main.findViewById(R.id.settings_button_container);
        settings.performClick();
        main.findViewById(R.id.second_btn).performClick();
        main.findViewById(R.id.free_btn).performClick();
        ((SeekBar) main.findViewById(R.id.seek_bar)).setProgress(1);
        settings.performClick();
        assertEquals("People", header(main));
        waitFor("followed sales within 10 km", () -> offersShown(list(main)).equals(asList("near sale")));

        settings.performClick();
        main.findViewById(R.id.second_btn).performClick();
        settings.performClick();
        assertEquals("People & Hashtags", header(main));
        waitFor("hashtag sales too", () -> offersShown(list(main)).equals(asList("near #boats", "near sale")));
    }

    @Test
    public void emptyFeedShowsNoItemsText() throws Exception {
        signIn(newId());
        MainActivity main = startMain();
        waitFor("no items text", () -> main.findViewById(R.id.no_items_text).getVisibility() == View.VISIBLE);
        assertEquals(0, list(main).getAdapter().getCount());
    }
}
