/*
 * Hosts a single fragment container under a bottom navigation bar. Screen changes from taps,
 * intents, bus events and alert banners all go through setFragment. Each screen change replaces
 * the container's fragment and is recorded on the back stack under the fragment class name, and
 * onBackPressed reads that name to move the button highlight. The activity is registered on
 * App.bus only between onResume and onPause, so it receives badge counts, alerts and screen-change
 * events only while resumed. On create it also checks Play Services and, when no stored GCM id
 * matches the current versionCode, registers in the background and stores the result.
 */
package com.jalrivan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.gitonway.lee.niftynotification.lib.Configuration;
import com.gitonway.lee.niftynotification.lib.Effects;
import com.gitonway.lee.niftynotification.lib.NiftyNotificationView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalrivan.fragment.ChatFragment;
import com.jalrivan.fragment.FeedFragment;
import com.jalrivan.fragment.HashtagFragment;
import com.jalrivan.fragment.MessagesFragment;
import com.jalrivan.fragment.OfferFragment;
import com.jalrivan.fragment.PeopleFragment;
import com.jalrivan.fragment.ProfileFragment;
import com.jalrivan.network.MessagesDispatcher;
import com.jalrivan.network.PubNubDispatcher;
import com.jalrivan.util.TwoWayHashMap;
import com.jalrivan.util.U;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;

public class MainActivity extends ActionBarActivity {

    /**
     * Bus event that asks the activity to show a fragment by class name. A null args is passed on
     * as a single null bundle, so Fragment.instantiate receives null arguments.
     */
    public static class FragmentChangeEvent {
        public String className;
        public Bundle args;

        public FragmentChangeEvent(String className, Bundle args) {
            this.className = className;
            this.args = args;
        }
    }

    /**
     * Bus event for an in-app banner. text is shown, image_url is loaded as the icon, and
     * action_id must be numeric because tapping the banner parses it with Long.valueOf as a chat
     * id.
     */
    public static class ShowAlertNotification {
        public String text;
        public String image_url;
        public String action_id;

        public ShowAlertNotification(String text, String image_url, String action_id) {
            this.text = text;
            this.image_url = image_url;
            this.action_id = action_id;
        }
    }


    final String TAG = "MainActivity";
    /**
     * Indexes into the two-element int array stored as each nav icon's tag: element 0 is the
     * normal drawable and element 1 the highlighted one.
     */
    final int PIC = 0, PIC_ACTIVE = 1;
    /**
     * Normal icons, in the same order as the navButtons array in setupBottomBar; index i of both
     * arrays belongs to the i-th button.
     */
    int[] btnPics = {
            R.drawable.nav_mall,
            R.drawable.nav_feed_icon,
            R.drawable.nav_messages_icon,
            R.drawable.nav_profile_icon
    };
    /**
     * Highlighted counterparts of btnPics; this array must keep the same length and order.
     */
    int[] btnPicsActive = {
            R.drawable.nav_mall_active,
            R.drawable.nav_feed_icon_active,
            R.drawable.nav_messages_icon_active,
            R.drawable.nav_profile_icon_active
    };

    private LinearLayout navContainer;
    @InjectView(R.id.red_circle_counter)
    TextView msgCounter;
    @InjectView(R.id.red_circle_container)
    View msgCounterContainer;

    /**
     * Maps fragment class names to nav button ids so onBackPressed can find the button for the
     * screen it returns to. Screens missing from the map leave the highlight unchanged.
     */
    private TwoWayHashMap<String, Integer> navButtonMap = new TwoWayHashMap<>();

    App app;
    SharedPreferences prefs;

    GoogleCloudMessaging gcm;
    /**
     * Holds the GCM registration id. It is empty when none is stored or when the stored id was
     * saved under another versionCode.
     */
    String regid;

    /**
     * Preference keys for the stored registration id and for the versionCode it was saved under.
     */
    final String PROPERTY_REG_ID = "regIdKey";
    final String PROPERTY_APP_VERSION = "appVersionKey";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    // GCM sender id
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Banner icon size in pixels, read in onCreate. notification() uses it for both the width and
     * the height.
     */
    int notificationHeight;
    /**
     * Picasso holds its targets weakly, so the banner's icon target is kept here until it loads.
     */
    Target alertIconTarget;

    /**
     * Banner style shared by every alert: a 600 ms animation, 2000 ms on screen, white text on
     * black, a 50 dp view and up to two text lines.
     */
    Configuration cfg = new Configuration.Builder()
            .setAnimDuration(600)
            .setDispalyDuration(2000)
            .setBackgroundColor("#FF000000")
            .setTextColor("#FFFFFFFF")
            .setIconBackgroundColor("#FFFFFFFF")
            .setTextPadding(5)//dp
            .setViewHeight(50)//dp
            .setTextLines(2)
            .setTextGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT)//text centered vertically, left-aligned
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        // Must come after setContentView, so that the badge views exist to be found.
        ButterKnife.inject(this);
        app = (App) getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Must run before setActiveButton below, which reads navContainer and the icon tags set
        // here.
        setupBottomBar();

        // The first screen also goes through setFragment, so it becomes a back-stack entry.
        // onBackPressed finishes the activity when only this entry is left. A recreated activity
        // gets its screens back from the fragment manager.
        if (savedInstanceState == null) {
            setFragment(PeopleFragment.class.getName());
            setActiveButton(R.id.people_btn);
        }

        // The map is only read in onBackPressed, so filling it after the first setFragment is
        // enough.
        navButtonMap.add(PeopleFragment.class.getName(), R.id.people_btn);
        navButtonMap.add(FeedFragment.class.getName(), R.id.feed_btn);
        navButtonMap.add(MessagesFragment.class.getName(), R.id.messages_btn);
        navButtonMap.add(ProfileFragment.class.getName(), R.id.profile_btn);

        // On failure, checkPlayServices shows a recovery dialog or finishes the activity; in both
        // cases no registration is attempted.
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(this);

            // getRegistrationId returns an empty string when there is no stored id or after a
            // versionCode change, and only then is a new registration started.
            if (regid.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

        // Read once here; every banner icon uses this size.
        notificationHeight = getResources().getDimensionPixelSize(R.dimen.notification_height);

        // Both extras must be present; an intent with only one of them is ignored. onNewIntent
        // applies the same rule. A recreated activity has already acted on its intent.
        if (savedInstanceState == null && getIntent().hasExtra(Const.ACTION_ID_KEY) &&
                getIntent().hasExtra(Const.ACTION_KEY)) {
            processIntentAction(getIntent());
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.hasExtra(Const.ACTION_ID_KEY) &&
                intent.hasExtra(Const.ACTION_KEY)) {
            processIntentAction(intent);
        }
    }

    /**
     * Routes an action/id pair to a screen. Unknown actions do nothing. For ACTION_SHOW_CHAT and
     * ACTION_SHOW_OFFER, Long.valueOf throws NumberFormatException on a non-numeric id.
     */
    void processIntentAction(Intent intent) {
        // getExtras is non-null here because both callers first check the two keys with hasExtra.
        String action = intent.getExtras().getString(Const.ACTION_KEY);
        String actionId = intent.getExtras().getString(Const.ACTION_ID_KEY);

        // Records each routed action and id in the Crashlytics log, which accompanies crash
        // reports.
        Crashlytics.log(Log.INFO, TAG, "processAction: " + action + ", actionId: " + actionId);

        Bundle b = new Bundle();

        if (Const.ACTION_SHOW_CHAT.equals(action)) {
            // The messages list is pushed first, so Back from the chat returns to that list
            // instead of the previous screen.
            this.setFragment(MessagesFragment.class.getName());
            this.setFragment(ChatFragment.newInstance(Long.valueOf(actionId)), ChatFragment.class.getName());
        } else if (Const.ACTION_SHOW_USER.equals(action)) {
            b.putString(ProfileFragment.UID_KEY, actionId);
            this.setFragment(ProfileFragment.class.getName(), b);
        } else if (Const.ACTION_SHOW_HASHTAG.equals(action)) {
            b.putString(HashtagFragment.HASHTAG_KEY, actionId);
            this.setFragment(HashtagFragment.class.getName(), b);
        } else if (Const.ACTION_SHOW_OFFER.equals(action)) {
            b.putLong(OfferFragment.OFFER_ID_KEY, Long.valueOf(actionId));
            this.setFragment(OfferFragment.class.getName(), b);
        } else if (Const.ACTION_CREATE_OFFER.equals(action)) {
            // Creating an offer opens the camera activity on top and leaves this activity's
            // fragments as they are.
            startActivity(new Intent(this, CameraActivity.class));
        } else if (Const.ACTION_OPEN_URL.equals(action)) {
            String url = actionId;
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url;

            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    @Subscribe
    public void notification(final ShowAlertNotification event) {
        // Otto delivers on the thread that posted the event, so the load and the banner are
        // started on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The icon is resized to notificationHeight pixels square. The banner, the sound
                // and the count refresh all happen only in onBitmapLoaded, so an alert whose image
                // fails to load shows nothing.
                Picasso.with(MainActivity.this)
                        .load(event.image_url)
                        .resize(notificationHeight, notificationHeight)
                        .into(alertIconTarget = new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                NiftyNotificationView.build(MainActivity.this,
                                        event.text,
                                        Effects.thumbSlider,
                                        R.id.fragment_container,
                                        cfg)
                                        .setIcon(new BitmapDrawable(getResources(), bitmap))
                                        .setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Tapping opens the chat whose id is action_id; a
                                                // non-numeric id throws NumberFormatException here.
                                                setFragment(ChatFragment.newInstance(Long.valueOf(event.action_id)), ChatFragment.class.getName());
                                            }
                                        })
                                        .show();
                                U.play(getBaseContext(), R.raw.incoming_chat_message);
                                // Asks the messages dispatcher for a fresh unread count. The reply
                                // arrives in freshMessagesResponse while the activity is
                                // registered.
                                App.bus.post(new MessagesDispatcher.FreshMessagesCountRequest());
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        });
            }
        });

    }

    private void setupBottomBar() {

        navContainer = (LinearLayout) findViewById(R.id.navigation_container);

        // One listener serves all five buttons. The four screen buttons fall through to
        // setActiveButton, while the new-offer button returns early so it never takes the
        // highlight.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.people_btn:
                        setFragment(PeopleFragment.class.getName());
                        break;
                    case R.id.feed_btn:
                        setFragment(FeedFragment.class.getName());
                        break;
                    case R.id.messages_btn:
                        setFragment(MessagesFragment.class.getName());
                        break;
                    case R.id.profile_btn:
                        Bundle b = new Bundle();
                        // The profile button opens the current user's own profile by passing
                        // App.getSocialId as the uid.
                        b.putString(ProfileFragment.UID_KEY, App.getSocialId());
                        setFragment(ProfileFragment.class.getName(), b);
                        break;
                    case R.id.new_offer_btn:
                        startActivity(new Intent(MainActivity.this, CameraActivity.class));
                        return;
                }
                setActiveButton(v.getId());
            }
        };

        View peopleBtn = findViewById(R.id.people_btn);
        View feedBtn = findViewById(R.id.feed_btn);
        View messagesBtn = findViewById(R.id.messages_btn);
        View profileBtn = findViewById(R.id.profile_btn);
        View[] navButtons = {peopleBtn, feedBtn, messagesBtn, profileBtn};

        // Each icon's tag holds its {normal, active} drawable ids, and setActiveButton reads them
        // back through PIC and PIC_ACTIVE.
        for (int i = 0; i < navButtons.length; ++i) {
            View b = navButtons[i];
            ImageView btnIcon = (ImageView) b.findViewById(R.id.btn_picture);
            btnIcon.setImageResource(btnPics[i]);
            btnIcon.setTag(new int[]{btnPics[i], btnPicsActive[i]});
            b.setOnClickListener(listener);
        }

        // The new-offer button gets a fixed add icon on a green background and no tag, which is
        // why setActiveButton skips it.
        View newOfferView = findViewById(R.id.new_offer_btn);
        ((ImageView) newOfferView.findViewById(R.id.btn_picture)).setImageResource(R.drawable.ic_add_white_36dp);
        newOfferView.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.sm_green)));
        newOfferView.setOnClickListener(listener);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps bus events from reaching a paused
        // activity.
        App.bus.register(this);

        // Requests the unread count on every resume, so the badge catches up on changes made while
        // the activity was paused.
        App.bus.post(new MessagesDispatcher.FreshMessagesCountRequest());
        LocationHelper.getInstance().resumeLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.bus.unregister(this);
    }

    @Subscribe
    public void freshMessagesResponse(final MessagesDispatcher.FreshMessagesCountUpdateEvent event) {

        // The count event can be posted from a background thread, and the badge views may only be
        // touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMessagesCounter(event.count);
            }
        });

    }

    /**
     * Any positive count shows the red badge with that number. Zero or a negative count hides the
     * badge with INVISIBLE, so it keeps its layout space.
     */
    public void updateMessagesCounter(long cnt) {

        if (cnt > 0) {
            msgCounterContainer.setVisibility(View.VISIBLE);
            msgCounter.setText("" + cnt);
        } else {
            msgCounterContainer.setVisibility(View.INVISIBLE);
        }

        Log.i(TAG, "updateMessagesCounter update, new: " + cnt);
    }

    /**
     * Highlights the icon of btnId and resets every other nav child except the new-offer button to
     * its normal icon. btnId and every other child must carry a btn_picture icon with the int[]
     * tag set in setupBottomBar, or this throws.
     */
    private void setActiveButton(int btnId) {
        View clickedView = navContainer.findViewById(btnId);

        ImageView btnIcon = (ImageView) clickedView.findViewById(R.id.btn_picture);
        btnIcon.setImageResource(((int[]) btnIcon.getTag())[PIC_ACTIVE]);

        for (int i = 0; i < navContainer.getChildCount(); ++i) {
            View otherChild = navContainer.getChildAt(i);

            if (otherChild.getId() != clickedView.getId() && otherChild.getId() != R.id.new_offer_btn) {
                ImageView otherIcon = (ImageView) otherChild.findViewById(R.id.btn_picture);
                otherIcon.setImageResource(((int[]) otherIcon.getTag())[PIC]);
            }
        }
    }


    /**
     * Lets any bus poster switch screens, with the same back-stack behaviour as a button tap.
     */
    @Subscribe
    public void set(FragmentChangeEvent event) {
        setFragment(event.className, event.args);
    }


    /**
     * With no bundle the fragment is built without arguments; when several bundles are given, only
     * the first is used. className must name a Fragment subclass with a public no-arg constructor,
     * because it is instantiated by name.
     */
    public void setFragment(String className, Bundle... args) {
        Fragment f;

        if (args != null && args.length != 0) {
            f = Fragment.instantiate(this, className, args[0]);
        } else {
            f = Fragment.instantiate(this, className);
        }

        setFragment(f, className);
    }

    /**
     * Replaces the container's fragment and records the transaction on the back stack under
     * className, which onBackPressed later reads; the fragment tag is the same name. commit is
     * asynchronous, so the change applies on a later pass of the main loop.
     */
    public void setFragment(Fragment f, String className) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        fragmentManager.beginTransaction()
                .addToBackStack(className)
                .replace(R.id.fragment_container, f, className)
                .commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        // With more than one entry, the entry below the top is the screen that popping will
        // reveal. For example, with People, Feed and Chat on the stack, index 3 - 2 = 1 gives
        // Feed, whose button is highlighted before the pop. With only the first screen from
        // onCreate left, the activity finishes instead of popping to an empty container.
        if (fm.getBackStackEntryCount() > 1) {
            String fragmentName = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 2).getName();
            Log.i(TAG, "fragment popped: " + fragmentName);
            Integer btnId = navButtonMap.getForward(fragmentName);

            if (btnId != null) {
                setActiveButton(btnId);
            }
            fm.popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Returns the stored GCM id only if it was saved under the current versionCode. Otherwise it
     * returns an empty string, so onCreate registers again.
     */
    private String getRegistrationId(Context context) {
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads the versionCode of this app's own package. NameNotFoundException is rethrown unchecked
     * rather than handled.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Runs gcm.register off the main thread because it blocks on the network. On success the id is
     * announced to PubNubDispatcher through EnableGCMEvent and then saved. On IOException nothing
     * is stored, so the next onCreate tries again. Only the log message returns to the main
     * thread.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getBaseContext());
                    }
                    regid = gcm.register(SENDER_ID);
                    msg = "Device registered, registration ID=" + regid;
                    App.bus.post(new PubNubDispatcher.EnableGCMEvent(regid));
                    storeRegistrationId(getBaseContext(), regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                Log.i(TAG, msg);
            }
        }.execute(null, null, null);
    }

    /**
     * Saves the id together with the current versionCode so getRegistrationId can discard it after
     * an upgrade. commit writes synchronously, on the background thread that calls this method.
     */
    private void storeRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();

    }

    /**
     * Returns true only when Play Services reports SUCCESS. A user-recoverable error shows the
     * platform's resolution dialog and returns false while leaving the activity open; any other
     * error logs a message and finishes the activity.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

}
