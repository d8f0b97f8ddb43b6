/*
 * Shows short toasts centred on screen using the application context. The static field keeps the
 * last toast. The String overload skips null messages.
 */
package me.clock.util;

import android.view.Gravity;
import android.widget.Toast;

import me.clock.core.DTApplicationContext;

public class DTPublicToast {

	private static Toast toast;

	public static void makeText(String message) {
		if (message != null) {
			toast = Toast.makeText(DTApplicationContext.getInstance(), message,
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	public static void makeText(int messageID) {
		toast = Toast.makeText(DTApplicationContext.getInstance(), messageID,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
