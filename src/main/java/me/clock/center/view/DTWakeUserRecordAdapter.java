/*
 * Backs a list of received wake-up sound records, binding each record's sender, privacy flag, play
 * state, date and praise/reply counts to a recycled row view. One onClick handles both row buttons
 * and the buttons of a shared options dialog, told apart by view id. Play, praise, delete and
 * report run through DTAsyncTask callbacks, which change the record objects held in the list and
 * then call notifyDataSetChanged to redraw. The options dialog depends on mRecordInfo, which is
 * set only when a row's more button is clicked, so that click must come before the share, delete
 * or report buttons are used. Share replies from the SDK come back through onResp.
 */
package me.clock.center.view;

import android.annotation.SuppressLint;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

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

@SuppressLint("SimpleDateFormat") public class DTWakeUserRecordAdapter extends
		BaseAdapter implements View.OnClickListener, IWXAPIEventHandler {
	/**
	 * Backing rows in display order; add appends, and removeItem and clearList shrink it.
	 */
	private ArrayList<PushAlertUserInfo> list = new ArrayList<PushAlertUserInfo>();
	private Activity activity;
	private SimpleDateFormat mDateFormat;
	/**
	 * A single Date reused by getView for every row, so formatting allocates nothing per bind.
	 */
	private Date mDate;
	private DTRecordUtil mRecord;
	private UserInfo mUser;
	private UserInfo mOtherUser;
	private Dialog mMoreDialog;
	/**
	 * The record whose options dialog is open; the share buttons, DeleteCallBack and
	 * ReportCallBack all read it instead of taking a parameter.
	 */
	private PushAlertUserInfo mRecordInfo;
	private ProgressDialog mLoadDialog;
	private IWXAPI mWX;

	/**
	 * The current user is loaded from DTSqlite once, here, and later compared with a record's
	 * sender to choose between delete and report.
	 */
	public DTWakeUserRecordAdapter(Activity activity, UserInfo user) {
		this.activity = activity;
		mOtherUser = user;
		mUser = DTSqlite.getInstance().getUser();
		mDate = new Date();
		mDateFormat = new SimpleDateFormat(
				activity.getString(R.string.center_record_date));
		mRecord = new DTRecordUtil();
		initMoreDialog();
		initLoadDialog();
		initWX();
	}

	private void initWX() {
		mWX = WXAPIFactory.createWXAPI(activity, DTApplicationContext.WX_APP_ID,
				true);
		mWX.registerApp(DTApplicationContext.WX_APP_ID);
		// Hands the activity's launching intent to the SDK with this adapter as the handler, so a
		// response carried in that intent reaches onResp.
		mWX.handleIntent(activity.getIntent(), this);
	}

	/**
	 * The dialog is built once and reused; its three buttons route back to this adapter's onClick.
	 */
	private void initMoreDialog() {
		mMoreDialog = new Dialog(activity, R.style.dialog);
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
	 * Builds the title and thumbnail shared by both share targets; callers add the media object,
	 * the scene and, for the timeline, a description.
	 */
	private SendMessageToWX.Req initWeiXin() {

		WXMediaMessage msg = new WXMediaMessage();
		msg.title = activity.getString(R.string.invite_sound_title);
		msg.setThumbImage(BitmapFactory.decodeResource(activity.getResources(),
				R.drawable.dt_icon_weixin));


		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the request's transaction string.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		return req;

	}

	/**
	 * Stops the shared DTRecordUtil player used by play clicks.
	 */
	public void stopPlay() {
		mRecord.stop();
	}

	/**
	 * Null or empty input is ignored, and entries are appended without checking for duplicates;
	 * the caller must call notifyDataSetChanged afterwards.
	 */
	public void add(ArrayList<PushAlertUserInfo> mList) {
		if (mList == null || mList.size() == 0) {
			return;
		}
		list.addAll(mList);
	}

	/**
	 * Removes the first element equal to item, if there is one.
	 */
	public void removeItem(PushAlertUserInfo item) {
		list.remove(item);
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
		// The position doubles as the id, so ids are not stable once rows are removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Views are only looked up on first inflation; recycled rows reuse the Holder stored in
		// the view's tag.
		if (convertView == null) {
			Holder holder = new Holder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.center_wake_me_item, null);

			holder.avatar = (CircleImage) convertView
					.findViewById(R.id.record_avatar);
			holder.sex = (ImageView) convertView.findViewById(R.id.record_sex);
			holder.nickname = (TextView) convertView
					.findViewById(R.id.record_nickname);
			holder.play = (ImageView) convertView.findViewById(R.id.record_play);
			holder.date = (TextView) convertView.findViewById(R.id.record_date);
			holder.praiseLayout = (LinearLayout) convertView
					.findViewById(R.id.record_praise_layout);
			holder.praiseIcon = (ImageView) convertView
					.findViewById(R.id.record_praise_icon);
			holder.praiseCount = (TextView) convertView
					.findViewById(R.id.record_praise_count);
			holder.replyLayout = (LinearLayout) convertView
					.findViewById(R.id.record_reply_layout);
			holder.replyCount = (TextView) convertView
					.findViewById(R.id.record_reply_count);
			holder.more = (LinearLayout) convertView
					.findViewById(R.id.record_more_layout);
			holder.private_img = (ImageView) convertView
					.findViewById(R.id.record_private_img);
			convertView.setTag(holder);
		}
		Holder holder = (Holder) convertView.getTag();

		PushAlertUserInfo info = list.get(position);
		UserInfo user = info.getFrom_user();

		DTApplicationContext.getInstance().mImageFetcher.loadImage(
				user.getAvatar(), holder.avatar);

		if ("MALE".equals(user.getSex())) {
			holder.sex.setImageResource(R.drawable.icon_male);
		} else {
			holder.sex.setImageResource(R.drawable.icon_female);
		}

		if (info.getIs_privated()==1) { //1：私有;0：分享
			holder.private_img.setVisibility(View.VISIBLE);
		} else {
			holder.private_img.setVisibility(View.GONE);
		}

		holder.nickname.setText(user.getNickname());

		if (info.isPlay()) {
			holder.play.setImageResource(R.drawable.btn_info_page_pause_btn);
		} else {
			holder.play.setImageResource(R.drawable.btn_info_page_play_btn);
		}

		// receive_time is in seconds, so it is scaled to milliseconds; for example 12.5 becomes
		// 12500 ms.
		mDate.setTime((long) (info.getReceive_time() * 1000.0));
		holder.date.setText(mDateFormat.format(mDate));

		if (info.isIs_praised()) {
			holder.praiseIcon.setImageResource(R.drawable.icon_thumb_press);
		} else {
			holder.praiseIcon.setImageResource(R.drawable.icon_thumb);
		}

		holder.praiseCount.setText(info.getPraise_count() + "");
		holder.replyCount.setText(info.getReply_count() + "");

		// Tags are reset on every bind so that a recycled row's buttons point at the record now
		// shown, not the one shown before.
		holder.play.setTag(info);
		holder.praiseLayout.setTag(info);
		holder.more.setTag(info);

		holder.play.setOnClickListener(this);
		holder.praiseLayout.setOnClickListener(this);
		holder.more.setOnClickListener(this);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Playback state is driven by VoiceCallBack, which toggles isPlay on the record and
		// redraws the pause/play icon.
		case R.id.record_play:
			PushAlertUserInfo info = (PushAlertUserInfo) v.getTag();
			mRecord.play(info.getSound_address_mp3(), new VoiceCallBack(info));
			break;
		case R.id.record_praise_layout:
			PushAlertUserInfo record = (PushAlertUserInfo) v.getTag();
			// From Honeycomb on, the task runs on the shared application executor; older versions
			// use plain execute.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new DTAsyncTask(new PraiseCallBack(record))
						.executeOnExecutor(DTApplicationContext.EXECUTOR);
			} else {
				new DTAsyncTask(new PraiseCallBack(record)).execute();
			}
			break;
		case R.id.record_more_layout:
			mRecordInfo = (PushAlertUserInfo) v.getTag();
			TextView text = (TextView) mMoreDialog.findViewById(R.id.more_do);
			// The sender of the record sees the third button as delete, and anyone else sees
			// report; the more_do case repeats this check.
			if (mRecordInfo.getFrom_user_id() == mUser.getId()) {
				text.setText(R.string.dialog_delete);
			} else {
				text.setText(R.string.dialog_report);
			}
			mMoreDialog.show();

			break;
		// more_wx sends to the session scene without a description; more_session below sends to
		// the timeline with one.
		case R.id.more_wx:
			mMoreDialog.cancel();
			SendMessageToWX.Req req = initWeiXin();
			WXMusicObject musicObj = new WXMusicObject();
			// The stream URL is the record's mp3 address with the WEIXIN_SOUND suffix appended,
			// and the page URL is SHARE_SOUND formatted with the record id.
			musicObj.musicDataUrl = mRecordInfo.getSound_address_mp3()
					+ DTHttpUrl.WEIXIN_SOUND;
			musicObj.musicUrl = String.format(DTHttpUrl.SHARE_SOUND,
					mRecordInfo.getId());
			req.message.mediaObject = musicObj;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			mWX.sendReq(req);

			break;
		case R.id.more_session:
			mMoreDialog.cancel();
			SendMessageToWX.Req timelineReq = initWeiXin();
			timelineReq.message.description = activity
					.getString(R.string.invite_sound_text);
			WXMusicObject timelineMusic = new WXMusicObject();
			timelineMusic.musicDataUrl = mRecordInfo.getSound_address_mp3()
					+ DTHttpUrl.WEIXIN_SOUND;
			timelineMusic.musicUrl = String.format(DTHttpUrl.SHARE_SOUND,
					mRecordInfo.getId());
			timelineReq.message.mediaObject = timelineMusic;
			timelineReq.scene = SendMessageToWX.Req.WXSceneTimeline;
			mWX.sendReq(timelineReq);
			break;
		case R.id.more_do:
			mMoreDialog.cancel();
			if (mRecordInfo.getFrom_user_id() == mUser.getId()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(activity
						.getString(R.string.dialog_delete_sound));
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								mLoadDialog.setMessage(activity
										.getString(R.string.load_delete));
								if (!mLoadDialog.isShowing()) {
									mLoadDialog.show();
								}
								// The progress dialog is shown before the task starts and is
								// cancelled by DeleteCallBack on either success or failure.
								new DTAsyncTask(new DeleteCallBack()).execute();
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
				// Reporting needs no confirmation and shows no progress dialog.
				new DTAsyncTask(new ReportCallBack()).execute();
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Caches the child views of one row so that getView avoids repeated findViewById calls.
	 */
	class Holder {
		CircleImage avatar;
		ImageView sex;
		TextView nickname;
		ImageView play;
		TextView date;
		LinearLayout praiseLayout;
		ImageView praiseIcon;
		TextView praiseCount;
		LinearLayout replyLayout;
		TextView replyCount;
		LinearLayout more;
		ImageView private_img;
	}

	/**
	 * Marks the record as playing when DTRecordUtil starts and clears the mark on finish,
	 * redrawing each time so that the row's icon follows playback.
	 */
	class VoiceCallBack implements DTCallBack {
		private PushAlertUserInfo record;

		public VoiceCallBack(PushAlertUserInfo info) {
			record = info;
		}

		@Override
		public Object onCallBackStart(Object... params) {
			record.setPlay(true);
			DTWakeUserRecordAdapter.this.notifyDataSetChanged();
			return null;
		}

		@Override
		public void onCallBackFinish(Object result) {
			record.setPlay(false);
			DTWakeUserRecordAdapter.this.notifyDataSetChanged();
		}
	}

	/**
	 * Sends a delete request when the record is already praised and a post request otherwise, then
	 * mirrors the result locally.
	 */
	class PraiseCallBack implements DTCallBack {
		// The flag this request was decided on. When a quicker request has flipped it already,
		// the row is left as it is.
		private boolean praised;

		private PushAlertUserInfo record;

		public PraiseCallBack(PushAlertUserInfo info) {
			record = info;
		}

		@Override
		public Object onCallBackStart(Object... params) {
			Object data = null;
			try {
				// The flag is captured before the request, and onCallBackFinish compares it with
				// the current value.
				praised = record.isIs_praised();
				if (praised) {
					data = DTHttpClient.getinfo("delete",
							String.format(DTHttpUrl.CANCLE_SOUND_PRAISE,
									record.getId() + ""));
				} else {
					data = DTHttpClient.postinfo(
							"post",
							DTHttpUrl.SOUND_PRAISE,
							new String[] { "sound_id" },
							new String[] { record.getId() + "" });
				}

			} catch (final DTException e) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return data;
		}

		@Override
		public void onCallBackFinish(Object result) {
			// A non-null result flips the flag and moves the count by one; for example not praised
			// with 4 becomes praised with 5.
			if (result != null && record.isIs_praised() == praised) {
				if (record.isIs_praised()) {
					record.setIs_praised(false);
					record.setPraise_count(record.getPraise_count() - 1);
				} else {
					record.setIs_praised(true);
					record.setPraise_count(record.getPraise_count() + 1);
				}

				DTWakeUserRecordAdapter.this.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Deletes mRecordInfo on the server and, if a result comes back, removes it from the list.
	 */
	class DeleteCallBack implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... params) {
			Object data = null;
			try {
				data = DTHttpClient.getinfo("delete",
						String.format(DTHttpUrl.SOUND_DELETE,
								mRecordInfo.getId()));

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

			return data;
		}

		@Override
		public void onCallBackFinish(Object result) {
			// The dialog is cancelled here as well as in the error path, and the isShowing checks
			// keep a double cancel harmless.
			if (mLoadDialog.isShowing()) {
				mLoadDialog.cancel();
			}
			if (result != null) {
				removeItem(mRecordInfo);
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * Reports mRecordInfo with its sender id, record id and the fixed category "sound"; a non-null
	 * result shows a success toast.
	 */
	class ReportCallBack implements DTCallBack {
		@Override
		public Object onCallBackStart(Object... params) {
			Object data = null;
			try {
				data = DTHttpClient
						.postinfo(
								"post",
								DTHttpUrl.REPORT,
								new String[] { "from_user_id",
										"item_id", "category" },
								new String[] {
										mRecordInfo.getFrom_user_id() + "",
										mRecordInfo.getId() + "", "sound" });
			} catch (final DTException e) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return data;
		}

		@Override
		public void onCallBackFinish(Object result) {
			if (result != null) {
				DTPublicToast.makeText(R.string.report_success);
			}
		}
	}

	@Override
	public void onReq(BaseReq req) {

	}

	/**
	 * Shows a toast for success, user cancel and auth denied; any other code is ignored.
	 */
	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			DTPublicToast.makeText("发送成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:

			DTPublicToast.makeText("发送取消");
			break;

		case BaseResp.ErrCode.ERR_AUTH_DENIED:

			DTPublicToast.makeText("发送被拒绝");
			break;

		default:
			break;
		}
	}

}
