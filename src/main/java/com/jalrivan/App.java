/*
 * Sets up process-wide state when the application starts: crash reporting, the private preferences
 * store, typefaces, screen size, a Gson with a Date deserializer, an event bus and the Retrofit
 * server interface. The preferences hold the auth token and the social-network id. Whether these
 * are present at start decides whether the PubNub self channel is subscribed and whether the
 * dispatchers are initialised. saveAuthToken and saveSocialId do the same steps later, after
 * sign-in, while logout clears the stored credentials. Many members are static so other classes
 * can read them without a Context, which requires onCreate to have run first.
 */
package com.jalrivan;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalrivan.model.SocialType;
import com.jalrivan.model.TrackInstallBody;
import com.jalrivan.model.TrackSigninBody;
import com.jalrivan.network.BaseDispatcher;
import com.jalrivan.network.ChatDispatcher;
import com.jalrivan.network.Dispatcher;
import com.jalrivan.network.FeedDispatcher;
import com.jalrivan.network.MessagesDispatcher;
import com.jalrivan.network.PubNubDispatcher;
import com.jalrivan.network.SMServer;
import com.jalrivan.network.SubscriptionsDispatcher;
import com.jalrivan.util.U;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.vk.sdk.VKSdk;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class App extends MultiDexApplication {

    public SMServer server;
    public Gson gson;
    LocationHelper locationHelper;

    /**
     * Five dispatchers are fixed here; onCreate appends the PubNub one, so initHelpers initialises
     * six.
     */
    List<BaseDispatcher> dispatchers = new ArrayList<BaseDispatcher>(){{
        add(new ChatDispatcher());
        add(new SubscriptionsDispatcher());
        add(new FeedDispatcher());
        add(new Dispatcher());
        add(new MessagesDispatcher());
    }};
    private PubNubDispatcher pubNubDispatcher;
    
    public static Typeface brandonLight;
    public static Typeface brandonReg;
    public static Typeface brandonBold;
    public static Typeface circeBold;
    public static Typeface circeReg;
    public static Typeface circeLight;
    
    public static SharedPreferences sharedPreferences;
    /**
     * Preferences key under which the auth token is stored; getAuthToken treats its absence as
     * signed out.
     */
    public static String AUTH_TOKEN_KEY = "authTokenKey";

	final String TAG = "App";
    public static int displayHeight;
    public static int displayWidth;
	/**
	 * Created in onCreate with ThreadEnforcer.ANY, so events may be posted and handlers registered
	 * from any thread.
	 */
	public static Bus bus;
	public static int offerViewCounter = 0;

	@Override
    public void onCreate() {
        super.onCreate();
		
		Crashlytics.start(this);

		// Must be assigned before getSocialId and getAuthToken below, which read this static
		// store.
		sharedPreferences = getSharedPreferences("App", Context.MODE_PRIVATE);

		brandonLight = Typeface.createFromAsset(getAssets(), "fonts/Brandon_light.otf");
		brandonReg = Typeface.createFromAsset(getAssets(), "fonts/Brandon_reg.otf");
		brandonBold = Typeface.createFromAsset(getAssets(), "fonts/Brandon_bld.otf");
		
		circeBold = Typeface.createFromAsset(getAssets(), "fonts/circe_bold.otf");
		circeReg = Typeface.createFromAsset(getAssets(), "fonts/circe_reg.otf");
		circeLight = Typeface.createFromAsset(getAssets(), "fonts/circe_light.otf");

		getDisplayDimensions();
		
		// Gson is built before the PubNub dispatcher and the REST converter, both of which receive
		// it.
		gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();

        pubNubDispatcher = new PubNubDispatcher(gson);
		// Added to the list before initHelpers can run, so it is initialised along with the
		// others.
		dispatchers.add(pubNubDispatcher);

		bus = new Bus(ThreadEnforcer.ANY);
        
        // The endpoint comes from the server.url system property when it is set, else from the
        // default URL.
        RestAdapter restAdapter = new RestAdapter.Builder()
        		.setEndpoint(System.getProperty("server.url", "https://api.shop-backend.example"))
        		.setClient(new OkClient(new OkHttpClient()))
				.setRequestInterceptor(new RequestInterceptor() {
					@Override
					public void intercept(RequestFacade request) {
						// Runs for every request, so the User-Agent is rebuilt each time from the
						// system agent and the app version.
						request.addHeader("User-Agent", getUserAgent(getBaseContext()));
						request.addHeader("Accept", "application/json");
						request.addHeader("Content-type", "application/json");
					}
				})
        		.setConverter(new GsonConverter(gson))
        		.build();

        server = restAdapter.create(SMServer.class);

		// A stored social id means an earlier sign-in, so the user's own channel is subscribed
		// straight away.
		if (getSocialId() != null)
			initPubNub(getSocialId());

		// Dispatchers get the server, bus and token only when a token exists; otherwise
		// saveAuthToken does this after sign-in.
		if (getAuthToken() != null)
			initHelpers(getAuthToken());

		registerDeviceId();
    }

	private void registerDeviceId() {
		final String deviceId = U.readDeviceId(this);
		// The flag is set only on success, so a failed request is sent again on the next launch.
		if (!sharedPreferences.getBoolean(Const.DEVICE_ID_SENT_KEY, false)) {
			server.trackInstall(new TrackInstallBody(deviceId), new Callback<Object>() {
				@Override
				public void success(Object o, Response response) {
					sharedPreferences.edit().putBoolean(Const.DEVICE_ID_SENT_KEY, true).commit();
					Log.i(TAG, "registerDeviceId: " + deviceId);
				}

				@Override
				public void failure(RetrofitError error) {
					Crashlytics.log(Log.ERROR, TAG, "trackInstall failure: " + deviceId);
				}
			});
		}
	}

	private void trackSignin(final String authToken, final String deviceId) {
		server.trackSignin(new TrackSigninBody(authToken, deviceId), new Callback<Object>() {
			@Override
			public void success(Object o, Response response) {
				Log.i(TAG, "trackSignin success, deviceId: " + deviceId);
			}

			@Override
			public void failure(RetrofitError error) {
				Crashlytics.log(Log.ERROR, TAG, "trackInstall failure: " + deviceId);
			}
		});
	}

	private void initPubNub(String socialId) {
        // The channel name is the social id with a user: prefix, e.g. id 42 gives user:42.
        pubNubDispatcher.subscribeToSelfChannel("user:" + socialId);
    }

	private void initHelpers(String authToken) {
		for (BaseDispatcher dispatcher: dispatchers)
			dispatcher.init(server, bus, authToken, App.this);

		locationHelper = LocationHelper.getInstance();
		locationHelper.init(this);
	}

	public void getDisplayDimensions() {

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();

		wm.getDefaultDisplay().getMetrics(metrics);
		// Stored in static fields; CameraActivity uses the width to size its square photo frame
		// and its crop.
		displayHeight = metrics.heightPixels;
		displayWidth = metrics.widthPixels;
	}

	public static String getAuthToken() {
		// Returns null only when no token has been stored; a stored value, even an empty one, is
		// returned as is.
		if (sharedPreferences.contains(AUTH_TOKEN_KEY))
			return sharedPreferences.getString(AUTH_TOKEN_KEY, "");
		else
			return null;
	}

	public void saveAuthToken(String authToken) {
		// The token is saved first, so getAuthToken already returns it when the sign-in is tracked
		// and the dispatchers start.
		sharedPreferences.edit().putString(AUTH_TOKEN_KEY, authToken).commit();
		
		trackSignin(authToken, U.readDeviceId(this));
		
		initHelpers(authToken);
	}

	public static void logout(final Runnable onComplete) {
		// The social type key is kept, so getSocialType below still names the provider that was
		// signed in.
		sharedPreferences.edit()
				.remove(AUTH_TOKEN_KEY)
				.remove(Const.FB_ID_KEY)
				.remove(Const.VK_ID_KEY)
				.commit();

		// With no stored social type neither branch runs and onComplete is never called; for VK it
		// runs only if the SDK reports being logged out.
		if (getSocialType() == SocialType.FACEBOOK) {
			Session session = Session.getActiveSession();

			session.closeAndClearTokenInformation();

			onComplete.run();
		} else if (getSocialType() == SocialType.VK) {
			VKSdk.logout();
			if (!VKSdk.isLoggedIn())
				onComplete.run();
		}
	}

	public void saveSocialId(String id, SocialType socialType) {
		// The type is written first so getSocialId looks up the matching id key; for a type other
		// than Facebook or VK only the type is stored.
		sharedPreferences.edit().putString(Const.SOCIAL_TYPE_KEY, socialType.name()).commit();

		if (socialType == SocialType.FACEBOOK)
			sharedPreferences.edit().putString(Const.FB_ID_KEY, id).commit();
		else if (socialType == SocialType.VK)
			sharedPreferences.edit().putString(Const.VK_ID_KEY, id).commit();

		initPubNub(id);
	}

	/**
	 * EMPTY is the default meaning no type stored; that, unrecognised types and an id
	 * removed by logout give null.
	 */
	public static String getSocialId() {
		String id = null;

		final String socialType = sharedPreferences.getString(Const.SOCIAL_TYPE_KEY, Const.EMPTY);

		if (Const.EMPTY.equals(socialType))
			id = null;
		else if (socialType.equals(SocialType.FACEBOOK.name()))
			id = sharedPreferences.getString(Const.FB_ID_KEY, null);
		else if (socialType.equals(SocialType.VK.name()))
			id = sharedPreferences.getString(Const.VK_ID_KEY, null);

		return id;
	}
	
	public static SocialType getSocialType() {
		// Maps the stored name back to the enum; the EMPTY default or any other value gives null.
		final String socialType = sharedPreferences.getString(Const.SOCIAL_TYPE_KEY, Const.EMPTY);
		if (socialType.equals(SocialType.FACEBOOK.name()))
			return SocialType.FACEBOOK;
		else if (socialType.equals(SocialType.VK.name()))
			return SocialType.VK;
		else
			return null;
	}

	private String getUserAgent(Context context) {
		String userAgent = System.getProperty("http.agent");
		// If the package lookup fails, the system agent is returned without the app suffix; e.g.
		// versionName 1.2 and versionCode 5 append Jalrivan Android: 1.2 5.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			userAgent += " Jalrivan Android: " + pInfo.versionName + " " + pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return userAgent;
	}
}
