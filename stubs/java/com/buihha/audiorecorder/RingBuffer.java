/*
 * Stand-in for the ring buffer of the buihha mp3 recorder library (com.buihha.audiorecorder),
 * which can't be had here: a fixed-size byte queue between the recording thread, which writes
 * PCM, and DataEncodeThread, which reads it. When it is full, the bytes that do not fit are dropped.
 */
package com.buihha.audiorecorder;

public class RingBuffer {

	private final byte[] data;
	private int readPos;
	private int size;

	public RingBuffer(int capacity) {
		this.data = new byte[capacity];
	}

	/** Writes up to count bytes of buf; returns how many fitted. */
	public synchronized int write(byte[] buf, int count) {
		int n = Math.min(count, data.length - size);
		int writePos = (readPos + size) % data.length;
		int first = Math.min(n, data.length - writePos);
		System.arraycopy(buf, 0, data, writePos, first);
		System.arraycopy(buf, first, data, 0, n - first);
		size += n;
		return n;
	}

	/** Reads up to count bytes into buf; returns how many were read. */
	public synchronized int read(byte[] buf, int count) {
		int n = Math.min(count, size);
		int first = Math.min(n, data.length - readPos);
		System.arraycopy(data, readPos, buf, 0, first);
		System.arraycopy(data, 0, buf, first, n - first);
		readPos = (readPos + n) % data.length;
		size -= n;
		return n;
	}
}
