/*
 * Shows the signed-in user's own profile page and keeps it in step with the local database and the
 * server. Each onResume reads the user from DTSqlite, fills every view through updateUser, and
 * sets the window background from the file path stored under "bgurl", falling back to the bundled
 * image. onCreate and onNewIntent each start GetUserInfo. It fetches the user from GET_ME, writes
 * the notification switches into mClockSetShare, stores the user with the current session and
 * redraws. Taps route to the settings, avatar, edit, record and message screens.
 */
package me.clock.center.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.Alarm;
import me.clock.core.model.LoginUser;
import me.clock.core.model.Setting;
import me.clock.core.model.UserInfo;
import me.clock.db.DTSqlite;
import me.clock.main.view.DTSetUserActivity;
import me.clock.msg.DTMsgActivity;
import me.clock.set.DTSetActivity;
import me.clock.util.DTLog;
import me.clock.util.image.FileFetcher;
import me.clock.util.view.CircleImage;
import me.zenroria.R;

//个人中心页面
public class DTCenterMeNewActivity extends DTActivity implements View.OnClickListener{
	
	private TextView title;
	private TextView mName;
	private TextView mDesc;
	private TextView mAlarmText;
	private TextView mWakeCount;
	private TextView mFansCount;
	private TextView mUserData;
	private CircleImage mAvatar;
	private ImageView mSex;
	private ImageView mEdit;
	private ImageView mMyRecordBtn;
	private ImageView mWakeMeBtn;
	private ImageView mMsgBtn;
	private ImageView mSet;
	
	private Alarm mAlarm;
	private FileFetcher mFetcher;
	
	/**
	 * Starts this page with a plain intent; it needs no extras because the user comes from the
	 * database and the server.
	 */
	public static void interActivity(Context context){
		Intent intent = new Intent(context, DTCenterMeNewActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_center_me_new);
		mFetcher = DTApplicationContext.getInstance().mImageFetcher;
		title = (TextView) findViewById(R.id.title);
		mSet = (ImageView) findViewById(R.id.set);
		mAvatar = (CircleImage) findViewById(R.id.center_avatar);
		mSex = (ImageView) findViewById(R.id.center_sex);
		mName = (TextView) findViewById(R.id.center_nickname);
		mDesc = (TextView) findViewById(R.id.center_desc);
		mAlarmText = (TextView) findViewById(R.id.center_getup_time);
		mWakeCount = (TextView) findViewById(R.id.center_wake_count);
		mFansCount = (TextView) findViewById(R.id.center_fans_count);
		mEdit = (ImageView) findViewById(R.id.center_edit);
		mUserData = (TextView) findViewById(R.id.center_data);
		mMyRecordBtn = (ImageView) findViewById(R.id.center_i_called);
		mWakeMeBtn = (ImageView) findViewById(R.id.center_wake_me);
		mMsgBtn = (ImageView) findViewById(R.id.center_msg_btn);
		
		// Reads the stored alarm for the first paint; updateUser, called from onResume, sets this
		// text again after calling init on a fresh copy.
		mAlarm = DTSqlite.getInstance().getClock();
		mAlarmText.setText(mAlarm.timeText);
		
		mSet.setOnClickListener(this);
		mAvatar.setOnClickListener(this);
		mEdit.setOnClickListener(this);
		mMyRecordBtn.setOnClickListener(this);
		mWakeMeBtn.setOnClickListener(this);
		mMsgBtn.setOnClickListener(this);
		// executeOnExecutor exists only from API 11 (Honeycomb), so older devices fall back to
		// execute().
		if((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.HONEYCOMB)
			new DTAsyncTask(new GetUserInfo()).executeOnExecutor(DTApplicationContext.EXECUTOR);
		else {
			new DTAsyncTask(new GetUserInfo()).execute();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DTLog.error("DTCenterMeNewActivity:newIntent");
		// A relaunch that reuses this instance arrives here instead of onCreate, so the server
		// copy of the user is fetched again.
		if((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.HONEYCOMB){
			new DTAsyncTask(new GetUserInfo()).executeOnExecutor(DTApplicationContext.EXECUTOR);
		}
		else {
			new DTAsyncTask(new GetUserInfo()).execute();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-read the user from the database on every resume. This picks up edits made on other
		// pages.
		mUser = DTSqlite.getInstance().getUser();
		updateUser(mUser);
		
		// The stored value is a local file path; with the empty default the File does not exist
		// and the bundled dt_bg background is used.
		String bg_url = mClockInfoShare.getString("bgurl", "");
		File bgFile = new File(bg_url);
		if (bgFile.exists()) {
			BitmapDrawable bd = new BitmapDrawable(bg_url);
			bd.setGravity(Gravity.FILL);
			getWindow().setBackgroundDrawable(bd);
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.dt_bg);
		}
	}
	
	/**
	 * Fills every profile view from one UserInfo. Both onResume (database copy) and GetUserInfo
	 * (server copy) call it, so the server copy overwrites what the database showed once it
	 * arrives.
	 */
	private void updateUser(UserInfo u){
		title.setText(u.getNickname());
		mName.setText(u.getNickname());
		mDesc.setText(u.getDescription());
		mFetcher.loadImage(u.getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL, mAvatar);
		// Any sex value other than exactly "MALE", including null, shows the female icon.
		if("MALE".equals(u.getSex()))
			mSex.setImageResource(R.drawable.icon_male);
		else {
			mSex.setImageResource(R.drawable.icon_female);
		}
		// Reads the alarm again from the database and calls init before reading timeText, so the
		// text follows the current stored clock.
		Alarm alarm = DTSqlite.getInstance().getClock();
		alarm.init();
		mAlarmText.setText(alarm.timeText);
		mWakeCount.setText(getString(R.string.wake_count, u.getWake_count()+""));
		mFansCount.setText(getString(R.string.fans_count, u.getFans_count()+""));
		// The details block always begins with the id line; each further field adds a newline plus
		// its line only when it is neither null nor empty.
		String data = getString(R.string.user_id, u.getId()+"");
		if(!TextUtils.isEmpty(u.getBirthday())){
			data += "\n";
			data += getString(R.string.user_birth, u.getBirthday());
		}
		if(!TextUtils.isEmpty(u.getCity())){
			data += "\n";
			data += getString(R.string.user_city, u.getCity());
		}
		if(!TextUtils.isEmpty(u.getHighschool())){
			String high = u.getHighschool();
			// High school names longer than 8 characters are cut: a 10-character name "ABCDEFGHIJ"
			// shows as "ABCDEFGH..", while a name of exactly 8 stays whole.
			if(u.getHighschool().length() > 8){
				high = u.getHighschool().substring(0, 8) + "..";
			}
			data += "\n";
			data += getString(R.string.user_highschool, high);
		}
		if(!TextUtils.isEmpty(u.getCollege())){
			String col = u.getCollege();
			// College names are cut at 6 characters instead, so "ABCDEFGH" becomes "ABCDEF..".
			if(u.getCollege().length() > 6){
				col = u.getCollege().substring(0, 6) + "..";
			}
			data += "\n";
			data += getString(R.string.user_college, col);
		}
		
		mUserData.setText(data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.set:
			DTSetActivity.interActivity(this);
			break;
		case R.id.center_avatar:
			DTImageActivity.interActivity(this, mUser.getAvatar());
			break;
		case R.id.center_edit:
			DTSetUserActivity.interActivity(this, DTSetUserActivity.CENTER_ME);
			break;
		case R.id.center_i_called:
			DTMyRecordActivity.interActivity(this, mUser);
			break;
		case R.id.center_wake_me:
			DTWakeUserRecordActivity.interActivity(this);
			break;
		case R.id.center_msg_btn:
			// The message screen opens only when the user has a nonzero id.
			if(mUser.getId() != 0)
				DTMsgActivity.interActivity(DTCenterMeNewActivity.this);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fetches the own user record; onCallBackStart returns the parsed LoginUser, or null when the
	 * request throws DTException, and onCallBackFinish does nothing on null.
	 */
	class GetUserInfo implements DTCallBack{
		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				String result = DTHttpClient.getinfo("get", DTHttpUrl.GET_ME);
				Gson gson = new Gson();
				return gson.fromJson(result, LoginUser.class);
			} catch (DTException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if(obj != null){
				LoginUser login = (LoginUser)obj;
				UserInfo user = login.getUser();
				Setting setting = login.getSetting();
				// Each switch is true only when its server value is exactly 1; any other number
				// turns it off. commit writes the changes synchronously before the user is saved.
				if(setting != null){
					SharedPreferences.Editor editor = mClockSetShare.edit();
					editor.putBoolean("notify_follow", setting.getFollow_type()==1);
					editor.putBoolean("notify_reply", setting.getReview_type()==1);
					editor.putBoolean("notify_person", setting.getPri_type()==1);
					editor.commit();
				}
				
				// Saved with the current session, then shown at once.
				DTSqlite.getInstance().updateUser(user, DTSqlite.getInstance().getSession(), DTSqlite.STATELOGIN);
				mUser = user;
				updateUser(mUser);
			}
		}
		
	}

}
