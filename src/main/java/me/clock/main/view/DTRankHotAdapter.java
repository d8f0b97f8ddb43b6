/*
 * Backs a ranked list of shared voice recordings. It keeps an in-memory list of records and binds
 * each one to a reused row view. Taps on a row's play, praise and more controls come back through
 * onClick, which finds the record from the view's tag. Playback, praise, deletion and reporting
 * each run through a DTCallBack: the start step does the work, and the finish step updates the
 * record and redraws the list. The more dialog stores the tapped record in mRecordInfo, which its
 * share, delete and report buttons then read, so a row's more button must be tapped before any of
 * them. Shares go through the WeChat SDK, whose replies reach onResp.
 */
package me.clock.main.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;

import java.util.ArrayList;

import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.PushAlertUserInfo;
import me.clock.core.model.UserInfo;
import me.clock.db.DTSqlite;
import me.clock.util.DTPublicToast;
import me.clock.util.DTRecordUtil;
import me.clock.util.view.CircleImage;
import me.zenroria.R;

public class DTRankHotAdapter extends BaseAdapter implements View.OnClickListener, IWXAPIEventHandler {

	/**
	 * WeChat API handle, registered with the app id once in initWX and reused for every share
	 * request.
	 */
	private IWXAPI mWX;

	/**
	 * Progress shown only while a deletion request runs; touches outside it do not dismiss it.
	 */
	private ProgressDialog mLoadDialog;
	private Dialog mMoreDialog;
	private DTRecordUtil mRecord;
	private Activity activity;
	private ArrayList<PushAlertUserInfo> list = new ArrayList<PushAlertUserInfo>();
	/**
	 * Record whose more dialog was last opened. It is set in onClick before the dialog shows, and
	 * both share buttons, DeleteCallBack and ReportCallBack read it.
	 */
	private PushAlertUserInfo mRecordInfo;
	/**
	 * Current user, read from the local database once at construction; compared with a record's
	 * sender to choose between delete and report.
	 */
	private UserInfo mUser;
	/**
	 * True hides the rank column on every row. It starts true, so ranks appear only after
	 * setOrderGone(false).
	 */
	private boolean isOrderGone;

	public DTRankHotAdapter(Activity activity) {
		this.activity = activity;
		mUser = DTSqlite.getInstance().getUser();
		mRecord = new DTRecordUtil();
		isOrderGone = true;
		initMoreDialog();
		initLoadDialog();
		initWX();
	}

	/**
	 * Only changes the flag; rows already drawn keep their rank visibility until the list is
	 * redrawn, for example by notifyDataSetChanged.
	 */
	public void setOrderGone(boolean isOrderGone) {
		this.isOrderGone = isOrderGone;
	}

	private void initWX() {
		mWX = WXAPIFactory.createWXAPI(activity, DTApplicationContext.WX_APP_ID, true);
		mWX.registerApp(DTApplicationContext.WX_APP_ID);
		// Passes the activity's launch intent to the SDK with this adapter as the handler, so any
		// result it carries arrives in onReq or onResp.
		mWX.handleIntent(activity.getIntent(), this);
	}

	private void initMoreDialog() {
		mMoreDialog = new Dialog(activity, R.style.dialog);
		// Tapping outside closes the dialog without any action, and mRecordInfo keeps the last
		// tapped record.
		mMoreDialog.setCanceledOnTouchOutside(true);
		mMoreDialog.setContentView(R.layout.more_option);
		mMoreDialog.findViewById(R.id.more_wx).setOnClickListener(this);
		mMoreDialog.findViewById(R.id.more_session).setOnClickListener(this);
		mMoreDialog.findViewById(R.id.more_do).setOnClickListener(this);
	}

	private void initLoadDialog() {
		mLoadDialog = new ProgressDialog(activity);
		mLoadDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Builds the common part of a share request: the title and thumbnail come from resources, and
	 * the transaction id is the current time in milliseconds, so each request gets its own tag.
	 * Callers add the media object, the scene and, on one path, a description.
	 */
	private SendMessageToWX.Req initWeiXin() {
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = activity.getString(R.string.invite_sound_title);
		msg.setThumbImage(BitmapFactory.decodeResource(activity.getResources(), R.drawable.dt_icon_weixin));
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		return req;
	}

	public void stopPlay() {
		mRecord.stop();
	}

	/**
	 * Appends to the existing rows rather than replacing them; a null or empty page is ignored.
	 * The caller must call notifyDataSetChanged to show the new rows.
	 */
	public void add(ArrayList<PushAlertUserInfo> list) {
		if (list == null || list.size() == 0) {
			return;
		}
		this.list.addAll(list);
	}

	/**
	 * Removes the first element equal to info by equals; nothing happens if it is absent.
	 */
	public void removeItem(PushAlertUserInfo info) {
		list.remove(info);
	}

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
	public PushAlertUserInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when a row is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates the row and caches its child views in a Holder only for a new row. A recycled
		// row reuses the holder from its tag, so every field below must be set on each call to
		// overwrite values left from the previous record.
		if (convertView == null) {
			Holder holder = new Holder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.rank_hot_item, null);
			holder.avatar = (CircleImage) convertView.findViewById(R.id.record_avatar);
			holder.sex = (ImageView) convertView.findViewById(R.id.record_sex);
			holder.nickname = (TextView) convertView.findViewById(R.id.record_nickname);
			holder.play = (ImageView) convertView.findViewById(R.id.record_play);
			holder.praiseLayout = (LinearLayout) convertView.findViewById(R.id.record_praise_layout);
			holder.praiseIcon = (ImageView) convertView.findViewById(R.id.record_praise_icon);
			holder.praiseCount = (TextView) convertView.findViewById(R.id.record_praise_count);
			holder.replyLayout = (LinearLayout) convertView.findViewById(R.id.record_reply_layout);
			holder.replyCount = (TextView) convertView.findViewById(R.id.record_reply_count);
			holder.more = (LinearLayout) convertView.findViewById(R.id.record_more_layout);
			holder.order = (TextView) convertView.findViewById(R.id.rank_order);
			convertView.setTag(holder);
		}
		Holder holder = (Holder) convertView.getTag();
		PushAlertUserInfo record = list.get(position);
		UserInfo user = record.getFrom_user();
		DTApplicationContext.getInstance().mImageFetcher.loadImage(user.getAvatar(), holder.avatar);
		// Any sex other than the exact string MALE, including null, gets the female icon.
		if ("MALE".equals(user.getSex())) {
			holder.sex.setImageResource(R.drawable.icon_male);
		} else {
			holder.sex.setImageResource(R.drawable.icon_female);
		}
		holder.nickname.setText(user.getNickname());
		if (record.isPlay()) {
			holder.play.setImageResource(R.drawable.btn_info_page_pause_btn);
		} else {
			holder.play.setImageResource(R.drawable.btn_info_page_play_btn);
		}
		if (record.isIs_praised()) {
			holder.praiseIcon.setImageResource(R.drawable.icon_thumb_press);
		} else {
			holder.praiseIcon.setImageResource(R.drawable.icon_thumb);
		}
		holder.praiseCount.setText(String.valueOf(record.getPraise_count()));
		holder.replyCount.setText(String.valueOf(record.getReply_count()));
		if (isOrderGone) {
			holder.order.setVisibility(View.GONE);
		} else {
			// Ranks show for the first 50 positions only and are padded to two digits: position 0
			// gives 01, position 9 gives 10, and position 50 and later hide the column.
			if (position < 50) {
				holder.order.setVisibility(View.VISIBLE);
				int order = position + 1;
				if (order < 10) {
					holder.order.setText("0" + order);
				} else {
					holder.order.setText("" + order);
				}
			} else {
				holder.order.setVisibility(View.GONE);
			}
		}
		// The record travels with each clickable view as its tag, which is how onClick knows the
		// row. Tags and listeners are set again on every bind because the view may be recycled.
		holder.play.setTag(record);
		holder.praiseLayout.setTag(record);
		holder.more.setTag(record);
		holder.play.setOnClickListener(this);
		holder.praiseLayout.setOnClickListener(this);
		holder.more.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_play:
			PushAlertUserInfo info = (PushAlertUserInfo) v.getTag();
			// VoiceCallBack sets the record's play flag on start and clears it on finish, so the
			// row swaps between the pause and play icons.
			mRecord.play(info.getSound_address_mp3(), new VoiceCallBack(info));
			break;
		case R.id.record_praise_layout:
			PushAlertUserInfo praiseInfo = (PushAlertUserInfo) v.getTag();
			// executeOnExecutor with the shared executor is used only from Honeycomb on; older
			// versions fall back to execute().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new DTAsyncTask(new PraiseCallBack(praiseInfo)).executeOnExecutor(DTApplicationContext.EXECUTOR);
			} else {
				new DTAsyncTask(new PraiseCallBack(praiseInfo)).execute();
			}
			break;
		case R.id.record_more_layout:
			mRecordInfo = (PushAlertUserInfo) v.getTag();
			TextView text = (TextView) mMoreDialog.findViewById(R.id.more_do);
			// Own records offer deletion and others offer reporting; the same comparison is
			// repeated when more_do is tapped.
			if (mRecordInfo.getFrom_user_id() == mUser.getId()) {
				text.setText(R.string.dialog_delete);
			} else {
				text.setText(R.string.dialog_report);
			}
			mMoreDialog.show();
			break;
		case R.id.more_wx:
			mMoreDialog.cancel();
			// Both share paths build the same music object. The session path also adds a
			// description and goes to the timeline instead of a chat.
			SendMessageToWX.Req req = initWeiXin();
			WXMusicObject musicObj = new WXMusicObject();
			// The playable data URL is the record's mp3 address with WEIXIN_SOUND appended, and
			// the page URL formats the record id into SHARE_SOUND.
			musicObj.musicDataUrl = mRecordInfo.getSound_address_mp3() + DTHttpUrl.WEIXIN_SOUND;
			musicObj.musicUrl = String.format(DTHttpUrl.SHARE_SOUND, mRecordInfo.getId());
			req.message.mediaObject = musicObj;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			mWX.sendReq(req);
			break;
		case R.id.more_session:
			mMoreDialog.cancel();
			SendMessageToWX.Req timelineReq = initWeiXin();
			timelineReq.message.description = activity.getString(R.string.invite_sound_text);
			WXMusicObject timelineMusic = new WXMusicObject();
			timelineMusic.musicDataUrl = mRecordInfo.getSound_address_mp3() + DTHttpUrl.WEIXIN_SOUND;
			timelineMusic.musicUrl = String.format(DTHttpUrl.SHARE_SOUND, mRecordInfo.getId());
			timelineReq.message.mediaObject = timelineMusic;
			timelineReq.scene = SendMessageToWX.Req.WXSceneTimeline;
			mWX.sendReq(timelineReq);
			break;
		case R.id.more_do:
			mMoreDialog.cancel();
			// Deletion asks for confirmation and shows the progress dialog; a report is sent at
			// once, with no confirmation and no progress dialog.
			if (mRecordInfo.getFrom_user_id() == mUser.getId()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(activity.getString(R.string.dialog_delete_sound));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mLoadDialog.setMessage(activity.getString(R.string.load_delete));
						if (!mLoadDialog.isShowing()) {
							mLoadDialog.show();
						}
						new DTAsyncTask(new DeleteCallBack()).execute();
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
				new DTAsyncTask(new ReportCallBack()).execute();
			}
			break;
		}
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		// Only the denied, success and user-cancel codes show a toast; any other code is ignored.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			DTPublicToast.makeText("发送被拒绝");
			break;
		case BaseResp.ErrCode.ERR_OK:
			DTPublicToast.makeText("发送成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			DTPublicToast.makeText("发送取消");
			break;
		}
	}

	/**
	 * Deletes mRecordInfo's record on the server. A failure shows the error, closes the progress
	 * dialog on the UI thread and returns null, so the finish step leaves the row in place; a
	 * non-null reply removes the row and redraws.
	 */
	class DeleteCallBack implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			String s = null;
			try {
				s = DTHttpClient.getinfo("delete", String.format(DTHttpUrl.SOUND_DELETE, mRecordInfo.getId()));
			} catch (final DTException e) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mLoadDialog.isShowing()) {
							mLoadDialog.cancel();
						}
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return s;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if (mLoadDialog.isShowing()) {
				mLoadDialog.cancel();
			}
			if (obj != null) {
				removeItem(mRecordInfo);
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Holds the record passed in at click time rather than reading mRecordInfo, so each playback
	 * updates the row it started from.
	 */
	class VoiceCallBack implements DTCallBack {

		private PushAlertUserInfo record;

		public VoiceCallBack(PushAlertUserInfo info) {
			this.record = info;
		}

		@Override
		public Object onCallBackStart(Object... obj) {
			record.setPlay(true);
			notifyDataSetChanged();
			return null;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			record.setPlay(false);
			notifyDataSetChanged();
		}
	}

	/**
	 * Reports mRecordInfo's record with its sender id, its record id and the category sound. A
	 * failure returns null, so only the error toast appears and no success toast follows.
	 */
	class ReportCallBack implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			String s = null;
			try {
				s = DTHttpClient.postinfo("post", DTHttpUrl.REPORT, new String[] { "from_user_id", "item_id", "category" },
						new String[] { String.valueOf(mRecordInfo.getFrom_user_id()),
								String.valueOf(mRecordInfo.getId()), "sound" });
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
				DTPublicToast.makeText(R.string.report_success);
			}
		}

	}

	/**
	 * Toggles praise on the server: it sends a delete request when the record is already praised
	 * and posts a new praise otherwise.
	 */
	class PraiseCallBack implements DTCallBack {
		// The flag this request was decided on. When a quicker request has flipped it already,
		// the row is left as it is.
		private boolean praised;

		private PushAlertUserInfo record;

		public PraiseCallBack(PushAlertUserInfo info) {
			this.record = info;
		}

		@Override
		public Object onCallBackStart(Object... obj) {
			String s = null;
			try {
				praised = record.isIs_praised();
				if (praised) {
					s = DTHttpClient.getinfo("delete",
							String.format(DTHttpUrl.CANCLE_SOUND_PRAISE, String.valueOf(record.getId())));
				} else {
					s = DTHttpClient.postinfo("post", DTHttpUrl.SOUND_PRAISE, new String[] { "sound_id" },
							new String[] { String.valueOf(record.getId()) });
				}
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
			// Needs a non-null reply and an unchanged flag, then flips the local state to match.
			// An unpraised record with count 5 becomes praised with 6, and a praised one with 5
			// drops to 4. A null reply from an error leaves the row untouched.
			if (obj != null && record.isIs_praised() == praised) {
				if (record.isIs_praised()) {
					record.setIs_praised(false);
					record.setPraise_count(record.getPraise_count() - 1);
				} else {
					record.setIs_praised(true);
					record.setPraise_count(record.getPraise_count() + 1);
				}
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Child views cached per row view through its tag, so getView does not search the layout on
	 * every bind.
	 */
	class Holder {
		CircleImage avatar;
		ImageView sex;
		TextView nickname;
		ImageView play;
		LinearLayout praiseLayout;
		ImageView praiseIcon;
		TextView praiseCount;
		LinearLayout replyLayout;
		TextView replyCount;
		LinearLayout more;
		TextView order;
	}
}
