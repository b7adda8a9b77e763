/*
 * Runs under Robolectric with native graphics so the decor view can be drawn into a real bitmap.
 * The @BeforeClass step settles server.url before any activity starts. The test then starts the
 * launcher activity found through the package manager, lets the main looper run for about a
 * second, walks the view tree for texts, and writes the picture.
 */
package com.jalrivan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrivan.backend.Backend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: `mvn -q test -Dtest=Start`. Starts the backend replacement unless server.url is
 * given, launches the manifest's launcher activity with the real App, prints the texts on the
 * screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @BeforeClass
    public static void backend() throws Exception {
        // An address given on the command line is kept, and no local backend is started.
        if (System.getProperty("server.url") == null) {
            System.setProperty("server.url", Backend.start(0).url());
        }
        System.out.println("server.url: " + System.getProperty("server.url"));
    }

    @Test
    public void start() throws Exception {
        // The launch intent is the one the manifest declares for this package.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Twenty rounds of running the main looper and sleeping 50 ms, about one second, give
        // answers from other threads time to be posted and handled.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        printTexts(root);

        // The bitmap takes the decor view's size after layout. PNG is lossless, so the quality of
        // 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    /**
     * Walks the tree depth first and prints each non-empty TextView text, buttons and edit fields
     * included, indented by two spaces. A view that is INVISIBLE or GONE is skipped together with
     * all its children.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
