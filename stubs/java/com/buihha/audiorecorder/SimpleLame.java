/*
 * Stand-in for the JNI wrapper around LAME in the buihha mp3 recorder library
 * (com.buihha.audiorecorder), which can't be had here: the same static calls, handed on to the
 * pure-Java LAME port de.sciss.jump3r. One encoder at a time, set up by init.
 */
package com.buihha.audiorecorder;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class SimpleLame {

	private static LameEncoder encoder;
	private static int channels;

	/** Sets up a constant-bitrate encoder: 16-bit signed PCM in, outBitrate kbit/s mp3 out. */
	public static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate) {
		channels = outChannel;
		AudioFormat in = new AudioFormat(inSamplerate, 16, outChannel, true, false);
		AudioFormat out = new AudioFormat(outSamplerate, 16, outChannel, true, false);
		encoder = new LameEncoder(in, outBitrate,
				outChannel == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
				LameEncoder.QUALITY_LOW, false);
		if (outSamplerate != inSamplerate) {
			encoder.setFormat(in, out);
		}
	}

	/**
	 * Encodes samples frames (right is used only for two channels) and puts the mp3 bytes ready so
	 * far into mp3buf; returns their count. The encoder keeps the rest for the next call.
	 */
	public static int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
		byte[] pcm = new byte[samples * channels * 2];
		int p = 0;
		for (int i = 0; i < samples; i++) {
			pcm[p++] = (byte) left[i];
			pcm[p++] = (byte) (left[i] >> 8);
			if (channels == 2) {
				pcm[p++] = (byte) right[i];
				pcm[p++] = (byte) (right[i] >> 8);
			}
		}
		return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
	}

	/** Encodes what the encoder still holds and puts the last mp3 frames into mp3buf; returns their count. */
	public static int flush(byte[] mp3buf) {
		return encoder.encodeFinish(mp3buf);
	}

	public static void close() {
		encoder.close();
	}
}
