/*
 * Robolectric tests for the profile's following lists. They check the People and Hashtags tabs,
 * opening a followed person, and unfollowing or following from a row without the row disappearing.
 * Test data is put in place through backend and app().server calls before the screens load it, and
 * results are checked in the backend user record. App.bus is shared: one test counts
 * SubscriptionsResponse events with its own subscriber, and another checks that row holders leave
 * the bus with their list.
 */
package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalrivan.fragment.FollowingHastagsFragment;
import com.jalrivan.fragment.FollowingPeopleFragment;
import com.jalrivan.fragment.ProfileFragment;
import com.jalrivan.model.HashtagSubscribeBody;
import com.jalrivan.model.Profile;
import com.jalrivan.model.SubscriptionsResponse;
import com.jalrivan.network.SubscriptionsDispatcher;
import com.squareup.otto.Subscribe;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

public class FollowingTest extends AppHarness {

    @Test
    public void ownListsOpenProfileAndUnfollowInPlace() throws Exception {
        String me = newId();
        String myToken = signIn(me);
        String pia = newId();
        // Pia is a second backend user with a profile, followed through the server before
        // MainActivity starts.
        backend.signIn("fb", pia);
        backend.setProfile(pia, "Pia Nord", "Oslo", "Norway");
        follow(myToken, pia);
        subscribe(myToken, "tea");
        MainActivity main = startMain();
        main.findViewById(R.id.profile_btn).performClick();
        waitFor("own profile", () -> find(main, ProfileFragment.class) != null && main.findViewById(R.id.follow_button).isShown());
        main.findViewById(R.id.following_tile).performClick();
        waitFor("lists", () -> rows(main, FollowingPeopleFragment.class) == 1
                && rows(main, FollowingHastagsFragment.class) == 1);

        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        // The two tab labels are joined with a space to check their order.
        assertEquals("People Hashtags", ((TextView) tabs.getChildAt(0)).getText() + " " + ((TextView) tabs.getChildAt(1)).getText());
        View tag = row(list(find(main, FollowingHastagsFragment.class)));
        assertEquals("#tea", ((TextView) tag.findViewById(R.id.hashtag_text)).getText().toString());

        // Tapping the person row opens her profile, and going back must load the own lists again.
        shadowOf(list(find(main, FollowingPeopleFragment.class))).performItemClick(0);
        waitFor("Pia's profile", () -> "Pia Nord".equals(text(main, R.id.ab_username)));
        main.onBackPressed();
        waitFor("own lists again", () -> rows(main, FollowingPeopleFragment.class) == 1);

        ListView people = list(find(main, FollowingPeopleFragment.class));
        ToggleButton following = (ToggleButton) row(people).findViewById(R.id.following_button);
        assertTrue(following.isChecked());
        following.performClick();
        // Unfollowing empties the backend list and unchecks the toggle, but the row stays, so the
        // list still counts one person.
        waitFor("unfollowed", () -> user(me).getAsJsonArray("following").size() == 0);
        assertFalse(following.isChecked());
        assertEquals(1, people.getCount());

        String lev = newId();
        backend.signIn("fb", lev);
        follow(myToken, lev);
        AtomicInteger subscriptions = new AtomicInteger();
        // This anonymous subscriber counts SubscriptionsResponse events on App.bus. It is
        // registered only around the reload, so exactly one response means one subscriptions load.
        Object counter = new Object() {
            @Subscribe public void answer(SubscriptionsResponse r) { subscriptions.incrementAndGet(); }
        };
        App.bus.register(counter);
        leaveAndReturn(); // both lists load again
        // After the reload, the people list holds only Lev: Pia was unfollowed above and Lev was
        // followed through the server behind the screen's back.
        waitFor("reloaded", () -> subscriptions.get() == 1 && people.getCount() == 1
                && lev.equals(((Profile) people.getItemAtPosition(0)).social_id));
        App.bus.unregister(counter);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void anotherUsersHashtagsFollowInPlace() throws Exception {
        String me = newId();
        signIn(me);
        String pia = newId();
        subscribe(backend.signIn("fb", pia), "cake");
        MainActivity main = startMain("show_user", pia);
        waitFor("profile", () -> find(main, ProfileFragment.class) != null && main.findViewById(R.id.follow_button).isShown());
        // The number of bus handlers for hashtag-subscribe answers before the list opens. It must
        // be the same again after the list closes.
        int onBus = busHandlers(SubscriptionsDispatcher.SubscribeHashtagResponse.class);
        main.findViewById(R.id.following_tile).performClick();
        waitFor("hashtags", () -> rows(main, FollowingHastagsFragment.class) == 1);

        ToggleButton follow = (ToggleButton) row(list(find(main, FollowingHastagsFragment.class))).findViewById(R.id.follow_button);
        assertFalse(follow.isChecked());
        follow.performClick();
        waitFor("subscribed", () -> user(me).getAsJsonArray("hashtags").toString().equals("[\"cake\"]"));
        // The test waits until the toggle is shown again before reading its checked state.
        waitFor("toggle back", () -> follow.isShown());
        assertTrue(follow.isChecked());

        main.onBackPressed(); // the rows' holders leave the bus with their list
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(onBus, busHandlers(SubscriptionsDispatcher.SubscribeHashtagResponse.class));
    }

    @Test
    public void aRowReusedBeforeTheFollowAnswerShowsItsOwnHashtag() throws Exception {
        String me = newId();
        signIn(me);
        String pia = newId(), piaToken = backend.signIn("fb", pia);
        subscribe(piaToken, "cake");
        subscribe(piaToken, "tea");
        MainActivity main = startMain("show_user", pia);
        waitFor("profile", () -> find(main, ProfileFragment.class) != null && main.findViewById(R.id.follow_button).isShown());
        main.findViewById(R.id.following_tile).performClick();
        waitFor("hashtags", () -> rows(main, FollowingHastagsFragment.class) == 2);
        ListView tags = list(find(main, FollowingHastagsFragment.class));
        View first = row(tags);
        first.findViewById(R.id.follow_button).performClick();
        // The first row is rebound to the second hashtag before the subscribe answer arrives, as
        // scrolling would do.
        tags.getAdapter().getView(1, first, tags); // the list scrolls before the answer and reuses the row
        waitFor("subscribed", () -> user(me).getAsJsonArray("hashtags").size() == 1);
        // idleAwhile gives late work from the answer time to run. The reused row must still show
        // its button, and binding it back to the first hashtag shows it followed.
        idleAwhile(200);
        assertEquals(View.VISIBLE, first.findViewById(R.id.follow_button).getVisibility());
        tags.getAdapter().getView(0, first, tags);
        assertTrue(((ToggleButton) first.findViewById(R.id.follow_button)).isChecked());
    }

    /**
     * Waits until the list has laid out a row, then returns the first visible one.
     */
    private static View row(ListView list) throws Exception {
        waitFor("row laid out", () -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    private static void subscribe(String token, String hashtag) throws Exception {
        HashtagSubscribeBody b = new HashtagSubscribeBody(hashtag, true);
        b.auth_token = token;
        // Subscribes through app().server with the given user's token, so the subscription already
        // exists when a screen loads it.
        call(cb -> app().server.subcribeHashtag(b, cb));
    }
}
