/*
 * Tests the search screen opened from the grid's search box. A query fills a people tab and a
 * hashtag tab. Tapping a result opens that profile or hashtag, and going back returns to the
 * search with its results. The bottom navigation bar stays hidden for the whole search and comes
 * back when the search is left through the back arrow. A query with no matches leaves both tabs
 * with no rows.
 */
package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import com.jalrivan.fragment.FeedFragment;
import com.jalrivan.fragment.HashtagFragment;
import com.jalrivan.fragment.HashtagsListFragment;
import com.jalrivan.fragment.PeopleListFragment;
import com.jalrivan.fragment.ProfileFragment;
import com.jalrivan.fragment.SearchFragment;

import org.junit.Test;

public class SearchTest extends AppHarness {

    @Test
    public void searchOpensProfileAndHashtagAndGoesBack() throws Exception {
        signIn(newId());
        String ann = newId();
        String annToken = backend.signIn("fb", ann);
        backend.setProfile(ann, "Annika Berg", "Riga", "Latvia");
        postOffer(annToken, "Blue bike #annikabike");
        MainActivity main = startMain();
        View bar = main.findViewById(R.id.navigation_container);

        // The query matches both the user's name and the hashtag, so each tab gets one row.
        search(main, "annik");
        assertEquals(View.GONE, bar.getVisibility());
        waitFor("results", () -> rows(main, PeopleListFragment.class) == 1 && rows(main, HashtagsListFragment.class) == 1);

        shadowOf(list(find(main, PeopleListFragment.class))).performItemClick(0);
        waitFor("profile", () -> shown(main) instanceof ProfileFragment
                && "Annika Berg".equals(text(main, R.id.ab_username)));
        // Going back from the profile must return to the search with the hashtag row still loaded.
        main.onBackPressed();
        waitFor("search again", () -> shown(main) instanceof SearchFragment
                && rows(main, HashtagsListFragment.class) == 1);

        shadowOf(list(find(main, HashtagsListFragment.class))).performItemClick(0);
        waitFor("hashtag", () -> shown(main) instanceof HashtagFragment
                && "#annikabike".equals(text(main, R.id.ab_text)));
        main.onBackPressed();
        waitFor("search again", () -> shown(main) instanceof SearchFragment);
        // The navigation bar stays hidden on the return from a hashtag as well.
        assertEquals(View.GONE, bar.getVisibility());

        // Only the back arrow leaves the search, and only then does the bar show again.
        main.findViewById(R.id.ab_back).performClick();
        waitFor("grid", () -> !(shown(main) instanceof SearchFragment));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void queryWithoutMatchesEmptiesBothTabs() throws Exception {
        signIn(newId());
        String ida = newId();
        backend.signIn("fb", ida);
        backend.setProfile(ida, "Ida Storm", "Bergen", "Norway");
        // Signs the same user in again to get a token for posting the offer.
        postOffer(backend.signIn("fb", ida), "Kettle #idakettle");
        MainActivity main = startMain();
        search(main, "ida");
        waitFor("results", () -> rows(main, PeopleListFragment.class) == 1 && rows(main, HashtagsListFragment.class) == 1);
        ((SearchView) main.findViewById(R.id.search)).setQuery("zzqx", false);
        waitFor("no results", () -> rows(main, PeopleListFragment.class) == 0 && rows(main, HashtagsListFragment.class) == 0);
    }

    /** Opens the search from the grid's search box and types the query. */
    private static void search(MainActivity main, String query) throws Exception {
        main.findViewById(R.id.feed_btn).performClick();
        waitFor("grid", () -> shown(main) instanceof FeedFragment);
        View box = main.findViewById(R.id.search);
        // Looks up the SearchView's inner search button by its id name in the platform's android
        // package. Clicking it expands the box.
        box.findViewById(main.getResources().getIdentifier("search_button", "id", "android")).performClick();
        waitFor("search screen", () -> shown(main) instanceof SearchFragment);
        assertTrue(main.findViewById(R.id.search).findFocus() instanceof EditText); // ready to type
        ((SearchView) main.findViewById(R.id.search)).setQuery(query, false);
    }
}
