package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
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

        main.findViewById(R.id.feed_btn).performClick();
        waitFor("grid", () -> shown(main) instanceof FeedFragment);
        SearchView box = (SearchView) main.findViewById(R.id.search);
        box.findViewById(main.getResources().getIdentifier("search_button", "id", "android")).performClick();
        waitFor("search screen", () -> shown(main) instanceof SearchFragment);
        assertEquals(View.GONE, bar.getVisibility());

        ((SearchView) main.findViewById(R.id.search)).setQuery("annik", false);
        ListView people = list(main, PeopleListFragment.class);
        ListView tags = list(main, HashtagsListFragment.class);
        waitFor("results", () -> people.getCount() == 1 && tags.getCount() == 1);

        shadowOf(people).performItemClick(0);
        waitFor("profile", () -> shown(main) instanceof ProfileFragment
                && "Annika Berg".equals(text(main, R.id.ab_username)));
        main.onBackPressed();
        waitFor("search again", () -> shown(main) instanceof SearchFragment
                && list(main, HashtagsListFragment.class).getCount() == 1);

        shadowOf(list(main, HashtagsListFragment.class)).performItemClick(0);
        waitFor("hashtag", () -> shown(main) instanceof HashtagFragment
                && "#annikabike".equals(text(main, R.id.ab_text)));
        main.onBackPressed();
        waitFor("search again", () -> shown(main) instanceof SearchFragment);
        assertEquals(View.GONE, bar.getVisibility());

        main.findViewById(R.id.ab_back).performClick();
        waitFor("grid", () -> !(shown(main) instanceof SearchFragment));
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    private static ListView list(MainActivity main, Class<?> tab) {
        for (Fragment f : shown(main).getChildFragmentManager().getFragments())
            if (tab.isInstance(f)) return (ListView) f.getView().findViewById(android.R.id.list);
        throw new AssertionError("no tab " + tab);
    }
}
