// Stand-in for the VK SDK's VKSdk: no network and no login screen. authorize signs in at once as
// the account named by the system property "vk.user.id" (default DEFAULT_USER_ID), makes an access
// token for it and hands it to the listener given to initialize; logout signs out.
package com.vk.sdk;

import android.util.Log;

import java.util.UUID;

public class VKSdk {

    public static final String USER_ID_PROPERTY = "vk.user.id";
    public static final String DEFAULT_USER_ID = "1000001";

    private static final String TAG = "VKSdk";

    private static VKSdkListener listener;
    private static String appId;
    private static VKAccessToken accessToken;

    public static void initialize(VKSdkListener sdkListener, String vkAppId) {
        listener = sdkListener;
        appId = vkAppId;
    }

    public static void authorize(String... scope) {
        authorize(scope, false, false);
    }

    public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
        String userId = System.getProperty(USER_ID_PROPERTY, DEFAULT_USER_ID);
        accessToken = new VKAccessToken("vk-" + appId + "-" + userId + "-" + UUID.randomUUID().toString().replace("-", ""), userId);
        Log.i(TAG, "signed in as " + userId);
        if (listener != null) listener.onReceiveNewToken(accessToken);
    }

    public static void logout() {
        accessToken = null;
    }

    public static boolean isLoggedIn() {
        return accessToken != null;
    }
}
