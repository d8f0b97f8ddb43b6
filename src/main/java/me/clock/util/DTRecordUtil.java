/*
 * Records microphone audio in two ways, and plays local files or URLs through one shared player.
 * startRecord and stopRecord capture raw PCM with AudioRecord on a worker thread and push it into
 * a RingBuffer, which a DataEncodeThread drains into an MP3 file; the worker posts a volume level
 * after each read. startRecording and stopRecording instead let MediaRecorder write AMR_NB and
 * poll its peak amplitude every 100 ms. Both paths report volume through mHandler, so callbacks
 * run on the thread whose looper that handler bound to when this object was built. Playback keeps
 * the last source, its callback and any pending download, so a repeated play call can turn the
 * current source off.
 */
package me.clock.util;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.buihha.audiorecorder.DataEncodeThread;
import com.buihha.audiorecorder.PCMFormat;
import com.buihha.audiorecorder.RingBuffer;
import com.buihha.audiorecorder.SimpleLame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.util.image.FileFetcher;
import me.zenroria.R;

/**
 * 录音播放工具类
 */
public class DTRecordUtil {

    /****** 录音机对象变量声明开始  */
    private MediaRecorder mRecorder;

    static {
        // Runs once, when the class is first used and before any SimpleLame call in
        // initAudioRecorder; if the native library cannot be loaded, class initialisation fails.
        System.loadLibrary("mp3lame");
    }

    private int samplingRate;
    private int channelConfig;
    private PCMFormat audioFormat;

    /**
     * The values are only stored here; initAudioRecorder first uses them when startRecord finds no
     * AudioRecord.
     */
    public DTRecordUtil(int samplingRate, int channelConfig, PCMFormat audioFormat) {
        this.samplingRate = samplingRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
    }

    public DTRecordUtil() {
        this(DEFAULT_SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO,
                PCMFormat.PCM_16BIT);
    }

    /**
     * FRAME_COUNT is both the block size the capture buffer is rounded up to and the period, in
     * frames, of the position callbacks sent to the encoder thread.
     */
    private static final int DEFAULT_SAMPLING_RATE = 22050;
    private static final int FRAME_COUNT = 160;
    private static final int BIT_RATE = 32;

    private AudioRecord audioRecord = null;
    private int bufferSize;
    private RingBuffer ringBuffer;
    private byte[] buffer;
    private FileOutputStream os = null;
    private DataEncodeThread encodeThread;
    // 录音标识定义
    private volatile boolean isRecording = false;
    /**
     * Kept so that stopRecord can join the worker.
     */
    private Thread mRecordThread;

    private File mp3File;

    /**
     * 启动录音
     *
     * @param voiceFile 录音文件
     */
    public void startRecord(String voiceFile, final DTCallBack dtCallback) {
        // isRecording is set here, before the worker starts, so a second call before stopRecord
        // does nothing.
        if (!isRecording) {
            // A new pipeline is built only when none is left; the worker sets audioRecord back to
            // null when it ends.
            if (audioRecord == null) {
                try {
                    initAudioRecorder(voiceFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    // No file to write to: nothing is recorded.
                    audioRecord.release();
                    audioRecord = null;
                    return;
                }
            }
            audioRecord.startRecording();
            isRecording = true;
            final Bundle bundle = new Bundle();
            mRecordThread = new Thread() {
                @Override
                public void run() {
                    while (isRecording) {
                        // read blocks until data arrives; a zero or negative result (an error
                        // code) is not written to the ring buffer.
                        int readSize = audioRecord.read(buffer, 0, bufferSize);
                        if (readSize > 0) {
                            ringBuffer.write(buffer, readSize);
                        }

                        // 计算音量
                        double vu = 0;
                        double ratio = 0;
                        // Sums squared byte values over the whole buffer, then divides by the
                        // bytes read; a mean of 3000 gives (3 - 2.5) * 20 = 10, and any mean below
                        // 2500 is clamped to 0.
                        for (int i = 0; i < buffer.length; i++) {
                            ratio += buffer[i] * buffer[i];
                        }

                        double mean = ratio / (float) readSize;
                        double volume = (mean / 1000 - 2.5) * 20;
                        vu = volume > 0 ? volume : 0;
                        DTLog.info("声音音量为：" + vu);
                        Message msg = new Message();
                        msg.what = 1;
                        bundle.putDouble("voice", vu);
                        msg.setData(bundle);
                        msg.obj = dtCallback;
                        // Each reading reaches the callback 100 ms later through mHandler, and the
                        // same Bundle object is refilled for each message.
                        mHandler.sendMessageDelayed(msg, 100);
                    }

                    // release and finalize audioRecord
                    mHandler.removeMessages(1);
                    // Stopping happens on the worker itself, after the loop, so audioRecord is not
                    // released while a read is still running.
                    try {
                        audioRecord.stop();
                        audioRecord.release();
                        audioRecord = null;
                        // stop the encoding thread and try to wait
                        // until the thread finishes its job
                        Message msg = Message.obtain(encodeThread.getHandler(), 1);
                        msg.sendToTarget();
                        // On the normal path the encoder is joined before the finally block closes
                        // the stream, so it finishes writing first.
                        encodeThread.join();
                    } catch (InterruptedException e) {
                        // do nothing
                    } finally {
                        // close output stream
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            mRecordThread.start();
        }
    }

    /**
     * 停止录音
     */
    public void stopRecord() {
        // The worker loop sees this after its current read. It then stops and releases audioRecord
        // on its own thread, and this waits for it, so the file is complete and the next
        // startRecord opens its own recorder, encoder and file.
        isRecording = false;
        if (mRecordThread != null) {
            try {
                mRecordThread.join();
            } catch (InterruptedException e) {
                // do nothing
            }
        }
    }

    /**
     * Sizes the capture buffer in bytes so that it holds a whole number of FRAME_COUNT blocks and
     * is at least the platform minimum.
     */
    private void initAudioRecorder(String voiceFile) throws IOException {
        this.bufferSize = AudioRecord.getMinBufferSize(samplingRate,
                channelConfig, audioFormat.getAudioFormat())
                / audioFormat.getBytesPerFrame();
        // If getMinBufferSize returned 1796 bytes at 2 bytes per frame, that is 898 frames; 898 %
        // 160 = 98, so 62 frames are added to reach 960, which the next step makes 1920 bytes.
        if (bufferSize % FRAME_COUNT != 0) {
            bufferSize += (FRAME_COUNT - bufferSize % FRAME_COUNT);
        }
        bufferSize *= audioFormat.getBytesPerFrame();
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplingRate,
                channelConfig, audioFormat.getAudioFormat(), bufferSize);

        // The ring buffer holds ten reads, so the encoder can fall behind the capture loop for a
        // while.
        ringBuffer = new RingBuffer(bufferSize * 10);

        buffer = new byte[bufferSize];
        // The encoder is set up before the encode thread is created and started.
        SimpleLame.init(samplingRate, 1, samplingRate, BIT_RATE);
        mp3File = new File(voiceFile);
        os = new FileOutputStream(mp3File);
        encodeThread = new DataEncodeThread(ringBuffer, os, bufferSize);
        encodeThread.start();
        // The encoder thread receives AudioRecord position callbacks on its own handler, once
        // every FRAME_COUNT frames.
        audioRecord.setRecordPositionUpdateListener(encodeThread,
                encodeThread.getHandler());
        audioRecord.setPositionNotificationPeriod(FRAME_COUNT);
    }

    private static final String VOICE = "voice";
    /**
     * A Handler built without a looper argument binds to the looper of the thread that constructs
     * this object, so that thread needs a looper. Messages with what 1 carry the volume under the
     * "voice" key, and the callback in msg.obj receives it through onCallBackStart.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            DTCallBack dtCallBack = (DTCallBack) msg.obj;
            if (dtCallBack != null) {
                dtCallBack.onCallBackStart(msg.getData().getDouble("voice"));
            }
        }
    };
    /**
     * voiceThread reposts itself while recording; play reads isLoop each time it starts a player.
     */
    private Runnable voiceThread;
    private boolean isLoop;

    /**
     * 启动android 自带录音机启动录音
     *
     * @param voiceFile
     * @param dtCallback
     */
    @SuppressLint("InlinedApi")
    public void startRecording(String voiceFile, final DTCallBack dtCallback) {
        // MediaRecorder needs the source set before the output format, and both before the file
        // and encoder; prepare must succeed before start.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setOutputFile(voiceFile);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mRecorder.prepare();
        } catch (IllegalStateException e) {
            // Handle IllegalStateException
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            return;
        } catch (IOException e) {
            e.printStackTrace();
            // Handle IOException
            mRecorder.release();
            mRecorder = null;
            return;
        }
        // Start capturing and encoding data
        mRecorder.start();
        final Bundle bundle = new Bundle();
        // getMaxAmplitude returns the peak since the previous call, so a peak of 16384 gives 10 *
        // 16384 / 32768 = 5.0, and full scale gives 10. Once stopRecording has cleared mRecorder,
        // the next run ends the loop and reports onCallBackFinish(0).
        voiceThread = new Runnable() {

            @Override
            public void run() {
                if (mRecorder != null) {
                    double vusize = 10 * mRecorder.getMaxAmplitude()
                            / 32768.0;
                    DTLog.info("音量：" + vusize);
                    Message msg = new Message();
                    msg.what = 1;
                    bundle.putDouble("voice", vusize);
                    msg.setData(bundle);
                    msg.obj = dtCallback;
                    mHandler.sendMessage(msg);
                    mHandler.postDelayed(voiceThread, 100);
                } else {
                    mHandler.removeMessages(1);
                    if (dtCallback != null) {
                        dtCallback.onCallBackFinish(0);
                    }
                }
            }
        };
        // The first run happens on the caller's thread; later runs come from mHandler's looper.
        this.voiceThread.run();
    }

    // Stops recording audio
    public void stopRecording() {
        // After release, the polling runnable sees null on its next run and finishes.
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no audio came in yet (a tap rather than a hold).
                e.printStackTrace();
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    /****** 录音机对象变量声明结束  */

    private String mFileName;
    /**
     * mFileName is the last requested source: play compares against it to spot a repeat, and
     * DTPlayCall downloads it. mCallBack gets the start and finish events for the current source.
     */
    private DTCallBack mCallBack;
    private MediaPlayer mPlayer;
    private DTPlayCall mPlayCall;

    /**
     * Asking again for the same source while a player exists stops it. Otherwise any existing
     * player is stopped first, so the old callback gets its finish before the new one replaces it.
     * Sources containing "http" are downloaded through DTPlayCall; all others go straight to the
     * player.
     */
    public void play(String urlString,
                     DTCallBack callBack) {
        DTLog.error(urlString);
        if (urlString != null && urlString.equals(this.mFileName)) {
            if (mPlayer != null) {
                stop();
            } else {
                this.mFileName = urlString;
                this.mCallBack = callBack;
                // callBack must not be null on this path.
                mCallBack.onCallBackStart();
                if (urlString.contains("http")) {
                    // Marking the old download as dead makes its result be ignored when it
                    // arrives.
                    if (this.mPlayCall != null) {
                        mPlayCall.isPlay = false;
                    }
                    mPlayCall = new DTPlayCall();
                    new DTAsyncTask(mPlayCall).execute();
                    return;
                }
                play(urlString);
            }
        } else {// 不同的字段
            if (mPlayer != null) {
                stop();
            }
            this.mFileName = urlString;
            this.mCallBack = callBack;
            mCallBack.onCallBackStart();
            if (urlString.contains("http")) {
                if (this.mPlayCall != null) {
                    mPlayCall.isPlay = false;
                }
                mPlayCall = new DTPlayCall();
                new DTAsyncTask(mPlayCall).execute();
                return;
            }
            play(this.mFileName);
        }
    }

    /**
     * 播放指定文件
     *
     * @param urlString 指定播放的文件
     */
    private void play(String urlString) {
        // setLooping after start still takes effect; a player that is not looping calls stop()
        // when playback completes.
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(urlString);
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });
            mPlayer.prepare();
            mPlayer.start();
            mPlayer.setLooping(isLoop);
        } catch (IOException e) {
            e.printStackTrace();
            // Nothing plays: the player goes, and the caller hears of the failure as from a
            // failed download.
            mPlayer.release();
            mPlayer = null;
            if (mPlayCall != null) {
                mPlayCall.isPlay = false;
            }
            if (mCallBack != null) {
                mCallBack.onCallBackFinish(R.string.voice_error);
            }
            DTPublicToast.makeText(R.string.voice_error);
        }
    }

    /**
     * onCallBackStart fetches mFileName through FileFetcher, which returns the cached file without
     * a network fetch when it is already cached, or null on failure; onCallBackFinish handles that
     * File or null.
     */
    class DTPlayCall implements DTCallBack {
        public boolean isPlay = true;

        @Override
        public Object onCallBackStart(Object... args) {
            return FileFetcher.downloadFile(
                    DTApplicationContext.getInstance().getApplicationContext(),
                    mFileName);
        }

        @Override
        public void onCallBackFinish(Object result) {
            // isPlay is false when a newer play call or stop() has replaced this download, so the
            // file is not played.
            if (isPlay) {
                if (result == null) {
                    isPlay = false;
                    if (mCallBack != null) {
                        mCallBack.onCallBackFinish(R.string.voice_error);
                    }
                    DTPublicToast.makeText(R.string.voice_error);
                } else {
                    File file = (File) result;
                    play(file.getPath());
                }
            }
        }
    }

    /**
     * 判断播放器是否正在播放
     */
    public boolean isPlaying() {
        // && binds tighter than ||, so this is true while a download is still wanted or while any
        // player exists.
        return mPlayCall != null && mPlayCall.isPlay || mPlayer != null;
    }

    /**
     * 停止播放
     */
    public void stop() {
        // The current callback is told it finished with null on every call, whether or not
        // anything was playing.
        if (mCallBack != null) {
            mCallBack.onCallBackFinish(null);
        }
        if (mPlayCall != null) {
            mPlayCall.isPlay = false;
        }
        if (mPlayer != null) {
            // A player that is playing or looping is reset before release; otherwise stop() is
            // called first.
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

    /**
     * Takes effect for the next player that play starts.
     */
    public void setLoop(boolean isLoop) {
        this.isLoop = isLoop;
    }
}
