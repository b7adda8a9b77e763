/*
 * Checks the bottom navigation bar of the main screen. Each button swaps the fragment in the
 * container, marks its own icon active and returns the previous one to its plain icon. The
 * new-offer button starts the camera screen without changing the current screen. Back presses walk
 * the screen history until the activity finishes.
 */
package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import com.jalrivan.fragment.FeedFragment;
import com.jalrivan.fragment.MessagesFragment;
import com.jalrivan.fragment.PeopleFragment;
import com.jalrivan.fragment.ProfileFragment;

import org.junit.Test;

public class BottomBarTest extends AppHarness {

    /**
     * Reads the resource id that the button's picture drawable was created from, so icons can be
     * compared by id.
     */
    private static int icon(MainActivity main, int btn) {
        ImageView v = (ImageView) main.findViewById(btn).findViewById(R.id.btn_picture);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void buttonsSwapScreensAndBackReturns() throws Exception {
        // A fresh signed-in user, so the main screen opens on the people screen.
        signIn(newId());
        MainActivity main = startMain();
        assertTrue(shown(main) instanceof PeopleFragment);
        assertEquals(R.drawable.nav_mall_active, icon(main, R.id.people_btn));

        main.findViewById(R.id.feed_btn).performClick();
        // Runs the posted fragment transaction before the checks.
        idle();
        assertTrue(shown(main) instanceof FeedFragment);
        assertEquals(R.drawable.nav_feed_icon_active, icon(main, R.id.feed_btn));
        assertEquals(R.drawable.nav_mall, icon(main, R.id.people_btn));

        main.findViewById(R.id.messages_btn).performClick();
        idle();
        assertTrue(shown(main) instanceof MessagesFragment);
        assertEquals(R.drawable.nav_messages_icon_active, icon(main, R.id.messages_btn));

        main.findViewById(R.id.profile_btn).performClick();
        idle();
        assertTrue(shown(main) instanceof ProfileFragment);
        assertEquals(R.drawable.nav_profile_icon_active, icon(main, R.id.profile_btn));
        assertEquals(R.drawable.nav_messages_icon, icon(main, R.id.messages_btn));

        main.findViewById(R.id.new_offer_btn).performClick();
        // Starting the camera leaves the profile icon active, so the new-offer button does not
        // count as a screen switch.
        assertEquals(CameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(R.drawable.nav_profile_icon_active, icon(main, R.id.profile_btn));

        // The history is people, feed, messages, profile. The first back returns to messages, the
        // next two pass feed and reach people, and a fourth finishes the activity.
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof MessagesFragment);
        assertEquals(R.drawable.nav_messages_icon_active, icon(main, R.id.messages_btn));
        main.onBackPressed(); idle();
        main.onBackPressed(); idle();
        assertTrue(shown(main) instanceof PeopleFragment);
        assertEquals(R.drawable.nav_mall_active, icon(main, R.id.people_btn));
        main.onBackPressed(); idle();
        assertTrue(main.isFinishing());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
