package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.jalrivan.fragment.FollowersFragment;
import com.jalrivan.fragment.FollowingFragment;
import com.jalrivan.fragment.ProfileOffersFragment;
import com.jalrivan.model.Deal;
import com.jalrivan.model.OfferBody;
import com.jalrivan.model.Profile;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

public class ProfileTest extends AppHarness {

    @Test
    public void otherUsersProfileFollowsAndOpensLists() throws Exception {
        String me = newId();
        signIn(me);
        String olga = newId();
        String olgaToken = backend.signIn("fb", olga);
        backend.setProfile(olga, "Olga Petrova", "Tartu", "Estonia");
        postOffer(olgaToken, "Chair");
        long table = postOffer(olgaToken, "Table");
        String fan = newId();
        String fanToken = backend.signIn("fb", fan);
        follow(fanToken, olga);
        follow(olgaToken, fan);
        follow(olgaToken, me);
        AppHarness.<Deal>answer(cb -> app().server.grabOffer(new OfferBody(table, fanToken), cb));

        MainActivity main = startMain("show_user", olga);
        waitFor("header", () -> "Olga Petrova".equals(text(main, R.id.ab_username)));
        assertEquals("Tartu, Estonia", text(main, R.id.ab_city));
        assertEquals("2 1 1 2", text(main, R.id.h_offers_count) + " " + text(main, R.id.h_deals_count)
                + " " + text(main, R.id.h_followers_count) + " " + text(main, R.id.h_following_count));
        // Picasso hands its results over after a delay, so the clock has to move.
        waitFor("avatar", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return ((ImageView) main.findViewById(R.id.h_user_picture)).getDrawable() != null;
        });
        waitFor("offers", () -> ((List<?>) list(main, ProfileOffersFragment.class).getAdapter().getItem(0)).size() == 2);

        ToggleButton follow = (ToggleButton) main.findViewById(R.id.follow_button);
        assertFalse(follow.isChecked());
        follow.performClick();
        waitFor("followed", () -> olgaSeenByMe(olga).followed_by_me);
        assertEquals(2, olgaSeenByMe(olga).followers_count);
        assertTrue(follow.isChecked());

        main.findViewById(R.id.followers_tile).performClick();
        waitFor("followers", () -> list(main, FollowersFragment.class).getCount() == 2);
        main.findViewById(R.id.following_tile).performClick();
        waitFor("following", () -> child(main, FollowingFragment.class) != null);

        follow.performClick();
        waitFor("unfollowed", () -> !olgaSeenByMe(olga).followed_by_me);
        assertEquals(1, olgaSeenByMe(olga).followers_count);
        assertFalse(follow.isChecked());
    }

    private static Profile olgaSeenByMe(String olga) throws Exception {
        return answer(cb -> app().server.getProfile(App.getAuthToken(), olga, cb));
    }

    private static Fragment child(MainActivity main, Class<?> type) {
        Fragment f = shown(main).getChildFragmentManager().findFragmentById(R.id.fragment_container);
        return type.isInstance(f) ? f : null;
    }

    private static ListView list(MainActivity main, Class<?> type) {
        Fragment f = child(main, type);
        return f == null ? new ListView(main) : (ListView) f.getView().findViewById(android.R.id.list);
    }
}
