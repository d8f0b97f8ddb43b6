/*
 * Adapter for user search results: each UserInfo in list becomes one friend_item row with avatar,
 * nickname, city and a follow button. getView stores the row's UserInfo on that button, and
 * onClick reads it back to follow at once or to unfollow after a confirm dialog. Follow and
 * FollowNo send the request through DTAsyncTask. On a non-null reply, each flips the shared
 * UserInfo's followed flag and calls notifyDataSetChanged so the button image redraws.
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
import me.clock.core.model.UserInfo;
import me.clock.util.DTPublicToast;
import me.zenroria.R;

public class DTSearchAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * The fields are public, and list is the live backing list. Changes made from outside show
	 * only after notifyDataSetChanged.
	 */
	public Activity activity;
	public int userId;
	public ArrayList<UserInfo> list = new ArrayList<UserInfo>();

	public DTSearchAdapter(Activity activity, int userId) {
		this.activity = activity;
		this.userId = userId;
	}

	/**
	 * Appends after the existing rows. Null or empty input is skipped, so callers clear first to
	 * replace results.
	 */
	public void add(ArrayList<UserInfo> list) {
		if (list == null || list.size() == 0)
			return;
		this.list.addAll(list);
	}

	/*
	 * 清除用户列表
	 */
	public void clearList() {
		if (list != null) {
			list.clear();
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public UserInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they are not stable across clearList and add.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// One layout serves every row, so any recycled view already carries a Holder tag.
		if (view == null) {
			Holder holder = new Holder();
			// Only four child views are looked up. This adapter never touches the layout's heading
			// or sign views.
			view = LayoutInflater.from(activity).inflate(R.layout.friend_item,
					null);
			holder.avatar = ((ImageView) view.findViewById(R.id.friend_avatar));
			holder.nickname = ((TextView) view
					.findViewById(R.id.friend_nickname));
			holder.school = ((TextView) view.findViewById(R.id.friend_school));
			holder.button = ((ImageView) view.findViewById(R.id.friend_btn));
			view.setTag(holder);
		}
		Holder holder = (Holder) view.getTag();
		UserInfo u = list.get(position);

		// The avatar URL is the stored avatar plus AVATAR_FORMAT_NORMAL, loaded by the shared
		// image fetcher.
		DTApplicationContext.getInstance().mImageFetcher.loadImage(
				u.getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL, holder.avatar);
		holder.nickname.setText(u.getNickname());
		// The row whose id equals userId hides the button. Other rows pick the followed or follow
		// image from isIs_followed.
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
		holder.school.setText(u.getCity());

		// The tag is rewritten on every bind, so a recycled button always refers to the current
		// row's user.
		holder.button.setTag(u);
		holder.button.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		final UserInfo user = (UserInfo) v.getTag();
		// Unfollowing asks for confirmation first. Following starts immediately.
		if (user.isIs_followed()) {
			// 已关注
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.att_cancel));
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// Honeycomb and later run the task on the shared EXECUTOR. Older
							// versions use execute().
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								new DTAsyncTask(new FollowNo(user)).executeOnExecutor(DTApplicationContext.EXECUTOR);
							} else {
								new DTAsyncTask(new FollowNo(user)).execute();
							}
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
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

	class Holder {
		ImageView avatar;
		TextView nickname;
		TextView school;
		ImageView button;
	}

	/**
	 * Posts to_user_id to FOLLOW. A DTException is toasted through runOnUiThread and leaves the
	 * result null, so onCallBackFinish changes nothing.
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
			if (obj != null) {
				user.setIs_followed(true);
				DTPublicToast.makeText(R.string.follow_success);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Sends a delete request to FOLLOW_NO with the id filled in by String.format. Failures are
	 * toasted and return null.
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
				s = DTHttpClient.getinfo("delete",
						String.format(DTHttpUrl.FOLLOW_NO, user.getId()));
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
			// Only a non-null reply clears the flag. The redraw then swaps the button back to the
			// follow image.
			if (obj != null) {
				user.setIs_followed(false);
				DTPublicToast.makeText(R.string.follow_no_success);
				notifyDataSetChanged();
			}
		}
	}
}
