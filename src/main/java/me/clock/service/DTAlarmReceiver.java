/*
 * Turns an alarm broadcast into an alert: it posts a notification whose tap reopens the alert
 * screen, then starts that screen at once, so the alert can still be reached after the screen is
 * left.
 */
package me.clock.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.clock.main.view.DTAlertActivity;
import me.zenroria.R;

/**
 * Receives ZenroRiaService's me.zenroria.ALARM_ALERT: posts notification 818 (DTAlertActivity
 * cancels it when it closes) and opens the alarm screen.
 */
public class DTAlarmReceiver extends BroadcastReceiver {

	public static final int NOTIFY_ID = 818;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent alert = new Intent(context, DTAlertActivity.class);
		// Starting an activity from a receiver's context needs a new task.
		alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pending = PendingIntent.getActivity(context, 0, alert,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.dt_icon)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.alert_notify_text))
				.setContentIntent(pending)
				.build();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id means a repeated alarm replaces this notification rather than adding another.
		// Without auto-cancel, the notification stays after a tap.
		manager.notify(NOTIFY_ID, notification);

		DTAlertActivity.interActivity(context);
	}
}
