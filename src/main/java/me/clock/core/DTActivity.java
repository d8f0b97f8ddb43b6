/*
 * Base activity with shared setup: on creation it loads the stored user, registers with the
 * application context, opens the clock-info and clock-set preference files and builds a loading
 * dialog. setAlarm stores one next ring time under alertTime and starts the clock service.
 * cancelAlarm writes 0 and stops that service. Resume and pause are reported to Umeng analytics,
 * and there are helpers for feedback, picked-image paths and phone-number checks.
 */
package me.clock.core;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clock.core.model.Alarm;
import me.clock.core.model.UserInfo;
import me.clock.db.DTSqlite;
import me.clock.service.ZenroRiaService;
import me.clock.util.DTFileNameUtil;
import me.clock.util.DTLog;
import me.zenroria.R;

public class DTActivity extends FragmentActivity {

	public UserInfo mUser;
	public SharedPreferences mClockInfoShare, mClockSetShare;
	public static final int PHOTO = 0;
	public static final int CAMERA = 1;
	public ProgressDialog mLoadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DTLog.error("getTaskId = " + getTaskId());
		mUser = DTSqlite.getInstance().getUser();
		DTApplicationContext.getInstance().addActivity(this);
		mClockInfoShare = getSharedPreferences(DTFileNameUtil.CLOCK_INFO, MODE_PRIVATE);
		mClockSetShare = getSharedPreferences(DTFileNameUtil.CLOCK_SET, MODE_PRIVATE);
		initLoad();
		// super.onCreate runs last, so the user, preferences and dialog are already set when the
		// superclass restores saved state.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void onViewClick(View v) {
	}

	private void initLoad() {
		mLoadDialog = new ProgressDialog(DTActivity.this);
		mLoadDialog.setMessage(getString(R.string.load));
		mLoadDialog.setCanceledOnTouchOutside(false);
		// Pressing back while the dialog shows runs the cancelLoadDialog hook before cancel();
		// returning false leaves the key event unconsumed.
		mLoadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (mLoadDialog.isShowing() && keyCode == KeyEvent.KEYCODE_BACK) {
					cancelLoadDialog();
					mLoadDialog.cancel();
				}
				return false;
			}
		});
	}

	/**
	 * Empty here and called from the back-key handler; it is public so a subclass can override it.
	 */
	public void cancelLoadDialog() {

	}

	public void initClockSet() {

		// Overwrites whatever the five switches held with true and commits synchronously.
		SharedPreferences.Editor edit = mClockSetShare.edit();
		edit.putBoolean(DTFileNameUtil.NOTIFY_FOLLOW, true);
		edit.putBoolean(DTFileNameUtil.NOTIFY_REPLY, true);
		edit.putBoolean(DTFileNameUtil.NOTIFY_VOICE, true);
		edit.putBoolean(DTFileNameUtil.NOTIFY_PERSON, true);
		edit.putBoolean(DTFileNameUtil.ALERT_SHAKE, true);
		edit.commit();
	}

	private FeedbackAgent agent;

	/**
	 * agent stays null until this runs, so getAgent returns null before that.
	 */
	public void initUmeng() {
		agent = new FeedbackAgent(this);
		agent.sync();
	}

	public FeedbackAgent getAgent() {
		return agent;
	}

	/**
	 * When the alarm is on, getAlarmTime picks the next flagged day; otherwise the stored time is
	 * cleared and the service stopped.
	 */
	public void setAlarm(Alarm alarm) {
		if (alarm.is_on) {
			long ringTime = alarm.getAlarmTime();
			setAlarm(ringTime);
		} else {
			cancelAlarm();
		}
	}

	private void setStatusBarIcon(boolean enabled) {
		Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
		alarmChanged.putExtra("alarmSet", enabled);
		sendBroadcast(alarmChanged);
	}

	public void setAlarm(long ringTime) {
		this.setStatusBarIcon(true);
		// Only one alertTime is kept, so each call replaces the previous time; commit writes it
		// before the service start is requested.
		mClockInfoShare.edit().putLong("alertTime", ringTime).commit();
		Intent intent = new Intent(ZenroRiaService.CLOCK_SERVICE_ACTION);
		startService(intent);
	}

	public void cancelAlarm() {
		this.setStatusBarIcon(false);
		mClockInfoShare.edit().putLong("alertTime", 0).commit();
		Intent intent = new Intent(ZenroRiaService.CLOCK_SERVICE_ACTION);
		stopService(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public String getFilePath(String name, int requestCode, Intent data) {
		switch (requestCode) {
		case PHOTO:
			String img_path = "";
			Uri originalUri = data.getData();
			String[] proj = { MediaStore.Images.Media.DATA };

			// Reads the file-path column of the picked image's content URI from the first row of
			// the result.
			Cursor actualimagecursor = managedQuery(originalUri, proj, null,
					null, null);
			int actual_image_column_index = actualimagecursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

			actualimagecursor.moveToFirst();
			img_path = actualimagecursor
					.getString(actual_image_column_index);
			// From Ice Cream Sandwich on, the cursor is left open, since managedQuery hands it to
			// the activity to manage.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){
				actualimagecursor.close();
			}
			return img_path;
		case CAMERA:
			return name;
		}
		// Request codes other than PHOTO and CAMERA give null.
		return null;
	}

	public static boolean isMobileNO(String mobiles) {
		boolean flag = false;
		try {
			// Accepts exactly 11 digits starting with 13x, 15x except 154, or 18x: 13812345678
			// matches, 15412345678 does not.
			String regex = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(mobiles);
			flag = m.matches();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

}
