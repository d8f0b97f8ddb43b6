/*
 * Records a voice note of up to 60 seconds, plays it back and publishes it in three steps: fetch
 * an upload token, upload the file, then post its URL and duration to the server. The note goes
 * either to the banner's activity as the user's own post or privately to another user.
 * interActivity passes these targets through static fields, and saved state keeps them across
 * recreation. A single Handler runs the per-second countdown (message 1) and the volume-bar
 * animation (message 2). The publish steps chain through DTAsyncTask callbacks, each gated by an
 * isExecute flag that cancelLoadDialog clears.
 */
package me.clock.record.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.BannerInfo;
import me.clock.core.model.FileToken;
import me.clock.core.model.UserInfo;
import me.clock.util.DTFileNameUtil;
import me.clock.util.DTPublicToast;
import me.clock.util.DTRecordUtil;
import me.clock.util.qiniu.auth.JSONObjectRet;
import me.clock.util.qiniu.io.IO;
import me.clock.util.qiniu.io.PutExtra;
import me.clock.util.qiniu.utils.InputStreamAt;
import me.clock.util.view.CircleImage;
import me.clock.util.view.DTImageGroup;
import me.clock.util.view.DTImageLayout;
import me.zenroria.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DTRecordTaActivity extends DTActivity implements View.OnClickListener, DTCallBack {
	private TextView mTitle;
	private TextView mRecordTime;

	private ImageView mRecord;// 录音
	private ImageView mPublish;// 发布
	private ImageView mCancel;// 取消
	private ImageView mCtrl;// 播放，停止
	private ImageView mVol;// 音量
	private VoiceToServer mToServer;// 声音上传服务器

	private CircleImage mAvatar;
	private DTImageLayout mAvatarLayout;

	private DTRecordUtil mRecordUtil;// 录音工具类

	// 录音
	private boolean isRecord;// 判断是否正在录音
	private RecordTimeThread mTimeThread;

	private int count;// 录音时间
	private long voiceTime;// 录音时间

	private int mVolWidth;// 音量
	private int mIncrementWidth;
	private ArrayList<Double> mVolList;

	/**
	 * Static, so interActivity can set it before the activity exists; null means the user records
	 * for themselves, and then mBanner must be set.
	 */
	private static UserInfo mOtherUser;// 是否为对别人录音
	private static BannerInfo mBanner;

	/**
	 * Both statics are overwritten before the activity starts, so the last caller's values win.
	 */
	public static void interActivity(Context context, UserInfo toUser, BannerInfo banner) {
		mOtherUser = toUser;
		mBanner = banner;

		Intent intent = new Intent(context, DTRecordTaActivity.class);
		context.startActivity(intent);
	}

	// ------------------------------------------
	// 以下是上传避免重复
	// 上传七牛Key
	private VoiceTokenModel mTokenModel;

	// 七牛文件域名
	private static boolean uploading = false;
	/**
	 * The uploaded file's key is appended to this prefix to build the URL that is posted to the
	 * server.
	 */
	private static String requestdomain = "http://files.example/";

	// ---------------------------------

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both statics are saved, so onCreate can restore them after the process was killed and
		// the statics were lost.
		outState.putSerializable("user", mOtherUser);
		outState.putSerializable("banner", mBanner);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A screen the system recreates, also after its process was killed, takes its user and
		// banner from the saved state.
		if (savedInstanceState != null) {
			mOtherUser = (UserInfo) savedInstanceState.getSerializable("user");
			mBanner = (BannerInfo) savedInstanceState.getSerializable("banner");
		}
		setContentView(R.layout.dt_record);

		// mLoadDialog comes from DTActivity and stays up through every publish step until a step
		// fails or finishes.
		mLoadDialog.setMessage(getString(R.string.up_load));

		mTitle = (TextView) findViewById(R.id.title);
		mAvatarLayout = (DTImageLayout) findViewById(R.id.record_avatar_layout);
		mAvatarLayout.setLayoutType(DTImageGroup.TYPE_CHAIN);
		mAvatarLayout.setImageDisappear(false);

		// Recording for another user adds that user's avatar to the chain layout; recording for
		// oneself uses the banner's tag as the title, which needs mBanner to be non-null.
		if (mOtherUser != null) {
			// 给其他人
			mTitle.setText(R.string.record_title_two);
			// 添加用户的头像
			CircleImage otherAvatar = (CircleImage) LayoutInflater.from(this).inflate(R.layout.dt_avatar_two, null);

			DTApplicationContext.getInstance().mImageFetcher
					.loadImage(mOtherUser.getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL, otherAvatar);

			mAvatarLayout.addItem(otherAvatar, new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});
		} else {
			// 给自己写纸条 录自己的声音
			mTitle.setText(mBanner.getTag());
		}

		// The layout's own image button shows the current user's avatar, which is loaded at the
		// end of onCreate from the inherited mUser.
		mAvatar = mAvatarLayout.getImageButton();
		mRecord = (ImageView) findViewById(R.id.record_btn);
		mPublish = (ImageView) findViewById(R.id.record_publish);
		mCancel = (ImageView) findViewById(R.id.record_cancel);
		mCtrl = (ImageView) findViewById(R.id.record_ctrl_btn);
		mVol = (ImageView) findViewById(R.id.record_vol_bg);

		mRecordTime = (TextView) findViewById(R.id.record_time);
		// The same Runnable is posted again on every tick and is removed in stopRecord.
		mTimeThread = new RecordTimeThread();// 录音计时
		mVolList = new ArrayList<Double>();
		mRecordTime.setVisibility(View.GONE);

		mRecord.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		mCtrl.setOnClickListener(this);
		mPublish.setOnClickListener(this);

		mRecordUtil = new DTRecordUtil();
		isRecord = false;

		DTApplicationContext.getInstance().mImageFetcher
				.loadImage(mUser.getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL, mAvatar);

	}

	/**
	 * 录音时间显示
	 * 
	 */
	class RecordTimeThread implements Runnable {
		/**
		 * arg1 takes count before the increment, so the ticks carry 0, 1, 2 and onward, one per
		 * second.
		 */
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = count++;
			mHandler.sendMessage(msg);
		}
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			if (msg.what == 1) {
				// The start message from onClick and the first tick both carry 0, so the text
				// shows 59 twice, then 58 and lower; a tick that carries 60 ends the recording,
				// and count is 61 by then.
				if (msg.arg1 == 60) {// 录音限定时间结束
					stopRecord();
				} else {
					// 倒计时
					postDelayed(mTimeThread, 1000);
					mRecordTime.setText(getString(R.string.record_time, String.valueOf(59 - msg.arg1)));
				}
			} else {
				// offset is the target extra width minus the current extra width, for example base
				// 100 and target 40 at width 100 gives 40. The bar then grows 5 px every 10 ms
				// while below the target and shrinks 3 px when more than 5 px above it.
				int offset = mIncrementWidth - mVol.getWidth() + mVolWidth;
				if (offset > 0) {// 增大
					updateVolBg(mVol.getWidth() + 5);
					sendEmptyMessageDelayed(2, 10);
				} else if (offset < -5) {// 减小
					updateVolBg(mVol.getWidth() - 3);
					sendEmptyMessageDelayed(2, 10);
				} else { // 不增不减
					// Inside that band the bar eases 3 px back toward its base size; once
					// recording has stopped it snaps to base size and the loop ends.
					if (mVol.getWidth() - mVolWidth > 0) {
						updateVolBg(mVol.getWidth() - 3);
					} else {
						updateVolBg(mVolWidth);
					}
					if (isRecord) {
						sendEmptyMessageDelayed(2, 10);
					} else {
						updateVolBg(mVolWidth);
						removeMessages(2);
					}
				}
			}
		}
	};

	/**
	 * 麦克风音量
	 * 
	 */
	class RecordVol implements DTCallBack {

		/**
		 * Starts the animation loop, records the bar's base width and clears the samples, so the
		 * average in stopRecord covers only this recording.
		 */
		public RecordVol() {
			mHandler.sendEmptyMessage(2);
			mVolWidth = mVol.getWidth();
			mVolList.clear();
		}

		@Override
		public Object onCallBackStart(Object... obj) {
			// Each volume sample sets the bar's target extra width to sample × 20 px, for example
			// 1.5 gives 30, and is kept for the average in stopRecord.
			mIncrementWidth = (int) ((Double) obj[0] * 20);
			mVolList.add((Double) obj[0]);
			return null;
		}

		@Override
		public void onCallBackFinish(Object result) {
			// A non-null result marks the end of recording, and the bar is reset on the UI thread
			// because this callback may arrive on another thread.
			if (result != null) {
				// 录音结束 修改背景
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updateVolBg(mVolWidth);
					}
				});

			}
		}
	}

	private RelativeLayout.LayoutParams layout;

	private void updateVolBg(int width) {
		// The view is resized as a square of width × width pixels.
		layout = new RelativeLayout.LayoutParams(width, width);
		// The square view stays centred as it resizes.
		layout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		mVol.setLayoutParams(layout);
		mVol.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 播放录音
		case R.id.record_ctrl_btn:
			// 播放或者停止
			mRecordUtil.play(DTFileNameUtil.getRecordFile(), this);

			break;
		// 录音
		case R.id.record_btn:
			mRecord.setVisibility(View.VISIBLE);
			// Starting a recording shows 60, starts the recorder with a new RecordVol, and sends
			// tick 0 directly to start the countdown.
			if (!isRecord) {// 开始录音
				isRecord = true;
				mRecordTime.setText(getString(R.string.record_time, "60"));
				mRecordTime.setVisibility(View.VISIBLE);

				// 声音录制
				mRecordUtil.startRecord(DTFileNameUtil.getRecordFile(), new RecordVol());
				mRecord.setImageResource(R.drawable.btn_recording_stop_btn);

				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = 0;
				mHandler.sendMessage(msg);

			} else {// 停止录音
				stopRecord();
			}
			
			
			break;
		// 发布声音到服务器端
		case R.id.record_publish:
			if (!mLoadDialog.isShowing()) {
				mLoadDialog.show();
			}
			// The publish chain starts with a token fetch; from API 11 it runs on the app's shared
			// executor rather than the default serial one.
			mTokenModel = new VoiceTokenModel();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new DTAsyncTask(mTokenModel).executeOnExecutor(DTApplicationContext.EXECUTOR);
			} else {
				new DTAsyncTask(mTokenModel).execute();
			}
			break;
		case R.id.record_cancel:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.record_cancel));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 删除录音 停止播放
					mPublish.setVisibility(View.GONE);
					mCancel.setVisibility(View.GONE);
					mRecordUtil.stop();
					mCtrl.setImageResource(R.drawable.btn_play_btn);
					mCtrl.setVisibility(View.GONE);
					mRecordTime.setVisibility(View.GONE);
					mRecord.setVisibility(View.VISIBLE);

					// Calls the activity's own playback-finish callback so the play icon is
					// restored.
					onCallBackFinish(null);
					mRecordUtil.stop();
					dialog.dismiss();
				}
			});

			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		}
	}

	@Override
	public void cancelLoadDialog() {
		// Clearing the flags only silences later callbacks of any step that is running; the
		// network work itself goes on.
		if (mTokenModel != null) {
			mTokenModel.setExecute(false);
		}

		if (mToServer != null) {
			mToServer.setExecute(false);
		}
	}

	/**
	 * 停止录音
	 */
	private void stopRecord() {
		// The pending tick is removed first so that the countdown cannot call stopRecord a second
		// time.
		mHandler.removeCallbacks(mTimeThread);
		isRecord = false;
		
		mRecordUtil.stopRecord();
		mRecord.setImageResource(R.drawable.btn_recording_btn);
		
		// The recorded length in seconds is the tick counter, for example 61 after the automatic
		// stop at 60.
		voiceTime = count;
		double volSum = 0;
		for (int i = 0; i < mVolList.size(); i++) {
			volSum += mVolList.get(i);
		}

		// Publishing is offered only for at least 5 seconds with an average sample above 1; with
		// no samples the average is 0/0, which is NaN and fails the test, so the too-quiet toast
		// is shown.
		if (voiceTime >= 5) {
			if (volSum / mVolList.size() > 1) {
				mPublish.setVisibility(View.VISIBLE);
				mCancel.setVisibility(View.VISIBLE);
				mCtrl.setImageResource(R.drawable.btn_play_btn);
				mCtrl.setVisibility(View.VISIBLE);
				mRecord.setVisibility(View.GONE);
				// Capped because the automatic stop leaves count at 61.
				if (voiceTime > 60) {
					voiceTime = 60;
				}
				String time = String.valueOf(voiceTime);
				// Only the first place where the number appears in the text is enlarged 1.3 times.
				SpannableString msp = new SpannableString(getString(R.string.record_time_text, time));
				msp.setSpan(
						new RelativeSizeSpan(1.3f),
						msp.toString().indexOf(time),
						msp.toString().indexOf(time) + time.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mRecordTime.setText(msp);
			} else {
				mRecordTime.setVisibility(View.GONE);
				DTPublicToast.makeText(R.string.record_vol_short);
			}
		} else {
			mRecordTime.setVisibility(View.GONE);
			DTPublicToast.makeText(R.string.record_time_short);
		}
		// Reset so that the next recording counts from zero again.
		count = 0;

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen stops playback and shows the play icon again.
		mCtrl.setImageResource(R.drawable.btn_play_btn);
		mRecordUtil.stop();
	}

	@Override
	protected void onDestroy() {
		// A recording still running when the screen closes is stopped with it, and so are the
		// tick and the volume bar's animation.
		if (isRecord) {
			stopRecord();
		}
		// Drops every pending tick and every animation message so that none of them runs after
		// destruction.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public Object onCallBackStart(Object... objects) {

		mCtrl.setImageResource(R.drawable.btn_stop_btn);
		return null;
	}

	@Override
	public void onCallBackFinish(final Object result) {

		mCtrl.setImageResource(R.drawable.btn_play_btn);

	}

	class VoiceToServer implements DTCallBack {
		/**
		 * Set to false by cancelLoadDialog so that results and errors are no longer shown to the
		 * user.
		 */
		private boolean isExecute = true;

		public VoiceToServer() {
		}

		public void setExecute(boolean execute) {
			this.isExecute = execute;
		}

		@Override
		public Object onCallBackStart(Object... objects) {
			// objects[0] is the full URL of the uploaded file.
			String voiceUrl = (String) objects[0];
			try {
				String keys[];
				Object values[];

				// An own recording is public and tied to the banner's activity; a recording for
				// another user is private and names that user both in a one-element list and as
				// to_user_id.
				if (mOtherUser == null) {// 自己
					keys = new String[] { "sound_duration", "sound_address_mp3", "is_privated", "activity" };
					values = new Object[] { voiceTime, voiceUrl, 0, mBanner.getActivity_id() };
				} else {// 别人
					JSONArray array = new JSONArray();
					array.put(mOtherUser.getId());
					keys = new String[] { "sound_duration", "sound_address_mp3", "to_user_id_list", "is_privated",
							"to_user_id" };
					values = new Object[] { voiceTime, voiceUrl, array, 1, mOtherUser.getId() };
				}
				// Returns the server's response; on DTException it returns null, and the error is
				// shown as a toast only if the step is still executing.
				return DTHttpClient.postinfo("post", DTHttpUrl.VOICE_TO_SERVER, keys, values);
			} catch (final DTException e) {
				if (isExecute) {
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
			}
			return null;
		}

		@Override
		public void onCallBackFinish(Object result) {
			if (isExecute) {
				if (mLoadDialog.isShowing()) {
					mLoadDialog.cancel();
				}

				// On success the screen goes back to its empty state so that a new recording can
				// be made.
				if (result != null) {
					DTPublicToast.makeText("上传成功");
					mPublish.setVisibility(View.GONE);
					mCancel.setVisibility(View.GONE);
					mRecordUtil.stop();
					mCtrl.setImageResource(R.drawable.btn_play_btn);
					mCtrl.setVisibility(View.GONE);
					mRecordTime.setVisibility(View.GONE);

					mRecord.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	/**
	 * 获取音频的Token MP3
	 * 
	 */
	class VoiceTokenModel implements DTCallBack {

		private boolean isExecute = true;

		public VoiceTokenModel() {
		}

		public void setExecute(boolean execute) {
			this.isExecute = execute;
		}

		@Override
		public Object onCallBackStart(Object... objects) {

			FileToken model = null;
			try {
				// The response's "token" field is itself a JSON string, which Gson parses into a
				// FileToken; a JSONException leads to a null result, and onCallBackFinish then
				// shows the token-failure toast.
				String s = DTHttpClient.getinfo("get", DTHttpUrl.TOKEN);

				Gson gson = new Gson();
				model = gson.fromJson(new JSONObject(s).getString("token"), FileToken.class);
			} catch (final DTException e) {
				if (isExecute) {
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
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return model;
		}

		@Override
		public void onCallBackFinish(Object result) {
			if (isExecute) {
				// 上传
				if (result != null) {
					FileToken fToken = (FileToken) result;
					// The mp3 entry supplies the upload token and the key under which the file is
					// stored.
					doMsgSound(fToken.getMp3().getAuth(), fToken.getMp3().getFilename());
				} else {
					if (mLoadDialog.isShowing()) {
						mLoadDialog.cancel();
					}
					DTPublicToast.makeText("七牛TOKEN失败");
				}
			}
		}
	}

	public void doMsgSound(String uptoken, final String filename) {
		// The static flag lets only one upload run at a time; a call made while an upload is
		// running does nothing, and the loading dialog stays open.
		if (!uploading) {
			uploading = true;

			PutExtra extra = new PutExtra();
			// Turns on the CRC check and passes one custom parameter to the upload library.
			extra.checkCrc = 1;
			extra.params.put("x:arg", "value");

			// 上传录音文件
			File file = new File(DTFileNameUtil.getRecordFile());
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			InputStreamAt isa = InputStreamAt.fromInputStream(this, fis);
			IO.put(uptoken, filename, isa, extra, new JSONObjectRet() {

				@Override
				public void onSuccess(JSONObject resp) {
					// The flag is cleared in both outcomes, so after a failure the user can
					// publish again.
					uploading = false;
					// The new post step starts with the token step's flag, so a cancel before this
					// point is carried into the post step.
					mToServer = new VoiceToServer();
					// A publish cancelled during the upload stays silent.
					mToServer.setExecute(mTokenModel.isExecute);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// The posted URL is the domain prefix plus the uploaded file's key.
						new DTAsyncTask(mToServer).executeOnExecutor(
								DTApplicationContext.EXECUTOR,
								requestdomain + filename);
					} else {
						new DTAsyncTask(mToServer).execute(requestdomain + filename);
					}

				}

				@Override
				public void onFailure(Exception ex) {
					uploading = false;

					if (mLoadDialog.isShowing()) {
						mLoadDialog.cancel();
					}
					DTPublicToast.makeText(R.string.net_error);
				}
			});
		}
	}
}
