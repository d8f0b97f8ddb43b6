package me.clock.util.image;

import android.os.Build;

/**
 * Helpers for the image and file download code.
 */
public class Utils {

	/**
	 * Before Froyo, reusing a kept-alive HTTP connection could break a later download, so
	 * keep-alive is switched off there.
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}
}
