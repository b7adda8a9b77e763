package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.jalrivan.fragment.ChatFragment;
import com.jalrivan.model.Deal;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class UnreadCounterTest extends AppHarness {

    @Before
    public void incomingSound() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.jalrivan/"
                + R.raw.incoming_chat_message), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void newMessageRaisesCounterAndBannerOpensChat() throws Exception {
        String me = newId(), him = newId();
        String hisToken = backend.signIn("fb", him);
        backend.setProfile(him, "Bob", "Kyiv", "UA");
        Deal deal = grabbedDeal(hisToken, signIn(me));
        List<MediaPlayer> sounds = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(player));
        MainActivity main = startMain();
        View counter = main.findViewById(R.id.red_circle_container);
        assertEquals(View.INVISIBLE, counter.getVisibility());
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);

        sendAs(hisToken, deal.id, "Hello");
        ViewGroup container = (ViewGroup) main.findViewById(R.id.fragment_container);
        waitFor("banner over the screen", () -> container.getChildCount() == 2);
        LinearLayout banner = (LinearLayout) container.getChildAt(1);
        assertEquals("Bob: Hello", ((TextView) banner.getChildAt(1)).getText().toString());
        assertTrue(((ImageView) banner.getChildAt(0)).getDrawable() != null);
        assertTrue(sounds.get(0).isPlaying());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        waitFor("count", () -> counter.getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) main.findViewById(R.id.red_circle_counter)).getText().toString());
        waitFor("delivered", () -> messageStatus(deal.id, 1).equals("delivered"));

        banner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentByTag(ChatFragment.class.getName());
        assertEquals(deal.id, chat.getArguments().getLong(ChatFragment.DEAL_ID_KEY));
        waitFor("seen", () -> messageStatus(deal.id, 1).equals("seen"));
        waitFor("banner gone", () -> container.getChildCount() == 1);
        sendAs(hisToken, deal.id, "Still there?");
        ListView chatList = (ListView) chat.getView().findViewById(R.id.chat_list);
        waitFor("message in the open chat", () -> chatList.getAdapter().getCount() == 3);
        Thread.sleep(1500); // the alert on user:<id> comes on its own thread: give it time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, container.getChildCount());
        assertEquals(1, sounds.size());
        main.onBackPressed();
        main.findViewById(R.id.messages_btn).performClick();
        waitFor("no count", () -> counter.getVisibility() == View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the sound plays to its end
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sounds.get(0)).getState());
    }

    @Test
    public void aDealNeverOpenedAlertsAndCountsBesideAnOpenChat() throws Exception {
        String me = newId(), him = newId();
        String hisToken = backend.signIn("fb", him), myToken = signIn(me);
        Deal other = grabbedDeal(hisToken, myToken), open = grabbedDeal(hisToken, myToken);
        String otherId = String.valueOf(other.id);
        long step = open.id - other.id; // the ids a deal takes up
        while (!String.valueOf(open.id).contains(otherId)) { // as "deal:76" holds "6"
            for (long next = open.id + step; !String.valueOf(next).contains(otherId); next++)
                backend.signIn("fb", newId()); // a new user takes up one id
            open = grabbedDeal(hisToken, myToken);
        }
        sendAs(hisToken, other.id, "Hello");
        sendAs(hisToken, open.id, "Hi");
        MainActivity main = startMain();
        ChatTest.openChat(main); // the deal with the latest message: open, read up to "Hi"
        main.onBackPressed();
        waitFor("other's count", () -> ((ListView) main.findViewById(R.id.grabbed_list)).getChildCount() > 1
                && "1".equals(text(((ListView) main.findViewById(R.id.grabbed_list)).getChildAt(1), R.id.counter)));

        ChatTest.openChat(main);
        sendAs(hisToken, other.id, "Perhaps at six?");
        ViewGroup container = (ViewGroup) main.findViewById(R.id.fragment_container);
        waitFor("banner", () -> container.getChildCount() == 2);
        waitFor("count", () -> main.findViewById(R.id.red_circle_container).getVisibility() == View.VISIBLE
                && "2".equals(text(main, R.id.red_circle_counter)));
        waitFor("delivered", () -> messageStatus(other.id, 2).equals("delivered"));
    }

    static String messageStatus(long dealId, int index) {
        for (JsonElement d : backend.snapshot().getAsJsonArray("deals"))
            if (d.getAsJsonObject().get("id").getAsLong() == dealId)
                return d.getAsJsonObject().getAsJsonArray("messages").get(index).getAsJsonObject().get("status").getAsString();
        return null;
    }
}
