/*
 * Shows a list of Msg rows, each drawn from the message's to_user, with a follow button that
 * toggles the server-side follow state for that user. getView binds each row and puts the row's
 * UserInfo on the button's tag. onClick reads that tag back and starts either a Follow or a
 * FollowNo task, asking for confirmation first before an unfollow. When a request succeeds, the
 * task's finish callback flips is_followed on that same UserInfo object and calls
 * notifyDataSetChanged, so the next getView draws the matching button image.
 */
package me.clock.center.view;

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

public class DTWakeUserAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Callers fill this directly or through the add methods; the follow callbacks later change the
	 * UserInfo objects held inside these Msg entries.
	 */
	public ArrayList<Msg> list = new ArrayList<Msg>();
	private Activity activity;
	/**
	 * Id of the viewing user; a row whose to_user has this id gets no follow button.
	 */
	private int userId;

	public DTWakeUserAdapter(Activity context, int userId) {
		activity = context;
		this.userId = userId;
	}

	public void addItem(Msg item) {
		list.add(item);
	}

	// 在指定的位置插入
	public void add(ArrayList<Msg> mylist, int position) {
		// Null or empty input leaves the list unchanged; otherwise position must lie between 0 and
		// the current size, or ArrayList.addAll throws IndexOutOfBoundsException.
		if (null == mylist || mylist.size() == 0) {
		} else {
			this.list.addAll(position, mylist);
		}
	}

	public void add(ArrayList<Msg> mylist) {
		if (null == mylist || mylist.size() == 0) {
		} else {
			this.list.addAll(mylist);
		}
	}

	public void clearList() {
		if (null != list)
			list.clear();
	}

	public int getCount() {
		return list.size();
	}

	public Msg getItem(int position) {
		return list.get(position);
	}

	/**
	 * The id is just the row index, so a row's id changes when items are inserted ahead of it.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a freshly inflated row looks up its child views; the Holder stored as its tag lets
		// a recycled row skip findViewById.
		if (convertView == null) {
			Holder holder = new Holder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.friend_item, null);
			holder.cate = (TextView) convertView.findViewById(R.id.friend_cate);
			holder.avatar = (ImageView) convertView.findViewById(R.id.friend_avatar);
			holder.nickname = (TextView) convertView.findViewById(R.id.friend_nickname);
			holder.school = (TextView) convertView.findViewById(R.id.friend_school);
			holder.button = (ImageView) convertView.findViewById(R.id.friend_btn);
			holder.sign = (ImageView) convertView.findViewById(R.id.friend_sign);

			convertView.setTag(holder);
		}

		Holder holder = (Holder) convertView.getTag();

		final Msg msg = list.get(position);
		final UserInfo user = msg.getTo_user();
		// The category label and sign icon are hidden on every bind, so a recycled row never shows
		// them.
		holder.cate.setVisibility(View.GONE);
		DTApplicationContext
				.getInstance()
				.mImageFetcher
				.loadImage(user.getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL,
						holder.avatar);
		holder.nickname.setText(user.getNickname());// 昵称
		// 关注
		if (user.getId() == userId) {
			holder.button.setVisibility(View.GONE);
		} else {
			holder.button.setVisibility(View.VISIBLE);
			if (user.isIs_followed()) {
				holder.button.setImageResource(R.drawable.btn_focused_btn);
			} else {
				holder.button.setImageResource(R.drawable.btn_focus_btn);
			}
		}
		holder.sign.setVisibility(View.GONE);
		holder.school.setText(user.getCity());
		// One listener, the adapter itself, serves every row, so the tag is what tells onClick
		// which user was tapped.
		holder.button.setTag(user);
		holder.button.setOnClickListener(this);

		return convertView;
	}

	class Holder {
		TextView cate;
		ImageView avatar;
		TextView nickname;
		ImageView sign;
		TextView school;
		ImageView button;
	}

	@Override
	public void onClick(View v) {
		// A followed user must confirm in a dialog before the unfollow request runs; a user who is
		// not followed is followed at once, without a dialog.
		final UserInfo user = (UserInfo) v.getTag();
		if (user.isIs_followed()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.att_cancel));
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On Honeycomb and later the task runs on the application's EXECUTOR;
							// older versions fall back to plain execute().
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
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new DTAsyncTask(new Follow(user)).executeOnExecutor(DTApplicationContext.EXECUTOR);
			} else {
				new DTAsyncTask(new Follow(user)).execute();
			}
		}
	}

	/**
	 * Sends a delete request to FOLLOW_NO formatted with the user id; a DTException is shown as a
	 * toast posted to the UI thread and leaves the result null.
	 */
	class FollowNo implements DTCallBack {

		private UserInfo user;

		public FollowNo(UserInfo user) {
			this.user = user;
		}

		@Override
		public Object onCallBackStart(Object... params) {
			String result = null;
			try {
				result = DTHttpClient.getinfo("delete",
						String.format(DTHttpUrl.FOLLOW_NO, user.getId()));
			} catch (final DTException e) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return result;
		}

		@Override
		public void onCallBackFinish(Object result) {

			// A null result means the request failed, so the flag and the button stay as they
			// were; otherwise clearing is_followed and notifying redraws the row with the follow
			// image.
			if (null != result) {
				user.setIs_followed(false);
				DTPublicToast
						.makeText(R.string.follow_no_success);

				notifyDataSetChanged();
			}
		}

	}

	class Follow implements DTCallBack {

		private UserInfo user;

		public Follow(UserInfo user) {
			this.user = user;
		}

		@Override
		public Object onCallBackStart(Object... params) {
			String result = null;
			try {
				// to_user_id, set to the tapped user's id, is the only form field sent.
				result = DTHttpClient.postinfo("post", DTHttpUrl.FOLLOW,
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
			return result;
		}

		@Override
		public void onCallBackFinish(Object result) {
			// As in FollowNo, only a non-null result sets is_followed, which the next getView
			// turns into the followed image.
			if (null != result) {
				user.setIs_followed(true);
				DTPublicToast
						.makeText(R.string.follow_success);

				notifyDataSetChanged();
			}
		}

	}
}
