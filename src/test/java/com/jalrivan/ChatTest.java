/*
 * Drives the chat screen end to end against the backend. The tests open a deal's chat from the
 * messages list, send and receive messages and status changes, and ask for money or offers through
 * the offer-selection screens. They also complete, propose and leave deals, and check that taps,
 * bus events and late answers arriving at awkward moments do no harm. The helpers at the end open
 * the first deal's chat, read the deal button's icon, confirm dialogs and read row status text.
 * chatShown idles the main looper before it checks anything.
 */
package com.jalrivan;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrivan.fragment.ChatFragment;
import com.jalrivan.model.Deal;
import com.jalrivan.model.DeleteOfferBody;
import com.jalrivan.model.Message;
import com.jalrivan.model.SendMessageBody;
import com.jalrivan.model.UpdateMessageStatusBody;
import com.jalrivan.network.PubNubDispatcher;

import org.junit.Test;
import java.util.concurrent.Callable;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class ChatTest extends AppHarness {

    @Test
    public void chatLoadsSendsReceivesAndShowsStatuses() throws Exception {
        String me = newId(), him = newId();
        // He exists only on the backend, while the app itself is signed in as me.
        String hisToken = backend.signIn("fb", him);
        backend.setProfile(him, "Bob", "Kyiv", "UA");
        Deal deal = grabbedDeal(signIn(me), hisToken);
        MainActivity main = startMain();

        ChatFragment chat = openChat(main);
        View v = chat.getView();
        ListView list = (ListView) v.findViewById(R.id.chat_list);
        // The chat hides the bottom navigation, which comes back after the back press at the end.
        assertEquals(View.GONE, main.findViewById(R.id.navigation_container).getVisibility());
        assertEquals("Bob", text(main, R.id.ab_text));
        assertNull(main.findViewById(R.id.search)); // the chat's toolbar: back, name and more
        ViewGroup myOffers = (ViewGroup) v.findViewById(R.id.chat_offer_selected_container_r);
        // Avatars and offer images load on other threads, so this polls. The fourth slot of my
        // offers' container must hold an image.
        waitFor("avatars and offer", () -> ((ImageView) v.findViewById(R.id.chat_his_avatar)).getDrawable() != null
                && ((ImageView) v.findViewById(R.id.chat_my_avatar)).getDrawable() != null
                && ((ImageView) myOffers.getChildAt(3)).getDrawable() != null);

        // An empty input sends nothing and only shows the empty-message toast.
        v.findViewById(R.id.chat_send_btn).performClick();
        assertEquals(main.getString(R.string.empty_msg), ShadowToast.getTextOfLatestToast());
        ((EditText) v.findViewById(R.id.chat_input)).setText("Hi");
        v.findViewById(R.id.chat_send_btn).performClick();
        // My message follows the grab, so the list grows to two rows.
        waitFor("my message", () -> list.getAdapter().getCount() == 2);
        Message hi = (Message) list.getAdapter().getItem(1);
        assertEquals("Hi", hi.body);
        // The message must also reach the backend's channel for the deal, named deal: followed by
        // the deal id.
        waitFor("published", () -> backend.published("deal:" + deal.id).toString().contains("\"Hi\""));

        Message hello = sendAs(hisToken, deal.id, "Perhaps you have seen it?"); // words a status change holds
        // His message is written through the server directly, so it can only reach the open chat
        // as a live event.
        waitFor("his message", () -> list.getAdapter().getCount() == 3);
        assertEquals(hello.id, ((Message) list.getAdapter().getItem(2)).id);
        // With the chat open, the app must report his message as seen to the backend.
        waitFor("his message seen", () -> UnreadCounterTest.messageStatus(deal.id, 2).equals("seen"));

        // Status updates go in one by one, and each is awaited in the status text of row 1, my Hi.
        call(cb -> app().server.updateMessageStatus(new UpdateMessageStatusBody(deal.id, hisToken, "delivered"), cb));
        waitFor("delivered", () -> "Delivered".equals(status(list, 1)));
        call(cb -> app().server.updateMessageStatus(new UpdateMessageStatusBody(hi.id, hisToken, "seen"), cb));
        waitFor("seen", () -> "Seen".equals(status(list, 1)));

        // After leaving and returning, live messages must still arrive in the chat.
        leaveAndReturn();
        sendAs(hisToken, deal.id, "Still there?");
        waitFor("his message after a return", () -> list.getAdapter().getCount() == 4);

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving the chat brings the bottom navigation back.
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_container).getVisibility());
    }

    @Test
    public void askedMoneyStaysShownAndFourOfMyOffersReachBothSides() throws Exception {
        String me = newId(), him = newId();
        String hisToken = backend.signIn("fb", him);
        String myToken = signIn(me);
        Deal deal = grabbedDeal(hisToken, myToken);
        // Five offers of mine, one more than the selection accepts.
        for (int i = 0; i < 5; i++) postOffer(myToken, "my bike " + i);
        MainActivity main = startMain();
        ChatFragment chat = openChat(main);
        View grab = ((ListView) chat.getView().findViewById(R.id.chat_list)).getChildAt(0);
        assertEquals("Sent", text(grab, R.id.message_status)); // my grab, the chat's only message

        chat.getView().findViewById(R.id.chat_add_his_offer).performClick();
        waitFor("his offers", () -> ((GridView) main.findViewById(R.id.offer_grid)).getChildCount() == 1
                && !text(main, R.id.ab_username).isEmpty());
        // He has one offer, and the selection screen offers to ask him for money.
        assertEquals(main.getString(R.string.ask_money), text(main, R.id.s_propose_text));
        main.findViewById(R.id.propose_money_btn).performClick();
        waitFor("price form", () -> main.findViewById(R.id.s_currency_spinner).getWidth() > 0);
        ((EditText) main.findViewById(R.id.s_price)).setText("99999999999999999999"); // too large: nothing is sent
        // The over-long price is rejected without a message, so only the later 50 reaches the
        // deal.
        main.findViewById(R.id.submit).performClick();
        ((EditText) main.findViewById(R.id.s_price)).setText("50");
        main.findViewById(R.id.submit).performClick();
        // The amount shows on his side of the chat with the app's currency sign.
        waitFor("his amount", () -> chatShown(main) && "₴50".equals(text(main, R.id.chat_his_amount)));

        main.findViewById(R.id.chat_add_his_offer).performClick();
        waitFor("his profile and offers", () -> !text(main, R.id.ab_username).isEmpty()
                && ((GridView) main.findViewById(R.id.offer_grid)).getChildCount() == 1);
        // Reopening his side shows the price form still open with the 50 already asked.
        assertEquals(View.VISIBLE, main.findViewById(R.id.s_price_container).getVisibility());
        assertEquals("50", text(main, R.id.s_price));
        main.onBackPressed();

        waitFor("chat", () -> chatShown(main));
        main.findViewById(R.id.chat_add_my_offer).performClick();
        waitFor("my offers", () -> ((GridView) main.findViewById(R.id.offer_grid)).getChildCount() == 5
                && !text(main, R.id.ab_username).isEmpty());
        GridView grid = (GridView) main.findViewById(R.id.offer_grid);
        // Tapping all five leaves four selected, so the fifth tap is refused.
        for (int i = 0; i < 5; i++) grid.performItemClick(grid.getChildAt(i), i, i);
        assertEquals("4 selected", text(main, R.id.number_selected));
        main.findViewById(R.id.submit).performClick();
        waitFor("my offer", () -> chatShown(main) && ((ImageView) ((ViewGroup) main.findViewById(
                R.id.chat_offer_selected_container_r)).getChildAt(3)).getDrawable() != null);

        // Seen from his account, the deal holds my four offers, the 50 asked and three messages:
        // the grab and one for each submit that went through.
        Deal seen = call(cb -> app().server.getDeal(deal.id, hisToken, cb));
        assertEquals(4, seen.buyer_offers.size());
        assertEquals(50, seen.owner_payment_amount);
        assertEquals(3, seen.messages.size());
    }

    /**
     * The offer-selection screen is left twice while answers are still on the way: once before his
     * profile and offers load, and once right after a submit. The late answers must leave the chat
     * shown.
     */
    @Test
    public void answersReachingTheLeftOfferSelectionAreHarmless() throws Exception {
        String myToken = signIn(newId());
        Deal deal = grabbedDeal(backend.signIn("fb", newId()), myToken);
        MainActivity main = startMain();
        openChat(main).getView().findViewById(R.id.chat_add_his_offer).performClick();
        main.getSupportFragmentManager().executePendingTransactions(); // his profile and offers on the way
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        waitFor("chat", () -> chatShown(main));
        // Gives the late answers time to arrive while the chat is shown.
        idleAwhile(500);

        main.findViewById(R.id.chat_add_his_offer).performClick();
        waitFor("his offers", () -> ((GridView) main.findViewById(R.id.offer_grid)).getChildCount() == 1
                && !text(main, R.id.ab_username).isEmpty());
        main.findViewById(R.id.submit).performClick();
        main.onBackPressed(); // before the answer
        main.getSupportFragmentManager().executePendingTransactions();
        // The submit has reached the backend once the deal holds two messages, the grab and the
        // submit.
        waitFor("sent", () -> AppHarness.<Deal>call(cb -> app().server.getDeal(deal.id, myToken, cb)).messages.size() == 2);
        idleAwhile(500);
        assertTrue(chatShown(main));
    }

    @Test
    public void dealButtonCompletesOrProposesAndMoreLeaves() throws Exception {
        String me = newId(), him = newId();
        String hisToken = backend.signIn("fb", him);
        String myToken = signIn(me);
        Deal proposed = grabbedDeal(hisToken, myToken);
        Deal completed = grabbedDeal(hisToken, myToken);
        SendMessageBody proposal = new SendMessageBody();
        proposal.auth_token = hisToken;
        proposal.deal_id = completed.id;
        proposal.is_proposal = true;
        AppHarness.<Message>call(cb -> app().server.sendMessage(proposal, cb));
        MainActivity main = startMain();

        openChat(main);
        // openChat taps the first row, which the test expects to be the deal with his proposal,
        // shown by the half-completed icon.
        waitFor("he proposed", () -> dealButton(main) == R.drawable.deal_semi_completed);
        main.findViewById(R.id.chat_deal_button).performClick();
        // Confirming the finish dialog completes the deal, and the backend records it as
        // completed.
        confirm(R.string.finish_deal);
        waitFor("completed", () -> dealButton(main) == R.drawable.deal_completed);
        assertEquals("completed", AppHarness.<Deal>call(cb -> app().server.getDeal(completed.id, hisToken, cb)).status);
        // On a completed deal, adding my offer opens nothing and the chat stays shown.
        main.findViewById(R.id.chat_add_my_offer).performClick();
        assertTrue(chatShown(main));

        main.onBackPressed();
        waitFor("deals", () -> ((ListView) main.findViewById(R.id.grabbed_list)).getChildCount() == 2);
        ListView deals = (ListView) main.findViewById(R.id.grabbed_list);
        // Row 1 is the other deal, where nobody has proposed yet.
        deals.performItemClick(deals.getChildAt(1), 1, 1);
        waitFor("can propose", () -> chatShown(main) && dealButton(main) == R.drawable.deal);
        main.findViewById(R.id.chat_deal_button).performClick();
        confirm(R.string.propose_deal);
        waitFor("proposed", () -> dealButton(main) == R.drawable.deal_semi_completed);
        // My proposal lets him complete the deal.
        assertTrue(AppHarness.<Deal>call(cb -> app().server.getDeal(proposed.id, hisToken, cb)).can_complete_deal);

        // Leaving through the more button fails the deal, both in the icon and on the backend.
        main.findViewById(R.id.more_btn).performClick();
        confirm(R.string.agree_leave);
        waitFor("left", () -> dealButton(main) == R.drawable.deal_failed);
        assertEquals("failed", AppHarness.<Deal>call(cb -> app().server.getDeal(proposed.id, hisToken, cb)).status);
    }

    @Test
    public void aProposalOrLeavingThatFailsReachesTheChatAsAnError() throws Exception {
        grabbedDeal(backend.signIn("fb", newId()), signIn(newId()));
        MainActivity main = startMain();
        openChat(main);
        waitFor("can propose", () -> dealButton(main) == R.drawable.deal);
        // Counts the error lines that ChatFragment logs, so each failed request should add exactly
        // one.
        Callable<Long> errors = () -> ShadowLog.getLogsForTag(ChatFragment.TAG).stream().filter(l -> l.msg.equals("error")).count();
        // From here on every request fails, as with no network.
        serverDown();
        main.findViewById(R.id.chat_deal_button).performClick();
        confirm(R.string.propose_deal);
        waitFor("proposal failed", () -> errors.call() == 1);
        main.findViewById(R.id.more_btn).performClick();
        confirm(R.string.agree_leave);
        waitFor("leaving failed", () -> errors.call() == 2);
    }

    @Test
    public void tapsAndEventsBeforeTheDealHasLoadedAreHarmless() throws Exception {
        // Opens the chat and, before its deal has loaded, taps the deal button and posts a chat
        // message and a status change on the bus.
        String hisToken = backend.signIn("fb", newId());
        Deal deal = grabbedDeal(hisToken, signIn(newId()));
        Message hi = sendAs(hisToken, deal.id, "Hi");
        MainActivity main = startMain();
        main.findViewById(R.id.messages_btn).performClick();
        waitFor("deals", () -> main.findViewById(R.id.grabbed_list) != null
                && ((ListView) main.findViewById(R.id.grabbed_list)).getChildCount() > 0);
        ((ListView) main.findViewById(R.id.grabbed_list)).performItemClick(null, 0, 0);
        main.getSupportFragmentManager().executePendingTransactions(); // the chat shows; its deal is on the way

        main.findViewById(R.id.chat_deal_button).performClick();
        // The event is built by reflection around the Hi already stored in the deal.
        App.bus.post(ReflectionHelpers.callConstructor(PubNubDispatcher.ChatMessageEvent.class, from(Message.class, hi)));
        PubNubDispatcher.MessageStatusChangeEvent seen = new PubNubDispatcher.MessageStatusChangeEvent();
        seen.id = hi.id;
        seen.status = "seen";
        App.bus.post(seen);
        ListView list = (ListView) main.findViewById(R.id.chat_list);
        // Once loaded, the list has exactly two rows, the grab and Hi, so the Hi posted early is
        // not shown twice.
        waitFor("the deal's messages", () -> chatShown(main) && list.getCount() == 2);
    }

    @Test
    public void messagesNamingADeletedOfferStillShow() throws Exception {
        String hisToken = backend.signIn("fb", newId());
        Deal deal = grabbedDeal(hisToken, signIn(newId()));
        long kettle = postOffer(hisToken, "a kettle").id;
        for (List<Long> offers : asList(asList(kettle), new ArrayList<Long>())) { // he offers it, then takes it back
            SendMessageBody terms = new SendMessageBody();
            terms.auth_token = hisToken;
            terms.deal_id = deal.id;
            // The first message names the kettle and the second names no offers.
            terms.offer_ids = offers;
            AppHarness.<Message>call(cb -> app().server.sendMessage(terms, cb));
        }
        // After the delete, a message names an offer that no longer exists. All three rows, the
        // grab and his two messages, must still show.
        AppHarness.<Object>call(cb -> app().server.deleteOffer(new DeleteOfferBody(hisToken, kettle), cb));
        ListView list = (ListView) openChat(startMain()).getView().findViewById(R.id.chat_list);
        assertEquals(3, list.getCount());
    }

    /**
     * Resource id of the deal button's current drawable, which reflects the deal's state.
     */
    static int dealButton(MainActivity main) {
        Drawable d = ((ImageView) main.findViewById(R.id.chat_deal_button)).getDrawable();
        return shadowOf(d).getCreatedFromResId();
    }

    /**
     * Checks the latest dialog's positive label before pressing it, so a test confirms only the
     * dialog it expects.
     */
    static void confirm(int positiveText) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View positive = dialog.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE);
        assertEquals(RuntimeEnvironment.getApplication().getString(positiveText),
                ((TextView) positive).getText().toString());
        positive.performClick();
    }

    /** Opens the messages screen and taps the first deal there: answers its chat once loaded. */
    static ChatFragment openChat(MainActivity main) throws Exception {
        main.findViewById(R.id.messages_btn).performClick();
        waitFor("deals", () -> main.findViewById(R.id.grabbed_list) != null
                && ((ListView) main.findViewById(R.id.grabbed_list)).getChildCount() > 0);
        ListView deals = (ListView) main.findViewById(R.id.grabbed_list);
        deals.performItemClick(deals.getChildAt(0), 0, 0);
        // Runs the chat's transaction so the fragment can be found by its class-name tag.
        shadowOf(Looper.getMainLooper()).idle();
        ChatFragment chat = (ChatFragment) main.getSupportFragmentManager()
                .findFragmentByTag(ChatFragment.class.getName());
        ListView messages = (ListView) chat.getView().findViewById(R.id.chat_list);
        // Rows appear only once the deal's messages have loaded, so this waits for the deal.
        waitFor("chat", () -> messages.getAdapter() != null && messages.getChildCount() > 0);
        return chat;
    }

    /**
     * True once the chat is resumed and its loading view is hidden. The looper runs first so
     * pending transactions land. A chat fragment must exist, or this throws.
     */
    static boolean chatShown(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        return chat.isResumed() && chat.getView().findViewById(R.id.loading).getVisibility() != View.VISIBLE;
    }

    /**
     * Looks the TextView up across the whole activity, whichever fragment holds it.
     */
    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static String status(ListView list, int position) {
        // Rows are reused, so the child index is the position minus the first visible position.
        // For example, position 1 with first visible 0 is child 1. The result is null while that
        // row is scrolled out.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row == null ? null : ((TextView) row.findViewById(R.id.message_status)).getText().toString();
    }
}
