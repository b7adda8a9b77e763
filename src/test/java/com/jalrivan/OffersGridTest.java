/*
 * Tests for the feed grid. It pages on scroll and afterwards points a single showcase at the
 * new-offer button. The settings switch between all offers and friends' only, pull-to-refresh adds
 * a new offer on top without duplicates, and an offer tap, the search box and the bell open their
 * screens. openGrid starts MainActivity and waits for FeedFragment, and grid() reads the current
 * grid view, which may be null until the feed is built.
 */
package com.jalrivan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.jalrivan.fragment.FeedFragment;
import com.jalrivan.fragment.OfferFragment;
import com.jalrivan.fragment.SearchFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Offers are private_for_friends: each test sees only its users' offers. */
public class OffersGridTest extends AppHarness {

    private static MainActivity openGrid() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.feed_btn).performClick();
        // Waits until the feed fragment is shown and its grid exists.
        waitFor("the grid", () -> shown(main) instanceof FeedFragment && grid(main) != null);
        return main;
    }

    private static GridView grid(MainActivity main) {
        return (GridView) main.findViewById(R.id.offer_grid);
    }

    @Test
    public void gridPagesOnScrollAndAfterThreePagesPointsAtNewOfferOnce() throws Exception {
        List<String> all = new ArrayList<>(); // 61: four pages, three loads on scrolling and a fourth that finds the end
        String seller = newId(), me = newId();
        String token = backend.signIn("fb", seller);
        // Inserting at index 0 keeps the list newest first, the grid's order.
        for (int i = 0; i < 61; i++) all.add(0, postOffer(token, "private_for_friends", "gift", "" + i).description);
        follow(signIn(me), seller);
        // Both users follow each other, so each can see the other's private offers.
        follow(token, me);
        MainActivity main = openGrid();
        waitFor("older pages on scrolling", () -> {
            // Each poll selects the last item, which asks for the next page, until all 61 offers
            // are shown.
            grid(main).setSelection(grid(main).getAdapter().getCount() - 1);
            return offersShown(grid(main)).size() == 61;
        });
        assertEquals(all, offersShown(grid(main)));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<Point> showing = new ArrayList<>(); // showcases go on the content view
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof ShowcaseView && ((ShowcaseView) v).isShowing()) {
                showing.add(new Point(((ShowcaseView) v).getShowcaseX(), ((ShowcaseView) v).getShowcaseY()));
            }
        }
        // Exactly one showcase is visible, and it sits on the new-offer button's point.
        assertEquals(asList(new ViewTarget(R.id.new_offer_btn, main).getPoint()), showing);
    }

    @Test
    public void settingsFirstButtonShowsAllOffersSecondFromFriends() throws Exception {
        String friend = newId(), me = newId();
        String friendToken = backend.signIn("fb", friend), token = signIn(me);
        follow(token, friend);
        follow(friendToken, me);
        postOffer(token, "private_for_friends", "gift", "mine");
        postOffer(friendToken, "private_for_friends", "gift", "friend's");
        MainActivity main = openGrid();
        // The first answer alone: the next page, asked for with it, answers after the filters change.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs the main looper one task at a time for up to ten seconds, checking between tasks,
        // so the queued next-page request is not run early.
        for (long end = System.currentTimeMillis() + 10000; !offersShown(grid(main)).equals(asList("friend's", "mine"))
                && System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (!looper.isIdle()) looper.runOneTask();
        }
        Thread.sleep(300);

        // Opening and closing the settings applies the chosen filter.
        View settings = main.findViewById(R.id.settings_button_container);
        settings.performClick();
        assertFalse(main.findViewById(R.id.first_btn).isEnabled()); // checked: a tap can't uncheck it
        main.findViewById(R.id.second_btn).performClick(); // unchecks the first
        settings.performClick();
        // Choosing the second button shows only the friend's offer.
        waitFor("friends' offers", () -> offersShown(grid(main)).equals(asList("friend's")));
        idleAwhile(500); // each offer once, also when every answer is in
        assertEquals(asList("friend's"), offersShown(grid(main)));

        settings.performClick();
        main.findViewById(R.id.first_btn).performClick();
        settings.performClick();
        waitFor("all offers again", () -> offersShown(grid(main)).equals(asList("friend's", "mine")));
        idleAwhile(500);
        assertEquals(asList("friend's", "mine"), offersShown(grid(main)));
    }

    @Test
    public void refreshPutsNewOfferOnTopOnceAndPagingGoesOn() throws Exception {
        List<String> all = new ArrayList<>(); // 21: two pages
        String token = signIn(newId());
        for (int i = 0; i < 21; i++) all.add(0, postOffer(token, "private_for_friends", "gift", "" + i).description);
        MainActivity main = openGrid();
        waitFor("two pages", () -> {
            grid(main).setSelection(grid(main).getAdapter().getCount() - 1);
            return offersShown(grid(main)).equals(all);
        });

        all.add(0, postOffer(token, "private_for_friends", "gift", "new").description);
        // A new offer is posted before the refresh, and the refresh must put it first.
        pullToRefresh(main.findViewById(R.id.swipeRefreshLayout));
        waitFor("new offer on top", () -> offersShown(grid(main)).get(0).equals("new"));
        grid(main).setSelection(grid(main).getAdapter().getCount() - 1);
        idleAwhile(500); // the end asks for the page after the last offer shown: there is none
        assertEquals(all, offersShown(grid(main)));
    }

    @Test
    public void offerTapSearchBoxAndMenuOpenTheirScreens() throws Exception {
        long id = postOffer(signIn(newId()), "private_for_friends", "gift", "a lamp").id;
        MainActivity main = openGrid();
        waitFor("offer", () -> grid(main).getChildCount() > 0 && offersShown(grid(main)).indexOf("a lamp") == 0);
        grid(main).performItemClick(grid(main).getChildAt(0), 0, 0);
        waitFor("offer screen", () -> shown(main) instanceof OfferFragment);
        assertEquals(id, shown(main).getArguments().getLong(OfferFragment.OFFER_ID_KEY));
        main.onBackPressed();

        waitFor("the grid again", () -> shown(main) instanceof FeedFragment && grid(main) != null);
        // The search button inside the SearchView has a platform id, which is looked up by name.
        int searchIcon = main.getResources().getIdentifier("search_button", "id", "android");
        main.findViewById(R.id.search).findViewById(searchIcon).performClick();
        waitFor("search screen", () -> shown(main) instanceof SearchFragment);
        main.onBackPressed();

        waitFor("the grid again", () -> shown(main) instanceof FeedFragment && grid(main) != null);
        // the search view comes back expanded: it leaves the settings and bell their room
        assertTrue(main.findViewById(R.id.settings_button).getGlobalVisibleRect(new Rect()));
        // The bell stays visible after returning from search and still opens
        // NotificationsActivity.
        assertTrue(main.findViewById(R.id.menu).getGlobalVisibleRect(new Rect()));
        main.findViewById(R.id.menu).performClick();
        assertEquals(NotificationsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
