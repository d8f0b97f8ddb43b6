/*
 * Runs a self-rescheduling Handler loop: onCreate opens the CLOCK_INFO preferences and then posts
 * message 0, and each dispatch queues the next message before comparing the stored alertTime with
 * the current minute. onDestroy removes the queued message, which ends the chain. mShare is
 * assigned before the first post because every dispatch reads it.
 */
package me.clock.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import java.util.Date;

import me.clock.util.DTFileNameUtil;
import me.clock.util.DTLog;

/**
 * Background service that checks about once a minute whether the stored alertTime falls in the
 * current minute, and if so broadcasts me.zenroria.ALARM_ALERT.
 */
public class ZenroRiaService extends Service {

	public static final String CLOCK_SERVICE_ACTION = "me.zenroria.dev.CLOCK_SERVICE";

	private SharedPreferences mShare;

	/**
	 * Returning null means clients cannot bind, so the service only works when started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DTLog.error("启动响铃服务");
		mShare = getSharedPreferences(DTFileNameUtil.CLOCK_INFO,
				Context.MODE_PRIVATE);
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void onDestroy() {
		DTLog.error("关闭响铃服务");
		// Without this, the delayed message already queued would keep the check running after the
		// service is gone.
		mHandler.removeMessages(0);
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
			PowerManager.WakeLock wakeLock = manager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "AlarmClock");
			wakeLock.acquire();
			long current = System.currentTimeMillis();
			Date currentDate = new Date(current);
			// 对齐到下一分钟的第 1 秒再检查
			if (currentDate.getSeconds() > 1) {
				// Example: at 08:15:30 the delay is 60 - 30 + 1 = 31 s, so the next check lands at
				// 08:16:01; at second 0 or 1 the else branch waits a full 60 s.
				int loadingTime = 60 - currentDate.getSeconds() + 1;
				loadingTime *= 1000;
				mHandler.sendEmptyMessageDelayed(0, loadingTime);
			} else {
				mHandler.sendEmptyMessageDelayed(0, 1000 * 60);
			}
			long alert = mShare.getLong("alertTime", 0);
			Date alertDate = new Date(alert);
			DTLog.error("还有多少秒响起：" + ((current - alert) / 1000) + "秒");
			// An alertTime of 0, which is also the default for a missing key, means no alarm is
			// stored. Otherwise the broadcast goes out when both dates share year, month, day,
			// hour and minute in local time, with seconds ignored.
			if (alert != 0) {
				if (currentDate.getYear() == alertDate.getYear()
						&& currentDate.getMonth() == alertDate.getMonth()
						&& currentDate.getDate() == alertDate.getDate()
						&& currentDate.getHours() == alertDate.getHours()
						&& currentDate.getMinutes() == alertDate.getMinutes()) {
					DTLog.info("已经发送闹钟广播");
					Intent intent = new Intent("me.zenroria.ALARM_ALERT");
					ZenroRiaService.this.sendBroadcast(intent);
				}
			}
			// The lock only keeps the CPU awake for this check.
			wakeLock.release();
		}

	};
}
