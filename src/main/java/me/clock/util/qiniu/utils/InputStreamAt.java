package me.clock.util.qiniu.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content of a file to upload. The stream is read (and closed) when the upload runs, off the
 * UI thread.
 */
public class InputStreamAt {
	private final InputStream mStream;

	private InputStreamAt(InputStream stream) {
		mStream = stream;
	}

	/**
	 * Null when stream is null (the file could not be opened); the upload then fails.
	 */
	public static InputStreamAt fromInputStream(Context context, InputStream stream) {
		return stream == null ? null : new InputStreamAt(stream);
	}

	public byte[] readAll() throws IOException {
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = mStream.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			mStream.close();
		}
	}
}
