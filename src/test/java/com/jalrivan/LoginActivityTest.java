package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalrivan.model.SocialType;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppHarness {

    @Test
    public void facebookSignInOpensMainScreen() throws Exception {
        String fbId = newId();
        System.setProperty("fb.user.id", fbId);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);

        login.findViewById(R.id.fb_btn).performClick();
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(backend.signIn("fb", fbId), App.getAuthToken());
        assertEquals(fbId, App.getSocialId());
        assertEquals(SocialType.FACEBOOK, App.getSocialType());
    }
}
