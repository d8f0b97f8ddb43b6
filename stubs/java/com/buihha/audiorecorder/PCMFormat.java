/*
 * Stand-in for the PCM sample format of the buihha mp3 recorder library (com.buihha.audiorecorder),
 * which can't be had here: the AudioRecord encoding and the bytes one mono frame takes.
 */
package com.buihha.audiorecorder;

import android.media.AudioFormat;

public enum PCMFormat {
	PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

	private final int bytesPerFrame;
	private final int audioFormat;

	PCMFormat(int bytesPerFrame, int audioFormat) {
		this.bytesPerFrame = bytesPerFrame;
		this.audioFormat = audioFormat;
	}

	public int getBytesPerFrame() {
		return bytesPerFrame;
	}

	public int getAudioFormat() {
		return audioFormat;
	}
}
