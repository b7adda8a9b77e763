// Stand-in for the VK SDK's VKUIHelper: keeps the activity currently shown, taken from the
// lifecycle calls. No login screen is involved, so activity results carry nothing for it.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

import java.lang.ref.WeakReference;

public class VKUIHelper {

    private static WeakReference<Activity> topActivity = new WeakReference<Activity>(null);

    public static void onCreate(Activity activity) {
        topActivity = new WeakReference<Activity>(activity);
    }

    public static void onResume(Activity activity) {
        topActivity = new WeakReference<Activity>(activity);
    }

    public static void onDestroy(Activity activity) {
        if (topActivity.get() == activity) topActivity = new WeakReference<Activity>(null);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static Activity getTopActivity() {
        return topActivity.get();
    }
}
