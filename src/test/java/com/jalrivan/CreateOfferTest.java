/*
 * Robolectric tests for creating an offer: taking a photo, picking one from the gallery, falling
 * back when the camera is taken, and validating the offer form. Each flow moves from activity to
 * activity through next(), which follows the intent the previous screen started, so extras pass
 * along as they would on a device. Two camera shadows are switched on per test with @Config.
 * CameraWithPicture writes the flash mode and preview state into static fields when a picture is
 * taken, and the photo test checks them afterwards. The shared backend snapshot shows what, if
 * anything, the app sent.
 */
package com.jalrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Native graphics make Bitmap.compress write real JPEG bytes and make decoded drawables report
 * real sizes, which the width and height checks depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateOfferTest extends AppHarness {

    /** Robolectric's camera hands takePicture no bytes; this one hands a 320x240 JPEG, as a phone. */
    @Implements(Camera.class)
    public static class CameraWithPicture extends ShadowCamera {
        /**
         * These are static so the test can read them after capture without reaching the shadow
         * instance. They keep the last test's values until the next capture.
         */
        static String flashMode;
        static boolean previewing;

        /**
         * Only the jpeg callback is called, with a 320x240 picture and a null camera. The shutter
         * and raw callbacks are never invoked.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Read before the callback runs, so the test sees the state at the moment of capture
            // and not after the app reacts to the picture.
            flashMode = getParameters().getFlashMode();
            previewing = isPreviewing();
            jpeg.onPictureTaken(jpeg(320, 240), null);
        }
    }

    /** A camera that another app holds: Camera.open throws, as on a phone. */
    @Implements(Camera.class)
    public static class CameraInUse extends ShadowCamera {
        /**
         * Replaces the static Camera.open, so every attempt to get a camera in a test using this
         * shadow throws.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * Returns a valid JPEG of the given size, made from a freshly created bitmap compressed at
     * quality 90. Only its dimensions matter to the tests.
     */
    static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * If `from` started nothing, i is null and getComponent throws. Otherwise the target activity
     * is checked, then built with that same intent and taken through setup, and the main looper is
     * idled so work posted during startup has run before the caller looks at views.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Gives the resource id the view's image was created from: the image drawable for an
     * ImageView, otherwise the background.
     */
    static int resId(View v) {
        return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    @Test
    @Config(shadows = CameraWithPicture.class)
    public void photoThroughFiltersAndFormIsPublishedWithLocation() throws Exception {
        String me = newId();
        signIn(me);
        // Makes the app's own package the top task before MainActivity starts.
        topTask(app().getPackageName());
        MainActivity main = startMain();

        main.findViewById(R.id.new_offer_btn).performClick();
        CameraActivity camera = next(main, CameraActivity.class);
        // The camera preview is the first child added to the camera_preview container.
        CameraPreview preview = (CameraPreview) ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(preview).getFakeSurfaceHolder();
        // The fake surface holder does not report surface creation by itself, so each registered
        // callback is called by hand. This is what lets the preview start.
        for (SurfaceHolder.Callback c : surface.getCallbacks()) c.surfaceCreated(surface);
        View flash = camera.findViewById(R.id.flash_icon);
        // Four clicks step the flash through on, off, auto and back to on. The third click wraps
        // around, so the modes form a cycle of three.
        for (int icon : new int[]{R.drawable.ic_flash_on, R.drawable.ic_flash_off, R.drawable.ic_flash_auto, R.drawable.ic_flash_on}) {
            flash.performClick();
            assertEquals(icon, resId(flash));
        }
        camera.findViewById(R.id.button_capture).performClick();
        // The picture was taken while the preview ran, with the flash mode left by the last click
        // passed to the camera parameters.
        assertTrue(CameraWithPicture.previewing);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, CameraWithPicture.flashMode);

        FiltersActivity filters = next(camera, FiltersActivity.class);
        ViewGroup strip = (ViewGroup) filters.findViewById(R.id.filetersContainer);
        // Seven filter thumbnails. The first is highlighted at first, and after tapping the
        // fourth, only that one carries the green frame.
        assertEquals(7, strip.getChildCount());
        assertEquals(R.drawable.green_rounded, resId(strip.getChildAt(0).findViewById(R.id.imageContainer)));
        strip.getChildAt(3).performClick();
        for (int i = 0; i < 7; i++)
            assertEquals(i == 3 ? R.drawable.green_rounded : R.drawable.white_rounded, resId(strip.getChildAt(i).findViewById(R.id.imageContainer)));
        ImageView full = (ImageView) filters.findViewById(R.id.fullImg);
        // The 320-pixel-wide capture is shown scaled to the display width.
        assertEquals(App.displayWidth, full.getDrawable().getIntrinsicWidth());
        filters.findViewById(R.id.action).performClick();

        OfferCreationActivity form = next(filters, OfferCreationActivity.class);
        ((EditText) form.findViewById(R.id.n_offer_description)).setText("Red bike #bike");
        ((EditText) form.findViewById(R.id.n_price_input)).setText("150");
        ((Spinner) form.findViewById(R.id.n_offer_currency_spinner)).setSelection(1);
        // The privacy dialog appears only after the looper runs. Its first item ends up stored as
        // private_for_friends, as the checks below show.
        form.findViewById(R.id.n_privacy_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog privacy = (MaterialDialog) ShadowDialog.getLatestDialog();
        privacy.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        form.findViewById(R.id.action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Publishing shows the progress wheel but sends nothing yet: the offer waits for a
        // location.
        assertEquals(View.VISIBLE, form.findViewById(R.id.progress_wheel).getVisibility());
        assertEquals(0, backend.snapshot().getAsJsonArray("offers").size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.45);
        fix.setLongitude(30.52);
        fix.setTime(System.currentTimeMillis());
        // Simulating a GPS fix dated now releases the pending publish. Its coordinates must
        // reappear in the stored offer.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor("main screen", () -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());

        JsonObject offer = backend.snapshot().getAsJsonArray("offers").get(0).getAsJsonObject();
        assertEquals(me, offer.get("owner").getAsString());
        // No type toggle was touched in this form, yet the offer is stored as sale/change. Spinner
        // index 1 becomes USD.
        assertEquals("sale/change", offer.get("kind").getAsString());
        assertEquals(150, offer.get("price").getAsInt());
        assertEquals("USD", offer.get("currency").getAsString());
        assertEquals("private_for_friends", offer.get("privacy").getAsString());
        assertEquals(50.45, offer.get("latitude").getAsDouble(), 1e-9);
        assertEquals(30.52, offer.get("longitude").getAsDouble(), 1e-9);
        main.findViewById(R.id.profile_btn).performClick();
        // Returning to the profile, the offer counter must reach 1 for the user who published.
        waitFor("offer in profile", () -> "1".equals(((TextView) main.findViewById(R.id.h_offers_count)).getText().toString()));
    }

    @Test
    public void galleryPickOpensFiltersWithTheSquaredPicture() throws Exception {
        signIn(newId());
        File picked = new File(app().getCacheDir(), "picked.jpg");
        // The 640x480 picture lets the test check that the filters screen receives it squared.
        Files.write(picked.toPath(), jpeg(640, 480));
        // The controller is kept so the activity can be paused and resumed around each result, as
        // it is while the picker covers it.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity camera = controller.get();

        camera.findViewById(R.id.openGalleryButton).performClick();
        Intent pick = shadowOf(camera).getNextStartedActivity();
        controller.pause();
        shadowOf(camera).receiveResult(pick, Activity.RESULT_CANCELED, null);
        controller.resume();
        // A cancelled pick starts nothing and leaves the preview container with its single child
        // after resume.
        assertNull(shadowOf(camera).getNextStartedActivity());
        assertEquals(1, ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildCount());
        camera.findViewById(R.id.openGalleryButton).performClick();
        pick = shadowOf(camera).getNextStartedActivity();
        controller.pause();
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Drawable full = ((ImageView) next(camera, FiltersActivity.class).findViewById(R.id.fullImg)).getDrawable();
        assertEquals(App.displayWidth, full.getIntrinsicWidth());
        // Both sides equal the display width, so the 640x480 picture is cropped to a square and
        // scaled.
        assertEquals(App.displayWidth, full.getIntrinsicHeight());
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void cameraInUseLeavesOnlyTheGallery() throws Exception {
        signIn(newId());
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // When Camera.open throws, the capture button is disabled but the gallery button still
        // opens a chooser.
        assertFalse(camera.findViewById(R.id.button_capture).isEnabled());
        camera.findViewById(R.id.openGalleryButton).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(camera).getNextStartedActivity().getAction());
    }

    @Test
    public void formWithoutDescriptionPriceOrTypeShowsItsMessageAndSendsNothing() throws Exception {
        signIn(newId());
        // The offer count is taken first so the final check only counts what this test sends.
        int offers = backend.snapshot().getAsJsonArray("offers").size();
        // OfferCreationActivity works on the image stored under Const.IMG_FILENAME in the app's
        // private files, so one is written before the form opens.
        try (OutputStream out = app().openFileOutput(Const.IMG_FILENAME, Context.MODE_PRIVATE)) {
            out.write(jpeg(100, 100));
        }
        OfferCreationActivity form = Robolectric.buildActivity(OfferCreationActivity.class).setup().get();
        View publish = form.findViewById(R.id.action);
        ToggleButton sale = (ToggleButton) form.findViewById(R.id.sale_btn);
        ToggleButton exchange = (ToggleButton) form.findViewById(R.id.exchange_btn);
        ToggleButton gift = (ToggleButton) form.findViewById(R.id.free_btn);
        assertEquals(1, exchange.getLineCount()); // the label whole, on the narrowest phone

        // Validation checks the description first, then the price, showing one toast per failed
        // publish.
        publish.performClick();
        assertEquals(form.getString(R.string.description_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.n_offer_description)).setText("Old lamp");
        publish.performClick();
        assertEquals(form.getString(R.string.price_empty_error), ShadowToast.getTextOfLatestToast());

        // Choosing gift unchecks sale and exchange, disables the price and shows the blurring
        // view. This lets the form pass the price check.
        gift.performClick();
        assertFalse(sale.isChecked() || exchange.isChecked());
        assertFalse(form.findViewById(R.id.n_price_input).isEnabled());
        assertEquals(View.VISIBLE, form.findViewById(R.id.n_blurring).getVisibility());
        // The description has no hashtag, so publishing asks about adding some. The negative
        // button dismisses the question.
        publish.performClick();
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.add_hashtags_header), ask.getTitleView().getText().toString());
        ask.getActionButton(com.afollestad.materialdialogs.DialogAction.NEGATIVE).performClick();

        // A second click unchecks gift, leaving no type selected. Publishing then stops at the
        // type toast, with the progress wheel hidden and no offer stored.
        gift.performClick();
        publish.performClick();
        assertEquals(form.getString(R.string.select_offer_type), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, form.findViewById(R.id.progress_wheel).getVisibility());
        assertEquals(offers, backend.snapshot().getAsJsonArray("offers").size());
    }
}
