package com.jalrivan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.jalrivan.fragment.FeedFragment;
import com.jalrivan.fragment.OfferFragment;
import com.jalrivan.fragment.SearchFragment;
import com.jalrivan.model.FeedState;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Offers other than the paging test's are private_for_friends, so that the paging test sees only
 * its own; the other tests look at their own offers among the ones the grid shows.
 */
public class OffersGridTest extends AppHarness {

    /** The grid's filters live in FeedState's shared default, which outlives this test. */
    @After
    public void defaultFilters() {
        FeedState.DEFAULT_FEED_STATE.feedScope = null;
    }

    private static MainActivity openGrid() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.feed_btn).performClick();
        waitFor("the grid", () -> top(main) instanceof FeedFragment && grid(main) != null);
        return main;
    }

    private static GridView grid(MainActivity main) {
        return (GridView) main.findViewById(R.id.offer_grid);
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The given offers that the grid shows, each once, in the grid's order. */
    private static List<String> among(MainActivity main, String... offers) {
        Set<String> found = new LinkedHashSet<>(shown(grid(main)));
        found.retainAll(asList(offers));
        return new ArrayList<>(found);
    }

    private static List<ShowcaseView> showcases(View view, List<ShowcaseView> into) {
        if (view instanceof ShowcaseView && ((ShowcaseView) view).isShowing()) into.add((ShowcaseView) view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            showcases(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    @Test
    public void gridPagesOnScrollAndAfterThreePagesPointsAtNewOfferOnce() throws Exception {
        List<String> all = new ArrayList<>();
        String token = backend.signIn("fb", newId());
        for (int i = 0; i < 60; i++) all.add(0, postOffer(token, "gift", "offer " + i).description);
        signIn(newId());
        MainActivity main = openGrid();
        waitFor("first page", () -> shown(grid(main)).size() >= 20);
        assertEquals(all.subList(0, 20), shown(grid(main)).subList(0, 20));

        waitFor("older pages on scrolling", () -> {
            grid(main).setSelection(grid(main).getAdapter().getCount() - 1);
            return shown(grid(main)).size() == 60;
        });
        assertEquals(all, shown(grid(main)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<ShowcaseView> showing = showcases(main.getWindow().getDecorView(), new ArrayList<>());
        assertEquals(1, showing.size());
        int[] at = new int[2];
        View newOffer = main.findViewById(R.id.new_offer_btn);
        newOffer.getLocationInWindow(at);
        assertEquals(at[0] + newOffer.getWidth() / 2, showing.get(0).getShowcaseX());
        assertEquals(at[1] + newOffer.getHeight() / 2, showing.get(0).getShowcaseY());
    }

    @Test
    public void settingsFirstButtonShowsAllOffersSecondFromFriends() throws Exception {
        String friend = newId(), me = newId();
        String friendToken = backend.signIn("fb", friend);
        String token = signIn(me);
        follow(token, friend);
        follow(friendToken, me);
        postOffer(token, "private_for_friends", "gift", "my lamp");
        postOffer(friendToken, "private_for_friends", "gift", "friend's lamp");
        MainActivity main = openGrid();
        waitFor("all offers", () -> among(main, "friend's lamp", "my lamp").size() == 2);

        View settings = main.findViewById(R.id.settings_button_container);
        settings.performClick();
        main.findViewById(R.id.second_btn).performClick();
        assertEquals(false, ((android.widget.ToggleButton) main.findViewById(R.id.first_btn)).isChecked());
        settings.performClick();
        waitFor("friends' offers", () -> among(main, "friend's lamp", "my lamp").equals(asList("friend's lamp")));
        assertEquals(asList("friend's lamp"), new ArrayList<>(new LinkedHashSet<>(shown(grid(main)))));

        settings.performClick();
        main.findViewById(R.id.first_btn).performClick();
        settings.performClick();
        waitFor("all offers again", () -> among(main, "friend's lamp", "my lamp").size() == 2);
    }

    @Test
    public void refreshPutsNewOfferOnTopOnce() throws Exception {
        String token = signIn(newId());
        for (String d : asList("a", "b", "c")) postOffer(token, "private_for_friends", "gift", d);
        MainActivity main = openGrid();
        waitFor("offers", () -> among(main, "a", "b", "c").equals(asList("c", "b", "a")));

        postOffer(token, "private_for_friends", "gift", "d");
        pullToRefresh(main.findViewById(R.id.swipeRefreshLayout));
        waitFor("new offer on top", () -> shown(grid(main)).get(0).equals("d"));
        assertEquals(1, Collections.frequency(shown(grid(main)), "d"));
    }

    @Test
    public void offerTapSearchBoxAndMenuOpenTheirScreens() throws Exception {
        String token = signIn(newId());
        long id = postOffer(token, "private_for_friends", "gift", "a lamp").id;
        MainActivity main = openGrid();
        waitFor("offer", () -> grid(main).getChildCount() > 0 && !among(main, "a lamp").isEmpty());

        grid(main).performItemClick(grid(main).getChildAt(0), 0, 0);
        waitFor("offer screen", () -> top(main) instanceof OfferFragment);
        assertEquals(id, top(main).getArguments().getLong(OfferFragment.OFFER_ID_KEY));
        main.onBackPressed();
        waitFor("the grid again", () -> top(main) instanceof FeedFragment && grid(main) != null);

        int searchIcon = main.getResources().getIdentifier("search_button", "id", "android");
        main.findViewById(R.id.search).findViewById(searchIcon).performClick();
        waitFor("search screen", () -> top(main) instanceof SearchFragment);
        main.onBackPressed();
        waitFor("the grid again", () -> top(main) instanceof FeedFragment && grid(main) != null);

        main.findViewById(R.id.menu).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());
    }
}
