package me.clock.util;

import android.view.View;

/**
 * Notified when a voice clip starts and stops, with the play button's view.
 */
public interface OnPlayStopListener {
	/**
	 * 播放
	 * @param paramView 播放语音的按钮
	 */
	void onPlay(View paramView);

	/**
	 *  停止播放
	 * @param paramView 播放语音的按钮
	 */
	void onStop(View paramView);
}
