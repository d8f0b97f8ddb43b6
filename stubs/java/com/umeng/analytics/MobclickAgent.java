/*
 * Stand-in for the Umeng analytics SDK (MobclickAgent), which can't be had here: the analytics
 * service is out of reach, so nothing is recorded or sent. Only the statics the app calls exist.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	/** Called from every activity's onResume; a session would start here. Nothing is recorded. */
	public static void onResume(Context context) {
	}

	/** Called from every activity's onPause; a session would end here. Nothing is recorded. */
	public static void onPause(Context context) {
	}

	/** A counted event such as "take_photo". Nothing is recorded. */
	public static void onEvent(Context context, String eventId) {
	}
}
