/*
 * Shows one recorded sound with its reply thread, and lets the user play, praise, share to WeChat,
 * delete or report the sound, and post replies. interActivity hands the record over through a
 * static field; onCreate fills a header row from it and starts the first reply page, and
 * onSaveInstanceState stores the record so a recreated screen can restore it. Network calls run
 * through DTAsyncTask with inner DTCallBack classes whose finish step updates the record's
 * counters and the views. The to_user_id field, set by taps on the reply bar or on reply rows,
 * decides who the next reply is addressed to.
 */
package me.clock.record.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.SendMessageToWX.Req;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;

import me.clock.center.view.DTWakeUserListActivity;
import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.PushAlertUserInfo;
import me.clock.core.model.RecordReply;
import me.clock.core.model.RecordReplyList;
import me.clock.core.model.UserInfo;
import me.clock.util.DTPublicToast;
import me.clock.util.DTRecordUtil;
import me.clock.util.view.CircleImage;
import me.clock.util.view.DTListView;
import me.clock.util.view.DTListViewListener;
import me.zenroria.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DTPersonRecordReplyListActivity extends DTActivity implements
		OnClickListener, DTListViewListener, IWXAPIEventHandler, TextWatcher,
		OnItemClickListener {
	private IWXAPI mWX;
	private DTRecordUtil mRecordUtil;
	/**
	 * interActivity sets mNextRecord before the activity starts; each screen keeps its own record in
	 * mRecord from its creation on. onCreate reads it without a null check.
	 */
	private static PushAlertUserInfo mNextRecord;
	/**
	 * Copied from the static handoff when the instance is constructed, so a later interActivity
	 * call for another record does not change a screen that already exists.
	 */
	private PushAlertUserInfo mRecord = mNextRecord;
	private DTListView mList;
	private DTRecordReplyAdapter mAdapter;

	private ImageView mPlay;
	private TextView mDate;
	private LinearLayout mAvatarLargeLayout;
	private LinearLayout mAvatarLayout;
	private TextView mAvatarText;
	private LinearLayout mPraiseLayout;
	private ImageView mPraiseIcon;
	private TextView mPraiseCount;
	private LinearLayout mReplyLayout;
	private TextView mReplyCount;
	private LinearLayout mMore;
	private ImageView mPrivateImage;

	private EditText mText;
	private ImageView mSend;

	private Dialog mMoreDialog;
	private ProgressDialog mLoadDialog;

	/**
	 * The user the next reply is addressed to; when it equals mUser's id, SendCallBack posts a
	 * reply to the record itself and omits the to_user_id field.
	 */
	private int to_user_id;

	/**
	 * One instance is kept for the screen's lifetime so every load-more request shares its page
	 * counter.
	 */
	private ReplyList replyCallback;

	/**
	 * The record must be stored before startActivity, because the new instance reads the static
	 * field when it is constructed.
	 */
	public static void interActivity(Context context,
			PushAlertUserInfo record) {
		mNextRecord = record;
		Intent intent = new Intent(context,
				DTPersonRecordReplyListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("record", mRecord);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen the system recreates, also after its process was killed, takes its record from
		// the saved state.
		if (savedInstanceState != null) {
			mRecord = (PushAlertUserInfo) savedInstanceState.getSerializable("record");
		}
		setContentView(R.layout.dt_record_reply);
		// The record summary is inflated as a separate view and added as a list header further
		// down, so it scrolls with the replies.
		View view = LayoutInflater.from(this).inflate(
				R.layout.center_i_called_item, null);
		mPlay = (ImageView) view.findViewById(R.id.record_play);
		mDate = (TextView) view.findViewById(R.id.record_duration);
		mAvatarLargeLayout = (LinearLayout) view
				.findViewById(R.id.record_avatar_large_layout);
		mAvatarLayout = (LinearLayout) view
				.findViewById(R.id.record_avatar_layout);
		mAvatarText = (TextView) view.findViewById(R.id.record_avatar_text);
		mPraiseLayout = (LinearLayout) view
				.findViewById(R.id.record_praise_layout);
		mPraiseIcon = (ImageView) view.findViewById(R.id.record_praise_icon);
		mPraiseCount = (TextView) view.findViewById(R.id.record_praise_count);

		mReplyLayout = (LinearLayout) view
				.findViewById(R.id.record_reply_layout);
		mReplyCount = (TextView) view.findViewById(R.id.record_reply_count);
		mMore = (LinearLayout) view.findViewById(R.id.record_more_layout);
		mPrivateImage = (ImageView) view.findViewById(R.id.record_private_img);

		mPlay.setImageResource(R.drawable.btn_info_page_play_btn);
		Typeface fontFace = Typeface.createFromAsset(getResources()
				.getAssets(), "fonts/HelveticaNeue-Thin.ttf");
		mDate.setTypeface(fontFace);
		// The cast drops any fraction of the duration before "s" is appended, so a 4.7 second
		// sound shows as "4s".
		mDate.setText((int) mRecord.getSound_duration() + "s");

		if (mRecord.getTo_user_list() != null) {
			int avatarSize = getResources().getDimensionPixelSize(
					R.dimen.center_avatar_layout_size);
			LayoutParams params = new LayoutParams(avatarSize, avatarSize);
			params.setMargins(getResources().getDimensionPixelSize(
					R.dimen.center_avatar_layout_margin), 0, 0, 0);
			// One circular avatar is added per user in the list, each with the same size and left
			// margin, and images load through the shared fetcher.
			for (UserInfo user : mRecord.getTo_user_list()) {
				CircleImage image = new CircleImage(this);
				image.setLayoutParams(params);
				DTApplicationContext.getInstance().mImageFetcher.loadImage(user
						.getAvatar(), image);
				mAvatarLayout.addView(image);
			}
			// The count text appears only above three users; with 5 users it is formatted with
			// "5", and with 3 or fewer it is cleared.
			if (mRecord.getTo_user_count() > 3) {
				mAvatarText.setText(getString(R.string.center_record_avatar_count,String.valueOf(mRecord.getTo_user_count())));
			} else {
				mAvatarText.setText("");
			}

		}

		if (mRecord.isIs_praised()) {
			mPraiseIcon.setImageResource(R.drawable.icon_thumb_press);
		} else {
			mPraiseIcon.setImageResource(R.drawable.icon_thumb);
		}
		mPraiseCount.setText(String.valueOf(mRecord.getPraise_count()));
		mReplyCount.setText(String.valueOf(mRecord.getReply_count()));

		if (mRecord.getIs_privated() == 1) {
			mPrivateImage.setVisibility(View.VISIBLE);
		} else {
			mPrivateImage.setVisibility(View.GONE);
		}

		mList = (DTListView) findViewById(R.id.list);
		mList.setPadding(0,
				getResources()
						.getDimensionPixelSize(R.dimen.reply_list_padding_top),
				0, 0);
		// Only loading more at the bottom is enabled, and it calls onDTListLoadMore through the
		// listener set below.
		mList.setPullRefreshEnable(false);
		mList.setPullLoadEnable(true);
		mList.setXListViewListener(this);
		mList.setOnItemClickListener(this);
		// The adapter gets the record id; replies from SendCallBack and ReplyList are appended to
		// it.
		mAdapter = new DTRecordReplyAdapter(this,
				mRecord.getId());
		mList.addHeaderView(view);
		mList.setAdapter(mAdapter);

		mText = (EditText) findViewById(R.id.reply_text);
		mSend = (ImageView) findViewById(R.id.reply_send);
		mText.addTextChangedListener(this);

		mRecordUtil = new DTRecordUtil();

		initMoreDialog();
		initLoadDialog();

		initWX();

		mPlay.setOnClickListener(this);
		mPraiseLayout.setOnClickListener(this);
		mMore.setOnClickListener(this);
		mAvatarLargeLayout.setOnClickListener(this);
		mSend.setOnClickListener(this);
		mReplyLayout.setOnClickListener(this);

		// New replies go to the record itself until a reply row is tapped.
		to_user_id = mUser.getId();

		replyCallback = new ReplyList();
		// Loads the first reply page right away, with the page counter still at 0.
		onDTListLoadMore();
	}

	private void initWX() {
		mWX = WXAPIFactory
				.createWXAPI(this, DTApplicationContext.WX_APP_ID, true);
		mWX.registerApp(DTApplicationContext.WX_APP_ID);
		// Passing this activity as handler routes WeChat results to onResp.
		mWX.handleIntent(getIntent(), this);
	}

	private void initMoreDialog() {
		mMoreDialog = new Dialog(this, R.style.dialog);
		mMoreDialog.setCanceledOnTouchOutside(true);
		mMoreDialog.setContentView(R.layout.more_option);
		mMoreDialog.findViewById(R.id.more_wx).setOnClickListener(this);
		mMoreDialog.findViewById(R.id.more_session).setOnClickListener(this);
		TextView delete = (TextView) mMoreDialog.findViewById(R.id.more_do);
		delete.setText(R.string.dialog_delete);
		delete.setOnClickListener(this);
	}

	private void initLoadDialog() {
		mLoadDialog = new ProgressDialog(this);
		mLoadDialog.setMessage(getString(R.string.load_delete));
		mLoadDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Builds the parts both share buttons use: a title, a thumbnail from resources, and a
	 * transaction id taken from the current time in milliseconds.
	 */
	private Req initWeiXin() {
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = getString(R.string.invite_sound_title);
		msg.setThumbImage(BitmapFactory.decodeResource(getResources(),
				R.drawable.dt_icon_weixin));
		Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		return req;
	}

	@Override
	public void onDTListRefresh() {
	}

	@SuppressLint("NewApi")
	@Override
	public void onDTListLoadMore() {
		// From HONEYCOMB on, the task runs on the app's shared executor; older versions use plain
		// execute.
		if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
			new DTAsyncTask(replyCallback).executeOnExecutor(
					DTApplicationContext.EXECUTOR);
		} else {
			new DTAsyncTask(replyCallback).execute();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_play:
			// VoiceCallBack swaps the button between pause and play icons while the sound plays.
			mRecordUtil.play(mRecord.getSound_address_mp3(),
					new VoiceCallBack());
			break;
		// Opens the user list only when the record has at least one listed user.
		case R.id.record_avatar_large_layout:
			if (mRecord.getTo_user_list() != null
					&& mRecord.getTo_user_list().size() > 0) {
				DTWakeUserListActivity.interActivity(this, mRecord.getId());
			}
			break;
		case R.id.record_praise_layout:
			new DTAsyncTask(new PraiseCallBack()).execute();
			break;
		case R.id.record_reply_layout:
			mText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mText, 0);
			// Tapping the reply bar resets the target to the record itself, undoing an earlier tap
			// on a reply row.
			to_user_id = mUser.getId();
			mText.setHint(R.string.msg_hint);
			break;
		case R.id.record_more_layout:
			TextView option = (TextView) mMoreDialog.findViewById(R.id.more_do);
			// The same owner check is repeated in the more_do case, so the label shown here
			// matches the action taken there.
			if (mRecord.getFrom_user_id() == mUser.getId()) {
				option.setText(R.string.dialog_delete);
			} else {
				option.setText(R.string.dialog_report);
			}
			mMoreDialog.show();
			break;
		case R.id.more_wx:
			mMoreDialog.cancel();
			SendMessageToWX.Req req = initWeiXin();
			WXMusicObject musicObj = new WXMusicObject();
			// The sound address plus the WEIXIN_SOUND suffix is the playable data, and the
			// SHARE_SOUND pattern filled with the record id is the page the share links to.
			musicObj.musicDataUrl = mRecord.getSound_address_mp3()
					+ DTHttpUrl.WEIXIN_SOUND;
			musicObj.musicUrl = String.format(DTHttpUrl.SHARE_SOUND, mRecord
					.getId());
			req.message.mediaObject = musicObj;
			// Sends to a WeChat chat. The more_session case shares to the timeline and is the only
			// one that adds a description.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			mWX.sendReq(req);
			break;
		case R.id.more_session:
			mMoreDialog.cancel();
			SendMessageToWX.Req seq = initWeiXin();
			seq.message.description = getString(R.string.invite_sound_text);
			WXMusicObject musicObject = new WXMusicObject();
			musicObject.musicDataUrl = mRecord.getSound_address_mp3()
					+ DTHttpUrl.WEIXIN_SOUND;
			musicObject.musicUrl = String.format(DTHttpUrl.SHARE_SOUND,
					mRecord.getId());
			seq.message.mediaObject = musicObject;
			seq.scene = SendMessageToWX.Req.WXSceneTimeline;
			mWX.sendReq(seq);
			break;
		case R.id.more_do:
			mMoreDialog.cancel();
			// The record's owner gets a confirmation and then a delete; anyone else sends a report
			// at once, without confirmation.
			if (mRecord.getFrom_user_id() == mUser.getId()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.dialog_delete_sound));
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@SuppressLint("NewApi")
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mLoadDialog
										.setMessage(getString(R.string.load_delete));
								if (!mLoadDialog.isShowing()) {
									mLoadDialog.show();
								}
								if (VERSION.SDK_INT >= VERSION_CODES.HONEYCOMB) {
									new DTAsyncTask(new DeleteCallBack())
											.executeOnExecutor(DTApplicationContext.EXECUTOR);
								} else {
									new DTAsyncTask(new DeleteCallBack())
											.execute();
								}
							}
						});
				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			} else {
				new DTAsyncTask(new ReportCallBack()).execute();
			}
			break;
		case R.id.reply_send:
			String text = mText.getText().toString();
			// Empty text is ignored; otherwise the keyboard is hidden and the text goes to
			// SendCallBack as its first argument.
			if (!TextUtils.isEmpty(text)) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				new DTAsyncTask(new SendCallBack()).execute(text);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles the current user's praise: a delete request when the record is praised, a post
	 * otherwise, then flips the flag and count locally once a result arrives.
	 */
	class PraiseCallBack implements DTCallBack {
		// The flag this request was decided on. When a quicker request has flipped it already,
		// the row is left as it is.
		private boolean praised;

		@Override
		public Object onCallBackStart(Object... obj) {
			String result = null;
			try {
				praised = mRecord.isIs_praised();
				if (praised) {
					result = DTHttpClient.getinfo("delete",
							String.format(DTHttpUrl.CANCLE_SOUND_PRAISE,
									String.valueOf(mRecord.getId())));
				} else {
					result = DTHttpClient.postinfo("post",
							DTHttpUrl.SOUND_PRAISE, new String[] { "sound_id" },
							new String[] { String.valueOf(mRecord.getId()) });
				}
			} catch (final DTException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return result;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			// A null result, after an error, changes nothing. Example: unpraised with count 5, a
			// successful post sets the flag and shows 6; a second toggle that finished first has
			// already flipped the flag, so this one no longer matches and leaves the row alone.
			if (obj != null && mRecord.isIs_praised() == praised) {
				if (mRecord.isIs_praised()) {
					mRecord.setIs_praised(false);
					mRecord.setPraise_count(mRecord.getPraise_count() - 1);
					mPraiseIcon.setImageResource(R.drawable.icon_thumb);
				} else {
					mRecord.setIs_praised(true);
					mRecord.setPraise_count(mRecord.getPraise_count() + 1);
					mPraiseIcon.setImageResource(R.drawable.icon_thumb_press);
				}
				mPraiseCount.setText(String.valueOf(mRecord.getPraise_count()));
			}
		}

	}

	/**
	 * Posts the reply text passed to execute, reads the "reply" object from the response as a
	 * RecordReply, and appends it to the list.
	 */
	class SendCallBack implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				String[] keys = null;
				Object[] values = null;
				// A reply to the record itself has three fields; a reply to another user adds
				// to_user_id as a fourth.
				if (to_user_id == mUser.getId()) {
					keys = new String[] { "type", "text", "sound_id" };
					values = new Object[] { 0, obj[0], mRecord.getId() };
				} else {
					keys = new String[] { "type", "text", "sound_id",
							"to_user_id" };
					values = new Object[] { 0, obj[0], mRecord.getId(),
							to_user_id };
				}
				String result = DTHttpClient.postinfo("post",
						DTHttpUrl.SOUND_REPLY, keys, values);
				JSONObject jsonObject = new JSONObject(result);
				Gson gson = new Gson();
				return gson.fromJson(jsonObject.getString("reply"),
						RecordReply.class);
			} catch (final DTException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			// On success the input is cleared, the reply count rises by one, and the new reply is
			// appended to the end of the adapter.
			if (obj != null) {
				mText.setText("");
				mRecord.setReply_count(mRecord.getReply_count() + 1);
				mReplyCount.setText(String.valueOf(mRecord.getReply_count()));
				RecordReply record = (RecordReply) obj;
				mAdapter.addItem(record);
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Reports the record with its author id, record id and the category "sound"; a toast confirms
	 * only when a response came back.
	 */
	class ReportCallBack implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			String msg = null;
			try {
				msg = DTHttpClient.postinfo("post",
						DTHttpUrl.REPORT, new String[] { "from_user_id",
								"item_id", "category" }, new String[] {
								String.valueOf(mRecord.getFrom_user_id()),
								String.valueOf(mRecord.getId()), "sound" });
			} catch (final DTException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return msg;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			if (obj != null) {
				DTPublicToast.makeText(R.string.report_success);
			}
		}
	}

	/**
	 * Deletes the record and closes the screen on success; the progress dialog is closed on either
	 * path.
	 */
	class DeleteCallBack implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			String result = null;
			try {
				result = DTHttpClient.getinfo("delete", String
						.format(DTHttpUrl.SOUND_DELETE, mRecord.getId()));
			} catch (final DTException e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mLoadDialog.isShowing()) {
							mLoadDialog.cancel();
						}
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return result;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			// Closed here as well as in the error path, so the dialog never stays up after the
			// request ends.
			if (mLoadDialog.isShowing()) {
				mLoadDialog.cancel();
			}
			// Only a non-null result finishes the activity; after an error the screen stays open.
			if (obj != null) {
				finish();
			}
		}

	}

	/**
	 * Loads one page of replies per call and appends them to the adapter.
	 */
	class ReplyList implements DTCallBack {
		/**
		 * The page starts at 0.0 and is sent through String.valueOf(double), so page 2 goes out as
		 * "2.0". The value persists between loads because onCreate keeps one ReplyList in
		 * replyCallback.
		 */
		private double page;

		@Override
		public Object onCallBackStart(Object... obj) {
			Object reply = null;
			try {
				// The record id fills the URL pattern and the page counter goes as a query
				// parameter.
				String result = DTHttpClient.getinfo("get", String
						.format(DTHttpUrl.SOUND_REPLY_LIST, mRecord.getId()),
						new String[] { "page" }, new String[] { String.valueOf(page) });
				Gson gson = new Gson();
				reply = gson.fromJson(result, RecordReplyList.class);
			} catch (final DTException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A failed load stops the list's loading state here, since the null result
						// skips the adapter update below.
						mList.stopLoadMore();
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return reply;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			mList.stopLoadMore();
			if (obj != null) {
				RecordReplyList record = (RecordReplyList) obj;
				// The next request sends whatever non-zero page this response carried; a response
				// reporting page 0 leaves the counter unchanged.
				if (record.getPage() != 0) {
					page = record.getPage();
				}
				mAdapter.add(record.getSound_reply());
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Handed to DTRecordUtil.play: start shows the pause icon, finish restores the play icon.
	 */
	class VoiceCallBack implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			mPlay.setImageResource(R.drawable.btn_info_page_pause_btn);
			return null;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			mPlay.setImageResource(R.drawable.btn_info_page_play_btn);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops playback when the screen leaves the foreground.
		mRecordUtil.stop();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Remove any line breaks from the input
		for (int i = s.length(); i > 0; i = Math.min(i - 1, s.length())) {
			if (s.subSequence(i - 1, i).toString().equals("\n"))
				s.replace(i - 1, i, "");
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only denied, cancelled and successful results show a toast; other error codes pass
		// silently.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			DTPublicToast.makeText("发送被拒绝");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			DTPublicToast.makeText("发送取消");
			break;
		case BaseResp.ErrCode.ERR_OK:
			DTPublicToast.makeText("发送成功");
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 1 resets the target to the record itself, like a tap on the reply bar.
		if (position == 1) {
			to_user_id = mUser.getId();
			mText.setHint(R.string.msg_hint);
		}
		if (position > 1) {
			// Adapter items start at list position 2, so position 2 is the first reply.
			RecordReply reply = mAdapter.getItem(position - 2);
			mText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mText, 0);
			to_user_id = reply.getFrom_user().getId();
			// Tapping one of the user's own replies keeps the plain hint; another user's reply
			// puts that user's nickname into the hint.
			if (to_user_id == mUser.getId()) {
				mText.setHint(R.string.msg_hint);
			} else {
				mText.setHint(getString(R.string.record_reply_hint_text,
						reply.getFrom_user().getNickname()));
			}
		}
	}

}
