/*
 * Keeps a growing list of Msg rows and renders each one with the other party's avatar and nickname
 * title, the send time and an unread sign. The other party is chosen by comparing the message's
 * from-user id with the id given to the constructor, and that side's read time decides the sign.
 * Callers fill the list with add and addItem, empty it with clearList and must call
 * notifyDataSetChanged themselves.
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

public class DTFollowMsgAdapter extends BaseAdapter{

	private Activity activity;
	private ArrayList<Msg> list = new ArrayList<Msg>();
	private int mUserId;

	public DTFollowMsgAdapter(Activity activity,int mUserId) {
		this.activity = activity;
		this.mUserId = mUserId;
	}
	
	/**
	 * A null or empty page is ignored. Rows are never de-duplicated, so appending the same page
	 * twice shows it twice.
	 */
	public void add(ArrayList<Msg> mList) {
		if (mList == null || mList.size() == 0) {
			return;
		}
		list.addAll(mList);
	}
	
	public void addItem(Msg temp){
		if(temp!=null){
			list.add(temp);
		}
	}
	
	public void clearList(){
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
		if(convertView==null){
			Holder holder = new Holder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.msg_item, null);
			holder.avatar = (CircleImage) convertView.findViewById(R.id.msg_avatar);
			holder.title = (TextView) convertView.findViewById(R.id.msg_name);
			holder.text = (TextView) convertView.findViewById(R.id.msg_text);
			holder.sign = (ImageView) convertView.findViewById(R.id.msg_sign);
			holder.time = (TextView) convertView.findViewById(R.id.msg_time);
			holder.time_icon = (ImageView) convertView.findViewById(R.id.msg_time_icon);
			holder.arrow_icon = (ImageView) convertView.findViewById(R.id.msg_arrow);
			convertView.setTag(holder);
		}
		Holder holder = (Holder) convertView.getTag();
		Msg msg = list.get(position);
		UserInfo sendUser;
		double read_time;
		// Example with mUserId 7: if from_user_id is 7, the row shows to_user and uses
		// from_user_read_time. Any other sender shows from_user and uses to_user_read_time.
		if(msg.getFrom_user_id()==mUserId){
			sendUser = msg.getTo_user();
			read_time = msg.getFrom_user_read_time();
		}else{
			sendUser = msg.getFrom_user();
			read_time = msg.getTo_user_read_time();
		}
		// Every visibility and the body text are reset on each bind, because a reused row keeps
		// whatever state the earlier position gave it.
		holder.time.setVisibility(View.VISIBLE);
		holder.time_icon.setVisibility(View.VISIBLE);
		holder.arrow_icon.setVisibility(View.GONE);
		holder.title.setText(activity.getString(R.string.att_text, sendUser.getNickname()));
		holder.text.setText("");
		// The image URL is the avatar path with the normal-size suffix appended.
		DTApplicationContext.getInstance().mImageFetcher.loadImage(sendUser.getAvatar()+DTHttpUrl.AVATAR_FORMAT_NORMAL,holder.avatar);
		holder.time.setText(DTDateTimeUtil.dateUtil(msg.getSend_time()));
		// The sign shows only when the read time is strictly earlier than the send time. For
		// example, read 0 and send 1500 shows it, while equal values hide it.
		if(read_time<msg.getSend_time()){
			holder.sign.setVisibility(View.VISIBLE);
		}else{
			holder.sign.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	class Holder{
		CircleImage avatar;
		TextView title;
		TextView text;
		ImageView sign;
		TextView time;
		ImageView time_icon;
		ImageView arrow_icon;
	}

}
