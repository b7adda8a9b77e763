package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import java.util.ArrayList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import com.afollestad.materialdialogs.MaterialDialog;
import android.widget.ImageView;
import android.widget.AdapterView;
import android.view.View;
import android.support.v4.widget.SwipeRefreshLayout;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.jalrivan.model.UserSubscribeBody;
import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import android.widget.TextView;
import android.widget.ListView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.content.Intent;
import android.app.Activity;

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

import com.jalrivan.network.BaseDispatcher;
import com.jalrivan.network.SMServer;

import retrofit.Callback;
import retrofit.RestAdapter;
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

    /** Runs the main looper for ms of real time, so that answers still on their way arrive. */
    protected static void idleAwhile(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Signs in through the given button and answers the MainActivity intent it starts. */
    protected static Intent signInWith(int button) throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(button).performClick();
        waitFor("main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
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

    /** Points the dispatchers at a server that is down: their requests fail as with no network. */
    protected static void serverDown() throws Exception {
        Backend down = Backend.start(0);
        down.stop();
        SMServer server = new RestAdapter.Builder().setEndpoint(down.url()).build().create(SMServer.class);
        for (BaseDispatcher d : app().dispatchers) d.init(server, App.bus, app().getAuthToken(), app());
    }

    /** The controller of the MainActivity that startMain built last. */
    private static ActivityController<MainActivity> mainController;

    protected static MainActivity startMain() throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mainController.get();
    }

    /** The user leaves the app and comes back: the main screen pauses and stops, then starts and resumes. */
    protected static void leaveAndReturn() {
        mainController.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The owner (by token) posts a gift offer. */
    protected static SMOffer postOffer(String ownerToken, String description) throws Exception {
        return postOffer(ownerToken, "gift", description);
    }

    /** Posts a public offer as the user with this token (a sale costs 10 USD), at lat, lon if given. */
    protected static SMOffer postOffer(String token, String kind, String description, double... latLon)
            throws Exception {
        return postOffer(token, "public", kind, description, latLon);
    }

    protected static SMOffer postOffer(String token, String privacy, String kind, String description,
            double... latLon) throws Exception {
        NewOfferBody body = new NewOfferBody();
        body.auth_token = token;
        body.privacy = privacy;
        body.image_data = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
        body.kind = kind;
        body.description = description;
        body.price = kind.contains("sale") ? 10 : 0;
        body.currency = kind.contains("sale") ? "USD" : null;
        if (latLon.length == 2) body.location = new NewOfferBody.SMLocation(latLon[0], latLon[1]);
        return call(cb -> app().server.createOffer(body, cb));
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

    /** The user holding token follows the user socialId. */
    protected static void follow(String token, String socialId) throws Exception {
        UserSubscribeBody b = new UserSubscribeBody(socialId, true);
        b.auth_token = token;
        call(cb -> app().server.subscribeUser(b, cb));
    }

    /** The backend's record of a user (social_id, following, hashtags), from snapshot(). */
    protected static JsonObject user(String socialId) {
        for (JsonElement u : backend.snapshot().getAsJsonArray("users"))
            if (u.getAsJsonObject().get("social_id").getAsString().equals(socialId)) return u.getAsJsonObject();
        throw new AssertionError("no user " + socialId);
    }

    /** Builds MainActivity as a push opens it: with an action (e.g. show_user) and its id. */
    protected static MainActivity startMain(String action, String actionId) throws Exception {
        Intent i = new Intent(app(), MainActivity.class).putExtra("actionKey", action).putExtra("actionIdKey", actionId);
        mainController = Robolectric.buildActivity(MainActivity.class, i).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mainController.get();
    }

    /** The fragment MainActivity shows, once what is posted has run. */
    protected static Fragment shown(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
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

    /** The backend's record of an offer (see Backend.snapshot). */
    protected static JsonObject stored(long offerId) {
        for (JsonElement o : backend.snapshot().getAsJsonArray("offers")) {
            if (o.getAsJsonObject().get("id").getAsLong() == offerId) return o.getAsJsonObject();
        }
        throw new AssertionError("no offer " + offerId);
    }

    /** The backend's record of a device, or null before the app has told it of the device. */
    protected static JsonObject device(String uuid) {
        for (JsonElement d : backend.snapshot().getAsJsonArray("devices"))
            if (uuid.equals(d.getAsJsonObject().get("uuid").getAsString())) return d.getAsJsonObject();
        return null;
    }

    /** Taps an item of the dialog shown last. */
    protected static void pickInDialog(String item) {
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getRecyclerView().getChildAt(dialog.getItems().indexOf(item)).performClick();
    }

    /** The descriptions of the offers an adapter view shows, in order. */
    protected static List<String> offersShown(AdapterView<?> view) {
        List<String> out = new ArrayList<>();
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof SMOffer) out.add(((SMOffer) item).description);
        }
        return out;
    }

    /** What a pull on a PullRefreshLayout ends in: its SwipeRefreshLayout calls its listener. */
    protected static void pullToRefresh(View layout) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    /** The text of a visible TextView under root, else "". */
    protected static String text(View root, int id) {
        TextView v = (TextView) root.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
    }

    /** How many handlers of an event type the app's bus holds. */
    protected static int busHandlers(Class<?> type) {
        Map<Class<?>, Set<?>> byType = ReflectionHelpers.getField(App.bus, "handlersByType");
        return byType.containsKey(type) ? byType.get(type).size() : 0;
    }

    protected static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

}
