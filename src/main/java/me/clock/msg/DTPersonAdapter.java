/*
 * Backs a one-to-one chat list between the current user, loaded from DTSqlite, and the user passed
 * in. Messages sit in one list that callers extend at the front with add or at the back with
 * addLast. getView builds each row from that list: it picks a right or left layout by sender and
 * shows a time label when a row starts a new time group. It shows either text or a sound button.
 * Clicks on the avatar open a profile screen. Clicks on the sound button play through a shared
 * DTRecordUtil, whose VoiceCallBack flips the message's play flag and redraws the list.
 */
package me.clock.msg;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import me.clock.center.view.DTCenterMeNewActivity;
import me.clock.center.view.DTCenterOtherNewActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTCallBack;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.PersonMsg;
import me.clock.core.model.UserInfo;
import me.clock.db.DTSqlite;
import me.clock.util.DTDateTimeUtil;
import me.clock.util.DTRecordUtil;
import me.clock.util.view.CircleImage;
import me.clock.util.view.DTListView;
import me.zenroria.R;

public class DTPersonAdapter extends BaseAdapter implements View.OnClickListener {
	private ArrayList<PersonMsg> list;
	private Activity activity;
	private DTRecordUtil mRecordUtil;
	private DTListView mList;
	/**
	 * Read once in the constructor; every sender check in this adapter compares a message's
	 * from_user_id with this user's id.
	 */
	private UserInfo mUser;
	/**
	 * Supplies the avatar for every message not sent by mUser, and is handed to the other-user
	 * profile screen on avatar clicks.
	 */
	private UserInfo mToUser;

	public DTPersonAdapter(Activity activity, DTListView mList, UserInfo mToUser) {
		this.activity = activity;
		this.mList = mList;
		this.mToUser = mToUser;
		this.mUser = DTSqlite.getInstance().getUser();
		list = new ArrayList<PersonMsg>();

		mRecordUtil = new DTRecordUtil();
	}

	/**
	 * Delegates to the single DTRecordUtil that every sound button in this list plays through.
	 */
	public void stopPlay() {
		mRecordUtil.stop();
	}

	public void addMsg(PersonMsg msg) {
		if (msg != null) {
			list.add(msg);
		}
	}

	public void clearMsg() {
		if (list != null) {
			list.clear();
		}
	}

	public void add(ArrayList<PersonMsg> list) {
		if (list == null || list.size() == 0) {
			return;
		}
		// Collections.reverse works in place, so the caller's list is reversed too; [x, y, z]
		// becomes [z, y, x] and is inserted ahead of the existing items.
		Collections.reverse(list);
		this.list.addAll(0, list);
	}

	public void addLast(ArrayList<PersonMsg> list) {
		if (list == null || list.size() == 0) {
			return;
		}
		// Appends in the given order, after every item already held.
		this.list.addAll(this.list.size(), list);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public PersonMsg getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PersonMsg item = list.get(position);

		// The layout depends on the sender, so a fresh view is inflated every time
		if (item.getFrom_user_id() == mUser.getId()) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.person_msg_right, null);
		} else {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.person_msg_left, null);
		}

		CircleImage avatar = (CircleImage) convertView
				.findViewById(R.id.person_avatar);
		TextView time = (TextView) convertView
				.findViewById(R.id.person_time);
		TextView person_message = (TextView) convertView
				.findViewById(R.id.person_message);
		Button person_sound_btn = (Button) convertView
				.findViewById(R.id.person_sound_btn);

		// Both clickable views carry the message as their tag so the single onClick can recover
		// it.
		avatar.setTag(item);
		person_sound_btn.setTag(item);
		// Only the avatar gets its listener here; the sound button gets one only for type 1
		// messages further down.
		avatar.setOnClickListener(this);

		if (item.getFrom_user_id() == mUser.getId()) {
			DTApplicationContext.getInstance().mImageFetcher
					.loadImage(mUser.getAvatar()
							+ DTHttpUrl.AVATAR_FORMAT_NORMAL, avatar);

			// isPlay is set by VoiceCallBack; it picks the stop or play drawable, with right and
			// left variants per sender.
			if (item.isPlay()) {
				person_sound_btn
						.setBackgroundResource(R.drawable.person_right_stop_btn);
			} else {
				person_sound_btn
						.setBackgroundResource(R.drawable.person_right_play_btn);
			}
		} else {
			DTApplicationContext
					.getInstance()
					.mImageFetcher
					.loadImage(mToUser.getAvatar()
							+ DTHttpUrl.AVATAR_FORMAT_NORMAL, avatar);
			if (item.isPlay()) {
				person_sound_btn
						.setBackgroundResource(R.drawable.person_left_stop_btn);
			} else {
				person_sound_btn
						.setBackgroundResource(R.drawable.person_left_play_btn);
			}
		}
		// The first row always shows its time; send_time is multiplied by 1000 before formatting.
		if (position == 0) {
			time.setVisibility(View.VISIBLE);
			time.setText(DTDateTimeUtil.getInstance().getDateText(
					(long) item.getSend_time() * 1000l));
		} else {
			// Gap to the previous row in send_time units, so it depends on list order: previous
			// 1000 and this 1200 give 200, over 180, so the time shows; 1150 gives 150 and the
			// label turns INVISIBLE, which keeps its space.
			double time_interval = item.getSend_time()
					- list.get(position - 1).getSend_time();
			if (time_interval > 180) {
				time.setVisibility(View.VISIBLE);
				time.setText(DTDateTimeUtil.getInstance().getDateText(
						(long) item.getSend_time() * 1000l));
			} else {
				time.setVisibility(View.INVISIBLE);
			}
		}

		// Type 1 is a sound message: the button shows the duration cast to int through the
		// person_time string, and the text view is removed; every other type shows text only.
		if (item.getType() == 1) {
			person_sound_btn.setVisibility(View.VISIBLE);
			person_sound_btn.setText(DTApplicationContext.getInstance()
					.getString(R.string.person_time,
							(int) item.getSound_duration()));
			person_message.setVisibility(View.GONE);
			person_sound_btn.setOnClickListener(this);
		} else {
			person_sound_btn.setVisibility(View.GONE);
			person_message.setVisibility(View.VISIBLE);
			person_message.setText(item.getText());
		}

		return convertView;
	}

	@Override
	public void onClick(View v) {
		PersonMsg info = (PersonMsg) v.getTag();
		if (v.getId() == R.id.person_avatar) {
			if (info.getFrom_user_id() == mUser.getId()) {
				DTCenterMeNewActivity.interActivity(activity);
			} else {
				DTCenterOtherNewActivity.interActivity(activity, mToUser);
			}
		} else if (v.getId() == R.id.person_sound_btn) {
			// A new VoiceCallBack bound to the tapped message is made per play, so the play flag
			// is set on the row that was tapped.
			mRecordUtil.play(info.getSound_address(), new VoiceCallBack(info));
		}
	}

	/**
	 * Marks its message as playing at start and as stopped at finish, and calls
	 * notifyDataSetChanged each time so getView swaps the play and stop drawables.
	 */
	class VoiceCallBack implements DTCallBack {
		private PersonMsg record;

		public VoiceCallBack(PersonMsg info) {
			this.record = info;
		}

		@Override
		public Object onCallBackStart(Object... params) {
			record.setPlay(true);
			DTPersonAdapter.this.notifyDataSetChanged();
			return null;
		}

		@Override
		public void onCallBackFinish(Object result) {
			record.setPlay(false);
			DTPersonAdapter.this.notifyDataSetChanged();
		}

	}

}
