package com.jalrivan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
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

    protected static MainActivity startMain() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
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
        body.image_data = "iVBORw0KGgo=";
        body.kind = kind;
        body.description = description;
        body.price = kind.contains("sale") ? 10 : 0;
        body.currency = kind.contains("sale") ? "USD" : null;
        if (latLon.length == 2) body.location = new NewOfferBody.SMLocation(latLon[0], latLon[1]);
        return call("offer " + description, cb -> app().server.createOffer(body, cb));
    }

    protected static void follow(String token, String socialId) throws Exception {
        UserSubscribeBody body = new UserSubscribeBody(socialId, true);
        body.auth_token = token;
        call("follow " + socialId, cb -> app().server.subscribeUser(body, cb));
    }

    /** Makes a call through the app's SMServer and waits for its answer. */
    protected static <T> T call(String what, Consumer<Callback<T>> request) throws Exception {
        AtomicReference<T> answer = new AtomicReference<>();
        request.accept(new Callback<T>() {
            @Override
            public void success(T t, Response response) {
                answer.set(t);
            }

            @Override
            public void failure(RetrofitError error) {
                fail(what + " failed: " + error);
            }
        });
        waitFor(what, () -> answer.get() != null);
        return answer.get();
    }

    /** The backend's record of an offer (see Backend.snapshot). */
    protected static JsonObject stored(long offerId) {
        for (JsonElement o : backend.snapshot().getAsJsonArray("offers")) {
            if (o.getAsJsonObject().get("id").getAsLong() == offerId) return o.getAsJsonObject();
        }
        throw new AssertionError("no offer " + offerId);
    }

    /** Taps an item of the dialog shown last. */
    protected static void pickInDialog(String item) {
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getRecyclerView().getChildAt(dialog.getItems().indexOf(item)).performClick();
    }

    /** The descriptions of the offers an adapter view shows, in order. */
    protected static List<String> shown(AdapterView<?> view) {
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

    protected static int icon(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
