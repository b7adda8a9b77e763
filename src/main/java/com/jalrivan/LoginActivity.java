/*
 * Login screen that signs the user in through Facebook or VK. Each SDK yields a social token, and
 * authFB or authVK exchanges it with app.server for the app's auth token. On success the token,
 * the social id and a server URL preference are saved, and MainActivity replaces this task. A
 * leftover AUTH_TOKEN_KEY in the default preferences blocks both the automatic skip in onCreate
 * and the Facebook login path. Lifecycle and activity results are forwarded to both SDK helpers.
 */
package com.jalrivan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.jalrivan.model.AuthResponse;
import com.jalrivan.model.SocialType;
import com.jalrivan.util.U;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends ActionBarActivity {

    private String TAG = "LoginActivity";

    /**
     * Filled by ButterKnife.inject in onCreate through the generated injector; they stay null
     * before that call.
     */
    @InjectView(R.id.fb_btn)    View fbButton;
    @InjectView(R.id.vk_btn)    View vkButton;
    private UiLifecycleHelper uiHelper;

    App app;
    SharedPreferences oldSharedPreferences;
    SharedPreferences sp;

    private final Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (state.isOpened()) {
                Log.i(TAG, "Logged in...");
                // Only when no old token key is stored does an opened session go on to fetch the
                // profile. Otherwise the session and its token are cleared and the key is removed,
                // so this open ends logged out, and the next open passes this check.
                if (!oldSharedPreferences.contains(App.AUTH_TOKEN_KEY)) getSelfFbProfile(Session.getActiveSession());
                else {
                    session.closeAndClearTokenInformation();
                    oldSharedPreferences.edit().remove(App.AUTH_TOKEN_KEY).commit();
                }
            } else if (state.isClosed()) Log.i(TAG, "Logged out...");
        }
    };

    private final VKSdkListener sdkListener = new VKSdkListener() {
        // Captcha errors show the VK captcha dialog, and an expired token restarts authorization
        // with the same permissions.
        @Override public void onCaptchaError(VKError captchaError) { new VKCaptchaDialog(captchaError).show(); }
        @Override public void onTokenExpired(VKAccessToken expiredToken) { VKSdk.authorize(Const.VK_PERMISSIONS); }
        @Override public void onAccessDenied(VKError authorizationError) { new AlertDialog.Builder(VKUIHelper.getTopActivity()).setMessage(authorizationError.toString()).show(); }
        // New and accepted tokens take the same path, exchanging them for the app token through
        // authVK.
        @Override public void onReceiveNewToken(VKAccessToken newToken) {
            authVK(newToken.accessToken, newToken.userId);
            Log.i(TAG, "onReceiveNewToken");
        }
        @Override public void onAcceptUserToken(VKAccessToken token) {
            authVK(token.accessToken, token.userId);
            Log.i(TAG, "onAcceptUserToken");
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        ButterKnife.inject(this);
        app = ((App)getApplication());
        oldSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sp = getSharedPreferences(TAG, MODE_PRIVATE);

        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { loginToFacebook(LoginActivity.this, statusCallback); }
        });
        vkButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { VKSdk.authorize(Const.VK_PERMISSIONS, true, false); }
        });

        // The helper gets the same statusCallback, so session changes it reports during the
        // activity lifecycle also reach the login logic above.
        uiHelper = new UiLifecycleHelper(this, statusCallback);
        uiHelper.onCreate(savedInstanceState);
        VKUIHelper.onCreate(this);
        VKSdk.initialize(sdkListener, Const.VK_APP_ID);

        // Skips this screen when an auth token is already saved. onCreate does not return here, so
        // fonts are still applied below.
        if (App.getAuthToken() != null && !oldSharedPreferences.contains(App.AUTH_TOKEN_KEY)) startMainActivity();

        ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
        // The regular face goes on every child view first; the bold face then overrides it on the
        // one view id.
        U.setTypefaceForAllChildViews(App.circeReg, root);
        U.setTypefaceForIds(App.brandonBold, root, R.id.login_scrollmal);
    }

    /**
     * On failure only a log line is written, so the user stays on this screen and can tap a button
     * again.
     */
    private void authVK(final String uvtoken, final String userVKId) {
        app.server.authVK(uvtoken, userVKId, new Callback<AuthResponse>() {
            @Override public void success(AuthResponse m, Response r) {
                app.saveAuthToken(m.auth_token);
                // The server URL preference is written before startMainActivity, so it is stored
                // by the time the next screen opens.
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit().putString(Const.SERVER_URL_KEY, "https://api.storefront.example").commit();
                app.saveSocialId(userVKId, SocialType.VK);

                Log.i(TAG, "authVK success");
                startMainActivity();
            }
            @Override public void failure(RetrofitError e) {
                Log.i(TAG, "authVK : failure");
            }
        });
    }

    /**
     * Asynchronously asks the Graph API for the current user to learn their id. A null user is
     * only logged, and no token is exchanged.
     */
    private void getSelfFbProfile(final Session session) {
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override public void onCompleted(GraphUser user, com.facebook.Response response) {
                if (user != null) {
                    Log.i(TAG, "onCompleted userID "+user.getId());
                    authFB(session.getAccessToken(), user.getId());
                } else Log.i(TAG, "getSelfFbProfile again");
            }
        });
        request.executeAsync();
    }

    private void authFB(final String fbtoken, final String fbUserId) {
        app.server.authFB(fbtoken, fbUserId, new Callback<AuthResponse>() {
            @Override public void success(AuthResponse m, Response r) {
                app.saveAuthToken(m.auth_token);
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this).edit().putString(Const.SERVER_URL_KEY, "https://api.storefront.example").commit();
                app.saveSocialId(fbUserId, SocialType.FACEBOOK);

                Log.i(TAG, "authFB success");
                startMainActivity();
            }
            @Override public void failure(RetrofitError e) {
                Log.i(TAG, "authFB failure");
            }
        });
    }

    private void startMainActivity() {
        // Clearing the task with a new task means Back from MainActivity does not return to this
        // screen.
        startActivity(new Intent(LoginActivity.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Three cases. With no active session, a new one is opened and may show the login UI. A
     * session that is neither opened nor closed is opened for reading with the app's read
     * permissions. An opened or closed session falls back to openActiveSession again.
     */
    public static void loginToFacebook(Activity act, Session.StatusCallback statusCallback) {
        Session session = Session.getActiveSession();
        if (session == null) Session.openActiveSession(act, true, statusCallback);
        else if (!session.getState().isOpened() && !session.getState().isClosed())
            session.openForRead(new Session.OpenRequest(act).setPermissions(Const.FB_PERMISSIONS_READ).setCallback(statusCallback));
        else Session.openActiveSession(act, true, statusCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both SDKs receive every result, so login flows begun from this activity by either one
        // can finish here.
        uiHelper.onActivityResult(requestCode, resultCode, data);
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // VKUIHelper also tracks the resumed activity, which the access-denied dialog later uses
        // through getTopActivity.
        uiHelper.onResume();
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
        VKUIHelper.onDestroy(this);
    }

}
