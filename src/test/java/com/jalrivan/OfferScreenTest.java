/*
 * Tests for the offer screen opened from the feed grid. It shows the seller's data and the
 * comments, sends and reloads comments, and redraws likes. Its more dialog offers Bookmark, Share
 * and Report on others' offers, and Share and Delete on the user's own. One test leaves the screen
 * before the server answers and checks that those late answers change nothing. open() taps the
 * newest offer in the grid and returns the fragment container, which stays the same view across
 * openings.
 */
package com.jalrivan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrivan.fragment.FeedFragment;
import com.jalrivan.fragment.OfferFragment;
import com.jalrivan.model.Comment;
import com.jalrivan.model.CommentBody;
import com.jalrivan.model.SMOffer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class OfferScreenTest extends AppHarness {

    /** Taps the offer, the newest, in the grid and waits for the offer screen to show it. */
    private static View open(MainActivity main, SMOffer offer) throws Exception {
        // The one-element array lets the lambda keep the grid it found. The offer must be first in
        // the grid, that is, the newest.
        main.findViewById(R.id.feed_btn).performClick();
        GridView[] grid = new GridView[1];
        waitFor("the grid", () -> (grid[0] = (GridView) main.findViewById(R.id.offer_grid)) != null
                && grid[0].getChildCount() > 0 && offersShown(grid[0]).indexOf(offer.description) == 0);
        grid[0].performItemClick(grid[0].getChildAt(0), 0, 0);
        View screen = main.findViewById(R.id.fragment_container);
        // The username matching the offer's user name shows that the offer's data has been bound.
        waitFor("offer screen", () -> shown(main) instanceof OfferFragment
                && offer.user_name.equals(text(screen, R.id.username)));
        return screen;
    }

    private static List<String> comments(View screen) {
        // Each comment is read as "name: text", in the order of the container's children.
        List<String> out = new ArrayList<>();
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.comments_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(text(rows.getChildAt(i), R.id.username) + ": " + text(rows.getChildAt(i), R.id.comment_text));
        }
        return out;
    }

    private static void pickInMore(View screen, String items, String item) {
        screen.findViewById(R.id.offer_more_btn).performClick();
        // The dialog's items are compared in List.toString form, as in "[Share, Delete]".
        assertEquals(items, ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().toString());
        pickInDialog(item);
    }

    @Test
    public void showsOfferWithCommentsAndSendsOne() throws Exception {
        String seller = newId(), neighbour = newId(), me = newId();
        String sellerToken = backend.signIn("fb", seller), neighbourToken = backend.signIn("fb", neighbour);
        // The city and country are joined as "Lviv, Ukraine" on the screen; the others have none.
        backend.setProfile(seller, "Ann", "Lviv", "Ukraine");
        backend.setProfile(neighbour, "Bob", null, null);
        SMOffer offer = postOffer(sellerToken, "sale", "a bike");
        AppHarness.<Comment>call(cb -> app().server.sendComment(new CommentBody(neighbourToken, "still there?", offer.id), cb));
        signIn(me);
        backend.setProfile(me, "Me", null, null);

        View screen = open(startMain(), offer);
        assertEquals("Lviv, Ukraine", text(screen, R.id.user_city));
        assertEquals("$10", text(screen, R.id.order_price));
        assertEquals("a bike ", text(screen, R.id.offer_description));
        assertEquals("1", text(screen, R.id.comments_number));
        waitFor("comments", () -> comments(screen).equals(asList("Bob: still there?")));

        ((EditText) screen.findViewById(R.id.comment_input)).setText("yes, it is");
        screen.findViewById(R.id.comment_send).performClick();
        waitFor("sent comment", () -> comments(screen).equals(asList("Bob: still there?", "Me: yes, it is")));
        // After a send, the input is cleared and the server holds both comments.
        assertEquals("", text(screen, R.id.comment_input));
        assertEquals(2, stored(offer.id).getAsJsonArray("comments").size());

        // This comment is posted directly to the server, so it shows only after the screen loads
        // its comments again.
        AppHarness.<Comment>call(cb -> app().server.sendComment(new CommentBody(neighbourToken, "great", offer.id), cb));
        leaveAndReturn(); // the comments load again
        waitFor("reloaded", () -> comments(screen).equals(asList("Bob: still there?", "Me: yes, it is", "Bob: great")));
        idleAwhile(500); // the offer's own answer too, or it would reach the next test's looper
    }

    @Test
    public void answersReachingTheLeftOfferScreenAreHarmless() throws Exception {
        SMOffer offer = postOffer(backend.signIn("fb", newId()), "gift", "a rug");
        SMOffer mine = postOffer(signIn(newId()), "gift", "my mat");
        MainActivity main = startMain();
        // Deletes the user's own offer, then closes the dialog and goes back before the server
        // answers. The waits let that answer arrive at a screen that is no longer shown.
        pickInMore(open(main, mine), "[Share, Delete]", "Delete");
        ShadowDialog.getLatestDialog().dismiss(); // then back, before the answer
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor("deleted", () -> stored(mine.id).get("deleted").getAsBoolean());
        idleAwhile(300);

        View screen = open(main, offer);
        ((EditText) screen.findViewById(R.id.comment_input)).setText("still free?");
        screen.findViewById(R.id.comment_send).performClick();
        // The comment's answer likewise lands after the offer screen is gone.
        main.onBackPressed(); // before the answer
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor("sent", () -> stored(offer.id).getAsJsonArray("comments").size() == 1);

        GridView grid = (GridView) main.findViewById(R.id.offer_grid);
        waitFor("the grid", () -> grid.getChildCount() > 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Opens an offer and leaves at once while its loads are still on their way. After the
        // answers have had time, the feed must still be shown.
        main.getSupportFragmentManager().executePendingTransactions(); // the offer and its comment on the way
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        idleAwhile(500);
        assertTrue(shown(main) instanceof FeedFragment);
    }

    @Test
    public void likeRedrawsTheScreenAndMoreDialogBookmarksOrDeletesOwnOffer() throws Exception {
        SMOffer offer = postOffer(backend.signIn("fb", newId()), "gift", "a lamp");
        String token = signIn(newId());
        MainActivity main = startMain();
        View screen = open(main, offer);
        screen.findViewById(R.id.like).performClick();
        waitFor("liked", () -> text(screen, R.id.offer_likes_number).equals("1"));
        assertEquals(R.drawable.like_icon_active, icon(screen, R.id.like_icon));
        // Others' offers get Bookmark, Share and Report. Bookmarking closes the screen back to the
        // feed with a toast.
        pickInMore(screen, "[Bookmark, Share, Report]", "Bookmark");
        waitFor("closed", () -> shown(main) instanceof FeedFragment);
        assertEquals("Offer bookmarked", ShadowToast.getTextOfLatestToast());

        SMOffer mine = postOffer(token, "change", "my vase");
        open(main, mine);
        // open returned the same container, so screen now shows the user's own offer, which hides
        // the grab button and offers Delete.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.offer_grab_button).getVisibility());
        pickInMore(screen, "[Share, Delete]", "Delete");
        waitFor("closed", () -> shown(main) instanceof FeedFragment);
        assertEquals("Offer deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(stored(mine.id).get("deleted").getAsBoolean());
    }
}
