/*
 * Tests of the profile screen, opened either with a show_user extra or from the profile button.
 * They check the header names and counts, the avatar, the offers grid, the follower and following
 * lists and their empty texts. The same follow_button toggle acts as follow on another user's
 * profile and as log out on one's own. Server state is read back with getProfile under the
 * signed-in user's token, so followed_by_me and followers_count describe what that user sees.
 * Other checks cover taps and bus answers that arrive before the profile has loaded, list
 * fragments leaving the event bus once they are gone, and signing in again after log-out.
 */
package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrivan.fragment.FollowersFragment;
import com.jalrivan.fragment.FollowingFragment;
import com.jalrivan.fragment.FollowingHastagsFragment;
import com.jalrivan.fragment.FollowingPeopleFragment;
import com.jalrivan.fragment.ProfileFragment;
import com.jalrivan.fragment.ProfileOffersFragment;
import com.jalrivan.model.Deal;
import com.jalrivan.model.OfferBody;
import com.jalrivan.model.Profile;
import com.jalrivan.network.SubscriptionsDispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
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
        // The second offer's id is kept so that another user can grab it, which creates a deal.
        long table = postOffer(olgaToken, "Table").id;
        String fan = newId();
        String fanToken = backend.signIn("fb", fan);
        // After the setup, the profile under test has 2 offers, 1 deal (the grabbed table), 1
        // follower (fan) and 2 followings (fan and me).
        follow(fanToken, olga);
        follow(olgaToken, fan);
        follow(olgaToken, me);
        AppHarness.<Deal>call(cb -> app().server.grabOffer(new OfferBody(table, fanToken), cb));

        // Opens the main screen with a show_user extra, so the other user's profile is shown
        // instead of the start screen.
        MainActivity main = startMain("show_user", olga);
        waitFor("header", () -> "Olga Petrova".equals(text(main, R.id.ab_username)));
        assertEquals("Tartu, Estonia", text(main, R.id.ab_city));
        // Traces the setup as offers, deals, followers and following: 2, 1, 1 and 2.
        assertEquals("2 1 1 2", text(main, R.id.h_offers_count) + " " + text(main, R.id.h_deals_count)
                + " " + text(main, R.id.h_followers_count) + " " + text(main, R.id.h_following_count));
        // Picasso hands its results over after a delay, so the clock has to move.
        waitFor("avatar", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return ((ImageView) main.findViewById(R.id.h_user_picture)).getDrawable() != null;
        });
        // Two offers fit in one grid row, so the single row's item is a list of size 2.
        waitFor("offers", () -> rows(main, ProfileOffersFragment.class) == 1
                && ((List<?>) list(find(main, ProfileOffersFragment.class)).getItemAtPosition(0)).size() == 2);

        ToggleButton follow = (ToggleButton) main.findViewById(R.id.follow_button);
        // Unchecked because the signed-in user does not follow this profile yet.
        assertFalse(follow.isChecked());
        follow.performClick();
        waitFor("followed", () -> olgaSeenByMe(olga).followed_by_me);
        // The follower count goes from 1 (fan) to 2 (fan and me).
        assertEquals(2, olgaSeenByMe(olga).followers_count);
        assertTrue(follow.isChecked());
        // The toggle must still be shown after the screen is left and returned to.
        leaveAndReturn();
        assertTrue(follow.isShown());

        // Counts the bus handlers for follow answers before the lists are opened. The same count
        // after the tiles are cycled shows that each list fragment that registered has
        // unregistered.
        int rowsOnBus = busHandlers(SubscriptionsDispatcher.FollowUserResponse.class);
        main.findViewById(R.id.followers_tile).performClick();
        // Both followers, fan and me, must be rows of the adapter and also laid-out child views.
        waitFor("followers", () -> rows(main, FollowersFragment.class) == 2
                && list(find(main, FollowersFragment.class)).getChildCount() == 2);
        main.findViewById(R.id.following_tile).performClick();
        waitFor("following", () -> find(main, FollowingFragment.class) != null);
        main.findViewById(R.id.h_offers_count_container).performClick();
        waitFor("offers again", () -> rows(main, ProfileOffersFragment.class) == 1);
        assertEquals(rowsOnBus, busHandlers(SubscriptionsDispatcher.FollowUserResponse.class)); // lists gone

        follow.performClick();
        // Unfollowing brings the count back from 2 to 1.
        waitFor("unfollowed", () -> !olgaSeenByMe(olga).followed_by_me);
        assertEquals(1, olgaSeenByMe(olga).followers_count);
        assertFalse(follow.isChecked());

        main.findViewById(R.id.followers_tile).performClick();
        waitFor("one follower", () -> rows(main, FollowersFragment.class) == 1);
        // A new follower is added behind the app's back. The list shows it only after it loads
        // again.
        follow(backend.signIn("fb", newId()), olga);
        leaveAndReturn(); // the list loads again
        waitFor("two followers", () -> rows(main, FollowersFragment.class) == 2);
    }

    @Test
    public void tapsAndAnswersBeforeTheProfileHasLoadedAreHarmless() throws Exception {
        signIn(newId());
        MainActivity main = startMain();
        main.findViewById(R.id.profile_btn).performClick();
        // Runs the fragment transaction at once, so the profile fragment exists while its data is
        // still loading.
        main.getSupportFragmentManager().executePendingTransactions(); // the profile is on the way
        main.findViewById(R.id.h_offers_count_container).performClick();
        // Random user ids are posted on the bus. The test then needs only the own offers to load,
        // so neither the early tap nor these answers may break the screen.
        App.bus.post(new SubscriptionsDispatcher.FollowUserResponse(newId())); // a follow from a list of this profile
        App.bus.post(new SubscriptionsDispatcher.UnfollowUserResponse(newId()));
        waitFor("own offers", () -> rows(main, ProfileOffersFragment.class) == 1);
    }

    @Test
    public void ownOffersGridShowsTheNewOfferCellAndNoStaleCells() throws Exception {
        String me = newId(), token = signIn(me);
        for (String d : new String[] {"a", "b", "c"}) postOffer(token, d);
        MainActivity main = startMain("show_user", me);
        // Three offers plus the new-offer cell make four cells. At three cells a row, that is two
        // rows: the new-offer cell and two offers, then one offer.
        waitFor("two rows", () -> rows(main, ProfileOffersFragment.class) == 2);
        ListView grid = list(find(main, ProfileOffersFragment.class));
        View row = grid.getAdapter().getView(0, null, grid); // the new-offer cell and two offers
        // In the own grid the first cell of row 0 is the new-offer cell, and tapping it starts
        // CameraActivity.
        row.findViewById(R.id.offer1).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Row 0's view is reused for row 1, which holds one offer. The two cells left over from
        // row 0 must be hidden, not keep old offers.
        row = grid.getAdapter().getView(1, row, grid); // recycled into the last row: one offer
        assertEquals(View.VISIBLE, row.findViewById(R.id.offer1).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.offer2).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.offer3).getVisibility());
        // Reusing the view for row 0 again must make the third cell visible once more.
        row = grid.getAdapter().getView(0, row, grid);
        assertEquals(View.VISIBLE, row.findViewById(R.id.offer3).getVisibility());
    }

    @Test
    public void ownProfileLogsOutOnlyAfterConfirmation() throws Exception {
        signIn(newId());
        // Started as the launcher starts it: the login screen (which sets up the Facebook session
        // that log-out closes) passes a signed-in user on to the main screen.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        main.findViewById(R.id.profile_btn).performClick();
        waitFor("profile", () -> shown(main) instanceof ProfileFragment);
        // On one's own profile this toggle is the log-out button, as its text checks.
        ToggleButton logOut = (ToggleButton) main.findViewById(R.id.follow_button);
        waitFor("own profile", () -> logOut.isShown());
        assertEquals(main.getString(R.string.log_out), logOut.getText().toString());

        logOut.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // Declining the dialog leaves the toggle unchecked and the auth token in place.
        assertFalse(logOut.isChecked());
        assertNotNull(App.getAuthToken());

        logOut.performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming clears the token and the social id, starts LoginActivity and finishes the
        // main screen.
        assertNull(App.getAuthToken());
        assertNull(App.getSocialId()); // a relaunch subscribes to no user channel
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // Signing in again in the same process: the dispatchers carry the new user's token.
        String next = newId(), seller = newId();
        postOffer(backend.signIn("fb", seller), "a chair");
        follow(backend.signIn("fb", next), seller);
        // The fb.user.id property is set to the next user's id before the sign-in button is used.
        System.setProperty("fb.user.id", next);
        MainActivity nextMain = Robolectric.buildActivity(MainActivity.class, signInWith(R.id.fb_btn)).setup().get();
        // Only the seller that the next user follows has an offer. Seeing it alone shows the feed
        // was loaded for the new user.
        waitFor("new user's feed", () -> offersShown((ListView) nextMain.findViewById(R.id.list))
                .equals(Collections.singletonList("a chair")));
    }

    @Test
    public void newUsersListsSayTheyAreEmpty() throws Exception {
        signIn(newId());
        String nina = newId();
        backend.signIn("fb", nina);
        backend.setProfile(nina, "Nina", "Pula", "Croatia");
        MainActivity main = startMain("show_user", nina);
        // The empty text for offers carries the profile's name.
        waitFor("no offers", () -> "Nina has no offers yet".equals(emptyText(main, ProfileOffersFragment.class)));
        main.findViewById(R.id.followers_tile).performClick();
        waitFor("no followers", () -> "No followers yet".equals(emptyText(main, FollowersFragment.class)));
        main.findViewById(R.id.following_tile).performClick();
        waitFor("no following", () -> "Not following anyone yet".equals(emptyText(main, FollowingPeopleFragment.class))
                && "No followed hashtags yet".equals(emptyText(main, FollowingHastagsFragment.class)));
    }

    /**
     * Returns null when the fragment is absent, has no view, lacks the text view, or the text is
     * not shown. Callers compare with equals, so waitFor keeps waiting instead of failing on null.
     */
    private static String emptyText(MainActivity main, Class<? extends Fragment> type) {
        Fragment f = find(main, type);
        TextView t = f == null || f.getView() == null ? null : (TextView) f.getView().findViewById(R.id.no_items_text);
        return t != null && t.isShown() ? t.getText().toString() : null;
    }

    private static Profile olgaSeenByMe(String olga) throws Exception {
        // Reads the profile with the current auth token, so followed_by_me and followers_count are
        // as the signed-in user sees them.
        return call(cb -> app().server.getProfile(App.getAuthToken(), olga, cb));
    }
}
