package me.clock;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric refuses every implicit service intent ("Service Intent must be explicit") whatever the
 * app targets; Android refuses them only for apps that target API 21 or later. The app targets 19
 * and starts its alarm service by action (DTActivity.setAlarm/cancelAlarm), so this applies the
 * platform's rule.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowContextImplTargetSdk extends ShadowContextImpl {

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
