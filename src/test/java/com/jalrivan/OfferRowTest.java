/*
 * Tests for one offer row in the people feed. feedWith makes a seller, posts one offer, and signs
 * in a new user who follows the seller; rowIn then waits for the row and keeps it in the row
 * field. Each test taps a part of the row and checks the server-backed counts and icons, the deal
 * chat, and the profile, offer, hashtag and bookmark screens. After going back, rowIn must be
 * called again because the list shows rebuilt views.
 */
package com.jalrivan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalrivan.fragment.ChatFragment;
import com.jalrivan.fragment.HashtagFragment;
import com.jalrivan.fragment.OfferFragment;
import com.jalrivan.fragment.PeopleFragment;
import com.jalrivan.fragment.ProfileFragment;
import com.jalrivan.model.SMOffer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OfferRowTest extends AppHarness {
    /**
     * Shared by feedWith and the tests: the seller's offer, the viewer's token, and the current
     * first row of the list.
     */
    SMOffer offer;
    String token;
    View row;

    /** A new user follows a seller of one offer and sees it in the people feed. */
    private MainActivity feedWith(String kind, String description) throws Exception {
        String seller = newId();
        offer = postOffer(backend.signIn("fb", seller), kind, description);
        token = signIn(newId());
        follow(token, seller);
        MainActivity main = startMain();
        rowIn(main);
        return main;
    }

    private void rowIn(MainActivity main) throws Exception {
        // Waits until the people list is shown and has at least one row.
        waitFor("the row", () -> shown(main) instanceof PeopleFragment
                && ((ListView) main.findViewById(R.id.list)).getChildCount() > 0);
        row = ((ListView) main.findViewById(R.id.list)).getChildAt(0);
    }

    @Test
    public void likeAndDislikeChangeCountsAndIconsAfterTheServer() throws Exception {
        feedWith("gift", "a lamp");
        // The offer kind sets the price text: a gift shows "FREE", a sale "$10", and an exchange
        // "EXCHANGE".
        assertEquals("FREE", text(row, R.id.order_price));

        row.findViewById(R.id.like).performClick();
        // The counts change only after the server answers, so the test waits for the text.
        waitFor("liked", () -> text(row, R.id.offer_likes_number).equals("1"));
        assertEquals(R.drawable.like_icon_active, icon(row, R.id.like_icon));
        row.findViewById(R.id.like).performClick();
        waitFor("unliked", () -> icon(row, R.id.like_icon) == R.drawable.like_icon);

        row.findViewById(R.id.dislike).performClick();
        waitFor("disliked", () -> text(row, R.id.offer_dislikes_number).equals("1"));
        assertEquals(R.drawable.dislike_icon_active, icon(row, R.id.dislike_icon));
        // Both counts then show as empty text, and the server keeps empty like and dislike arrays,
        // printed as "[][]".
        row.findViewById(R.id.like).performClick(); // does nothing while disliked
        row.findViewById(R.id.dislike).performClick();
        waitFor("undisliked", () -> icon(row, R.id.dislike_icon) == R.drawable.dislike_icon);
        assertEquals("", text(row, R.id.offer_likes_number) + text(row, R.id.offer_dislikes_number));
        assertEquals("[][]", stored(offer.id).get("likes") + "" + stored(offer.id).get("dislikes"));
    }

    @Test
    public void grabOpensDealChatAndThenIsDisabled() throws Exception {
        MainActivity main = feedWith("sale", "a bike");
        assertEquals("$10", text(row, R.id.order_price));
        row.findViewById(R.id.offer_grab_button).performClick();
        waitFor("deal chat", () -> shown(main) instanceof ChatFragment);
        // Reads the id of the first deal in the backend snapshot and expects it in the chat's
        // arguments under "dealIdKey".
        long deal = backend.snapshot().getAsJsonArray("deals").get(0).getAsJsonObject().get("id").getAsLong();
        assertEquals(deal, shown(main).getArguments().getLong("dealIdKey"));

        main.onBackPressed();
        rowIn(main);
        ToggleButton grab = (ToggleButton) row.findViewById(R.id.offer_grab_button);
        // Once the deal exists, the rebuilt row shows the grab button checked and disabled.
        assertTrue(grab.isChecked());
        assertFalse(grab.isEnabled());
    }

    @Test
    public void headerCommentsAndHashtagOpenTheirScreens() throws Exception {
        MainActivity main = feedWith("change", "old #Bikes, cheap");
        assertEquals("EXCHANGE", text(row, R.id.order_price));
        // The viewer's own offer carries the same tag in another case, and the hashtag screen must
        // list both.
        postOffer(token, "gift", "my #bikes");

        row.findViewById(R.id.header).performClick();
        waitFor("profile", () -> shown(main) instanceof ProfileFragment);
        assertEquals(offer.user_social_id, shown(main).getArguments().getString(ProfileFragment.UID_KEY));
        main.onBackPressed();
        rowIn(main);
        row.findViewById(R.id.comment_button).performClick();
        waitFor("offer screen", () -> shown(main) instanceof OfferFragment);
        assertEquals(offer.id, shown(main).getArguments().getLong(OfferFragment.OFFER_ID_KEY));
        main.onBackPressed();
        rowIn(main);

        TextView description = (TextView) row.findViewById(R.id.offer_description);
        // The shown description drops the comma and ends with a space.
        assertEquals("old #Bikes cheap ", description.getText().toString());
        ((Spanned) description.getText()).getSpans(0, 99, ClickableSpan.class)[0].onClick(description);
        waitFor("hashtag screen", () -> shown(main) instanceof HashtagFragment && main.findViewById(R.id.list) != null);
        ListView list = (ListView) main.findViewById(R.id.list);
        // Newest first: the viewer's offer comes before the seller's.
        waitFor("its offers", () -> offersShown(list).equals(asList("my #bikes", "old #Bikes, cheap")));
        // The user's own offer: no grab button.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.offer_grab_button).getVisibility());
    }

    @Test
    public void moreDialogBookmarksAndAnswersShareAndReport() throws Exception {
        MainActivity main = feedWith("gift", "a chair");
        // Share and Report both answer with the same toast.
        for (String item : asList("Share", "Report")) {
            row.findViewById(R.id.offer_more_btn).performClick();
            pickInDialog(item);
            assertEquals("Coming soon...", ShadowToast.getTextOfLatestToast());
        }
        row.findViewById(R.id.offer_more_btn).performClick();
        pickInDialog("Bookmark");
        waitFor("bookmarked", () -> "Successfully bookmarked".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.messages_btn).performClick();
        // The bookmark shows up in the grid under the messages button.
        waitFor("among bookmarks", () -> main.findViewById(R.id.offer_grid) != null
                && offersShown((GridView) main.findViewById(R.id.offer_grid)).equals(asList("a chair")));
    }
}
