/*
 * Holds constants shared across the app: action names, currency symbols, badge colours and
 * descriptors, preference keys, social permission lists and the captured-image file name. App
 * reads and writes the preference keys, and CameraActivity saves its crop under IMG_FILENAME.
 */
package com.jalrivan;

import com.jalrivan.model.BadgeDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Const {
	/**
	 * The six action names in declaration order; the strings are compile-time constants, so
	 * referring to them above their declarations is allowed.
	 */
	public static final List<String> ACTIONS = new ArrayList<String>() {{
		add(ACTION_SHOW_USER);
		add(ACTION_SHOW_HASHTAG);
		add(ACTION_SHOW_CHAT);
		add(ACTION_SHOW_OFFER);
		add(ACTION_OPEN_URL);
		add(ACTION_CREATE_OFFER);
	}};
	
	public static final String ACTION_SHOW_USER 	= "show_user";
	public static final String ACTION_SHOW_HASHTAG 	= "show_hashtag";
	public static final String ACTION_SHOW_CHAT 	= "show_chat";
	public static final String ACTION_SHOW_OFFER 	= "show_offer";
	public static final String ACTION_OPEN_URL 		= "open_url";
	public static final String ACTION_CREATE_OFFER 	= "create_offer";

	/**
	 * Maps currency code to symbol; codes other than UAH, USD and EUR return null from get.
	 */
	public static Map<String, String> currencyMap = new HashMap<String, String>() {{
		put("UAH", "₴");
		put("USD", "$");
		put("EUR", "€");
	}};
	
	/**
	 * Maps badge name to colour resource; sold and blocked share gray, and grabbed and favorite
	 * share green.
	 */
	public static Map<String, Integer> badgeColorMap = new HashMap<String, Integer>() {{
        put("sold", R.color.badge_gray);
        put("blocked", R.color.badge_gray);

        put("popular", R.color.badge_blue);
        put("grabbed", R.color.sm_green);
        put("favorite", R.color.sm_green);
        put("trending", R.color.badge_blue);
    }};
	
	/**
	 * Each message status gets two colour resources and a label string resource.
	 */
	public static Map<String, BadgeDescriptor> messagesBadgeMap = new HashMap<String, BadgeDescriptor>() {{
        put("my", 		new BadgeDescriptor(R.color.badge_blue, R.color.white,
				R.string.badge_my));
        put("new", 		new BadgeDescriptor(R.color.sm_green, R.color.white,
				R.string.badge_new));
        put("failed", 	new BadgeDescriptor(R.color.badge_gray, R.color.font_red,
				R.string.badge_failed));
        put("closed", 	new BadgeDescriptor(R.color.badge_gray, R.color.black,
				R.string.badge_closed));
    }};

	public static String VK_APP_ID = "YOUR_VK_APP_ID";
	
	public static final int SHOWCASE_OFFER_FRAGMENT_ID = 1;
	public static final int SHOWCASE_NEW_OFFER_ID = 2;
	
	public static final String FB_ID_KEY = "fbIdKey";
	public static final String VK_ID_KEY = "vkIdKey";
	public static final String SOCIAL_TYPE_KEY = "socialTypeKey";
	/**
	 * Set by App once trackInstall succeeds, so the install is reported only once.
	 */
	public static final String DEVICE_ID_SENT_KEY = "deviceIdSentKey";

	public static final String ACTION_KEY = "actionKey";
	
	public static final List<String> FB_PERMISSIONS_READ = Arrays.asList(
			"public_profile", "email", "user_about_me", "user_birthday", "user_friends", "user_website", "user_location");
	
	public static final String[] VK_PERMISSIONS = new String[]{"friends", "offline"};

	public static String SERVER_URL_KEY = "serverUrlKey";
    public static final int FRICTION_SCROLL_FACTOR = 3;
	public static String IMG_FILENAME = "imageFile";
	public static final String EMPTY = "actionIdKey";
	public static final String ACTION_ID_KEY = "actionIdKey";
}
