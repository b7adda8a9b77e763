/*
 * Tests how MainActivity acts on intents carrying the actionKey and actionIdKey extras, both when
 * it is created and when an intent is delivered again through newIntent. Some actions open a
 * fragment whose arguments hold the id: a chat, a user, a hashtag or an offer. Others start an
 * activity: the camera, or a view intent for a URL. An unknown action, or an intent with only one
 * of the two extras, changes nothing. Recreating the activity keeps the screen shown and does not
 * run the pushed action a second time.
 */
package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.jalrivan.fragment.ChatFragment;
import com.jalrivan.fragment.FeedFragment;
import com.jalrivan.fragment.HashtagFragment;
import com.jalrivan.fragment.MessagesFragment;
import com.jalrivan.fragment.OfferFragment;
import com.jalrivan.fragment.PeopleFragment;
import com.jalrivan.fragment.ProfileFragment;
import com.jalrivan.model.Deal;
import com.jalrivan.model.OfferBody;
import com.jalrivan.model.SMOffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushActionsTest extends AppHarness {

    /**
     * Builds a push-like intent. A null argument leaves its extra out, which lets a test send an
     * action or an id alone.
     */
    private static Intent push(String action, String id) {
        Intent i = new Intent(app(), MainActivity.class);
        if (action != null) i.putExtra("actionKey", action);
        if (id != null) i.putExtra("actionIdKey", id);
        return i;
    }

    /** An offer of another user, as the app's own server interface creates it. */
    private static SMOffer offerOfOther() throws Exception {
        return postOffer(backend.signIn("fb", newId()), "a lamp #home");
    }

    @Test
    public void showChatOpensMessagesThenTheChat() throws Exception {
        String token = signIn(newId());
        SMOffer offer = offerOfOther();
        // Grabbing another user's offer creates a deal. Its id goes into the push as a string.
        Deal deal = call(cb -> app().server.grabOffer(new OfferBody(offer.id, token), cb));

        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                push("show_chat", String.valueOf(deal.id))).setup().get();
        Fragment chat = shown(main);
        assertTrue(chat instanceof ChatFragment);
        assertEquals(deal.id, chat.getArguments().getLong(ChatFragment.DEAL_ID_KEY));
        // Going back from the chat lands on the messages list, so the chat was opened on top of
        // it.
        main.onBackPressed();
        assertTrue(shown(main) instanceof MessagesFragment);
    }

    @Test
    public void redeliveredActionsOpenTheirScreens() throws Exception {
        signIn(newId());
        SMOffer offer = offerOfOther();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();

        // Each delivered intent replaces the shown fragment. The user id stays a string, the
        // hashtag is given without '#', and the offer id arrives as a long.
        c.newIntent(push("show_user", offer.user_social_id));
        assertEquals(offer.user_social_id, shown(main).getArguments().getString(ProfileFragment.UID_KEY));
        c.newIntent(push("show_hashtag", "home"));
        assertEquals("home", shown(main).getArguments().getString(HashtagFragment.HASHTAG_KEY));
        c.newIntent(push("show_offer", String.valueOf(offer.id)));
        assertEquals(offer.id, shown(main).getArguments().getLong(OfferFragment.OFFER_ID_KEY));
        // the offer's answer is awaited here, or it would reach the next test's looper
        waitFor("offer", () -> text(main, R.id.offer_description).startsWith("a lamp"));

        // create_offer starts CameraActivity instead of showing a fragment.
        c.newIntent(push("create_offer", "0"));
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        c.newIntent(push("open_url", "example.com/a"));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/a", view.getDataString());
        c.newIntent(push("open_url", "https://example.com/b"));
        // A URL that already has https is passed on unchanged.
        assertEquals("https://example.com/b", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void unknownActionsAndLoneExtrasDoNothing() throws Exception {
        signIn(newId());
        // show_user without an id, then an id without an action, then an unknown action.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, push("show_user", null)).setup();
        MainActivity main = c.get();
        c.newIntent(push(null, "5"));
        c.newIntent(push("dance", "5"));
        // The asserts expect the plain start state: the people feed, one back stack entry, and no
        // activity started.
        assertTrue(shown(main) instanceof PeopleFragment);
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void recreationKeepsTheScreenShownAndDoesNotRepeatThePush() throws Exception {
        signIn(newId());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, push("open_url", "example.com")).setup();
        // The open_url push acts at creation and starts a view intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(c.get()).getNextStartedActivity().getAction());
        // Opening the grid adds a second back stack entry.
        c.get().findViewById(R.id.feed_btn).performClick();
        assertTrue(shown(c.get()) instanceof FeedFragment);

        c.recreate(); // as on a rotation
        assertTrue(shown(c.get()) instanceof FeedFragment);
        // The back stack still has two entries and nothing new was started, so the launch intent's
        // push was not replayed.
        assertEquals(2, c.get().getSupportFragmentManager().getBackStackEntryCount());
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }
}
