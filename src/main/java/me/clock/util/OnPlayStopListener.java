package me.clock.util;

import android.view.View;

/**
 * Notified when a voice clip starts and stops, with the play button's view.
 */
public interface OnPlayStopListener {
	/**
	 * 播放
	 * @param v 播放语音的按钮
	 */
	void onPlay(View v);

	/**
	 *  停止播放
	 * @param v 播放语音的按钮
	 */
	void onStop(View v);
}
