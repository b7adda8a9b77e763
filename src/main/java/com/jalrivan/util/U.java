/*
 * Static helpers used across Android screens: time and string formatting, a hashed device id, a
 * foreground check, the feed-settings panel, camera preview sizing, sound playback, bitmap
 * sampling and saving, collection filtering and merging, refreshing one visible adapter row, and
 * typefaces for view trees. The three feed-settings methods share a FeedSettingsViewHolder.
 * initSlidingLayer installs the scope-button listeners, saveFeedState reads the controls into a
 * FeedState, and restoreFeedState writes that state back. The save and restore methods must agree
 * on the distance and scope encodings.
 */
package com.jalrivan.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalrivan.App;
import com.jalrivan.FeedSettingsViewHolder;
import com.jalrivan.R;
import com.jalrivan.RoundedTransformation;
import com.jalrivan.model.FeedScope;
import com.jalrivan.model.FeedState;
import com.slidinglayer.SlidingLayer;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class U {
    /**
     * Largest allowed gap between a preview size's width/height ratio and the target ratio; 1.70
     * against a 1.78 target passes, 1.33 does not.
     */
    private static final double ASPECT_TOLERANCE = 0.1;
    private static Gson gson = new Gson();

    /**
     * Returns a clock time built from past's own fields when less than 24 hours separate the two,
     * the full weekday name in the default locale when less than 7 days do, and "" otherwise; a
     * past later than now gives a negative difference and so also yields a time.
     */
    public static String getTimeDifferenceText(Calendar now, Calendar past) {
        String result = "";
        long diff = now.getTime().getTime() - past.getTime().getTime();
        if (diff < TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS)) {
            int hour = past.get(Calendar.HOUR_OF_DAY);
            int minute = past.get(Calendar.MINUTE);
            // Only the minutes are zero-padded, so 9:05 becomes "9:05", not "09:05".
            result = hour + ":" + (minute < 10 ? "0" + minute : String.valueOf(minute));
        } else if (diff < TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS)) {
            result = past.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        }
        return result;
    }

    /**
     * Uppercases the first character with the default locale and keeps the rest; an empty string
     * throws StringIndexOutOfBoundsException.
     */
    public static String firstLetterToUppercase(String word) {
        return word.substring(0, 1).toUpperCase() + word.substring(1);
    }

    /**
     * Takes the hardware serial, or ANDROID_ID when the serial is empty or "unknown", and returns
     * it hashed through UUID.nameUUIDFromBytes, so the same source id always yields the same UUID
     * string.
     */
    public static String readDeviceId(Context context) {
        String myAndroidDeviceId = "";
        // If the field is missing at runtime the empty string remains, which sends control to the
        // ANDROID_ID fallback below.
        try {
            myAndroidDeviceId = Build.SERIAL;
        } catch (NoSuchFieldError e) {
        }
        if (TextUtils.isEmpty(myAndroidDeviceId) || "unknown".equals(myAndroidDeviceId)) {
            myAndroidDeviceId = android.provider.Settings.Secure.getString(context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
        }
        return UUID.nameUUIDFromBytes(myAndroidDeviceId.getBytes()).toString();
    }

    /**
     * True when the top activity of the first task returned by getRunningTasks belongs to this
     * app's package; it assumes at least one task is returned.
     */
    public static boolean isForeground(Context myContext) {

        ActivityManager am = (ActivityManager) myContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        ComponentName componentInfo = taskInfo.get(0).topActivity;
        return componentInfo.getPackageName().equals(myContext.getPackageName());
    }

    /**
     * Pins the panel to the top of its parent, so its layout params must be RelativeLayout params
     * for the cast to hold, and enables closing it on tap.
     */
    public static void initSlidingLayer(SlidingLayer mSlidingLayer, final FeedSettingsViewHolder holder, boolean isPeopleScreen) {
        mSlidingLayer.setStickTo(SlidingLayer.STICK_TO_TOP);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mSlidingLayer.getLayoutParams();
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mSlidingLayer.setLayoutParams(rlp);
        mSlidingLayer.setCloseOnTapEnabled(true);
        // Order matters: every text child first gets the light face, then the five button ids are
        // overridden with the brand face.
        U.setTypefaceForAllChildViews(App.circeLight, mSlidingLayer);
        U.setTypefaceForIds(App.brandonReg, mSlidingLayer, R.id.first_btn, R.id.second_btn, R.id.exchange_btn, R.id.free_btn, R.id.sale_btn);
        // On the people screen no listeners are added, so both scope buttons can be checked at
        // once, which saveFeedState maps to USERS_AND_HASHTAGS.
        if (!isPeopleScreen) {
            // Makes the two scope buttons a radio pair: checking one unchecks and re-enables the
            // other and disables itself, so tapping it again cannot uncheck it.
            holder.firstButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        holder.secondButton.setChecked(false);
                        holder.secondButton.setEnabled(true);
                        buttonView.setEnabled(false);
                    }
                }
            });

            holder.secondButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        holder.firstButton.setChecked(false);
                        holder.firstButton.setEnabled(true);
                        buttonView.setEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * dealTypes is cleared first so types unchecked since an earlier save do not linger.
     */
    public static void saveFeedState(FeedSettingsViewHolder holder, FeedState feedState, boolean isPeopleScreen) {
        feedState.dealTypes.clear();
        if (holder.freeButton.isChecked()) {
            feedState.dealTypes.add(FeedState.DealType.GIFT);
        }
        if (holder.changeButton.isChecked()) {
            feedState.dealTypes.add(FeedState.DealType.CHANGE);
        }
        if (holder.saleButton.isChecked()) {
            feedState.dealTypes.add(FeedState.DealType.SALE);
        }
        // The seek bar moves in steps of 5, offset by one: progress 0 gives 5, and progress 3
        // gives 20.
        feedState.distance = (holder.seekBar.getProgress() + 1) * 5;
        // Both buttons checked gives USERS_AND_HASHTAGS and only the first gives
        // FROM_FOLLOWED_USERS. Any other state, including neither checked, falls to
        // WITH_SUBSCRIBED_HASHTAGS.
        if (isPeopleScreen) {
            if (holder.firstButton.isChecked() && holder.secondButton.isChecked()) {
                feedState.feedScope = FeedScope.USERS_AND_HASHTAGS;
            } else if (holder.firstButton.isChecked()) {
                feedState.feedScope = FeedScope.FROM_FOLLOWED_USERS;
            } else {
                feedState.feedScope = FeedScope.WITH_SUBSCRIBED_HASHTAGS;
            }
        } else {
            // On other screens a null scope encodes the first button and FROM_FRIENDS the second;
            // restoreFeedState reads the same encoding back.
            if (holder.firstButton.isChecked()) {
                feedState.feedScope = null;
            } else {
                feedState.feedScope = FeedScope.FROM_FRIENDS;
            }
        }
    }


    public static void restoreFeedState(FeedSettingsViewHolder holder, FeedState feedState, boolean isPeopleScreen) {
        boolean isSaleChecked = feedState.dealTypes.contains(FeedState.DealType.SALE);
        boolean isExchangeChecked = feedState.dealTypes.contains(FeedState.DealType.CHANGE);
        boolean isGiftChecked = feedState.dealTypes.contains(FeedState.DealType.GIFT);
        holder.saleButton.setChecked(isSaleChecked);
        holder.changeButton.setChecked(isExchangeChecked);
        holder.freeButton.setChecked(isGiftChecked);
        // Inverts the save formula with integer division: distance 20 gives progress 3, and a
        // distance that is not a multiple of 5, such as 22, also gives 3.
        holder.seekBar.setProgress(feedState.distance / 5 - 1);

        if (isPeopleScreen) {
            // Both buttons are set from equality first, so USERS_AND_HASHTAGS leaves both
            // unchecked until the block below checks both.
            holder.firstButton.setChecked(feedState.feedScope == FeedScope.FROM_FOLLOWED_USERS);
            holder.secondButton.setChecked(feedState.feedScope == FeedScope.WITH_SUBSCRIBED_HASHTAGS);
            if (feedState.feedScope == FeedScope.USERS_AND_HASHTAGS){
                holder.firstButton.setChecked(true);
                holder.secondButton.setChecked(true);
            }
        } else {
            // If initSlidingLayer has run, its listeners fire here. With a null scope, checking
            // the first button unchecks the second and disables the first. With FROM_FRIENDS,
            // checking the second unchecks and re-enables the first and disables the second.
            holder.firstButton.setChecked(feedState.feedScope == null);
            holder.secondButton.setChecked(feedState.feedScope == FeedScope.FROM_FRIENDS);
        }
    }

    /**
     * First considers only sizes whose ratio is within ASPECT_TOLERANCE of the target and picks
     * the one closest in height. If none qualifies, it picks the closest in height regardless of
     * ratio. Ties keep the earlier size, and an empty list returns null.
     */
    public static Camera.Size getOptimalPreviewSize(int mDisplayOrientation, int width, int height, List<Camera.Size> sizes) {
        double targetRatio = (double) width / height;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = height;
        // At 90 or 270 degrees the width and height roles swap. Example: 1080x1920 gives ratio
        // 1920/1080 ≈ 1.78 and target height 1080, so a 1920x1080 size matches with a difference
        // of 0.
        if (mDisplayOrientation == 90 || mDisplayOrientation == 270) {
            targetRatio = (double) height / width;
            targetHeight = width;
        }

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        return optimalSize;
    }

    public static void play(Context context, int resourceId) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Read before the volume is raised so that the completion listener can restore this level.
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Raises the music stream to maximum and starts playback; once it completes, puts the
        // previous level back and releases the player. Flag 0 shows no volume UI.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        MediaPlayer mp = MediaPlayer.create(context, resourceId);
        mp.setVolume(1, 1);
        // Restoring happens only here, so the raised level stays in place until playback
        // completes.
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.release();
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            }
        });
        mp.start();
    }

    /**
     * Returns the largest power of two for which the halved dimensions, divided by it, still
     * exceed the request in both directions; options must already hold outWidth and outHeight.
     * Example: for 4000x3000 with 1000x750 requested, the halves are 2000x1500. Sample size 1
     * passes and doubles to 2, then 2000/2 = 1000 is not above 1000, so the result is 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String fileName) {
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            // Writes JPEG at quality 100 to app-private storage, replacing any existing file of
            // that name. Any exception is discarded; the file is closed either way.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            fos.write(byteArray);
        } catch (Exception e) {
        }
    }

    /**
     * Returns a new list of the items for which filter.match is false, in iteration order; input
     * is only read.
     */
    public static <T> Collection<T> remove(Collection<T> input, Filter<T> filter) {
        List<T> reduced = new ArrayList<T>();
        for (T object : input) {
            if (!filter.match(object))
                reduced.add(object);
        }
        return reduced;
    }

    /**
     * Concatenates the lists in argument order into a new ArrayList, keeping duplicates; no
     * arguments give an empty list, and a null list throws.
     */
    public static <T> ArrayList<T> union(List<T>... lists) {
        ArrayList<T> un = new ArrayList<T>();
        for (List<T> l : lists) {
            un.addAll(l);
        }
        return un;
    }

    /**
     * Matches by reference (==) and scans only the positions from first to last visible; the first
     * match wins, and an off-screen item is left untouched.
     */
    public static void updateAdapterItem(AdapterView<?> gridView, Object itemSelected) {
        int start = gridView.getFirstVisiblePosition();
        int end = gridView.getLastVisiblePosition();
        for (int i = start; i <= end; i++) {
            if (itemSelected == gridView.getItemAtPosition(i)) {
                // Child indexes count from the first visible position, so position i is child i -
                // start. getView's return value is discarded, so the row changes only if the
                // adapter rebinds the view passed in.
                View viewToUpdate = gridView.getChildAt(i - start);
                gridView.getAdapter().getView(i, viewToUpdate, gridView);
                break;
            }
        }
    }

    /**
     * Appends a square tile whose size comes from chat_offer_tile_size, then lets Picasso load
     * imageUrl into it through RoundedTransformation(15).
     */
    public static void addToContainer(Context context, LinearLayout container, String imageUrl) {
        ImageView offerImage = new ImageView(context);
        int imgSize = context.getResources().getDimensionPixelSize(R.dimen.chat_offer_tile_size);
        container.addView(offerImage, imgSize, imgSize);
        // addView with a size has already attached layout params; copying them into LinearLayout
        // params allows the margins, which are 3 raw pixels per side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(offerImage.getLayoutParams());
        params.leftMargin = 3;
        params.rightMargin = 3;
        offerImage.setLayoutParams(params);
        Picasso.with(context).load(imageUrl)
                .transform(new RoundedTransformation(15))
                .into(offerImage);
    }

    /**
     * Every id must resolve to a TextView under root. A missing id leaves null and throws in
     * setTypefaceForViews, and another view type throws ClassCastException in findTextViews.
     */
    public static void setTypefaceForIds(Typeface tf, View root, Integer... ids) {
        setTypefaceForViews(tf, findTextViews(root, ids));
    }

    public static void setTypefaceForViews(Typeface tf, TextView... views) {
        for (TextView text : views) {
            text.setTypeface(tf);
        }
    }

    /**
     * Only descendants change, not view itself; nested groups are handled by recursion.
     */
    public static void setTypefaceForAllChildViews(Typeface tf, ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            // Buttons are TextViews, so they are covered here. A child that is neither a TextView
            // nor a ViewGroup is skipped.
            if (child instanceof TextView) ((TextView) child).setTypeface(tf);
            else if (child instanceof ViewGroup) setTypefaceForAllChildViews(tf, (ViewGroup) child);
        }
    }

     private static TextView[] findTextViews(View root, Integer[] ids) {
        TextView[] views = new TextView[ids.length];
        for (int i = 0; i < ids.length; i++) {
            views[i] = (TextView) root.findViewById(ids[i]);
        }
        return views;
    }

    /**
     * Encodes a quality-100 JPEG, which is still lossy, using Base64.DEFAULT, which breaks the
     * output into lines.
     */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        String imageEncoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        Log.e("encodedTobase64: ", imageEncoded);
        return imageEncoded;
    }

    /**
     * Logs the Base64 of a SHA-1 digest of each signing certificate. If the package lookup or
     * digest creation fails, the exception is dropped and no further hashes are logged.
     */
    public static void printKeyHash(Context c) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("MY KEY HASH:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden without needing the focused
     * view; flag 0 adds no conditions.
     */
    public static void hideKeyboard(Activity context){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = context.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
