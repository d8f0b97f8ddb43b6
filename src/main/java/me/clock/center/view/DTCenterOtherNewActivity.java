/*
 * Shows another user's profile and lets the viewer follow or unfollow them. The user arrives
 * through the static mNextUser, which interActivity sets just before starting. The field
 * initializer copies it when the instance is built, onNewIntent copies it again for a reused
 * instance, and onCreate replaces it with the saved copy when the screen is restored. updateUI
 * draws everything from mOtherUser, first from the handed-over object and then from the server
 * copy that GetUserInfo fetches. Follow and FollowNo change only the follow flag and button image
 * after a non-null server answer, without a full redraw.
 */
package me.clock.center.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import me.clock.core.model.LoginUser;
import me.clock.core.model.UserInfo;
import me.clock.msg.DTPersonActivity;
import me.clock.record.view.DTRecordTaActivity;
import me.clock.util.DTLog;
import me.clock.util.DTPublicToast;
import me.clock.util.image.FileFetcher;
import me.clock.util.view.CircleImage;
import me.zenroria.R;

//他人中心页面
public class DTCenterOtherNewActivity extends DTActivity implements View.OnClickListener{

	private TextView title;
	private TextView mName;
	private TextView mDesc;
	private TextView mAlarmText;
	private TextView mWakeCount;
	private TextView mFansCount;
	private TextView mUserData;
	private CircleImage mAvatar;
	private ImageView mSex;
	private ImageView mFollow;
	private ImageView mTaRecordBtn;
	private ImageView mMsg;
	private ImageView mPublish;
	
	/**
	 * The user to show is handed over in this static field, not in intent extras.
	 */
	private static UserInfo mNextUser;
	/** Each screen keeps the user it was opened for. */
	private UserInfo mOtherUser = mNextUser;
	private FileFetcher mFetcher;
	
	
	/**
	 * Sets the static user before starting, because the new screen takes it when it is created.
	 */
	public static void interActivity(Context context, UserInfo otherUser){
		mNextUser = otherUser;
		Intent intent = new Intent(context, DTCenterOtherNewActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the current user as Serializable under "user"; onCreate reads the same key back,
		// so both must keep matching.
		outState.putSerializable("user", mOtherUser);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen the system recreates, also after its process was killed, takes its user from
		// the saved state.
		if (savedInstanceState != null) {
			mOtherUser = (UserInfo) savedInstanceState.getSerializable("user");
		}
		setContentView(R.layout.dt_center_other_new);
		mFetcher = DTApplicationContext.getInstance().mImageFetcher;
		title = (TextView) findViewById(R.id.title);
		mAvatar = (CircleImage) findViewById(R.id.center_avatar);
		mSex = (ImageView) findViewById(R.id.center_sex);
		mName = (TextView) findViewById(R.id.center_nickname);
		mDesc = (TextView) findViewById(R.id.center_desc);
		mAlarmText = (TextView) findViewById(R.id.center_getup_time);
		mWakeCount = (TextView) findViewById(R.id.center_wake_count);
		mFansCount = (TextView) findViewById(R.id.center_fans_count);
		mUserData = (TextView) findViewById(R.id.center_data);
		mFollow = (ImageView) findViewById(R.id.center_follow);
		mTaRecordBtn = (ImageView) findViewById(R.id.center_i_called);
		mPublish = (ImageView) findViewById(R.id.center_wake_other);
		mMsg = (ImageView) findViewById(R.id.center_msg_btn);
		
		// The background is set once here, unlike the own-profile page, which refreshes it on
		// every resume; an empty or missing path falls back to dt_bg.
		String bg_url = mClockInfoShare.getString("bgurl", "");
		File bgFile = new File(bg_url);
		if (bgFile.exists()) {
			BitmapDrawable bd = new BitmapDrawable(bg_url);
			bd.setGravity(Gravity.FILL);
			getWindow().setBackgroundDrawable(bd);
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.dt_bg);
		}
		
		mAvatar.setOnClickListener(this);
		mFollow.setOnClickListener(this);
		mTaRecordBtn.setOnClickListener(this);
		mPublish.setOnClickListener(this);
		mMsg.setOnClickListener(this);
		
		// Draws the handed-over user at once so the page is not blank while GetUserInfo is still
		// loading.
		updateUI();
		if((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.HONEYCOMB)
			new DTAsyncTask(new GetUserInfo()).executeOnExecutor(DTApplicationContext.EXECUTOR);
		else {
			new DTAsyncTask(new GetUserInfo()).execute();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		DTLog.error("DTcenterOhterAcivity:newIntent");
		// interActivity has handed over another user, so redraw first and then fetch again.
		mOtherUser = mNextUser;
		updateUI();
		// API 11 and above run on the shared executor; earlier devices use execute().
		if((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.HONEYCOMB)
			new DTAsyncTask(new GetUserInfo()).executeOnExecutor(DTApplicationContext.EXECUTOR);
		else {
			new DTAsyncTask(new GetUserInfo()).execute();
		}
	}
	
	private void updateUI(){
		// An empty nickname leaves the title and name text as they were, so earlier text stays
		// until a non-empty nickname arrives.
		if(!TextUtils.isEmpty(mOtherUser.getNickname())){
			title.setText(mOtherUser.getNickname());
			mName.setText(mOtherUser.getNickname());
		}
		
		mDesc.setText(mOtherUser.getDescription());
		// The avatar address is the stored avatar value with the AVATAR_FORMAT_NORMAL suffix
		// appended.
		mFetcher.loadImage(mOtherUser.getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL, mAvatar);
		if("MALE".equals(mOtherUser.getSex()))
			mSex.setImageResource(R.drawable.icon_male);
		else {
			mSex.setImageResource(R.drawable.icon_female);
		}
		// A user without a clock leaves the getup time text unchanged; otherwise init runs before
		// timeText is read.
		if(mOtherUser.getClock() != null){
			mOtherUser.getClock().init();
			mAlarmText.setText(mOtherUser.getClock().timeText);
		}
		
		mWakeCount.setText(getString(R.string.wake_count, mOtherUser.getWake_count()+""));
		mFansCount.setText(getString(R.string.fans_count, mOtherUser.getFans_count()+""));
		String data = getString(R.string.user_id, mOtherUser.getId()+"");
		if(!TextUtils.isEmpty(mOtherUser.getBirthday())){
			data += "\n";
			data += getString(R.string.user_birth, mOtherUser.getBirthday());
		}
		if(!TextUtils.isEmpty(mOtherUser.getCity())){
			data += "\n";
			data += getString(R.string.user_city, mOtherUser.getCity());
		}
		if(!TextUtils.isEmpty(mOtherUser.getHighschool())){
			String high = mOtherUser.getHighschool();
			// High school names over 8 characters keep their first 8 plus "..", so "ABCDEFGHIJ"
			// becomes "ABCDEFGH..".
			if(mOtherUser.getHighschool().length() > 8){
				high = mOtherUser.getHighschool().substring(0, 8) + "..";
			}
			data += "\n";
			data += getString(R.string.user_highschool, high);
		}
		if(!TextUtils.isEmpty(mOtherUser.getCollege())){
			String col = mOtherUser.getCollege();
			// College names over 6 characters keep their first 6 plus "..", so "ABCDEFG" becomes
			// "ABCDEF..".
			if(mOtherUser.getCollege().length() > 6){
				col = mOtherUser.getCollege().substring(0, 6) + "..";
			}
			data += "\n";
			data += getString(R.string.user_college, col);
		}
		
		mUserData.setText(data);
		// The follow button image reflects is_followed: the cancel image when already followed,
		// the add image otherwise.
		if(mOtherUser.isIs_followed()){
			mFollow.setBackgroundResource(R.drawable.btn_cancel_focus_btn);
		}
		else{
			mFollow.setBackgroundResource(R.drawable.btn_add_focus_btn);
		}
		
	}

	@Override
	public void onClick(View v) {
		// Every action needs a user, so all taps are ignored while mOtherUser is null.
		if(mOtherUser == null)
			return;
		switch (v.getId()) {
		case R.id.center_avatar:
			DTImageActivity.interActivity(this, mOtherUser.getAvatar());
			break;
		case R.id.center_i_called:
			DTMyRecordActivity.interActivity(this, mOtherUser);
			break;
		case R.id.center_msg_btn:
			DTPersonActivity.interActivity(this, mOtherUser);
			break;
		case R.id.center_follow:
			// Unfollowing asks for confirmation first: only the positive button starts FollowNo,
			// and the negative button just closes the dialog. Following starts at once with no
			// dialog.
			if(mOtherUser.isIs_followed()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.att_cancel));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.HONEYCOMB)
							new DTAsyncTask(new FollowNo()).executeOnExecutor(DTApplicationContext.EXECUTOR);
						else {
							new DTAsyncTask(new FollowNo()).execute();
						}
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}else {
				if((Build.VERSION.SDK_INT) >= Build.VERSION_CODES.HONEYCOMB)
					new DTAsyncTask(new Follow()).executeOnExecutor(DTApplicationContext.EXECUTOR);
				else {
					new DTAsyncTask(new Follow()).execute();
				}
			}
			break;
		case R.id.center_wake_other:
			DTRecordTaActivity.interActivity(this, mOtherUser, null);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fetches the other user by formatting their id into GET_OTHER; returns null on DTException,
	 * and on null onCallBackFinish leaves the page as it is.
	 */
	class GetUserInfo implements DTCallBack{

		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				String result = DTHttpClient.getinfo("get", String.format(DTHttpUrl.GET_OTHER, mOtherUser.getId()));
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
				// Replaces the shown user with the server copy, so later taps and redraws use the
				// fresh data.
				mOtherUser = ((LoginUser)obj).getUser();
				updateUI();
			}
		}
		
	}
	
	class Follow implements DTCallBack{

		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				// Posts the other user's id as "to_user_id"; the returned result is only checked
				// for null.
				return DTHttpClient.postinfo("post", DTHttpUrl.FOLLOW, new String[]{"to_user_id"}, new Object[]{mOtherUser.getId()});
			} catch (DTException e) {
				// On failure the server message is shown as a toast posted through runOnUiThread,
				// and null is returned so onCallBackFinish changes nothing.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
				return null;
			}
		}

		@Override
		public void onCallBackFinish(Object obj) {
			// On success the local flag and the button image are set to followed without fetching
			// the user again.
			if(obj != null){
				mOtherUser.setIs_followed(true);
				mFollow.setBackgroundResource(R.drawable.btn_cancel_focus_btn);
				DTPublicToast.makeText(R.string.follow_success);
			}
		}
		
	}
	
	class FollowNo implements DTCallBack{

		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				// Sends a "delete" request to FOLLOW_NO with the user id formatted in; errors are
				// shown the same way as in Follow.
				return DTHttpClient.getinfo("delete", String.format(DTHttpUrl.FOLLOW_NO, mOtherUser.getId()));
			} catch (DTException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
				return null;
			}
		}

		@Override
		public void onCallBackFinish(Object obj) {
			// On success the flag is cleared and the button returns to the add image.
			if(obj != null){
				mOtherUser.setIs_followed(false);
				mFollow.setBackgroundResource(R.drawable.btn_add_focus_btn);
				DTPublicToast.makeText(R.string.follow_no_success);
			}
		}
		
	}

}
