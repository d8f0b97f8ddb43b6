/*
 * Settings screen that shows four notification switches stored in mClockSetShare, a field not
 * declared in this class. Each switch change is written to those preferences at once. When the
 * user leaves with Back, three of the switches are uploaded in the background by UpdateSet. Umeng
 * update checks run silently on create and manually from the update row. The isUpdate flag blocks
 * a second manual check while one is pending. The logout row turns the stored clock off, ends the
 * session and returns to the welcome screen.
 */
package me.clock.set;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.Alarm;
import me.clock.db.DTSqlite;
import me.clock.main.view.DTWelcomeActivity;
import me.clock.util.DTFileNameUtil;
import me.clock.util.DTLog;
import me.clock.util.DTPublicToast;
import me.clock.util.view.DTSwitch;
import me.zenroria.R;

public class DTSetActivity extends DTActivity implements View.OnClickListener,
		DTSwitch.OnChangedListener {

	private DTSwitch mFollowSwitch;
	private DTSwitch mReplySwitch;
	private DTSwitch mNotifyVoiceSwitch;
	private DTSwitch mPersonSwitch;
	private TextView mAbout;
	private LinearLayout mUpdate;
	private TextView mUpdateText;
	private TextView mRating;
	private TextView mAdvice;
	private Button mLogout;

	/**
	 * False only between a manual update tap and its callback. Either update listener sets it back
	 * to true.
	 */
	private boolean isUpdate;

	/**
	 * Starts this screen from any context.
	 */
	public static void interActivity(Context context) {
		Intent intent = new Intent(context, DTSetActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_set);

		UmengUpdateAgent.setUpdateOnlyWifi(false); // 目前我们默认在Wi-Fi接入情况下才进行自动提醒。如需要在其他网络环境下进行更新自动提醒，则请添加该行代码
		UmengUpdateAgent.setUpdateCheckConfig(false);
		initUmeng();
		mFollowSwitch = (DTSwitch) findViewById(R.id.set_follow_switch);
		mReplySwitch = (DTSwitch) findViewById(R.id.set_reply_switch);
		mNotifyVoiceSwitch = (DTSwitch) findViewById(R.id.set_voice_switch);
		mPersonSwitch = (DTSwitch) findViewById(R.id.set_person_switch);
		mAbout = (TextView) findViewById(R.id.set_about_me);
		mUpdate = (LinearLayout) findViewById(R.id.set_update);
		mUpdateText = (TextView) findViewById(R.id.set_update_text);
		mRating = (TextView) findViewById(R.id.set_rating);
		mAdvice = (TextView) findViewById(R.id.set_advice);
		mLogout = (Button) findViewById(R.id.set_logout);

		// Each switch defaults to on when its key has never been saved.
		mFollowSwitch.setChecked(mClockSetShare.getBoolean(
				DTFileNameUtil.NOTIFY_FOLLOW, true));
		mReplySwitch.setChecked(mClockSetShare.getBoolean(
				DTFileNameUtil.NOTIFY_REPLY, true));
		mPersonSwitch.setChecked(mClockSetShare.getBoolean(
				DTFileNameUtil.NOTIFY_PERSON, true));
		mNotifyVoiceSwitch.setChecked(mClockSetShare.getBoolean(
				DTFileNameUtil.NOTIFY_VOICE, true));

		// Set before any tap can arrive, so the first tap on the update row is allowed to start a
		// check.
		isUpdate = true;

		mFollowSwitch.setOnChangedListener(this);
		mReplySwitch.setOnChangedListener(this);
		mPersonSwitch.setOnChangedListener(this);
		mNotifyVoiceSwitch.setOnChangedListener(this);

		mAbout.setOnClickListener(this);
		mUpdate.setOnClickListener(this);
		mRating.setOnClickListener(this);
		mAdvice.setOnClickListener(this);
		mLogout.setOnClickListener(this);

		// 静默检查更新，发现新版本时不弹出对话框，只显示提示文字
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.update(this);
		// Silent-check result: status 0 puts a hint in mUpdateText, and any other status clears
		// the text. It also sets isUpdate back to true.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				isUpdate = true;
				switch (updateStatus) {
				case 0: // has update
					mUpdateText.setText("有新版本哦，点击更新");
					break;
				default:
					mUpdateText.setText("");
					break;
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.set_about_me:
			DTAboutUsActivity.interActivity(this);
			break;

		case R.id.set_update:
			// Example: two quick taps give one check followed by a "is updating" toast. The flag
			// stays false until onUpdateReturned runs. Auto-popup is switched on only for this
			// manual path.
			if (isUpdate) {
				isUpdate = false;
				// 手动提醒
				UmengUpdateAgent.setUpdateAutoPopup(true);
				UmengUpdateAgent.update(this);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					@Override
					public void onUpdateReturned(int updateStatus,
							UpdateResponse updateInfo) {
						isUpdate = true;
						switch (updateStatus) {
						case 0: // has update
							DTLog.error("更新路径：" + updateInfo.path);
							UmengUpdateAgent.showUpdateDialog(
									DTSetActivity.this, updateInfo);
							break;
						default:
							DTPublicToast.makeText(R.string.version);
							break;
						}
					}
				});
			} else {
				DTPublicToast.makeText(R.string.UMToast_IsUpdating);
			}

			break;

		case R.id.set_rating:
			try {
				// Opens the store listing for this app's own package through the market scheme. If
				// no installed app handles that URI, startActivity throws
				// ActivityNotFoundException, and the catch shows a toast instead of crashing.
				Uri uri = Uri.parse("market://details?id="+ this.getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				DTPublicToast.makeText(R.string.rating_market);
			}

			break;

		case R.id.set_advice:
			getAgent().startFeedbackActivity();
			break;

		// 退出登录
		case R.id.set_logout:
			// Order matters here. The login is cleared first. The clock is then stored with is_on
			// false before setAlarm receives it, so the alarm is set from the off state. Open
			// activities are cleared before the welcome screen is launched with argument 1.
			DTSqlite.getInstance().exitLogin();
			Alarm data = DTSqlite.getInstance().getClock();
			data.is_on = false;
			DTSqlite.getInstance().updateClock(data);
			setAlarm(data);
			DTApplicationContext.getInstance().clearActivity();
			DTWelcomeActivity.interActivity(this, 1);
			break;

		default:
			break;
		}

	}

	@Override
	public void OnChanged(DTSwitch v, boolean checkState) {
		switch (v.getId()) {
		case R.id.set_follow_switch:
			updateSwitchDate(DTFileNameUtil.NOTIFY_FOLLOW, checkState);
			break;

		case R.id.set_reply_switch:
			updateSwitchDate(DTFileNameUtil.NOTIFY_REPLY, checkState);
			break;

		case R.id.set_person_switch:
			updateSwitchDate(DTFileNameUtil.NOTIFY_PERSON, checkState);
			break;

		case R.id.set_voice_switch:
			updateSwitchDate(DTFileNameUtil.NOTIFY_VOICE, checkState);
			break;

		default:
			break;
		}
	}

	private void updateSwitchDate(String switch_name, boolean checkState) {
		// commit writes the preferences synchronously on the calling thread, and its boolean
		// result is not checked. The upload on Back reads these same keys.
		mClockSetShare.edit().putBoolean(switch_name, checkState).commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed runs first and closes the screen, and then the upload starts. From
		// Honeycomb on, the task runs on the shared DTApplicationContext.EXECUTOR; before that,
		// plain execute is used.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			new DTAsyncTask(new UpdateSet())
					.executeOnExecutor(DTApplicationContext.EXECUTOR);
		else
			new DTAsyncTask(new UpdateSet()).execute();
	}

	/**
	 * Uploads three switches as 1 or 0. Names and values pair up by position: follow_type with
	 * NOTIFY_FOLLOW, pri_type with NOTIFY_PERSON, review_type with NOTIFY_REPLY. NOTIFY_VOICE is
	 * not sent. On DTException its message is shown and the result stays null; the finish callback
	 * ignores the result either way.
	 */
	class UpdateSet implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			String result = null;
			try {
				// Each value is read from preferences when the task runs, with true as the
				// default, so a key that was never saved is sent as 1.
				result = DTHttpClient.postinfo(
						"post",
						DTHttpUrl.SETTING,
						new String[] { "follow_type", "pri_type",
								"review_type" },
						new Object[] {
								(mClockSetShare.getBoolean(
										DTFileNameUtil.NOTIFY_FOLLOW, true)) ? 1
										: 0,
								(mClockSetShare.getBoolean(
										DTFileNameUtil.NOTIFY_PERSON, true)) ? 1
										: 0,
								(mClockSetShare.getBoolean(
										DTFileNameUtil.NOTIFY_REPLY, true)) ? 1
										: 0 });
			} catch (final DTException e) {
				// The toast is posted with runOnUiThread because this callback may run off the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return result;
		}

		@Override
		public void onCallBackFinish(Object obj) {
		}
	}

}
