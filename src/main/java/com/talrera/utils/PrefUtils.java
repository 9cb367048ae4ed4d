/*
 * Static get, save and clear wrappers over whatever SharedPreferences the caller passes, with one
 * key constant per value. All writes go through three private helpers that each open an editor and
 * apply() it. Every getter supplies a default for a missing key: 0 for ints, "false" for the login
 * text and "" for other strings. The current location is the only value parsed on read, from JSON.
 */
package com.talrera.utils;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the stored values. Each call takes the preferences it works on: "restapp" for
 * the user and app data, "activity_flag" for the lifecycle flag.
 */
public class PrefUtils {

	/**
	 * These strings are the stored key names; renaming one leaves values saved under the old name
	 * unreadable.
	 */
	private static final String USER_ID = "userId";
	private static final String USER_TYPE = "userType";
	private static final String RESTAURANT_ID = "restaurantId";
	private static final String RESTAURANT_LOGO = "restaurantLogo";
	private static final String USER_DETAIL = "userDetail";
	private static final String LOGIN = "login";
	private static final String GCM_REGISTER_ID = "gcmRegisterId";
	private static final String ORDER_STATUS = "orderStatus";
	private static final String TODAY_LISTING = "todayListingDetails";
	private static final String PAST_LISTING = "pastListingDetails";
	private static final String ACTIVITY_FLAG = "activityFlag";
	private static final String CURRENT_LOCATION = "currentLocation";

	private static void putString(SharedPreferences prefs, String key, String value) {
		// apply() makes the value visible to this SharedPreferences at once and writes to disk in
		// the background, reporting no failure; each helper commits its own one-change editor.
		prefs.edit().putString(key, value).apply();
	}

	private static void putInt(SharedPreferences prefs, String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

	private static void remove(SharedPreferences prefs, String key) {
		// After removal the matching getter returns its default again.
		prefs.edit().remove(key).apply();
	}

	// User id
	public static int getUser(SharedPreferences prefs) {
		// 0 both when no user was saved and after clearUser.
		return prefs.getInt(USER_ID, 0);
	}

	public static void saveUser(SharedPreferences prefs, int userId) {
		putInt(prefs, USER_ID, userId);
	}

	public static void clearUser(SharedPreferences prefs) {
		remove(prefs, USER_ID);
	}

	// User type
	public static int getUserType(SharedPreferences prefs) {
		return prefs.getInt(USER_TYPE, 0);
	}

	public static void saveUserType(SharedPreferences prefs, int userType) {
		putInt(prefs, USER_TYPE, userType);
	}

	public static void clearUserType(SharedPreferences prefs) {
		remove(prefs, USER_TYPE);
	}

	// Restaurant id
	public static int getRestaruantId(SharedPreferences prefs) {
		// Same int default of 0 as the user id when nothing is stored.
		return prefs.getInt(RESTAURANT_ID, 0);
	}

	public static void saveRestaruantId(SharedPreferences prefs, int restaurantId) {
		putInt(prefs, RESTAURANT_ID, restaurantId);
	}

	public static void clearRestaruantId(SharedPreferences prefs) {
		remove(prefs, RESTAURANT_ID);
	}

	// Restaurant logo URL
	public static String getRestaruantLogo(SharedPreferences prefs) {
		return prefs.getString(RESTAURANT_LOGO, "");
	}

	public static void saveRestaruantLogo(SharedPreferences prefs, String logo) {
		putString(prefs, RESTAURANT_LOGO, logo);
	}

	public static void clearRestaruantLogo(SharedPreferences prefs) {
		remove(prefs, RESTAURANT_LOGO);
	}

	// User detail JSON from the login reply
	public static String getUserDetail(SharedPreferences prefs) {
		return prefs.getString(USER_DETAIL, "");
	}

	public static void saveUserDetail(SharedPreferences prefs, String userDetail) {
		putString(prefs, USER_DETAIL, userDetail);
	}

	public static void clearUserDetail(SharedPreferences prefs) {
		remove(prefs, USER_DETAIL);
	}

	// "true" while logged in
	public static String getLogin(SharedPreferences prefs) {
		// Kept as text, not a boolean: absent reads as "false", and saveLogin stores whatever
		// string it is given.
		return prefs.getString(LOGIN, "false");
	}

	public static void saveLogin(SharedPreferences prefs, String login) {
		putString(prefs, LOGIN, login);
	}

	public static void clearLogin(SharedPreferences prefs) {
		remove(prefs, LOGIN);
	}

	// Push registration id
	public static String getGCMRegisterId(SharedPreferences prefs) {
		return prefs.getString(GCM_REGISTER_ID, "");
	}

	public static void SaveGCMRegisterId(SharedPreferences prefs, String registerId) {
		putString(prefs, GCM_REGISTER_ID, registerId);
	}

	// Order status list JSON
	public static String getOrderStatus(SharedPreferences prefs) {
		return prefs.getString(ORDER_STATUS, "");
	}

	public static void saveOrderStatus(SharedPreferences prefs, String orderStatus) {
		putString(prefs, ORDER_STATUS, orderStatus);
	}

	public static void clearOrderStatus(SharedPreferences prefs) {
		remove(prefs, ORDER_STATUS);
	}

	// Last order list replies
	public static void saveTodayListingDetails(SharedPreferences prefs, String response) {
		// The reply text is stored as given, replacing the previous one.
		putString(prefs, TODAY_LISTING, response);
	}

	public static void savePastListingDetails(SharedPreferences prefs, String response) {
		putString(prefs, PAST_LISTING, response);
	}

	// Lifecycle flag: P pause, S stop, R resume, D destroy
	public static void SaveActivityFlag(SharedPreferences prefs, String flag) {
		// Any string is accepted; getActivityFlag returns "" until one is saved.
		putString(prefs, ACTIVITY_FLAG, flag);
	}

	public static String getActivityFlag(SharedPreferences prefs) {
		return prefs.getString(ACTIVITY_FLAG, "");
	}

	// Current location JSON, null when none is stored
	public static JSONObject getCurrentLocation(SharedPreferences prefs) {
		// The "" default lets the length test below detect a missing key.
		String location = prefs.getString(CURRENT_LOCATION, "");
		if (location.length() == 0) {
			return null;
		}
		try {
			// Parsed again on every call, so each caller gets a fresh object whose changes are not
			// stored.
			return new JSONObject(location);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void clearCurrentLocation(SharedPreferences prefs) {
		// getCurrentLocation returns null afterwards.
		remove(prefs, CURRENT_LOCATION);
	}
}
