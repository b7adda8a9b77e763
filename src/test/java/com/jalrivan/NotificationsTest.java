/*
 * Tests for NotificationsActivity: notifications made by follows are listed newest first and
 * loaded in pages, a tap opens the follower's profile in the running MainActivity, and an empty
 * answer shows the no-items text. Two further tests check the age wording of ViewHolder.getTimeAgo
 * and the single page request per scroll position of EndlessScrollListener.
 */
package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrivan.fragment.ProfileFragment;
import com.jalrivan.model.UserSubscribeBody;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class NotificationsTest extends AppHarness {

    private static String rowText(ListView list, int i) {
        // Asks the adapter for a new view instead of reading an on-screen child, so rows that are
        // not laid out can be read too.
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void notificationsNewestFirstPagedAndTapOpensProfile() throws Exception {
        String me = newId();
        signIn(me);
        String first = null, last = null;
        // Twelve follows are more than the first page holds: at least ten rows arrive first, and
        // all twelve after scrolling.
        for (int i = 0; i < 12; i++) { // each follow makes a notification for me
            String other = newId();
            UserSubscribeBody b = new UserSubscribeBody(me, true);
            b.auth_token = backend.signIn("fb", other);
            call(cb -> app().server.subscribeUser(b, cb)); // one at a time, so they keep their order
            if (first == null) first = other;
            last = other;
        }
        ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        main.findViewById(R.id.menu).performClick();
        // The bell (R.id.menu) opens NotificationsActivity through an intent, which is then used
        // to build that activity.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), open.getComponent().getClassName());

        NotificationsActivity notes = Robolectric.buildActivity(NotificationsActivity.class, open).setup().get();
        ListView list = (ListView) notes.findViewById(R.id.list);
        waitFor("first page", () -> list.getCount() >= 10);
        // Newest first: row 0 belongs to the last follower, and row 11 to the first.
        assertTrue(rowText(list, 0).startsWith("User " + last + " "));
        // Selecting the last row makes the list scroll to its end, which asks for the next page.
        list.setSelection(list.getCount() - 1);
        waitFor("second page", () -> list.getCount() == 12);
        assertTrue(rowText(list, 11).startsWith("User " + first + " "));
        ImageView picture = (ImageView) list.getChildAt(0).findViewById(R.id.image);
        // Picasso hands on finished images after a delay on its own looper: the clock has to move
        waitFor("picture", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return picture.getDrawable() != null;
        });

        shadowOf(list).performItemClick(0);
        Intent tap = shadowOf(notes).getNextStartedActivity();
        // The tap's intent is delivered to the existing MainActivity, which must show the profile
        // of the newest follower.
        mainController.newIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();
        ProfileFragment shown = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(last, shown.getArguments().getString(ProfileFragment.UID_KEY));
    }

    @Test
    public void noNotificationsShowsNoItemsText() throws Exception {
        signIn(newId());
        NotificationsActivity notes = Robolectric.setupActivity(NotificationsActivity.class);
        waitFor("empty answer", () -> notes.findViewById(R.id.no_items_text).getVisibility() == View.VISIBLE);
        // Once the empty answer is in, the loading indicator is hidden.
        assertEquals(View.INVISIBLE, notes.findViewById(R.id.loading).getVisibility());
        for (int unused : new int[]{R.id.ab_back, R.id.search, R.id.settings_button_container, R.id.menu})
            assertNull(notes.findViewById(unused)); // its toolbar holds the title and the close action
    }

    @Test
    public void ageIsShownInTheLargestWholeUnit() {
        NotificationsActivity notes = Robolectric.setupActivity(NotificationsActivity.class);
        View row = View.inflate(notes, R.layout.notification_list_entry, null);
        NotificationsActivity.ViewHolder holder = new NotificationsActivity.ViewHolder(notes, row);
        long day = 86400;
        // Ages are in seconds. 30 s shows as one minute, 18000 s is 5 hours, and 90000 s (25
        // hours) is "yesterday". Ten days is one whole week, and 14 days is 2 weeks.
        assertEquals("1 minutes ago", holder.getTimeAgo(30));
        assertEquals("5 hours ago", holder.getTimeAgo(18000));
        assertEquals("yesterday", holder.getTimeAgo(90000));
        assertEquals("3 days ago", holder.getTimeAgo(3 * day));
        assertEquals("a week ago", holder.getTimeAgo(10 * day));
        assertEquals("2 weeks ago", holder.getTimeAgo(14 * day));
    }

    @Test
    public void scrollingToTheEndAsksForEachPageOnce() {
        int[] asked = {0};
        EndlessScrollListener pages = new EndlessScrollListener() {
            @Override public void onLoadMore(int page, int totalItemsCount) { asked[0]++; }
        };
        // The arguments are first visible row, visible count and total. 5 + 5 reaches the total of
        // 10, so page one is asked for.
        pages.onScroll(null, 5, 5, 10);
        pages.onScroll(null, 5, 5, 10); // the same rows again: their next page is on its way
        assertEquals(1, asked[0]);
        // The total has grown to 12 and 10 + 2 reaches it, so the next page is asked for once.
        pages.onScroll(null, 10, 2, 12);
        assertEquals(2, asked[0]);
    }
}
