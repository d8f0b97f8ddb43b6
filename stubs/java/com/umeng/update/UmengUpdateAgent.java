/*
 * Stand-in for the Umeng self-update SDK (UmengUpdateAgent), which can't be had here: there is no
 * update service to ask, so every check answers that there is no newer version. The answer goes to
 * the listener set at the time it arrives, posted to the main thread like a real answer from the
 * network (the app calls update() before setUpdateListener()).
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	/** Umeng's UpdateStatus.No: the check found no newer version (0, UpdateStatus.Yes, is "has update"). */
	private static final int STATUS_NO = 1;

	private static UmengUpdateListener sListener;

	/** The check never downloads anything here, so the network type does not matter. */
	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	/** There is no online configuration to check against. */
	public static void setUpdateCheckConfig(boolean checkConfig) {
	}

	/** No answer ever says "has update", so there is never a dialog to pop up. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				UmengUpdateListener listener = sListener;
				if (listener != null) {
					// no newer version, so there is no response to describe
					listener.onUpdateReturned(STATUS_NO, null);
				}
			}
		});
	}

	/** Only called for status 0 ("has update"), which this stand-in never answers. */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
