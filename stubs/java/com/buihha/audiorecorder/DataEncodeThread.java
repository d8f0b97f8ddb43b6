/*
 * Stand-in for the encoding thread of the buihha mp3 recorder library (com.buihha.audiorecorder),
 * which can't be had here. The thread runs its own Looper; AudioRecord's period notifications
 * arrive on getHandler(), and each one, as well as a timer every DRAIN_MS (for a recorder that
 * sends no notifications), drains the RingBuffer, encodes the 16-bit mono PCM with SimpleLame and
 * writes the mp3 bytes to the stream. Message what=1 ("stop") encodes what is left, writes the
 * last mp3 frames, closes the encoder and ends the thread. The stream itself is closed by its
 * owner.
 */
package com.buihha.audiorecorder;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

public class DataEncodeThread extends Thread implements AudioRecord.OnRecordPositionUpdateListener {

	private static final int MSG_STOP = 1;
	private static final int MSG_DRAIN = 2;
	private static final long DRAIN_MS = 20;

	private final RingBuffer ringBuffer;
	private final OutputStream os;
	private final byte[] buffer;
	private final short[] samples;
	private final byte[] mp3Buffer;
	private final CountDownLatch handlerReady = new CountDownLatch(1);
	private Handler handler;

	/** bufferSize is the size in bytes of one AudioRecord read. */
	public DataEncodeThread(RingBuffer ringBuffer, OutputStream os, int bufferSize) {
		this.ringBuffer = ringBuffer;
		this.os = os;
		this.buffer = new byte[bufferSize];
		this.samples = new short[bufferSize / 2];
		// LAME's worst case for n samples: 1.25 * n + 7200 bytes
		this.mp3Buffer = new byte[(int) (7200 + samples.length * 1.25)];
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_STOP) {
					finish();
					Looper.myLooper().quit();
				} else if (msg.what == MSG_DRAIN) {
					drain();
					sendEmptyMessageDelayed(MSG_DRAIN, DRAIN_MS);
				}
			}
		};
		handler.sendEmptyMessageDelayed(MSG_DRAIN, DRAIN_MS);
		handlerReady.countDown();
		Looper.loop();
	}

	/** Waits until the thread has started its Looper. */
	public Handler getHandler() {
		try {
			handlerReady.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return handler;
	}

	@Override
	public void onMarkerReached(AudioRecord recorder) {
	}

	@Override
	public void onPeriodicNotification(AudioRecord recorder) {
		drain();
	}

	/** Encodes everything in the ring buffer. */
	private void drain() {
		int read;
		while ((read = ringBuffer.read(buffer, buffer.length)) > 0) {
			int count = read / 2;
			for (int i = 0; i < count; i++) {
				samples[i] = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
			}
			int encoded = SimpleLame.encode(samples, samples, count, mp3Buffer);
			write(encoded);
		}
	}

	private void finish() {
		drain();
		write(SimpleLame.flush(mp3Buffer));
		SimpleLame.close();
	}

	private void write(int count) {
		if (count > 0) {
			try {
				os.write(mp3Buffer, 0, count);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
