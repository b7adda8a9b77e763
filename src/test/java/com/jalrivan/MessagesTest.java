/*
 * Tests for the messages screen. The deals list and the bookmarks tab open the chat and offer
 * screens for what was tapped, and failed loads of the deals and of the unread count are both
 * handled. Fragment changes are settled by idling the main looper in shown() before they are
 * looked up.
 */
package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.jalrivan.fragment.ChatFragment;
import com.jalrivan.fragment.OfferFragment;
import com.jalrivan.model.Deal;
import com.jalrivan.model.OfferBody;
import com.jalrivan.model.SMOffer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.stream.Collectors;

public class MessagesTest extends AppHarness {

    @Test
    public void grabbedDealsAndBookmarksOpenTheirScreens() throws Exception {
        String me = newId(), him = newId();
        String hisToken = backend.signIn("fb", him);
        backend.setProfile(him, "Bob", "Kyiv", "UA");
        String myToken = signIn(me);
        // Sets up a deal between the two users, a bookmarked offer of his, and one message from
        // him before the main screen starts.
        Deal deal = grabbedDeal(hisToken, myToken);
        SMOffer bookmarked = postOffer(hisToken, "a chair");
        call(cb -> app().server.addToFavorite(new OfferBody(bookmarked.id, myToken), cb));
        sendAs(hisToken, deal.id, "Hello");
        MainActivity main = startMain();

        main.findViewById(R.id.messages_btn).performClick();
        // The list is created and filled asynchronously, so the test waits until it exists and
        // holds exactly one row.
        waitFor("deal row", () -> main.findViewById(R.id.grabbed_list) != null
                && ((ListView) main.findViewById(R.id.grabbed_list)).getChildCount() == 1);
        ListView deals = (ListView) main.findViewById(R.id.grabbed_list);
        View row = deals.getChildAt(0);
        assertEquals("Bob", text(row, R.id.offer_username));
        assertEquals("Hello", text(row, R.id.offer_last_message));
        // His unsent-to-read "Hello" makes the row's last message and an unread counter of 1.
        assertEquals("1", text(row, R.id.counter));
        assertEquals(main.getString(R.string.deals_header), text(main.getWindow().getDecorView(), R.id.ab_text));
        deals.performItemClick(row, 0, 0);
        // Tapping the row shows ChatFragment with the deal's id in its arguments.
        assertEquals(deal.id, shown(main, ChatFragment.class).getArguments().getLong(ChatFragment.DEAL_ID_KEY));

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The tab strip's first child holds the tab views; index 1 is the bookmarks tab, as the
        // "bookmarked" title that follows confirms.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        waitFor("bookmark", () -> main.findViewById(R.id.offer_grid) != null
                && ((GridView) main.findViewById(R.id.offer_grid)).getChildCount() == 1);
        assertEquals(main.getString(R.string.bookmarked), text(main.getWindow().getDecorView(), R.id.ab_text));
        GridView grid = (GridView) main.findViewById(R.id.offer_grid);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals(bookmarked.id, shown(main, OfferFragment.class).getArguments().getLong(OfferFragment.OFFER_ID_KEY));
    }

    @Test
    public void failedLoadsOfDealsAndUnreadCountReachTheirErrorHandlers() throws Exception {
        signIn(newId());
        serverDown();
        // With the server down, both loads fail; the errors are logged under the
        // MessagesDispatcher tag.
        MainActivity main = startMain(); // asks for the unread count
        main.findViewById(R.id.messages_btn).performClick(); // asks for the deals
        // The messages are gathered into a set, so the two errors may arrive in either order.
        waitFor("both errors handled", () -> ShadowLog.getLogsForTag("MessagesDispatcher").stream().map(l -> l.msg)
                .collect(Collectors.toSet()).containsAll(Arrays.asList("fetchMessages error", "freshMessagesNumber error")));
    }

    static Fragment shown(MainActivity main, Class<?> type) {
        // Runs the pending fragment transactions before the lookup. The lookup is by tag equal to
        // the class name, so it finds only fragments added under that tag.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag(type.getName());
    }
}
