package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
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

    /** Signs in a new user who follows a seller with one offer, and shows the people feed. */
    private MainActivity feedWith(String kind, String description) throws Exception {
        String seller = newId();
        offer = postOffer(backend.signIn("fb", seller), kind, description);
        token = signIn(newId());
        follow(token, seller);
        MainActivity main = startMain();
        ListView list = (ListView) main.findViewById(R.id.list);
        waitFor("the row", () -> list.getChildCount() > 0 && shown(list).size() == 1);
        row = list.getChildAt(0);
        return main;
    }

    SMOffer offer;
    String token;
    View row;

    private void reopenRow(MainActivity main) throws Exception {
        waitFor("the feed again", () -> top(main) instanceof PeopleFragment
                && ((ListView) main.findViewById(R.id.list)).getChildCount() > 0);
        row = ((ListView) main.findViewById(R.id.list)).getChildAt(0);
    }

    private static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(int id) {
        TextView v = (TextView) row.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    private int icon(int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void likeAndDislikeChangeCountsAndIconsAfterTheServer() throws Exception {
        feedWith("gift", "a lamp");
        assertEquals("FREE", text(R.id.order_price));

        row.findViewById(R.id.like).performClick();
        waitFor("liked", () -> text(R.id.offer_likes_number).equals("1"));
        assertEquals(R.drawable.like_icon_active, icon(R.id.like_icon));
        row.findViewById(R.id.like).performClick();
        waitFor("unliked", () -> text(R.id.offer_likes_number).isEmpty());
        assertEquals(R.drawable.like_icon, icon(R.id.like_icon));

        row.findViewById(R.id.dislike).performClick();
        waitFor("disliked", () -> text(R.id.offer_dislikes_number).equals("1"));
        assertEquals(R.drawable.dislike_icon_active, icon(R.id.dislike_icon));
        row.findViewById(R.id.like).performClick();
        row.findViewById(R.id.dislike).performClick();
        waitFor("undisliked", () -> text(R.id.offer_dislikes_number).isEmpty());
        assertEquals(R.drawable.dislike_icon, icon(R.id.dislike_icon));
        assertEquals("", text(R.id.offer_likes_number));
        assertEquals(0, stored(offer.id).getAsJsonArray("likes").size());
        assertEquals(0, stored(offer.id).getAsJsonArray("dislikes").size());
    }

    @Test
    public void grabOpensDealChatAndThenIsDisabled() throws Exception {
        MainActivity main = feedWith("sale", "a bike");
        assertEquals("$10", text(R.id.order_price));

        row.findViewById(R.id.offer_grab_button).performClick();
        waitFor("deal chat", () -> top(main) instanceof ChatFragment);
        long deal = backend.snapshot().getAsJsonArray("deals").get(0).getAsJsonObject().get("id").getAsLong();
        assertEquals(deal, top(main).getArguments().getLong("dealIdKey"));

        main.onBackPressed();
        reopenRow(main);
        ToggleButton grab = (ToggleButton) row.findViewById(R.id.offer_grab_button);
        assertTrue(grab.isChecked());
        assertFalse(grab.isEnabled());
    }

    @Test
    public void headerHashtagAndCommentsOpenTheirScreens() throws Exception {
        MainActivity main = feedWith("change", "old #Bikes, cheap");
        assertEquals("EXCHANGE", text(R.id.order_price));
        postOffer(token, "gift", "my #bikes");

        row.findViewById(R.id.header).performClick();
        waitFor("profile", () -> top(main) instanceof ProfileFragment);
        assertEquals(offer.user_social_id, top(main).getArguments().getString(ProfileFragment.UID_KEY));
        main.onBackPressed();
        reopenRow(main);

        row.findViewById(R.id.comment_button).performClick();
        waitFor("offer screen", () -> top(main) instanceof OfferFragment);
        assertEquals(offer.id, top(main).getArguments().getLong(OfferFragment.OFFER_ID_KEY));
        main.onBackPressed();
        reopenRow(main);

        TextView description = (TextView) row.findViewById(R.id.offer_description);
        assertEquals("old #Bikes cheap ", description.getText().toString());
        ClickableSpan[] tags = ((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class);
        assertEquals(1, tags.length);
        tags[0].onClick(description);
        waitFor("hashtag screen", () -> top(main) instanceof HashtagFragment);
        ListView list = (ListView) top(main).getView().findViewById(R.id.list);
        waitFor("hashtag offers", () -> shown(list).equals(java.util.Arrays.asList("my #bikes", "old #Bikes, cheap")));
        // The user's own offer: no grab button.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.offer_grab_button).getVisibility());
    }

    @Test
    public void moreDialogBookmarksAndAnswersShareAndReport() throws Exception {
        MainActivity main = feedWith("gift", "a chair");
        row.findViewById(R.id.offer_more_btn).performClick();
        pickInDialog("Share");
        assertEquals("Coming soon...", ShadowToast.getTextOfLatestToast());
        row.findViewById(R.id.offer_more_btn).performClick();
        pickInDialog("Report");
        assertEquals("Coming soon...", ShadowToast.getTextOfLatestToast());

        row.findViewById(R.id.offer_more_btn).performClick();
        pickInDialog("Bookmark");
        waitFor("bookmarked", () -> "Successfully bookmarked".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.messages_btn).performClick();
        waitFor("among bookmarks", () -> main.findViewById(R.id.offer_grid) != null
                && shown((GridView) main.findViewById(R.id.offer_grid)).equals(java.util.Collections.singletonList("a chair")));
    }
}
