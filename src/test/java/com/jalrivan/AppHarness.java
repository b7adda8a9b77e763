package com.jalrivan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrivan.backend.Backend;
import com.jalrivan.model.NewOfferBody;
import com.jalrivan.model.SMOffer;
import com.jalrivan.model.SocialType;
import com.jalrivan.model.UserSubscribeBody;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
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

    /** Makes a call through the app's SMServer and waits for its answer (the body, else the response). */
    @SuppressWarnings("unchecked")
    protected static <T> T answer(Consumer<Callback<T>> call) throws Exception {
        final AtomicReference<Object> got = new AtomicReference<>();
        call.accept(new Callback<T>() {
            @Override public void success(T t, Response r) { got.set(t != null ? t : r); }
            @Override public void failure(RetrofitError e) { got.set(e); }
        });
        waitFor("server answer", () -> got.get() != null);
        if (got.get() instanceof RetrofitError) throw (RetrofitError) got.get();
        return (T) got.get();
    }

    /** Posts a gift offer (a tiny PNG) as the user holding token. */
    protected static long postOffer(String token, String description) throws Exception {
        NewOfferBody b = new NewOfferBody();
        b.auth_token = token;
        b.image_data = "iVBORw0KGgo=";
        b.description = description;
        b.kind = "gift";
        return AppHarness.<SMOffer>answer(cb -> app().server.createOffer(b, cb)).id;
    }

    /** The user holding token follows the user socialId. */
    protected static void follow(String token, String socialId) throws Exception {
        UserSubscribeBody b = new UserSubscribeBody(socialId, true);
        b.auth_token = token;
        answer(cb -> app().server.subscribeUser(b, cb));
    }

    /** The backend's record of a user (social_id, name, following, hashtags...), from snapshot(). */
    protected static JsonObject user(String socialId) {
        for (JsonElement u : backend.snapshot().getAsJsonArray("users"))
            if (u.getAsJsonObject().get("social_id").getAsString().equals(socialId)) return u.getAsJsonObject();
        throw new AssertionError("no user " + socialId);
    }

    protected static MainActivity startMain() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Builds MainActivity as a push opens it: with an action (e.g. show_user) and its id. */
    protected static MainActivity startMain(String action, String actionId) throws Exception {
        Intent i = new Intent(app(), MainActivity.class).putExtra("actionKey", action).putExtra("actionIdKey", actionId);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The fragment MainActivity shows. */
    protected static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The first added fragment of that class in the activity or inside its fragments, or null. */
    protected static <F extends Fragment> F find(FragmentActivity a, Class<F> type) {
        return find(a.getSupportFragmentManager().getFragments(), type);
    }

    private static <F extends Fragment> F find(List<Fragment> fragments, Class<F> type) {
        if (fragments == null) return null;
        for (Fragment f : fragments) {
            if (f == null || !f.isAdded()) continue;
            if (type.isInstance(f)) return type.cast(f);
            F inner = find(f.getChildFragmentManager().getFragments(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Rows in the list (android.R.id.list) of the fragment of that class; -1 while it has no view. */
    protected static int rows(FragmentActivity a, Class<? extends Fragment> type) {
        Fragment f = find(a, type);
        return f == null || f.getView() == null ? -1 : list(f).getCount();
    }

    protected static ListView list(Fragment f) {
        return (ListView) f.getView().findViewById(android.R.id.list);
    }

    /** Text of a TextView of the activity. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
