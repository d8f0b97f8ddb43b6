package me.clock.msg;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.clock.core.model.Msg;
import me.clock.core.model.UserInfo;
import me.clock.util.view.CircleImage;
import me.zenroria.R;

/**
 * The message list: two fixed entries (replies, follows) followed by messages of any type. A
 * message row is drawn like a reply notification; only its title depends on the type. The fixed
 * entries have no users: they show Msg.getIcon_id() and Msg.getText(), and the unread sign while
 * send_time > 0 (DTMsgActivity stores 5 for unread, 0 for read).
 */
public class DTMsgAdapter extends DTReplyMsgAdapter {

	private static final int TYPE_MSG = 0;
	private static final int TYPE_FIXED = 1;

	private Activity activity;
	private int mUserId;

	public DTMsgAdapter(Activity activity, int userId) {
		super(activity, userId);
		this.activity = activity;
		this.mUserId = userId;
	}

	@Override
	public int getItemViewType(int position) {
		Msg msg = getItem(position);
		if (msg.getFrom_user() == null && msg.getTo_user() == null) {
			return TYPE_FIXED;
		}
		return TYPE_MSG;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Msg msg = getItem(position);
		if (getItemViewType(position) == TYPE_FIXED) {
			if (convertView == null) {
				Holder holder = new Holder();
				convertView = LayoutInflater.from(activity).inflate(R.layout.msg_custom_item, null);
				holder.avatar = (CircleImage) convertView.findViewById(R.id.msg_avatar);
				holder.title = (TextView) convertView.findViewById(R.id.msg_name);
				holder.sign = (ImageView) convertView.findViewById(R.id.msg_sign);
				holder.arrow_icon = (ImageView) convertView.findViewById(R.id.msg_arrow);
				convertView.setTag(holder);
			}
			Holder holder = (Holder) convertView.getTag();
			holder.avatar.setImageResource(msg.getIcon_id());
			holder.title.setText(msg.getText());
			holder.arrow_icon.setVisibility(View.VISIBLE);
			holder.sign.setVisibility(msg.getSend_time() > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
		// Avatar, text, time and unread sign as in the reply list; the title by type.
		convertView = super.getView(position, convertView, parent);
		if (msg.getType() != 5) {
			Holder holder = (Holder) convertView.getTag();
			UserInfo info = msg.getFrom_user_id() == mUserId ? msg.getTo_user() : msg.getFrom_user();
			if (msg.getType() == 2) {
				holder.title.setText(activity.getString(R.string.att_text, info.getNickname()));
			} else {
				holder.title.setText(info.getNickname());
			}
		}
		return convertView;
	}
}
