/*
 * Records a voice message of up to about a minute, showing a countdown and a volume ring that
 * swells with the input level. The user can then replay, discard or publish it, either privately
 * to the friends checked in the avatar row or publicly. Publishing chains three steps:
 * VoiceTokenModel fetches an upload token, doMsgSound uploads the recorded file with IO.put, and
 * VoiceToServer posts the duration, the resulting address and the recipients. A side panel offers
 * prompt sentences and ready-made sound clips; IdeaTextList and IdeaRecordList load these page by
 * page, and SoundLibToServer sends a chosen clip. The background callbacks share mLoadDialog and
 * the static recipient list that interActivity sets before launch.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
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
import me.clock.core.model.FileToken;
import me.clock.core.model.PushAlertUserInfo;
import me.clock.core.model.RankList;
import me.clock.core.model.UserInfo;
import me.clock.util.DTFileNameUtil;
import me.clock.util.DTPublicToast;
import me.clock.util.DTRecordUtil;
import me.clock.util.image.FileFetcher;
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

/**
 * 语音录制界面
 */
public class DTRecordNewActivity extends DTActivity implements OnClickListener, DTCallBack {
    /**
     * Kept so cancelLoadDialog can silence it; doMsgSound also copies its isExecute flag into the
     * follow-up post task.
     */
    private VoiceTokenModel mTokenModel;
    /**
     * Created only once an upload succeeds, so cancelLoadDialog finds it null before then.
     */
    private VoiceToServer mToServer;
    private ImageView mRecord, mCtrl, mCancel, mPublish, mVol, mWorld;
    private RadioButton mFriendBtn, mWorldBtn;
    private DTImageLayout mAvatarLayout;
    private DTImageLayout mNoIdeaLayout;
    private CircleImage mNoIdeaBtn;
    private FileFetcher mFetcher;
    /**
     * Posted on mHandler once per second while recording; each run feeds the countdown in
     * handleMessage.
     */
    private RecordTimeThread mTimeThread;
    private TextView mRecordTime, mIdeaText, mIdeaRecordTime;
    private ImageView mNoIdeaText, mNoIdeaRecord, mIdeaTextClose, mIdeaRecordClose, mIdeaTextChange, mIdeaRecordChange, mIdeaRecordPlay, mIdeaRecordSend;
    private RelativeLayout mRecordLayout, mIdeaTextLayout, mIdeaRecordLayout;
    /**
     * Volume levels reported during the current recording; RecordVol clears it at each start and
     * stopRecord averages it to reject near-silent clips.
     */
    private ArrayList<Double> mVolList;
    private DTRecordUtil mRecordUtil;
    private LayoutParams layout;
    /**
     * Resting width of the volume ring, read when a recording starts; every animation step is
     * measured against it.
     */
    private int mVolWidth;
    /**
     * Extra width the ring aims for above mVolWidth, set to level × 20 by RecordVol; a level of
     * 0.5 aims for 10 px wider.
     */
    private int mIncrementWidth;
    private boolean isRecord;
    /**
     * Ticks counted by RecordTimeThread since the recording began; stopRecord copies it into
     * voiceTime and resets it to 0.
     */
    private int count;
    /**
     * 0 while the friends tab was last chosen and 1 for the world tab; the friends case rebuilds
     * the avatar row only when the world tab had cleared it.
     */
    private int mCheckedSign;
    /**
     * Index of the next prompt sentence to show; the sentence on screen is at this index minus
     * one, and reaching the list size triggers another page load.
     */
    private int mIdeaTextCount;
    /**
     * Same cursor scheme for mIdeaRecordList, with the clip on screen at this index minus one. It
     * only grows together with the list in IdeaRecordList, so a non-empty list always comes with a
     * value of at least 1.
     */
    private int mIdeaRecordCount;
    /**
     * Recorded length in whole ticks, sent as sound_duration by VoiceToServer.
     */
    private long voiceTime;
    /**
     * Static so the instance started by interActivity can read the list handed in before launch.
     * The checked flags on its UserInfo items are the recipient selection read by publish, send
     * and the post tasks.
     */
    private static ArrayList<UserInfo> mUserList;
    private ArrayList<PushAlertUserInfo> mIdeaTextList;
    private ArrayList<PushAlertUserInfo> mIdeaRecordList;
    /**
     * Prefix joined with the uploaded file name to form the sound address posted after upload.
     */
    private static String requestdomain = "http://voice-cdn.example/";
    /**
     * Static guard that makes doMsgSound ignore a second call while an upload is running; only the
     * IO.put callbacks clear it.
     */
    private static boolean uploading = false;
    /**
     * Runs on the thread that created the activity. what 1 drives the countdown, and any other
     * what (only 2 is sent) drives the volume ring animation.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // arg1 is the tick number: 0 from the record button, then the running count from
            // RecordTimeThread. The first timer run also carries 0, so the label reads 59 for two
            // ticks, and the tick with arg1 60 comes from the 61st run, which leaves count at 61.
            if (msg.what == 1) {

                // 录音到达60s，自动停止
                if (msg.arg1 == 60) {
                    stopRecord();
                    // 录音继续
                } else {
                    // Reposting before updating the label keeps the one-second cadence; stopRecord
                    // cancels it with removeCallbacks.
                    postDelayed(mTimeThread, 1000);
                    mRecordTime.setText(getString(R.string.record_time, String.valueOf(60 - 1 - msg.arg1)));
                }
                // 控制音量条变化
            } else {
                // status is the target width (mVolWidth + mIncrementWidth) minus the current
                // width. Example: with a 100 px base and a level of 0.5, the target is 110 px;
                // from 100 px the ring grows 5 px per 10 ms step, and when it is more than 5 px
                // over the target it shrinks 3 px per step.
                int status = mIncrementWidth - mVol.getWidth() + mVolWidth;
                if (status > 0) {
                    updateVolBg(mVol.getWidth() + 5);
                    sendEmptyMessageDelayed(2, 10);
                } else if (status < -5) {
                    updateVolBg(mVol.getWidth() - 3);
                    sendEmptyMessageDelayed(2, 10);
                } else {
                    // Within that band the ring eases back toward its base, so it keeps pulsing
                    // unless new levels raise the target again.
                    if (mVol.getWidth() - mVolWidth > 0) {
                        updateVolBg(mVol.getWidth() - 3);
                        sendEmptyMessageDelayed(2, 10);
                    } else {
                        // At or below base the ring is held at base, and the loop keeps polling
                        // every 10 ms.
                        updateVolBg(mVolWidth);
                        sendEmptyMessageDelayed(2, 10);
                    }

                    // The loop ends only from this settled branch, once recording has stopped: the
                    // ring snaps to its base and pending what 2 messages are dropped.
                    if (!isRecord) {
                        updateVolBg(mVolWidth);
                        removeMessages(2);
                    }
                }
            }
        }
    };

    /**
     * Opens this screen with its recipients; the list is stored statically, so it stays shared
     * with the started instance until the next call replaces it.
     */
    public static void interActivity(Context context, ArrayList<UserInfo> list) {
        mUserList = list;
        Intent intent = new Intent(context, DTRecordNewActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_record_new);
        // Shared image loader from the application object, used for the user's own avatar and
        // every avatar in the row.
        mFetcher = DTApplicationContext.getInstance().mImageFetcher;
        mFriendBtn = (RadioButton) findViewById(R.id.record_friend_btn);
        mWorldBtn = (RadioButton) findViewById(R.id.record_world_btn);
        mAvatarLayout = (DTImageLayout) findViewById(R.id.record_avatar_layout);
        mAvatarLayout.setLayoutType(DTImageGroup.TYPE_CIRCLE);
        mAvatarLayout.setImageDisappear(false);
        mFetcher.loadImage(mUser.getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL, mAvatarLayout.getImageButton());
        // initAvatarLayout relies on mFetcher, set just above; initIdeaLayout must run before any
        // click arrives, since most onClick cases touch its views.
        initAvatarLayout();
        initIdeaLayout();
        mRecordLayout = (RelativeLayout) findViewById(R.id.record_btn_layout);
        mRecord = (ImageView) findViewById(R.id.record_btn);
        mPublish = (ImageView) findViewById(R.id.record_publish);
        mCancel = (ImageView) findViewById(R.id.record_cancel);
        mCtrl = (ImageView) findViewById(R.id.record_ctrl_btn);
        mVol = (ImageView) findViewById(R.id.record_vol_bg);
        mRecordTime = (TextView) findViewById(R.id.record_time);
        mWorld = (ImageView) findViewById(R.id.record_world);
        mTimeThread = new RecordTimeThread();
        // Created here because RecordVol clears it at the start of each recording.
        mVolList = new ArrayList<Double>();
        mRecordTime.setVisibility(View.GONE);
        mFriendBtn.setOnClickListener(this);
        mWorldBtn.setOnClickListener(this);
        mRecord.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mCtrl.setOnClickListener(this);
        mPublish.setOnClickListener(this);
        // Starts in friends mode, matching the friends case in onClick.
        mCheckedSign = 0;
        mRecordUtil = new DTRecordUtil();
        isRecord = false;
    }

    /**
     * Finds the prompt and sound-clip panel views, builds the two pop-out icons in code, sizes the
     * round prompt button and routes these clicks to onClick.
     */
    private void initIdeaLayout() {
        // These two icons are not in the layout; initNoIdeaLayout adds them to mNoIdeaLayout when
        // the pop-out is opened.
        mNoIdeaText = new ImageView(this);
        mNoIdeaRecord = new ImageView(this);
        mNoIdeaText.setImageResource(R.drawable.icon_word_sentence_btn);
        mNoIdeaRecord.setImageResource(R.drawable.icon_sound_sentence_btn);
        mIdeaTextClose = (ImageView) findViewById(R.id.record_idea_text_close);
        mIdeaRecordClose = (ImageView) findViewById(R.id.record_idea_record_close);
        mIdeaTextChange = (ImageView) findViewById(R.id.record_idea_text_change);
        mIdeaRecordChange = (ImageView) findViewById(R.id.record_idea_record_change);
        mIdeaTextLayout = (RelativeLayout) findViewById(R.id.record_idea_text_layout);
        mIdeaText = (TextView) findViewById(R.id.record_topic_text);
        mIdeaRecordLayout = (RelativeLayout) findViewById(R.id.record_idea_record_layout);
        mIdeaRecordTime = (TextView) findViewById(R.id.record_idea_record_time);
        mIdeaRecordPlay = (ImageView) findViewById(R.id.record_idea_record_play);
        mIdeaRecordSend = (ImageView) findViewById(R.id.record_idea_record_send);
        mNoIdeaLayout = (DTImageLayout) findViewById(R.id.record_no_idea_layout);
        mNoIdeaBtn = mNoIdeaLayout.getImageButton();
        mNoIdeaBtn.setImageResource(R.drawable.icon_what_can_i_say_btn);
        // The round button gets a fixed square size from the dimension resource, centred and drawn
        // without a border.
        int width = (int) getResources().getDimension(R.dimen.record_idea_btn_size);
        LayoutParams params = new LayoutParams(width, width);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mNoIdeaBtn.setLayoutParams(params);
        mNoIdeaBtn.setmBorderWidth(0);
        mNoIdeaBtn.setOnClickListener(this);
        mIdeaTextList = new ArrayList<PushAlertUserInfo>();
        mIdeaRecordList = new ArrayList<PushAlertUserInfo>();
        mNoIdeaText.setOnClickListener(this);
        mNoIdeaRecord.setOnClickListener(this);
        mIdeaTextClose.setOnClickListener(this);
        mIdeaRecordClose.setOnClickListener(this);
        mIdeaTextChange.setOnClickListener(this);
        mIdeaRecordChange.setOnClickListener(this);
        mIdeaRecordPlay.setOnClickListener(this);
        mIdeaRecordSend.setOnClickListener(this);
    }

    /**
     * Adds the two pop-out choices to mNoIdeaLayout. Each choice closes the pop-out and opens its
     * panel, loading the first page only while its list is still empty, so reopening keeps the
     * earlier items and cursor.
     */
    private void initNoIdeaLayout() {
        mNoIdeaLayout.addItem(mNoIdeaText, new OnClickListener() {
            @Override
            public void onClick(View v) {
                mNoIdeaLayout.removeViews();
                mNoIdeaLayout.setVisibility(View.GONE);
                mIdeaTextLayout.setVisibility(View.VISIBLE);
                mIdeaTextClose.setVisibility(View.VISIBLE);
                mLoadDialog.setMessage(getString(R.string.load));
                // An empty list means nothing has been loaded yet; otherwise the panel simply
                // reappears with the sentence it showed before.
                if (mIdeaTextList.size() == 0) {
                    if (!mLoadDialog.isShowing()) {
                        mLoadDialog.show();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DTAsyncTask(new IdeaTextList()).executeOnExecutor(DTApplicationContext.EXECUTOR);
                    } else {
                        new DTAsyncTask(new IdeaTextList()).execute();
                    }
                }
            }
        });
        mNoIdeaLayout.addItem(mNoIdeaRecord, new OnClickListener() {
            @Override
            public void onClick(View v) {
                mNoIdeaLayout.removeViews();
                mNoIdeaLayout.setVisibility(View.GONE);
                // The sound-clip panel takes the recorder's place, so the recorder stays hidden
                // until the panel is closed or a clip is sent.
                mRecordLayout.setVisibility(View.GONE);
                mIdeaRecordLayout.setVisibility(View.VISIBLE);
                mIdeaRecordClose.setVisibility(View.VISIBLE);
                mLoadDialog.setMessage(getString(R.string.load));
                if (mIdeaRecordList.size() == 0) {
                    if (!mLoadDialog.isShowing()) {
                        mLoadDialog.show();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new DTAsyncTask(new IdeaRecordList()).executeOnExecutor(DTApplicationContext.EXECUTOR);
                    } else {
                        new DTAsyncTask(new IdeaRecordList()).execute();
                    }
                }
            }
        });

    }

    /**
     * A fresh square LayoutParams centred in the parent is built each time, so width sets both
     * sides of the ring.
     */
    private void updateVolBg(int width) {
        layout = new LayoutParams(width, width);
        layout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mVol.setLayoutParams(layout);
        mVol.invalidate();
    }

    /**
     * Single click dispatcher for the screen's views, switched on view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.record_friend_btn:
            mNoIdeaRecord.setVisibility(View.VISIBLE);
            // World mode removes the avatar items, so the row is rebuilt only when coming back
            // from it.
            if (mCheckedSign != 0) {
                initAvatarLayout();
            }
            mCheckedSign = 0;
            mWorld.setVisibility(View.GONE);
            break;
        // World mode offers no sound-clip sending, so that panel and its pop-out choice are
        // hidden.
        case R.id.record_world_btn:
            mCheckedSign = 1;
            mIdeaRecordLayout.setVisibility(View.GONE);
            mIdeaRecordClose.setVisibility(View.GONE);
            mNoIdeaRecord.setVisibility(View.GONE);
            // The prompt button returns only when not recording, with the record button shown and
            // neither panel open.
            if (!isRecord && mRecord.getVisibility() != View.GONE && mIdeaTextLayout.getVisibility() != View.VISIBLE
                    && mIdeaRecordLayout.getVisibility() != View.VISIBLE) {
                mNoIdeaLayout.setVisibility(View.VISIBLE);
            }
            mRecordLayout.setVisibility(View.VISIBLE);
            mAvatarLayout.removeViews();
            mWorld.setVisibility(View.VISIBLE);
            // Stops any playback still running when the mode switches.
            mRecordUtil.stop();
            break;
        case R.id.record_btn:
            mNoIdeaLayout.setVisibility(View.GONE);
            mRecord.setVisibility(View.VISIBLE);
            // A second press while recording goes to stopRecord.
            if (!isRecord) {
                isRecord = true;
                mRecordTime.setText(getString(R.string.record_time, "60"));
                mRecordTime.setVisibility(View.VISIBLE);
                // Creating RecordVol starts the volume animation and clears the level list before
                // the recorder reports any level.
                mRecordUtil.startRecord(DTFileNameUtil.getRecordFile(), new RecordVol());
                mRecord.setImageResource(R.drawable.btn_recording_stop_btn);
                // Sending tick 0 at once shows the countdown and schedules the first
                // RecordTimeThread run one second later.
                Message msg = new Message();
                msg.what = 1;
                msg.arg1 = 0;
                mHandler.sendMessage(msg);
            } else {
                stopRecord();
            }
            break;
        case R.id.record_publish:
            // 判断选择的用户
            if (mFriendBtn.isChecked()) {
                // Private publishing needs at least one checked recipient; world mode skips this
                // check.
                boolean sign = false;
                for (int i = 0; i < mUserList.size(); i++) {
                    if (mUserList.get(i).isChecked()) {
                        sign = true;
                        break;
                    }
                }
                // 判断是否选择用户
                if (!sign) {
                    DTPublicToast.makeText(R.string.record_friend_text);
                    return;
                }
            }
            mLoadDialog.setMessage(getString(R.string.up_load));
            if (!mLoadDialog.isShowing()) {
                mLoadDialog.show();
            }
            // Starts the publish chain; the token task's finish hands over to doMsgSound.
            mTokenModel = new VoiceTokenModel();
            // On API 11 and later the shared executor is used; older releases fall back to
            // execute().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new DTAsyncTask(mTokenModel).executeOnExecutor(DTApplicationContext.EXECUTOR);
            } else {
                new DTAsyncTask(mTokenModel).execute();
            }
            break;
        case R.id.record_cancel:
            // Discarding asks for confirmation; on yes the controls return to the idle recorder
            // state.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.record_cancel));
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mPublish.setVisibility(View.GONE);
                    mCancel.setVisibility(View.GONE);
                    mRecordUtil.stop();
                    mCtrl.setImageResource(R.drawable.btn_play_btn);
                    mCtrl.setVisibility(View.GONE);
                    mRecord.setVisibility(View.VISIBLE);
                    mNoIdeaLayout.setVisibility(View.VISIBLE);
                    // Resets the play/stop icon through this activity's own playback callback.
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
            builder.create().show();
            break;
        case R.id.record_ctrl_btn:
            // Replays the recorded file; this activity's callbacks switch the icon between stop
            // and play.
            mRecordUtil.play(DTFileNameUtil.getRecordFile(), this);
            break;
        // Toggles the pop-out choices: removes them when they are present, otherwise adds them
        // again.
        case R.id.control_hint:
            if (mNoIdeaLayout.getChildCountInLayout() > 0) {
                mNoIdeaLayout.removeViews();
            } else {
                initNoIdeaLayout();
            }
            break;
        case R.id.record_idea_text_close:
            mIdeaTextLayout.setVisibility(View.GONE);
            mIdeaTextClose.setVisibility(View.GONE);
            // The prompt button returns only when idle and the record button is visible.
            if (!isRecord && mRecord.getVisibility() != View.GONE) {
                mNoIdeaLayout.setVisibility(View.VISIBLE);
            }
            break;
        case R.id.record_idea_record_close:
            mIdeaRecordLayout.setVisibility(View.GONE);
            mIdeaRecordClose.setVisibility(View.GONE);
            mRecordLayout.setVisibility(View.VISIBLE);
            mNoIdeaLayout.setVisibility(View.VISIBLE);
            // Closing the clip panel also stops any clip that is playing.
            mRecordUtil.stop();
            break;
        case R.id.record_idea_text_change:
            // At the end of the cached list another page is fetched, and IdeaTextList shows its
            // first new item. Example: after sentences 0–2 of a 3-item list the cursor is 3, so
            // the fetch appends more and index 3 is shown.
            if (mIdeaTextList.size() == mIdeaTextCount) {
                mLoadDialog.setMessage(getString(R.string.load));
                if (!mLoadDialog.isShowing()) {
                    mLoadDialog.show();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DTAsyncTask(new IdeaTextList()).executeOnExecutor(DTApplicationContext.EXECUTOR);
                } else {
                    new DTAsyncTask(new IdeaTextList()).execute();
                }
                return;
            }
            // Otherwise the next cached sentence is shown and the cursor advances.
            mIdeaText.setText(mIdeaTextList.get(mIdeaTextCount).getSentence());
            mIdeaTextCount++;
            break;
        case R.id.record_idea_record_change:
            // Same paging as for sentences; IdeaRecordList then shows the new clip's length.
            if (mIdeaRecordList.size() == mIdeaRecordCount) {
                mLoadDialog.setMessage(getString(R.string.load));
                if (!mLoadDialog.isShowing()) {
                    mLoadDialog.show();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new DTAsyncTask(new IdeaRecordList()).executeOnExecutor(DTApplicationContext.EXECUTOR);
                } else {
                    new DTAsyncTask(new IdeaRecordList()).execute();
                }
                return;
            }
            mIdeaRecordTime.setText((int) mIdeaRecordList.get(mIdeaRecordCount).getSound_duration() + "s");
            // If a clip is playing, playback switches to the newly shown clip.
            if (mRecordUtil.isPlaying()) {
                mRecordUtil.play(mIdeaRecordList.get(mIdeaRecordCount).getSound_address_mp3(), new IdeaRecordPlay());
            }
            mIdeaRecordCount++;
            break;
        case R.id.record_idea_record_play:
            // With an empty list nothing is on screen; otherwise the clip at cursor − 1 is played.
            if (mIdeaRecordList.size() == mIdeaRecordCount - 1 || mIdeaRecordList.size() == 0) {
                return;
            }
            mRecordUtil.play(mIdeaRecordList.get(mIdeaRecordCount - 1).getSound_address_mp3(), new IdeaRecordPlay());
            break;
        case R.id.record_idea_record_send:
            // As for play: the clip on screen is at mIdeaRecordCount - 1.
            if (mIdeaRecordList.size() == mIdeaRecordCount - 1 || mIdeaRecordList.size() == 0) {
                return;
            }
            // 判断选择的用户
            if (mFriendBtn.isChecked()) {
                // Library clips are always sent privately, so at least one recipient must be
                // checked.
                boolean sign = false;
                for (int i = 0; i < mUserList.size(); i++) {
                    if (mUserList.get(i).isChecked()) {
                        sign = true;
                        break;
                    }
                }
                // 判断是否选择用户
                if (!sign) {
                    DTPublicToast.makeText(R.string.record_friend_text);
                    return;
                }
            }
            mLoadDialog.setMessage(getString(R.string.up_load));
            if (!mLoadDialog.isShowing()) {
                mLoadDialog.show();
            }
            // Posts the clip on screen together with its library id; nothing is uploaded on this
            // path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new DTAsyncTask(new SoundLibToServer()).executeOnExecutor(DTApplicationContext.EXECUTOR);
            } else {
                new DTAsyncTask(new SoundLibToServer()).execute();
            }
            break;
        }

    }

    /**
     * Builds one avatar item per user from dt_avatar_main, showing nickname, avatar and a check
     * mark that mirrors the user's checked flag.
     */
    private void initAvatarLayout() {

        // Without recipients the row stays empty.
        if (mUserList == null || mUserList.size() == 0)
            return;
        for (int i = 0; i < mUserList.size(); i++) {
            // 引入自定义的layout
            LinearLayout item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dt_avatar_main, null);
            UserInfo user = mUserList.get(i);
            CircleImage image = (CircleImage) item.findViewById(R.id.avatar_image);
            final ImageView imageOk = (ImageView) item.findViewById(R.id.avatar_ok);
            TextView text = (TextView) item.findViewById(R.id.avatar_text);
            text.setText(user.getNickname());
            mFetcher.loadImage(user.getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL, image);
            if (!mUserList.get(i).isChecked()) {
                imageOk.setVisibility(View.GONE);
            } else {
                imageOk.setVisibility(View.VISIBLE);
            }
            // Copied into a final local so the anonymous listener can use this item's index.
            final int position = i;
            mAvatarLayout.addItem(item, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag lives on the shared UserInfo, so the selection survives rebuilds of
                    // the row and is what the send paths read.
                    if (!mUserList.get(position).isChecked()) {
                        mUserList.get(position).setChecked(true);
                        imageOk.setVisibility(View.VISIBLE);
                    } else {
                        mUserList.get(position).setChecked(false);
                        imageOk.setVisibility(View.GONE);
                    }
                }
            });
        }

    }

    /**
     * Posted to mHandler rather than started as a thread, so each run happens on the handler's
     * thread.
     */
    class RecordTimeThread implements Runnable {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            // Sends the current tick and then increments it, so the tick number in a message is
            // always one less than count afterwards.
            msg.arg1 = count++;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Level callback handed to the recorder for a single recording.
     */
    class RecordVol implements DTCallBack {
        public RecordVol() {
            // The queued what 2 message is handled later on this same thread, after mVolWidth and
            // the list below are set.
            mHandler.sendEmptyMessage(2);
            mVolWidth = mVol.getWidth();
            mVolList.clear();
        }

        @Override
        public Object onCallBackStart(Object... obj) {
            // Scales the level into pixels of extra ring width and records it for the loudness
            // check in stopRecord.
            mIncrementWidth = (int) ((Double) obj[0] * 20);
            mVolList.add((Double) obj[0]);
            return null;
        }

        @Override
        public void onCallBackFinish(Object obj) {
            // A non-null result resets the ring to its base on the UI thread.
            if (obj != null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        updateVolBg(mVolWidth);
                    }
                });
            }
        }

    }

    /**
     * First step of publishing: fetches an upload token and file name, then hands them to
     * doMsgSound.
     */
    class VoiceTokenModel implements DTCallBack {
        /**
         * Cleared by cancelLoadDialog, so late results neither close the dialog nor show a toast
         * nor start the upload.
         */
        private boolean isExecute = true;

        public VoiceTokenModel() {
        }

        public void setExecute(boolean isExecute) {
            this.isExecute = isExecute;
        }

        @Override
        public Object onCallBackStart(Object... objects) {
            Object obj = null;
            try {
                // The reply's token field holds a JSON string that Gson maps to FileToken.
                String json = DTHttpClient.getinfo("get", DTHttpUrl.TOKEN);
                Gson gson = new Gson();
                JSONObject object = new JSONObject(json);
                String result = object.getString("token");
                obj = gson.fromJson(result, FileToken.class);
            } catch (final DTException e) {
                // obj stays null here as well, so onCallBackFinish later shows its own failure
                // toast after this one.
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
                // A malformed reply leaves obj null, so onCallBackFinish shows the token failure
                // toast.
                e.printStackTrace();
            }
            return obj;
        }

        @Override
        public void onCallBackFinish(Object obj) {
            if (isExecute) {
                if (obj != null) {
                    FileToken token = (FileToken) obj;
                    // The mp3 entry of the token supplies both the upload credential and the
                    // target file name.
                    doMsgSound(token.getMp3().getAuth(), token.getMp3().getFilename());
                } else {
                    if (mLoadDialog.isShowing()) {
                        mLoadDialog.cancel();
                    }
                    DTPublicToast.makeText("七牛TOKEN失败");
                }
            }
        }
    }

    /**
     * Last step of publishing: posts the clip's metadata to VOICE_TO_SERVER, with the uploaded
     * address passed as the first argument.
     */
    class VoiceToServer implements DTCallBack {
        private boolean isExecute = true;

        public VoiceToServer() {
        }

        public void setExecute(boolean isExecute) {
            this.isExecute = isExecute;
        }

        @Override
        public Object onCallBackStart(Object... obj) {
            String voiceUrl = (String) obj[0];
            try {
                String[] key = null;
                Object[] object = null;
                // Private send: duration, address, the checked users' ids as a JSON array, and
                // is_privated 1. World mode sends the first two with is_privated 0.
                if (mFriendBtn.isChecked()) {
                    ArrayList<Integer> list = new ArrayList<Integer>();
                    for (int i = 0; i < mUserList.size(); i++) {
                        if (mUserList.get(i).isChecked()) {
                            list.add(mUserList.get(i).getId());
                        }
                    }
                    JSONArray array = new JSONArray(list);
                    key = new String[] { "sound_duration", "sound_address_mp3", "to_user_id_list", "is_privated" };
                    object = new Object[] { voiceTime, voiceUrl, array, 1 };
                } else {
                    key = new String[] { "sound_duration", "sound_address_mp3", "is_privated" };
                    object = new Object[] { voiceTime, voiceUrl, 0 };
                }
                // A non-null reply counts as success in onCallBackFinish.
                return DTHttpClient.postinfo("post", DTHttpUrl.VOICE_TO_SERVER, key, object);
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
        public void onCallBackFinish(Object obj) {
            if (isExecute) {
                if (mLoadDialog.isShowing()) {
                    mLoadDialog.cancel();
                }
                // On success the controls return to the idle recorder state, as after a discard.
                if (obj != null) {
                    DTPublicToast.makeText("上传成功");
                    mPublish.setVisibility(View.GONE);
                    mCancel.setVisibility(View.GONE);
                    mRecordUtil.stop();
                    mCtrl.setImageResource(R.drawable.btn_play_btn);
                    mCtrl.setVisibility(View.GONE);
                    mRecord.setVisibility(View.VISIBLE);
                    mNoIdeaLayout.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    public void cancelLoadDialog() {
        if (mTokenModel != null) {
            mTokenModel.setExecute(false);
        }
        if (mToServer != null) {
            mToServer.setExecute(false);
        }
    }

    /**
     * Ends a recording: cancels the tick, stops the recorder and keeps the clip only if it lasts
     * at least 5 ticks and its average level is above 1.
     */
    private void stopRecord() {
        // Removing the pending tick stops the countdown; the volume loop ends on its own now that
        // isRecord is false.
        mHandler.removeCallbacks(mTimeThread);
        isRecord = false;
        mRecordUtil.stopRecord();
        mRecord.setImageResource(R.drawable.btn_recording_btn);
        // Example: stopping during the seventh second leaves count at 6, so voiceTime is 6.
        voiceTime = count;
        mRecordTime.setVisibility(View.GONE);
        double total = 0;
        for (int i = 0; i < mVolList.size(); i++) {
            total = total + mVolList.get(i);
        }
        if (voiceTime >= 5) {
            // With no levels reported, 0.0/0 is NaN and the comparison fails, so the clip is
            // rejected as too quiet.
            if (total / mVolList.size() > 1) {
                mPublish.setVisibility(View.VISIBLE);
                mCancel.setVisibility(View.VISIBLE);
                mCtrl.setImageResource(R.drawable.btn_play_btn);
                mCtrl.setVisibility(View.VISIBLE);
                mRecord.setVisibility(View.GONE);
            } else {
                DTPublicToast.makeText(R.string.record_vol_short);
                // The prompt button returns only if the record button is showing.
                if (mRecord.getVisibility() == View.VISIBLE) {
                    mNoIdeaLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            DTPublicToast.makeText(R.string.record_time_short);
            if (mRecord.getVisibility() == View.VISIBLE) {
                mNoIdeaLayout.setVisibility(View.VISIBLE);
            }
        }
        // Reset here so the next recording counts from 0.
        count = 0;
    }

    /**
     * Leaving the screen stops playback and resets the play icon; a running recording is not
     * stopped here.
     */
    @Override
    protected void onStop() {
        super.onStop();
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
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Uploads the recorded file under the given credential and name, then starts VoiceToServer
     * with the resulting address.
     */
    public void doMsgSound(final String uptoken, final String filename) {
        if (uploading)
            return;
        else
            uploading = true;
        PutExtra extra = new PutExtra();

        // Asks IO.put to verify a CRC of the uploaded data.
        extra.checkCrc = 1;

        extra.params.put("x:arg", "value");

        File file = new File(DTFileNameUtil.getRecordFile());
        FileInputStream fis = null;
        // If the file is missing, the trace is printed and a null stream is passed on to
        // InputStreamAt.
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        InputStreamAt in = InputStreamAt.fromInputStream(this, fis);

        IO.put(uptoken, filename, in, extra, new JSONObjectRet() {
            @Override
            public void onSuccess(JSONObject resp) {
                uploading = false;
                mToServer = new VoiceToServer();
                // A publish cancelled during the upload stays silent.
                mToServer.setExecute(mTokenModel.isExecute);
                // The posted address is requestdomain followed by the name the file was stored
                // under.
                new DTAsyncTask(mToServer).execute(requestdomain + filename);
            }

            @Override
            public void onFailure(Exception ex) {
                // The flag is cleared on both outcomes, so a later publish can upload again.
                uploading = false;
                if (mLoadDialog.isShowing()) {
                    mLoadDialog.cancel();
                }
                DTPublicToast.makeText(R.string.net_error);
            }
        });
    }

    @Override
    public Object onCallBackStart(Object... objects) {
        mCtrl.setImageResource(R.drawable.btn_stop_btn);
        return null;
    }

    @Override
    public void onCallBackFinish(Object obj) {
        mCtrl.setImageResource(R.drawable.btn_play_btn);
    }

    /**
     * Fetches a page of prompt sentences from IDEA_TEXT and appends it to mIdeaTextList.
     */
    class IdeaTextList implements DTCallBack {
        @Override
        public Object onCallBackStart(Object... obj) {
            Object object = null;
            try {
                String json = DTHttpClient.getinfo("get", DTHttpUrl.IDEA_TEXT);
                Gson gson = new Gson();
                object = gson.fromJson(json, RankList.class);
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
            return object;
        }

        @Override
        public void onCallBackFinish(Object obj) {
            if (mLoadDialog.isShowing()) {
                mLoadDialog.cancel();
            }
            // A failed or empty page leaves the list and cursor unchanged, so the next change
            // press fetches again.
            if (obj != null) {
                RankList list = (RankList) obj;
                if (list.getResources() == null || list.getResources().size() == 0)
                    return;
                mIdeaTextList.addAll(list.getResources());
                // The first new item sits at the old cursor, because the cursor equalled the old
                // list size when this load started.
                mIdeaText.setText(mIdeaTextList.get(mIdeaTextCount).getSentence());
                mIdeaTextCount++;
            }
        }
    }

    /**
     * Same paging for sound clips from IDEA_RECORD, read from the soundlibs field.
     */
    class IdeaRecordList implements DTCallBack {
        @Override
        public Object onCallBackStart(Object... obj) {
            Object object = null;
            try {
                String json = DTHttpClient.getinfo("get", DTHttpUrl.IDEA_RECORD);
                Gson gson = new Gson();
                object = gson.fromJson(json, RankList.class);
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
            return object;
        }

        @Override
        public void onCallBackFinish(Object obj) {
            if (mLoadDialog.isShowing()) {
                mLoadDialog.cancel();
            }
            if (obj != null) {
                RankList list = (RankList) obj;
                if (list.getSoundlibs() == null || list.getSoundlibs().size() == 0)
                    return;
                mIdeaRecordList.addAll(list.getSoundlibs());
                mIdeaRecordTime.setText((int) mIdeaRecordList.get(mIdeaRecordCount).getSound_duration() + "s");
                // If something is playing, playback moves to the first new clip.
                if (mRecordUtil.isPlaying()) {
                    mRecordUtil.play(mIdeaRecordList.get(mIdeaRecordCount).getSound_address_mp3(), new IdeaRecordPlay());
                }
                mIdeaRecordCount++;
            }
        }
    }

    /**
     * Playback callback for library clips: pause icon while playing, play icon afterwards.
     */
    class IdeaRecordPlay implements DTCallBack {
        @Override
        public Object onCallBackStart(Object... obj) {
            mIdeaRecordPlay.setImageResource(R.drawable.btn_info_page_pause_btn);
            return null;
        }

        @Override
        public void onCallBackFinish(Object obj) {
            mIdeaRecordPlay.setImageResource(R.drawable.btn_info_page_play_btn);
        }
    }

    /**
     * Sends a library clip privately without uploading anything: the clip's own duration and
     * address, its id as record_id, and the checked users' ids.
     */
    class SoundLibToServer implements DTCallBack {
        private boolean isExecute = true;

        public SoundLibToServer() {
        }

        public void setExecute(boolean isExecute) {
            this.isExecute = isExecute;
        }

        @Override
        public Object onCallBackStart(Object... obj) {
            try {

                // Recipients come from the checked flags as in VoiceToServer, but is_privated is
                // always 1 here.
                ArrayList<Integer> list = new ArrayList<Integer>();
                for (int i = 0; i < mUserList.size(); i++) {
                    if (mUserList.get(i).isChecked()) {
                        list.add(mUserList.get(i).getId());
                    }
                }
                JSONArray array = new JSONArray(list);
                String[] key = new String[] { "sound_duration", "sound_address_mp3", "to_user_id_list", "is_privated", "record_id" };
                // The clip on screen is at cursor − 1.
                PushAlertUserInfo info = mIdeaRecordList.get(mIdeaRecordCount - 1);
                Object[] object = new Object[] { info.getSound_duration(), info.getSound_address_mp3(), array, 1, info.getId() };
                return DTHttpClient.postinfo("post", DTHttpUrl.VOICE_TO_SERVER, key, object);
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
        public void onCallBackFinish(Object obj) {
            if (isExecute) {
                if (mLoadDialog.isShowing()) {
                    mLoadDialog.cancel();
                }
                // On success playback stops and the recorder replaces the clip panel.
                if (obj != null) {
                    DTPublicToast.makeText("上传成功");
                    mRecordUtil.stop();
                    mIdeaRecordPlay.setImageResource(R.drawable.btn_info_page_play_btn);
                    mIdeaRecordLayout.setVisibility(View.GONE);
                    mIdeaRecordClose.setVisibility(View.GONE);
                    mRecordLayout.setVisibility(View.VISIBLE);
                    mNoIdeaLayout.setVisibility(View.VISIBLE);
                }
            }
        }

    }
}
