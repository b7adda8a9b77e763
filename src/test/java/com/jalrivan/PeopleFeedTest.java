package com.jalrivan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrivan.model.FeedScope;
import com.jalrivan.model.FeedState;
import com.jalrivan.model.HashtagSubscribeBody;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class PeopleFeedTest extends AppHarness {

    /** The feed's filters live in FeedState's shared default, which outlives this test. */
    @After
    public void defaultFilters() {
        FeedState.DEFAULT_PEOPLE_FEED_STATE.feedScope = FeedScope.USERS_AND_HASHTAGS;
        FeedState.DEFAULT_PEOPLE_FEED_STATE.dealTypes = new java.util.ArrayList<>(asList(FeedState.DealType.values()));
        FeedState.DEFAULT_PEOPLE_FEED_STATE.distance = FeedState.ANY_DISTANCE;
    }

    @Test
    public void showsFollowedUsersAndHashtagsAndRefreshPutsNewOnTop() throws Exception {
        String seller = newId(), tagger = newId(), stranger = newId();
        String sellerToken = backend.signIn("fb", seller);
        String taggerToken = backend.signIn("fb", tagger);
        postOffer(sellerToken, "gift", "lamp");
        postOffer(taggerToken, "sale", "road #bikes");
        postOffer(backend.signIn("fb", stranger), "gift", "not followed");
        postOffer(taggerToken, "gift", "chair");
        String token = signIn(newId());
        follow(token, seller);
        subscribe(token, "bikes");

        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.list);
        waitFor("followed offers", () -> shown(list).equals(asList("road #bikes", "lamp")));
        assertEquals("People & Hashtags", ((TextView) main.findViewById(R.id.ab_text)).getText().toString());

        postOffer(sellerToken, "change", "new vase");
        pullToRefresh(main.findViewById(R.id.swipeRefreshLayout));
        waitFor("new offer on top", () -> shown(list).get(0).equals("new vase"));
    }

    @Test
    public void closingSettingsSavesFiltersSetsHeaderAndReloads() throws Exception {
        String seller = newId(), tagger = newId();
        String sellerToken = backend.signIn("fb", seller);
        postOffer(sellerToken, "sale", "near sale", 50.46, 30.52);
        postOffer(sellerToken, "gift", "near gift", 50.46, 30.52);
        postOffer(sellerToken, "sale", "far sale", 40.0, 20.0);
        postOffer(backend.signIn("fb", tagger), "sale", "near #boats", 50.45, 30.53);
        String token = signIn(newId());
        postOffer(token, "gift", "mine", 50.45, 30.52);
        follow(token, seller);
        subscribe(token, "boats");
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.list);
        waitFor("first load", () -> shown(list).size() == 4);

        View settings = main.findViewById(R.id.settings_button_container);
        settings.performClick();
        main.findViewById(R.id.second_btn).performClick();
        main.findViewById(R.id.free_btn).performClick();
        ((android.widget.SeekBar) main.findViewById(R.id.seek_bar)).setProgress(1);
        assertEquals("Up to 10 km", ((TextView) main.findViewById(R.id.range_text)).getText().toString());
        settings.performClick();
        TextView header = (TextView) main.findViewById(R.id.ab_text);
        assertEquals("People", header.getText().toString());
        waitFor("followed sales within 10 km", () -> shown(list).equals(asList("near sale")));

        settings.performClick();
        main.findViewById(R.id.second_btn).performClick();
        settings.performClick();
        assertEquals("People & Hashtags", header.getText().toString());
        waitFor("hashtag sales too", () -> shown(list).equals(asList("near #boats", "near sale")));
    }

    @Test
    public void endOfListLoadsNextPageAfterLastOffer() throws Exception {
        String seller = newId();
        String sellerToken = backend.signIn("fb", seller);
        for (int i = 0; i < 7; i++) postOffer(sellerToken, "gift", "thing " + i);
        String token = signIn(newId());
        follow(token, seller);
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.list);
        waitFor("first load", () -> shown(list).size() == 7);

        // People only: five offers a page, the next page asked for when the end shows.
        main.findViewById(R.id.settings_button_container).performClick();
        main.findViewById(R.id.second_btn).performClick();
        main.findViewById(R.id.settings_button_container).performClick();
        waitFor("two pages", () -> shown(list).equals(asList(
                "thing 6", "thing 5", "thing 4", "thing 3", "thing 2", "thing 1", "thing 0")));
    }

    @Test
    public void emptyFeedShowsNoItemsText() throws Exception {
        signIn(newId());
        MainActivity main = startMain();
        waitFor("no items text", () -> main.findViewById(R.id.no_items_text).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
    }

    private static void subscribe(String token, String hashtag) throws Exception {
        HashtagSubscribeBody body = new HashtagSubscribeBody(hashtag, true);
        body.auth_token = token;
        AtomicReference<Object> done = new AtomicReference<>();
        app().server.subcribeHashtag(body, answer(done));
        waitFor("subscribed to " + hashtag, () -> done.get() != null);
    }
}
