/*
 * Renders reply notifications for the current user, one Msg per row, reusing row views through a
 * Holder tag. For each message it takes the other party's name and avatar. It also compares the
 * current user's own read time with the message's send time to decide whether to show the unread
 * sign. Rows come only from add or addItem, which append, and clearList empties them.
 */
package me.clock.msg;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import me.clock.core.DTApplicationContext;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.Msg;
import me.clock.core.model.UserInfo;
import me.clock.util.DTDateTimeUtil;
import me.clock.util.view.CircleImage;
import me.zenroria.R;

public class DTReplyMsgAdapter extends BaseAdapter {
	private ArrayList<Msg> list;
	private Activity activity;
	/**
	 * Decides per message whether the current user is the sender or the receiver.
	 */
	private int mUserId;

	public DTReplyMsgAdapter(Activity activity, int userId) {
		list = new ArrayList<Msg>();
		this.activity = activity;
		this.mUserId = userId;
	}

	/**
	 * Appends in the given order; a null or empty list changes nothing.
	 */
	public void add(ArrayList<Msg> mlist) {
		if (mlist == null || mlist.size() == 0)
			return;
		list.addAll(mlist);
	}

	public void addItem(Msg msg) {
		if (msg != null) {
			list.add(msg);
		}
	}

	public void clearList() {
		list.clear();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Msg getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// New rows inflate msg_item and cache their child views in a Holder; recycled rows reuse
		// it through the tag.
		if (convertView == null) {
			holder = new Holder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.msg_item, null);
			holder.avatar = (CircleImage) convertView
					.findViewById(R.id.msg_avatar);
			holder.title = (TextView) convertView.findViewById(R.id.msg_name);
			holder.text = (TextView) convertView.findViewById(R.id.msg_text);
			holder.sign = (ImageView) convertView.findViewById(R.id.msg_sign);
			holder.time = (TextView) convertView.findViewById(R.id.msg_time);
			holder.time_icon = (ImageView) convertView
					.findViewById(R.id.msg_time_icon);
			holder.arrow_icon = (ImageView) convertView
					.findViewById(R.id.msg_arrow);
			convertView.setTag(holder);
		}

		holder = (Holder) convertView.getTag();

		Msg msg = list.get(position);
		UserInfo info;
		double time;
		// If the current user sent it, show the receiver and the sender's read time, otherwise the
		// sender and the receiver's read time.
		if (msg.getFrom_user_id() == mUserId) {
			info = msg.getTo_user();
			time = msg.getFrom_user_read_time();
		} else {
			info = msg.getFrom_user();
			time = msg.getTo_user_read_time();
		}

		// Visibilities are set on every call because a recycled row may come from any earlier
		// message.
		holder.time.setVisibility(View.VISIBLE);
		holder.time_icon.setVisibility(View.VISIBLE);
		holder.arrow_icon.setVisibility(View.GONE);

		holder.title.setText(info.getNickname() + " "
				+ activity.getString(R.string.msg_reply_text));
		holder.text.setText(msg.getText());
		DTApplicationContext.getInstance().mImageFetcher.loadImage(info.getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL, holder.avatar);
		holder.time.setText(DTDateTimeUtil.dateUtil(msg.getSend_time()));
		// Read time 100 and send time 150 show the sign; a read time of 150 or later hides it.
		if (time < msg.getSend_time()) {
			holder.sign.setVisibility(View.VISIBLE);
		} else {
			holder.sign.setVisibility(View.GONE);
		}
		return convertView;
	}

	class Holder {
		CircleImage avatar;
		ImageView sign;
		TextView title;
		TextView text;
		TextView time;
		ImageView time_icon;
		ImageView arrow_icon;
	}

}
