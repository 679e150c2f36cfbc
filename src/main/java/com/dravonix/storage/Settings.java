package com.dravonix.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Static class to access the app's settings
 */
public class Settings {
	static final String SHARED_PREFERENCES_NAME = "SnapSettings";
	
	public static final String KEY_GCM_TOKEN = "gcm_token";
	public static final String KEY_SERVER_URL = "server_url";
	/** The backend's address: the REST calls, S3, Cognito and the photo feed are reached through it. */
	public static final String DEFAULT_SERVER_URL = "https://api.app-backend.example";
	
	/**
	 * Get the app's SharedPreferences object.
	 */
	public static SharedPreferences getReadableSharedPrefferences(Context ctxt) {
		// Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
		return ctxt.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
	}
	public static Editor getWritableSharedPrefferences(Context ctxt) {
		SharedPreferences pref = getReadableSharedPrefferences(ctxt);
		return pref.edit();
	}

	/**
	 * Set the GCM Token
	 * @param ctxt
	 * @param token
	 */
	public static void setGCMToken(Context ctxt, String token) {
		Editor editor = getWritableSharedPrefferences(ctxt);
		// commit() writes synchronously and blocks the calling thread, and its success result is
		// ignored.
		editor
		.putString(KEY_GCM_TOKEN, token)
		.commit();
	}
	/**
	 * Get the GCM Token, or an empty string if none is stored
	 * @param ctxt
	 */
	public static String getGCMToken(Context ctxt) {
		SharedPreferences pref = getReadableSharedPrefferences(ctxt);
		return pref.getString(KEY_GCM_TOKEN, "");
	}

	/**
	 * Get the backend's address, or the default one if none is stored
	 * @param ctxt
	 */
	public static String getServerUrl(Context ctxt) {
		return getReadableSharedPrefferences(ctxt).getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
	}

	/**
	 * Point the app at another backend
	 * @param ctxt
	 * @param url
	 */
	public static void setServerUrl(Context ctxt, String url) {
		getWritableSharedPrefferences(ctxt).putString(KEY_SERVER_URL, url).commit();
	}
}
