/*
 * Stand-in for the Umeng social SDK's store of platform authorisations, which can't be had here:
 * it keeps the user id of each authorised platform in the app's own preferences.
 */
package com.umeng.socialize.db;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class OauthHelper {

	private static final String PREFS = "umeng_socialize_oauth";

	public static void setUsid(Context context, SHARE_MEDIA platform, String uid) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(platform.name(), uid).commit();
	}

	public static void remove(Context context, SHARE_MEDIA platform) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(platform.name()).commit();
	}
}
