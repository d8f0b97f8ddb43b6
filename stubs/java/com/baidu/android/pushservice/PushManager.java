/*
 * Stand-in for the Baidu push SDK (PushManager), which can't be had here: there is no push service
 * to bind to, so startWork answers at once with what the service sends after a successful bind,
 * as a broadcast within the app, and stopWork with a successful unbind. The ids in the bind answer
 * are derived from the api key and the device, so they stay the same on one device.
 * The action and extra names below are the ones FrontiaPushMessageReceiver reads; tests use them
 * to send the broadcasts a server push would cause.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PushManager {

	/** Answer to a bind or unbind request: extras EXTRA_METHOD, EXTRA_ERROR_CODE, EXTRA_REQUEST_ID, and for a bind the three ids. */
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	/** A pushed message: extras EXTRA_MESSAGE and EXTRA_CUSTOM_CONTENT. */
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	/** The user clicked a push notification: extras EXTRA_NOTIFICATION_TITLE, EXTRA_NOTIFICATION_CONTENT and EXTRA_CUSTOM_CONTENT. */
	public static final String ACTION_NOTIFICATION_CLICK = "com.baidu.android.pushservice.action.notification.CLICK";

	public static final String EXTRA_METHOD = "method";
	public static final String METHOD_BIND = "method_bind";
	public static final String METHOD_UNBIND = "method_unbind";
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_REQUEST_ID = "request_id";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_CHANNEL_ID = "channel_id";

	public static final String EXTRA_MESSAGE = "message_string";
	public static final String EXTRA_CUSTOM_CONTENT = "extra_extra_custom_content";
	public static final String EXTRA_NOTIFICATION_TITLE = "notification_title";
	public static final String EXTRA_NOTIFICATION_CONTENT = "notification_content";

	/** loginType 0 is a login with the api key, the only kind the app uses. */
	public static void startWork(Context context, int loginType, String apiKey) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		Intent intent = answer(context, METHOD_BIND);
		intent.putExtra(EXTRA_APP_ID, number("app:" + apiKey));
		intent.putExtra(EXTRA_USER_ID, number("user:" + apiKey + ":" + device));
		intent.putExtra(EXTRA_CHANNEL_ID, number("channel:" + apiKey + ":" + device));
		context.sendBroadcast(intent);
	}

	/** Location-based push needs the push service, which is not here. */
	public static void enableLbs(Context context) {
	}

	public static void stopWork(Context context) {
		context.sendBroadcast(answer(context, METHOD_UNBIND));
	}

	private static Intent answer(Context context, String method) {
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_METHOD, method);
		intent.putExtra(EXTRA_ERROR_CODE, 0);
		intent.putExtra(EXTRA_REQUEST_ID, String.valueOf(System.currentTimeMillis()));
		return intent;
	}

	/** A decimal id made from the first 8 bytes of the MD5 of the seed. */
	private static String number(String seed) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
			return String.valueOf(ByteBuffer.wrap(md5).getLong() & Long.MAX_VALUE);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
