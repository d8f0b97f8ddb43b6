/*
 * Backs a list of Msg rows whose first positions are fixed: spacer rows at 0 and 2, icon-and-label
 * rows at 1, 3 and 4, and friend rows from 5 on. getItemViewType picks the layout for each
 * position, and getView inflates and binds it, storing each friend row's UserInfo on its follow
 * button. Tapping that button runs Follow at once, or runs FollowNo after a confirm dialog. On a
 * non-null server reply, either one flips that user's followed flag and calls notifyDataSetChanged
 * so the bound buttons redraw.
 */
package me.clock.friend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.Msg;
import me.clock.core.model.UserInfo;
import me.clock.util.DTPublicToast;
import me.zenroria.R;

public class DTFriendAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Public and shared with callers. Row types come from position alone, so entries 0 to 4 are
	 * drawn as header rows whatever Msg they hold.
	 */
	public ArrayList<Msg> list = new ArrayList<Msg>();

	/**
	 * The values run from 0 to 2 because getViewTypeCount returns 3, and ListView requires every
	 * view type to be lower than that count.
	 */
	private final static int TYPE_CATE = 0;
	private final static int TYPE_ITEM_CUS = 1;
	private final static int TYPE_ITEM = 2;

	private Activity activity;
	private int userId;

	public DTFriendAdapter(Activity activity, int userId) {
		this.activity = activity;
		this.userId = userId;
	}

	/**
	 * The type depends only on position. For example, position 2 gives TYPE_CATE, position 4 gives
	 * TYPE_ITEM_CUS and position 7 gives TYPE_ITEM.
	 */
	@Override
	public int getItemViewType(int position) {
		int type;
		switch (position) {
		case 0:
			type = TYPE_CATE;
			break;
		case 1:
			type = TYPE_ITEM_CUS;
			break;
		case 2:
			type = TYPE_CATE;
			break;
		case 3:
			type = TYPE_ITEM_CUS;
			break;
		case 4:
			type = TYPE_ITEM_CUS;
			break;
		default:
			type = TYPE_ITEM;
			break;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	/*
	 * 添加消息,加到底部
	 */
	public void addItem(Msg msg) {
		list.add(msg);
	}

	/*
	 * 添加消息列表，加到具体位置
	 */
	public void add(ArrayList<Msg> list, int index) {
		// Null or empty input is ignored. Otherwise index must lie between 0 and the current size,
		// or ArrayList.addAll throws IndexOutOfBoundsException.
		if (list == null || list.size() == 0)
			return;
		this.list.addAll(index, list);
	}

	/*
	 * 添加消息列表
	 */
	public void add(ArrayList<Msg> list) {
		if (list == null || list.size() == 0)
			return;
		this.list.addAll(list);
	}

	/*
	 * 清除消息列表
	 */
	public void clearList() {
		if (list != null)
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
		// Ids are just positions, so a row's id changes when items are inserted before it.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int type = getItemViewType(position);
		// A view is inflated only when none is passed in. ListView recycles views by type, so a
		// reused view's tag already holds the matching Holder.
		if (view == null) {
			Holder holder = new Holder();
			switch (type) {
			case TYPE_CATE:
				// Spacer rows get no tag and are never bound below.
				view = LayoutInflater.from(activity).inflate(R.layout.dt_list_space, null);
				break;
			case TYPE_ITEM_CUS:
				view = LayoutInflater.from(activity).inflate(R.layout.friend_item_custom, null);
				holder.cate = ((TextView) view.findViewById(R.id.text));
				holder.avatar = ((ImageView) view.findViewById(R.id.image));
				view.setTag(holder);
				break;
			case TYPE_ITEM:
				view = LayoutInflater.from(activity).inflate(R.layout.friend_item, null);
				holder.cate = ((TextView) view.findViewById(R.id.friend_cate));
				holder.avatar = ((ImageView) view.findViewById(R.id.friend_avatar));
				holder.nickname = ((TextView) view.findViewById(R.id.friend_nickname));
				holder.school = ((TextView) view.findViewById(R.id.friend_school));
				holder.button = ((ImageView) view.findViewById(R.id.friend_btn));
				holder.sign = ((ImageView) view.findViewById(R.id.friend_sign));
				view.setTag(holder);
				break;
			}
		}
		switch (type) {
		case TYPE_CATE:
			break;
		case TYPE_ITEM_CUS:
			Holder holder = (Holder) view.getTag();
			Msg msg = list.get(position);
			holder.avatar.setImageResource(msg.getIcon_id());
			holder.cate.setText(msg.getMsg_name());
			break;
		case TYPE_ITEM:
			holder = (Holder) view.getTag();
			msg = list.get(position);
			UserInfo u = msg.getTo_user();
			// Only position 5, the first friend row, shows the heading. Every later friend row
			// hides it.
			if (position == 5) {
				holder.cate.setVisibility(View.VISIBLE);
			} else {
				holder.cate.setVisibility(View.GONE);
			}
			// Type 1 selects the friend_phone heading here and, further down, the phone_text line
			// with the user's phone name. Any other type selects friend_recommend and the city.
			if (msg.getType() == 1) {
				holder.cate.setText(R.string.friend_phone);
			} else {
				holder.cate.setText(R.string.friend_recommend);
			}
			DTApplicationContext.getInstance().mImageFetcher
					.loadImage(u.getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL, holder.avatar);
			holder.nickname.setText(u.getNickname());
			// The row whose id equals userId has no follow button. Other rows pick the followed or
			// follow image from the cached isIs_followed flag.
			if (u.getId() == userId) {
				holder.button.setVisibility(View.GONE);
			} else {
				holder.button.setVisibility(View.VISIBLE);
				if (u.isIs_followed()) {
					holder.button.setImageResource(R.drawable.btn_focused_btn);
				} else {
					holder.button.setImageResource(R.drawable.btn_focus_btn);
				}
			}
			// The sign shows while read_time is earlier than create_time. For example, read 100
			// and created 150 shows it, while equal times hide it.
			if (msg.getRead_time() < msg.getCreate_time()) {
				holder.sign.setVisibility(View.VISIBLE);
			} else {
				holder.sign.setVisibility(View.GONE);
			}
			if (msg.getType() == 1) {
				holder.school.setText(activity.getString(R.string.phone_text, u.getPhone_name()));
			} else {
				holder.school.setText(u.getCity());
			}
			// The UserInfo travels on the button tag so onClick knows which user was tapped.
			// Follow and FollowNo later change that same object.
			holder.button.setTag(u);

			holder.button.setOnClickListener(this);

			break;
		}

		return view;
	}

	@Override
	public void onClick(View v) {
		final UserInfo user = (UserInfo) v.getTag();
		// A followed user must confirm in a dialog before unfollowing. A user not yet followed is
		// followed at once, with no dialog.
		if (user.isIs_followed()) {
			// 已关注
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.att_cancel));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// From Honeycomb on, the task runs on the shared EXECUTOR. Older versions use
					// execute().
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new DTAsyncTask(new FollowNo(user)).executeOnExecutor(DTApplicationContext.EXECUTOR);
					} else {
						new DTAsyncTask(new FollowNo(user)).execute();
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
		} else {
			// 没有关注
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new DTAsyncTask(new Follow(user)).executeOnExecutor(DTApplicationContext.EXECUTOR);
			} else {
				new DTAsyncTask(new Follow(user)).execute();
			}
		}
	}

	/**
	 * Posts to_user_id to the FOLLOW endpoint. A DTException is toasted through runOnUiThread and
	 * leaves the result null.
	 */
	class Follow implements DTCallBack {

		private UserInfo user;

		public Follow(UserInfo user) {
			this.user = user;
		}

		@Override
		public Object onCallBackStart(Object... obj) {
			String s = null;
			try {
				s = DTHttpClient.postinfo("post", DTHttpUrl.FOLLOW,
						new String[] { "to_user_id" },
						new Object[] { user.getId() });
			} catch (final DTException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return s;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			// A null result from a failed request leaves the flag untouched. On success the flag
			// flips and the list redraws, so the button image changes.
			if (obj != null) {
				user.setIs_followed(true);
				DTPublicToast.makeText(R.string.follow_success);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sends a delete request to FOLLOW_NO with the user id filled in by String.format. Failures
	 * are toasted and return null.
	 */
	class FollowNo implements DTCallBack {

		private UserInfo user;

		public FollowNo(UserInfo user) {
			this.user = user;
		}

		@Override
		public Object onCallBackStart(Object... obj) {
			String s = null;
			try {
				s = DTHttpClient.getinfo("delete", String.format(DTHttpUrl.FOLLOW_NO, user.getId()));
			} catch (final DTException e) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return s;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if (obj != null) {
				user.setIs_followed(false);
				DTPublicToast.makeText(R.string.follow_no_success);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Holds the child views found once, so rebinding skips findViewById. Spacer rows leave it
	 * unused, and custom rows fill only cate and avatar.
	 */
	class Holder {
		TextView cate;
		ImageView avatar;
		TextView nickname;
		TextView school;
		ImageView button;
		ImageView sign;
	}

}
