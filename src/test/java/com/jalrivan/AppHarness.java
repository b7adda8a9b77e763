package com.jalrivan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.jalrivan.backend.Backend;
import com.jalrivan.model.Deal;
import com.jalrivan.model.Message;
import com.jalrivan.model.NewOfferBody;
import com.jalrivan.model.OfferBody;
import com.jalrivan.model.SMOffer;
import com.jalrivan.model.SendMessageBody;
import com.jalrivan.model.SocialType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.time.Duration;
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

    /**
     * Runs the main looper until cond holds (network answers arrive from other threads). The
     * looper clock moves on with the waiting, for what is posted with a delay (Picasso's dispatcher
     * thread hands its images over 200 ms later).
     */
    protected static void waitFor(String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

    /** The owner (by token) posts a gift offer with a small PNG. */
    protected static SMOffer postOffer(String ownerToken, String description) throws Exception {
        NewOfferBody b = new NewOfferBody();
        b.auth_token = ownerToken;
        b.image_data = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        b.description = description;
        b.kind = "gift";
        return call(cb -> app().server.createOffer(b, cb));
    }

    /** The buyer (by token) grabs a new offer of the owner: the deal's chat opens with it. */
    protected static Deal grabbedDeal(String ownerToken, String buyerToken) throws Exception {
        SMOffer offer = postOffer(ownerToken, "a lamp #lamp");
        return call(cb -> app().server.grabOffer(new OfferBody(offer.id, buyerToken), cb));
    }

    /** The user of the token writes in the deal's chat, in a later second than anything before. */
    protected static Message sendAs(String token, long dealId, String text) throws Exception {
        Thread.sleep(1000 - System.currentTimeMillis() % 1000); // the app counts in whole seconds
        SendMessageBody b = new SendMessageBody();
        b.auth_token = token;
        b.deal_id = dealId;
        b.body = text;
        return call(cb -> app().server.sendMessage(b, cb));
    }
}
