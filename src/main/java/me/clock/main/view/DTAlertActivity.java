/*
 * Full-screen alarm ringing screen. onCreate wakes the device and shows this window over the lock
 * screen, starts vibration and raises the music stream to its maximum. It also starts a
 * once-per-second clock and fetches a shared sound from the server in the background. When that
 * fetch ends, playAlert plays either a lead tone followed by the shared recording, or the looping
 * default clock sound. Snooze finishes with mSign 2 so that onStop books a later alarm, while OK
 * rearms the stored alarm and opens a follow-up screen. onDestroy undoes the volume, playback,
 * vibration, timer and wake lock changes, and GetSound and PlaySound check mSoundCall.isExecute
 * before starting any sound.
 */
package me.clock.main.view;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.Date;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.core.DTException;
import me.clock.core.http.DTHttpClient;
import me.clock.core.http.DTHttpUrl;
import me.clock.core.model.Alarm;
import me.clock.core.model.PushAlertUserInfo;
import me.clock.db.DTSqlite;
import me.clock.record.view.DTOtherRecordReplyListActivity;
import me.clock.service.DTAlarmReceiver;
import me.clock.util.AlarmAlertWakeLock;
import me.clock.util.DTLog;
import me.clock.util.DTRecordUtil;
import me.clock.util.view.CircleImage;
import me.zenroria.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闹铃
 */
public class DTAlertActivity extends DTActivity implements View.OnClickListener {
    private TextView mTime, mSecond;
    private TextView mText;
    private CircleImage mAvatar;
    private long mAlertTime;
    private Button mWakeBtn, mOk;
    private NotificationManager mNotify;
    private MediaPlayer mPlayer;
    /**
     * Exit reason set by onClick: 2 for snooze, 1 for OK, 0 while neither button was pressed. Only
     * 2 is acted on, in onStop.
     */
    private int mSign;
    private PushAlertUserInfo mInfo;

    private DTRecordUtil mRecordUtil;
    private PlaySound mPlayCallBack;
    private GetSound mSoundCall;
    /**
     * Read in onCreate. currentVolumn keeps the user's level so that onDestroy can put it back
     * after the ring at maximum.
     */
    private int maxVolumn;
    private int currentVolumn;
    private AudioManager mAudioManager;
    // 提供对振动器的访问
    private Vibrator mVibrator;

    /**
     * 跳转到闹钟页面
     */
    public static void interActivity(Context context) {
        // NEW_TASK lets a caller that is not an activity start this screen. Together with
        // MULTIPLE_TASK it opens a new task rather than bringing an existing one forward.
        Intent intent = new Intent(context, DTAlertActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1.锁屏时显示窗体并点亮屏幕
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // KEEP_SCREEN_ON holds the display on for as long as the window is showing, not just at
        // the moment it wakes.
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 2.窗体的键位锁给解开
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            KeyguardManager.KeyguardLock keyguardLock = km.newKeyguardLock("unLock");
            keyguardLock.disableKeyguard();
        }

        // 3.获取实例
        AlarmAlertWakeLock.acquireCpuWakeLock(this);
        mNotify = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        setContentView(R.layout.dt_alert);

        // 4.初始化media
        mRecordUtil = new DTRecordUtil();
        mRecordUtil.setLoop(true);
        mPlayCallBack = new PlaySound();

        // 5.启动振动
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (mClockSetShare.getBoolean("alert_shake", true)) {
            // Repeating pattern from index 0: off 100 ms, on 100 ms, off 100 ms, on 1000 ms. It
            // runs until mVibrator.cancel in stopAlertAndVibrator.
            mVibrator.vibrate(new long[] { 100, 100, 100, 1000 }, 0);
        }

        mTime = (TextView) findViewById(R.id.alert_time);
        mSecond = (TextView) findViewById(R.id.alert_second);

        mAvatar = (CircleImage) findViewById(R.id.alert_avatar);
        mText = (TextView) findViewById(R.id.alert_text);

        mWakeBtn = (Button) findViewById(R.id.alert_wake_btn);
        mOk = (Button) findViewById(R.id.alert_ok);

        // 6.修改字体
        Typeface fontFace = Typeface.createFromAsset(getResources().getAssets(), "fonts/HelveticaNeue-Thin.ttf");
        mTime.setTypeface(fontFace);
        mSecond.setTypeface(fontFace);

        // 7.修改音量并记录之前的音量值
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        maxVolumn = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolumn = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Example: max 15, current 6 gives 15 while ringing and 6 again in onDestroy. The flag
        // suppresses the feedback sound or vibration for the change.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolumn, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        DTLog.error("max:" + maxVolumn + "     current:" + currentVolumn);

        // 8.设置背景图片
        String bg_url = mClockInfoShare.getString("bgurl", "");
        // An empty or stale path fails exists(), so the bundled dt_bg background is used.
        File file = new File(bg_url);
        if (file.exists()) {
            BitmapDrawable drawable = new BitmapDrawable(bg_url);
            drawable.setGravity(Gravity.CENTER | Gravity.FILL);
            getWindow().setBackgroundDrawable(drawable);
        } else {
            getWindow().setBackgroundDrawableResource(R.drawable.dt_bg);
        }

        mAvatar.setImageResource(R.drawable.icon_sign_in_btn);

        // 9.开始时间定时器
        mTimeThread = new TimeThread();
        // run() is called directly, so it posts the first tick at once. It then reschedules itself
        // every second through mHandler until onDestroy removes it.
        mTimeThread.run();

        mWakeBtn.setOnClickListener(this);
        mOk.setOnClickListener(this);

        // 10.开始获取分享音频信息
        mSoundCall = new GetSound();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Nothing plays until GetSound.onCallBackFinish runs. A failed request returns null
            // there and still ends in the default sound.
            new DTAsyncTask(mSoundCall).executeOnExecutor(DTApplicationContext.EXECUTOR);
        } else {
            new DTAsyncTask(mSoundCall).execute();
        }
        DTLog.error("进入闹铃页面");
    }

    @Override
    public void onClick(View v) {
        // Read before the switch so that the OK branch can change and save this same record.
        Alarm alarm = DTSqlite.getInstance().getClock();
        switch (v.getId()) {
        case R.id.alert_wake_btn:// 5分钟后
            mSign = 2;
            finish();
            break;
        case R.id.alert_ok:// ok
            mSign = 1;
            // Cleared first so that a GetSound or PlaySound result arriving afterwards starts no
            // sound.
            mSoundCall.isExecute = false;

            if (!alarm.weekday.contains("1")) {
                // 当前单次,设为不开启
                alarm.is_on = false;
            }
            DTSqlite.getInstance().updateClock(alarm);// 重新设置下一次闹铃时间

            // 将5分钟闹铃清除
            mClockInfoShare.edit().putLong("interTime", 0).commit();
            setAlarm(alarm);

            // mInfo is only set when a shared sound was fetched. In that case its reply list
            // opens; otherwise the home screen opens.
            if (mInfo != null) {
                DTOtherRecordReplyListActivity.interActivity(this, mInfo);
            } else {
                DTMainActivity.interActivity(this);
            }
            finish();
            break;
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onStop() {
        // The snooze is booked here rather than in onClick, once the screen has left the
        // foreground. Example: clock_inter 0 gives now plus 5 minutes, and clock_inter 1 gives now
        // plus 10 minutes.
        if (mSign == 2) {
            mSoundCall.isExecute = false;

            // 记录当前时间
            long time = System.currentTimeMillis() + 60 * 1000 * (DTSqlite.getInstance().getClock().clock_inter + 1) * 5;
            mClockInfoShare.edit().putLong("interTime", time).commit();
            setAlarm(time);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A sound that arrives after this screen has gone (turned, or closed) is not played.
        mSoundCall.isExecute = false;
        mNotify.cancel(DTAlarmReceiver.NOTIFY_ID);
        stopAlertAndVibrator();
        // Puts back the level saved in onCreate.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolumn, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        // Ends the TimeThread loop. Without this, it would keep reposting itself to a finished
        // activity.
        mHandler.removeCallbacks(mTimeThread);
        AlarmAlertWakeLock.releaseCpuWakeLock();
    }

    /** 开始播放闹钟信号 */
    private void playAlert() {
        // Only called from GetSound.onCallBackFinish. With a shared sound, the lead tone plays
        // once and its completion listener releases it, then hands the mp3 address to mRecordUtil.
        // Without one, the avatar and text are hidden and the default sound loops.
        if (mInfo != null) {
            // 先播放引导音,再播放分享的语音
            mPlayer = MediaPlayer.create(this, R.raw.clock_lead);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mPlayer.stop();
                    mPlayer.release();
                    mPlayer = null;
                    // mRecordUtil is nulled in stopAlertAndVibrator, so a lead tone ending after
                    // the screen closed starts no recording.
                    if (mRecordUtil != null) {
                        mRecordUtil.play(mInfo.getSound_address_mp3(), mPlayCallBack);
                    }
                }
            });
            mPlayer.start();
        } else {
            mAvatar.setVisibility(View.GONE);
            mText.setVisibility(View.GONE);
            mPlayer = MediaPlayer.create(this, R.raw.clock);
            mPlayer.start();
            mPlayer.setLooping(true);
        }

    }

    /** 停止播放闹钟信号并停止震动 */
    private void stopAlertAndVibrator() {
        // Checks the same setting as onCreate, so cancel is only called when vibration was
        // started.
        if (mClockSetShare.getBoolean("alert_shake", true)) {
            if (mVibrator != null) {
                mVibrator.cancel();
            }
        }

        // 停止播放分享信息
        if (mInfo != null) {
            mRecordUtil.stop();
            mRecordUtil = null;
        }

        // 停止播放闹铃
        if (mPlayer != null) {
            if (mPlayer.isPlaying() || mPlayer.isLooping()) {
                mPlayer.reset();
                mPlayer.release();
            } else {
                mPlayer.stop();
                mPlayer.release();
            }
            mPlayer = null;
        }
    }

    // 【start】定时器设置
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Zero-pads each field. For example, 7:05:09 shows "07:05" in mTime and "09" in
            // mSecond.
            mAlertTime = System.currentTimeMillis();
            Date date = new Date(mAlertTime);
            String hour = date.getHours() < 10 ? "0" + date.getHours() : date.getHours() + "";
            String min = date.getMinutes() < 10 ? "0" + date.getMinutes() : date.getMinutes() + "";
            String sec = date.getSeconds() < 10 ? "0" + date.getSeconds() : date.getSeconds() + "";
            mTime.setText(hour + ":" + min);
            mSecond.setText(sec);
        }
    };

    private TimeThread mTimeThread;

    class TimeThread implements Runnable {

        @Override
        public void run() {
            mHandler.sendEmptyMessage(0);
            mHandler.postDelayed(this, 1000);// 延时1s执行
        }
    }

    // 【end】

    class PlaySound implements DTCallBack {

        @Override
        public Object onCallBackStart(Object... obj) {
            return null;
        }

        @Override
        public void onCallBackFinish(Object obj) {
            // Fallback path: when DTRecordUtil reports a non-null result and the screen is still
            // active, the sender's avatar and text are hidden and the default clock sound loops
            // instead.
            if (obj != null && mSoundCall != null) {
                if (mSoundCall.isExecute) {
                    mAvatar.setVisibility(View.GONE);
                    mText.setVisibility(View.GONE);
                    mPlayer = MediaPlayer.create(DTAlertActivity.this, R.raw.clock);
                    mPlayer.start();
                    mPlayer.setLooping(true);
                }
            }

        }
    }

    class GetSound implements DTCallBack {
        /**
         * Set false by OK, by snooze in onStop and by onDestroy. While false, results from
         * GetSound and PlaySound start no sound.
         */
        public boolean isExecute = true;

        @Override
        public Object onCallBackStart(Object... obj) {
            try {
                // The reply is a JSON object whose "sound" field holds PushAlertUserInfo JSON. Any
                // network, JSON or Gson error returns null.
                String result = DTHttpClient.getinfo("get", DTHttpUrl.GET_SOUND);
                JSONObject json = new JSONObject(result);
                Gson gson = new Gson();
                return gson.fromJson(json.getString("sound"), PushAlertUserInfo.class);
            } catch (DTException e) {
                e.printStackTrace();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onCallBackFinish(Object obj) {
            if (isExecute) {
                if (obj != null) {
                    mInfo = (PushAlertUserInfo) obj;
                    mInfo.setAlertActivity(true);
                    DTApplicationContext.getInstance().mImageFetcher.loadImage(
                            mInfo.getFrom_user().getAvatar() + DTHttpUrl.AVATAR_FORMAT_NORMAL, mAvatar);
                    mText.setText(getString(R.string.alert_text, mInfo.getFrom_user().getNickname()));
                    mAvatar.setVisibility(View.VISIBLE);
                    mText.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // Reports the played sound to the server through PutSound, whose result is
                        // ignored.
                        new DTAsyncTask(new PutSound()).executeOnExecutor(DTApplicationContext.EXECUTOR);
                    } else {
                        new DTAsyncTask(new PutSound()).execute();
                    }
                }
                // Runs whether or not a sound came back, so a failed request still rings.
                playAlert();
            }
        }
    }

    class PutSound implements DTCallBack {

        @Override
        public Object onCallBackStart(Object... obj) {
            try {
                // mInfo's id is formatted into the PUT_SOUND URL template.
                return DTHttpClient.postinfo("put", String.format(DTHttpUrl.PUT_SOUND, mInfo.getId() + ""));
            } catch (DTException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onCallBackFinish(Object obj) {
            return;
        }
    }

}
