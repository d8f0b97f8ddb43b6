/*
 * Builds and updates the first page of the main screen. The constructor inflates the layout, wires
 * the clicks and draws the friend row with only the add tile. onResume fills the page from
 * DTSqlite first. While this page is index 0 it also starts MsgCountCall and FriendCall on
 * background tasks. Their replies go back through showCount and showFriends on the UI thread.
 * mFriendList and mPhoneCount are shared between those steps and drive every redraw of the avatar
 * row.
 */
package me.clock.main.view;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import me.clock.center.view.DTCenterMeNewActivity;
import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.Alarm;
import me.clock.core.model.MsgCount;
import me.clock.core.model.MsgCountModel;
import me.clock.core.model.SearchList;
import me.clock.core.model.UserInfo;
import me.clock.db.DTSqlite;
import me.clock.record.view.DTRecordNewActivity;
import me.clock.util.DTDateTimeUtil;
import me.clock.util.DTPublicToast;
import me.clock.util.view.CircleImage;
import me.clock.util.view.DTSwitch;
import me.zenroria.R;

/**
 * 首页第一页：闹钟时间和开关、录音入口、自己的头像和新消息数、可以叫醒的好友头像。
 * 好友头像（布局 dt_avatar 的 avatar_image）在 XML 里 onClick="onViewClick"，由 DTMainActivity 跳到好友页。
 */
public class DTMainView implements View.OnClickListener, DTSwitch.OnChangedListener {

	private DTActivity mActivity;
	private View mView;
	private TextView mTime;
	private DTSwitch mSwitch;
	private CircleImage mAvatar;
	private TextView mMsgCount;
	private LinearLayout mAvatarLayout;
	/**
	 * Which page of the main pager is shown; onResume talks to the server only when it is 0.
	 */
	private int mMainIndex;

	// The users I can send a wake-up voice to (WAKE_USER_LIST); handed to the record screen.
	private ArrayList<UserInfo> mFriendList = new ArrayList<UserInfo>();
	/**
	 * The phone-friend count last drawn; starting at 0 keeps the red sign hidden until a count
	 * above 0 arrives.
	 */
	private int mPhoneCount;

	public DTMainView(DTActivity activity) {
		mActivity = activity;
		mView = LayoutInflater.from(activity).inflate(R.layout.dt_main_view, null);
		mTime = (TextView) mView.findViewById(R.id.main_getup_time);
		mSwitch = (DTSwitch) mView.findViewById(R.id.main_switch);
		mAvatar = (CircleImage) mView.findViewById(R.id.center_avatar);
		mMsgCount = (TextView) mView.findViewById(R.id.main_msg_count);
		mAvatarLayout = (LinearLayout) mView.findViewById(R.id.main_avatar_layout);

		mView.findViewById(R.id.main_getup_layout).setOnClickListener(this);
		mView.findViewById(R.id.main_recoding_btn).setOnClickListener(this);
		mView.findViewById(R.id.relativeLayout4).setOnClickListener(this);
		mSwitch.setOnChangedListener(this);
		showFriends();
	}

	public View getView() {
		return mView;
	}

	public void setmMainIndex(int index) {
		mMainIndex = index;
	}

	/**
	 * Shows the stored alarm, the own avatar and the stored counts; while this page is shown,
	 * asks the server for new counts and for the friends.
	 */
	public void onResume() {
		// The stored alarm is shown before the user check, so it shows even when no user is
		// stored.
		showAlarm(DTSqlite.getInstance().getClock());
		UserInfo user = DTSqlite.getInstance().getUser();
		// Without a stored user the avatar, the counts and both server calls are skipped.
		if (user == null) {
			return;
		}
		DTApplicationContext.getInstance().mImageFetcher.loadImage(
				user.getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL, mAvatar);
		// The stored counts show at once; MsgCountCall replaces them when its reply arrives.
		showCount(DTSqlite.getInstance().getMsgCount(user.getId()));
		if (mMainIndex == 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new DTAsyncTask(new MsgCountCall()).executeOnExecutor(DTApplicationContext.EXECUTOR);
				new DTAsyncTask(new FriendCall()).executeOnExecutor(DTApplicationContext.EXECUTOR);
			} else {
				new DTAsyncTask(new MsgCountCall()).execute();
				new DTAsyncTask(new FriendCall()).execute();
			}
		}
	}

	private void showAlarm(Alarm alarm) {
		mTime.setText(alarm.timeText);
		mTime.setTextColor(mActivity.getResources().getColor(
				alarm.is_on ? R.color.main_text_on : R.color.main_text_off));
		mSwitch.setChecked(alarm.is_on);
	}

	/**
	 * A null count or a new_msg_count of 0 hides the badge; 3 shows "3".
	 */
	private void showCount(MsgCount count) {
		if (count != null && count.getNew_msg_count() > 0) {
			mMsgCount.setText(String.valueOf(count.getNew_msg_count()));
			mMsgCount.setVisibility(View.VISIBLE);
		} else {
			mMsgCount.setVisibility(View.GONE);
		}
		// The avatar row is rebuilt only when the phone-friend count changes, e.g. from 0 to 2 it
		// redraws with the red sign on the add tile.
		int phoneCount = count == null ? 0 : count.getNew_phone_friend_count();
		if (phoneCount != mPhoneCount) {
			mPhoneCount = phoneCount;
			showFriends();
		}
	}

	/** One dt_avatar per friend (nickname and alarm time), then the "add friend" one. */
	private void showFriends() {
		// Clearing first makes each call a full rebuild rather than an append.
		mAvatarLayout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		for (UserInfo friend : mFriendList) {
			View item = inflater.inflate(R.layout.dt_avatar, null);
			// The avatar size suffix is appended to the raw avatar URL.
			DTApplicationContext.getInstance().mImageFetcher.loadImage(
					friend.getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL,
					(CircleImage) item.findViewById(R.id.avatar_image));
			((TextView) item.findViewById(R.id.avatar_text)).setText(friend.getNickname());
			TextView time = (TextView) item.findViewById(R.id.avatar_time);
			Alarm clock = friend.getClock();
			if (clock != null) {
				// timeText is read only after init() on the friend's alarm.
				clock.init();
				time.setText(clock.timeText);
				time.setVisibility(View.VISIBLE);
			} else {
				time.setVisibility(View.GONE);
			}
			mAvatarLayout.addView(item);
		}
		// The add tile is always last, after the friends in server order.
		View add = inflater.inflate(R.layout.dt_avatar, null);
		((CircleImage) add.findViewById(R.id.avatar_image)).setImageResource(R.drawable.btn_add_user_btn);
		((TextView) add.findViewById(R.id.avatar_text)).setText(R.string.add_friend);
		add.findViewById(R.id.avatar_time).setVisibility(View.GONE);
		// New friends from the phone contacts are waiting on the friend page.
		if (mPhoneCount > 0) {
			ImageView sign = (ImageView) add.findViewById(R.id.avatar_ok);
			sign.setImageResource(R.drawable.sign_red);
			sign.setVisibility(View.VISIBLE);
		}
		mAvatarLayout.addView(add);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_getup_layout:
			// The set-alarm screen gets the alarm as stored now, not the one on screen.
			DTSetAlarmActivity.interActivity(mActivity, DTSqlite.getInstance().getClock());
			break;
		case R.id.main_recoding_btn:
			// Hands over the current friend list, empty until the first FriendCall reply.
			DTRecordNewActivity.interActivity(mActivity, mFriendList);
			break;
		case R.id.relativeLayout4:
			DTCenterMeNewActivity.interActivity(mActivity);
			break;
		}
	}

	/** The alarm switch: stores the state, then starts or stops the alarm service. */
	@Override
	public void OnChanged(DTSwitch dtSwitch, boolean checkState) {
		Alarm alarm = DTSqlite.getInstance().getClock();
		// A change that matches the stored state does nothing: no write, no service change, no
		// toast.
		if (alarm.is_on == checkState) {
			return;
		}
		alarm.is_on = checkState;
		DTSqlite.getInstance().updateClock(alarm);
		// A pending snooze belongs to the old state.
		mActivity.mClockInfoShare.edit().putLong("interTime", 0).commit();
		// Runs after updateClock so the stored alarm and the scheduled one agree.
		mActivity.setAlarm(alarm);
		showAlarm(alarm);
		if (checkState) {
			// The toast text gives the time left until the alarm, in milliseconds from now passed
			// to getTimeText.
			DTPublicToast.makeText(mActivity.getString(R.string.alarm_ring,
					DTDateTimeUtil.getTimeText(alarm.getAlarmTime() - System.currentTimeMillis())));
		}
	}

	/** New message and new phone-friend counts, kept in DTSqlite for the next start. */
	class MsgCountCall implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				String res = DTHttpClient.getinfo("get", DTHttpUrl.MSG_COUNT);
				Gson gson = new Gson();
				return gson.fromJson(res, MsgCountModel.class);
			} catch (DTException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			// The user is read again on the UI thread; if none is stored the reply is dropped.
			UserInfo user = DTSqlite.getInstance().getUser();
			if (obj != null && user != null) {
				MsgCount count = ((MsgCountModel) obj).getNew_message();
				if (count != null) {
					// The count is stamped with the user id so onResume's
					// getMsgCount(user.getId()) finds it on the next start.
					count.setUser_id(user.getId());
					DTSqlite.getInstance().insertMsgCount(count);
					showCount(count);
				}
			}
		}
	}

	/** The users I can wake (WAKE_USER_LIST, reply {"search_user_list":[…]}). */
	class FriendCall implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				String res = DTHttpClient.getinfo("get", DTHttpUrl.WAKE_USER_LIST);
				Gson gson = new Gson();
				return gson.fromJson(res, SearchList.class);
			} catch (DTException e) {
				// Asked on every return to this page; a failure keeps the last list.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if (obj != null) {
				ArrayList<UserInfo> list = ((SearchList) obj).getSearch_user_list();
				// A reply without the list empties the row down to the add tile.
				mFriendList = list != null ? list : new ArrayList<UserInfo>();
				showFriends();
			}
		}
	}
}
