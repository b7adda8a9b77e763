package com.jalrivan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.jalrivan.backend.Backend;
import com.jalrivan.model.SocialType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Runs the real App under Robolectric against a backend replacement started for each test class
 * (server.url points the app at it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static Backend backend;
    private static final AtomicInteger ids = new AtomicInteger(1000);

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start(0);
        System.setProperty("server.url", backend.url());
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** A social id no other test uses. */
    protected static String newId() {
        return String.valueOf(ids.incrementAndGet());
    }

    protected static App app() {
        return (App) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until cond holds (network answers arrive from other threads). */
    protected static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(cond.call())) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Signs in as LoginActivity does after the backend answers: token, then social id. */
    protected static String signIn(String socialId) {
        String token = backend.signIn("fb", socialId);
        app().saveAuthToken(token);
        app().saveSocialId(socialId, SocialType.FACEBOOK);
        return token;
    }

    /**
     * Puts a task with the given package's activity on top: a phone always lists one, Robolectric's
     * ActivityManager none (U.isForeground reads it on every location fix).
     */
    protected static void topTask(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Top");
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /** Sends a request through the app's SMServer and answers its result (fails on an error). */
    protected static <T> T call(Consumer<Callback<T>> request) throws Exception {
        AtomicReference<Object> answer = new AtomicReference<>();
        request.accept(new Callback<T>() {
            @Override public void success(T t, Response r) { answer.set(t == null ? r : t); }
            @Override public void failure(RetrofitError e) { answer.set(e); }
        });
        waitFor("server answer", () -> answer.get() != null);
        if (answer.get() instanceof RetrofitError) throw (RetrofitError) answer.get();
        @SuppressWarnings("unchecked") T t = (T) answer.get();
        return t;
    }

    protected static MainActivity startMain() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }
}
