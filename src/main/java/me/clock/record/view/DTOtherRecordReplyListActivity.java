/*
 * Shows one sound record with its replies and lets the user play it, praise or unpraise it, reply
 * by text, share it through WeChat, and delete or report it. The record is handed over through a
 * static field that each new instance copies at construction, and it is kept across recreation
 * through the saved state. onCreate builds a header row for the record, attaches the reply list
 * and starts the first page load. Each network action is a DTCallBack run by DTAsyncTask:
 * onCallBackStart does the request and returns null on failure, and onCallBackFinish updates
 * mRecord and the views only when a result came back. to_user_id is shared state that decides
 * whether the next text reply goes to the record or to one replier.
 */
package me.clock.record.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;

import java.io.File;

import me.clock.center.view.DTCenterMeNewActivity;
import me.clock.center.view.DTCenterOtherNewActivity;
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
import me.clock.main.view.DTMainActivity;
import me.clock.util.DTPublicToast;
import me.clock.util.DTRecordUtil;
import me.clock.util.view.CircleImage;
import me.clock.util.view.DTListView;
import me.clock.util.view.DTListViewListener;
import me.zenroria.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single object serves as click listener for the header row, the input bar and the more-options
 * dialog, and it also handles list paging, text edits, list item taps and WeChat callbacks.
 */
public class DTOtherRecordReplyListActivity extends DTActivity implements
		OnClickListener, DTListViewListener, IWXAPIEventHandler, TextWatcher,
		OnItemClickListener {
	private DTListView mList;
	private DTRecordReplyAdapter mAdapter;
	private EditText mText;
	private LinearLayout mPraiseLayout, mReplyLayout, mMore;
	private ImageView mAvatar, mSex, mPlay, mSend, mOk, mPraiseIcon,
			mPrivateImage;
	private TextView mNickname, mPraiseCount, mReplyCount;
	/**
	 * Set by interActivity just before the activity starts, and read only by the initializer of
	 * mRecord when an instance is created.
	 */
	private static PushAlertUserInfo mNextRecord;
	/** Each screen keeps the record it was opened with. */
	private PushAlertUserInfo mRecord = mNextRecord;
	private DTRecordUtil mRecordUtil;
	private IWXAPI mWX;
	/**
	 * Who the next text reply is aimed at. It holds the user's own id for a plain reply to the
	 * record, and it holds another user's id after a tap on that user's reply row.
	 */
	private int to_user_id;
	private Dialog mMoreDialog;
	/**
	 * One instance is kept for the life of the screen so that its page value carries over from one
	 * load to the next.
	 */
	private ReplyList replyCallback;
	private ProgressDialog mLoadDialog;

	/**
	 * The record must be set before startActivity, because the new instance reads mNextRecord
	 * while it is being constructed.
	 */
	public static void interActivity(Context context, PushAlertUserInfo record) {
		mNextRecord = record;
		Intent intent = new Intent(context, DTOtherRecordReplyListActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// mRecord must be Serializable for this to work. onCreate reads it back under the same
		// "record" key.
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
		mOk = (ImageView) findViewById(R.id.ok);
		// The shortcut back to the main screen is shown only when the record says it came from an
		// alert.
		if (mRecord.isAlertActivity()) {
			mOk.setVisibility(View.VISIBLE);
		} else {
			mOk.setVisibility(View.GONE);
		}
		// The header row reuses the ranking item layout. It is filled once from mRecord here and
		// then updated in place by the send and praise callbacks.
		View view = LayoutInflater.from(this).inflate(R.layout.rank_hot_item,
				null);
		mAvatar = (CircleImage) view.findViewById(R.id.record_avatar);
		mSex = (ImageView) view.findViewById(R.id.record_sex);
		mNickname = (TextView) view.findViewById(R.id.record_nickname);
		mPlay = (ImageView) view.findViewById(R.id.record_play);
		mPraiseLayout = (LinearLayout) view
				.findViewById(R.id.record_praise_layout);
		mPraiseIcon = (ImageView) view.findViewById(R.id.record_praise_icon);
		mPraiseCount = (TextView) view.findViewById(R.id.record_praise_count);
		mReplyLayout = (LinearLayout) view
				.findViewById(R.id.record_reply_layout);
		mReplyCount = (TextView) view.findViewById(R.id.record_reply_count);
		mMore = (LinearLayout) view.findViewById(R.id.record_more_layout);
		mPrivateImage = (ImageView) view.findViewById(R.id.record_private_img);
		UserInfo user = mRecord.getFrom_user();
		DTApplicationContext.getInstance().mImageFetcher.loadImage(
				user.getAvatar(), mAvatar);
		// Any sex value other than "MALE", null included, shows the female icon.
		if ("MALE".equals(user.getSex())) {
			mSex.setImageResource(R.drawable.icon_male);
		} else {
			mSex.setImageResource(R.drawable.icon_female);
		}
		mNickname.setText(user.getNickname());
		mPlay.setImageResource(R.drawable.btn_info_page_play_btn);
		if (mRecord.isIs_praised()) {
			mPraiseIcon.setImageResource(R.drawable.icon_thumb_press);
		} else {
			mPraiseIcon.setImageResource(R.drawable.icon_thumb);
		}
		mPraiseCount.setText(mRecord.getPraise_count() + "");
		mReplyCount.setText(mRecord.getReply_count() + "");
		if (mRecord.getIs_privated() == 1) {
			mPrivateImage.setVisibility(View.VISIBLE);
		} else {
			mPrivateImage.setVisibility(View.GONE);
		}

		mList = (DTListView) findViewById(R.id.list);
		mList.setPullRefreshEnable(false);
		mList.setPullLoadEnable(true);
		mList.setXListViewListener(this);
		mList.setOnItemClickListener(this);
		// The adapter gets the record owner's id along with the context.
		mAdapter = new DTRecordReplyAdapter(this, mRecord.getFrom_user_id());
		// The header is added before setAdapter, as older list views require. This makes it take a
		// row position of its own, which onItemClick depends on.
		mList.addHeaderView(view);
		mList.setAdapter(mAdapter);

		mText = (EditText) findViewById(R.id.reply_text);
		mSend = (ImageView) findViewById(R.id.reply_send);
		mText.addTextChangedListener(this);
		mRecordUtil = new DTRecordUtil();
		initMoreDialog();
		initLoadDialog();
		initWX();
		mAvatar.setOnClickListener(this);
		mPlay.setOnClickListener(this);
		mPraiseLayout.setOnClickListener(this);
		mMore.setOnClickListener(this);
		mSend.setOnClickListener(this);
		mReplyLayout.setOnClickListener(this);
		mOk.setOnClickListener(this);
		// A background path saved in preferences is used only if that file still exists. Otherwise
		// the built-in background is used, which also covers the empty default.
		String bg_url = mClockInfoShare.getString("bgurl", "");
		File file = new File(bg_url);
		if (file.exists()) {
			BitmapDrawable drawable = new BitmapDrawable(bg_url);
			drawable.setGravity(Gravity.FILL);
			getWindow().setBackgroundDrawable(drawable);
		} else {
			getWindow().setBackgroundDrawableResource(R.drawable.dt_bg);
		}
		// Starts out aimed at the record itself, so a reply typed before any row is tapped goes to
		// the record.
		to_user_id = mUser.getId();
		replyCallback = new ReplyList();
		// Loads the first page of replies straight away, using the same path as the list's
		// load-more gesture.
		onDTListLoadMore();
	}

	private void initLoadDialog() {
		mLoadDialog = new ProgressDialog(this);
		// A single progress dialog is reused. The delete confirmation sets its message again
		// before each show.
		mLoadDialog.setMessage(getString(R.string.load_delete));
		mLoadDialog.setCanceledOnTouchOutside(false);
	}

	private void initWX() {
		mWX = WXAPIFactory.createWXAPI(this, DTApplicationContext.WX_APP_ID,
				true);
		mWX.registerApp(DTApplicationContext.WX_APP_ID);
		// Passes the launching intent to the WeChat API, so that a response it carries reaches
		// onReq or onResp.
		mWX.handleIntent(getIntent(), this);
	}

	private void initMoreDialog() {
		mMoreDialog = new Dialog(this, R.style.dialog);
		mMoreDialog.setCanceledOnTouchOutside(true);
		mMoreDialog.setContentView(R.layout.more_option);
		mMoreDialog.findViewById(R.id.more_wx).setOnClickListener(this);
		mMoreDialog.findViewById(R.id.more_session).setOnClickListener(this);
		TextView delete = (TextView) mMoreDialog.findViewById(R.id.more_do);
		// The default label is report. onClick switches it to delete each time the dialog opens
		// for the user's own record.
		delete.setText(R.string.dialog_report);
		delete.setOnClickListener(this);
	}

	/**
	 * Builds the parts that both share targets have in common, namely the title, the thumbnail and
	 * a timestamp transaction id. The callers add the media object, the scene and, for one target,
	 * a description.
	 */
	private SendMessageToWX.Req initWeiXin() {
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = getString(R.string.invite_sound_title);
		Bitmap thumb = BitmapFactory.decodeResource(getResources(),
				R.drawable.dt_icon_weixin);
		msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		return req;
	}

	/**
	 * Empty because pull-to-refresh is turned off in onCreate.
	 */
	@Override
	public void onDTListRefresh() {
	}

	@Override
	public void onDTListLoadMore() {
		// From Honeycomb on, the task runs on the app's shared executor. Older versions use the
		// default execute path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DTAsyncTask(replyCallback).executeOnExecutor(
					DTApplicationContext.EXECUTOR);
		} else {
			new DTAsyncTask(replyCallback).execute();
		}
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.record_play: // 播放声音
			mRecordUtil.play(mRecord.getSound_address_mp3(),
					new VoiceCallBack());
			break;
		case R.id.record_praise_layout: // 赞操作
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new DTAsyncTask(new PraiseCallBack())
						.executeOnExecutor(DTApplicationContext.EXECUTOR);
			} else {
				new DTAsyncTask(new PraiseCallBack()).execute();
			}
			break;
		case R.id.record_reply_layout: // 设置Hint
			// Tapping the reply counter aims the next reply back at the record and opens the
			// keyboard on the input field.
			to_user_id = mUser.getId();
			mText.setHint(R.string.msg_hint);
			mText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mText, 0);
			break;
		case R.id.record_more_layout: // 显示更多信息
			TextView option = (TextView) mMoreDialog.findViewById(R.id.more_do);
			// The option label is worked out on every open, because the same dialog is used for
			// both deleting and reporting.
			if (mRecord.getFrom_user().getId() == mUser.getId()) {
				option.setText(R.string.dialog_delete);
			} else {
				option.setText(R.string.dialog_report);
			}
			mMoreDialog.show();
			break;
		case R.id.record_avatar:
			// A tap on the avatar opens the user's own profile screen when the record is theirs,
			// and another user's profile screen otherwise.
			if (mRecord.getFrom_user().getId() == mUser.getId()) {
				DTCenterMeNewActivity.interActivity(this);
			} else {
				DTCenterOtherNewActivity.interActivity(this,
						mRecord.getFrom_user());
			}
			break;
		case R.id.ok: // 返回首页
			DTMainActivity.interActivity(this);
			break;
		case R.id.reply_send: // 发送text
			String text = mText.getText().toString();
			// Empty input sends nothing and leaves the keyboard open. Otherwise the text is passed
			// to SendCallBack as obj[0].
			if (!TextUtils.isEmpty(text)) {
				imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				new DTAsyncTask(new SendCallBack()).execute(text);
			}
			break;
		case R.id.more_wx:
			mMoreDialog.cancel();
			SendMessageToWX.Req req = initWeiXin();
			WXMusicObject musicObj = new WXMusicObject();
			// The playable data URL is the record's mp3 address with the WeChat sound suffix
			// added. The page URL is formed by putting the record id into the share template.
			musicObj.musicDataUrl = mRecord.getSound_address_mp3()
					+ DTHttpUrl.WEIXIN_SOUND;
			musicObj.musicUrl = String.format(DTHttpUrl.SHARE_SOUND,
					mRecord.getId());
			req.message.mediaObject = musicObj;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			mWX.sendReq(req);
			break;
		case R.id.more_session:
			mMoreDialog.cancel();
			req = initWeiXin();
			// This branch alone adds a description text, and it targets the timeline scene rather
			// than the session scene.
			req.message.description = getString(R.string.invite_sound_text);
			musicObj = new WXMusicObject();
			musicObj.musicDataUrl = mRecord.getSound_address_mp3()
					+ DTHttpUrl.WEIXIN_SOUND;
			musicObj.musicUrl = String.format(DTHttpUrl.SHARE_SOUND,
					mRecord.getId());
			req.message.mediaObject = musicObj;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			mWX.sendReq(req);
			break;
		case R.id.more_do: // 删除或者举报
			mMoreDialog.cancel();
			// Deleting a record the user owns needs a confirmation first and shows the progress
			// dialog. Reporting someone else's record is sent at once, with no prompt.
			if (mRecord.getFrom_user().getId() == mUser.getId()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.dialog_delete_sound));
				builder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mLoadDialog
										.setMessage(getString(R.string.load_delete));
								if (!mLoadDialog.isShowing()) {
									mLoadDialog.show();
								}
								new DTAsyncTask(new DeleteCallBack()).execute();
							}
						});
				builder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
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
		default:
			break;
		}
	}

	/**
	 * Sends a report naming the record's owner, the record id and the category "sound". A non-null
	 * server reply is all it takes to count as success.
	 */
	class ReportCallBack implements DTCallBack {
		@Override
		public Object onCallBackStart(Object... obj) {
			String result = null;
			try {
				result = DTHttpClient.postinfo("post", DTHttpUrl.REPORT,
						new String[] { "from_user_id", "item_id", "category" },
						new String[] { mRecord.getFrom_user_id() + "",
								mRecord.getId() + "", "sound" });
			} catch (final DTException e) {
				// onCallBackStart passes UI work through runOnUiThread. Both failure toasts and
				// list updates are handled that way in these callbacks.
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
			if (obj != null) {
				DTPublicToast.makeText(R.string.report_success);
			}
		}
	}

	class SendCallBack implements DTCallBack {
		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				String[] key = null;
				Object[] value = null;
				// When replying to the record itself, to_user_id is left out of the request. Only
				// a reply to another user sends it as a fourth field. The type is always 0, for
				// text.
				if (to_user_id == mUser.getId()) {
					key = new String[] { "type", "text", "sound_id" };
					value = new Object[] { 0, obj[0], mRecord.getId() };
				} else {
					key = new String[] { "type", "text", "sound_id",
							"to_user_id" };
					value = new Object[] { 0, obj[0], mRecord.getId(),
							to_user_id };
				}
				String result = DTHttpClient.postinfo("post",
						DTHttpUrl.SOUND_REPLY, key, value);
				Gson gson = new Gson();
				JSONObject json = new JSONObject(result);
				// The response's "reply" field is turned into a RecordReply. A JSON error is
				// logged and gives null, so nothing changes on screen.
				return gson.fromJson(json.getString("reply"), RecordReply.class);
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
			if (obj != null) {
				// The input is cleared and the counter goes up by one only after the server
				// accepts the reply. The new reply is then appended to the adapter, so no reload
				// is needed.
				mText.setText("");
				mRecord.setReply_count(mRecord.getReply_count() + 1);
				mReplyCount.setText(mRecord.getReply_count() + "");
				RecordReply record = (RecordReply) obj;
				mAdapter.addItem(record);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	class ReplyList implements DTCallBack {
		/**
		 * The paging value, starting at 0. It is sent as the double's string form, which is "0.0"
		 * on the first load.
		 */
		private double page;

		@Override
		public Object onCallBackStart(Object... obj) {
			try {
				String result = DTHttpClient.getinfo("get", String.format(
						DTHttpUrl.SOUND_REPLY_LIST, mRecord.getId()),
						new String[] { "page" }, new String[] { page + "" });
				Gson gson = new Gson();
				return gson.fromJson(result, RecordReplyList.class);
			} catch (final DTException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On failure the load-more spinner is stopped here. onCallBackFinish stops
						// it too, so it ends whichever way the request goes.
						mList.stopLoadMore();
						DTPublicToast.makeText(e.getMsg());
					}
				});
			}
			return null;
		}

		@Override
		public void onCallBackFinish(Object obj) {
			mList.stopLoadMore();
			if (obj != null) {
				RecordReplyList record = (RecordReplyList) obj;
				// A page value of 0 from the server leaves the stored page unchanged. For example,
				// after responses with page 2 and then page 0, the next request still sends 2.
				if (record.getPage() != 0) {
					page = record.getPage();
				}
				// Each loaded page is added to the rows already in the adapter.
				mAdapter.add(record.getSound_reply());
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Changes the play button to pause when playback starts and back to play when it ends. The
	 * callback is handed to DTRecordUtil.play rather than to DTAsyncTask.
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

	class DeleteCallBack implements DTCallBack {
		@Override
		public Object onCallBackStart(Object... obj) {
			String result = null;
			try {
				// Sends the delete for this record. A null result, which happens on failure, keeps
				// the screen open.
				result = DTHttpClient.getinfo("delete", String.format(
						DTHttpUrl.SOUND_DELETE, mRecord.getId()));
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
			// The progress dialog is closed whatever the outcome. The screen closes only when the
			// delete got a result.
			if (mLoadDialog.isShowing()) {
				mLoadDialog.cancel();
			}
			if (obj != null) {
				finish();
			}
		}
	}

	class PraiseCallBack implements DTCallBack {
		// The flag this request was decided on. When a quicker request has flipped it already,
		// the row is left as it is.
		private boolean praised;

		@Override
		public Object onCallBackStart(Object... obj) {
			String result = null;
			try {
				// The current flag is read before the request, so that the choice between cancel
				// and praise and the later stale check rely on the same value.
				praised = mRecord.isIs_praised();
				if (praised) {
					result = DTHttpClient.getinfo(
							"delete",
							String.format(DTHttpUrl.CANCLE_SOUND_PRAISE, mRecord.getId() + ""));
				} else {
					result = DTHttpClient.postinfo("post",
							DTHttpUrl.SOUND_PRAISE, new String[] { "sound_id" },
							new String[] { mRecord.getId() + "" });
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
			// For example, with the flag false and two fast taps, both requests go out as praise.
			// The first result flips the flag to true and raises the count by 1. The second sees
			// true, which does not match its false, and does nothing.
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
				mPraiseCount.setText(mRecord.getPraise_count() + "");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops playback whenever the screen leaves the foreground. VoiceCallBack's finish
		// callback is what restores the play icon.
		mRecordUtil.stop();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Walks backwards so that removing a newline never shifts characters still to be checked.
		// Each removal fires this watcher again, and that call may strip the rest first, so i
		// stays within s.
		for (int i = s.length(); i > 0; i = Math.min(i - 1, s.length())) {
			if (s.subSequence(i - 1, i).toString().equals("\n")) {
				s.replace(i - 1, i, "");
			}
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
		// A toast confirms success, cancellation or an auth denial of a WeChat share. Other error
		// codes show nothing.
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 1 is the record's header row, which aims the reply back at the record without
		// opening the keyboard. Replies start at position 2, so position - 2 gives the adapter
		// index. Lower positions are ignored.
		if (position == 1) {
			to_user_id = mUser.getId();
			mText.setHint(R.string.msg_hint);
		}
		if (position > 1) {
			RecordReply reply = mAdapter.getItem(position - 2);
			mText.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mText, 0);
			to_user_id = reply.getFrom_user().getId();
			// Tapping your own reply keeps the plain hint, although to_user_id is still set to
			// your id. Any other reply names its author in the hint.
			if (to_user_id == mUser.getId()) {
				mText.setHint(R.string.msg_hint);
			} else {
				mText.setHint(getString(R.string.record_reply_hint_text, reply
						.getFrom_user().getNickname()));
			}
		}
	}
}
