/*
 * Keeps an in-memory list of replies and renders each one as a list row with the sender's avatar,
 * nickname, text and send time. A row's views are looked up once, stored in a Holder tag and
 * reused when the row is recycled. A single reply is put at the top of the list, while a batch is
 * added at the end. A reply addressed to someone other than its sender gets a hint that carries
 * the addressee's nickname before its text.
 */
package me.clock.record.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import me.clock.core.DTApplicationContext;
import me.clock.core.model.RecordReply;
import me.clock.core.model.UserInfo;
import me.clock.util.DTDateTimeUtil;
import me.clock.util.DTLog;
import me.clock.util.view.CircleImage;
import me.zenroria.R;

@SuppressLint("SimpleDateFormat")
public class DTRecordReplyAdapter extends BaseAdapter implements View.OnClickListener {
	private ArrayList<RecordReply> list = new ArrayList<RecordReply>();
	private Activity activity;
	private int userId;

	/**
	 * baseAdter 构造
	 */
	public DTRecordReplyAdapter(Activity activity, int userId) {
		this.activity = activity;
		this.userId = userId;
	}

	public void addItem(RecordReply replyModel) {
		if (replyModel != null) {
			// Index 0 puts a single new reply above everything already loaded; a null reply is
			// ignored.
			list.add(0, replyModel);
		}
	}

	/**
	 * Appends a batch after the current items, in the batch's own order; a null or empty batch
	 * changes nothing.
	 */
	public void add(ArrayList<RecordReply> list) {
		if (list == null || list.size() == 0) {
			return;
		}
		this.list.addAll(list);
	}

	public void clearList() {
		if (list != null) {
			list.clear();
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public RecordReply getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so every id shifts by one after addItem inserts at the top.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder holder;

		// A fresh row is inflated and its four views are cached in a Holder set as the tag; a
		// recycled row reads that Holder back instead of calling findViewById again.
		if (view == null) {
			holder = new Holder();
			view = LayoutInflater.from(activity).inflate(R.layout.record_reply_item, null);
			holder.avatar = (CircleImage) view.findViewById(R.id.reply_avatar);
			holder.nickname = (TextView) view.findViewById(R.id.reply_nickname);
			holder.text = (TextView) view.findViewById(R.id.reply_text);
			holder.time = (TextView) view.findViewById(R.id.reply_time);
			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		RecordReply replyModel = list.get(position);
		UserInfo fromuser = replyModel.getFrom_user();
		// When there is no sender, the reply is logged and the row, which may be recycled, shows
		// only its text and time.
		if (fromuser == null) {
			Gson gson = new Gson();
			DTLog.error("from_user为空" + gson.toJson(replyModel));
			holder.avatar.setImageDrawable(null);
			holder.nickname.setText("");
			holder.text.setText(replyModel.getText());
			holder.time.setText(DTDateTimeUtil.dateUtil(replyModel.getSend_time()));
		} else {

			DTApplicationContext.getInstance().mImageFetcher.loadImage(fromuser.getAvatar(), holder.avatar);
			// 昵称
			holder.nickname.setText(fromuser.getNickname());
			// 回复信息
			if (replyModel.getTo_user_id() == 0 || replyModel.getTo_user_id() == replyModel.getFrom_user_id()) {
				holder.text.setText(replyModel.getText());
			} else {
				holder.text
						.setText(activity.getString(R.string.record_reply_hint_text, replyModel.getTo_user().getNickname()) + replyModel.getText());
			}
			// 回复时间
			holder.time.setText(DTDateTimeUtil.dateUtil(replyModel.getSend_time()));
		}
		return view;
	}

	/**
	 * Caches one row's views so that getView fills a recycled row without looking its views up
	 * again.
	 */
	class Holder {
		CircleImage avatar;
		TextView nickname;
		TextView text;
		TextView time;
	}

}
