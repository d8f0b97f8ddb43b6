/*
 * Uploads file bytes to the storage service and prepares pictures for upload. put hands the work
 * to a pooled background task; upload builds the whole multipart body in memory and posts it; the
 * task then turns either the parsed answer or the caught exception into exactly one callback on
 * the UI thread. rotateImageFile is a separate step run before an upload: it samples the picture
 * down through ImageResizer, turns it upright by its EXIF tag and writes it as a new JPEG.
 */
package me.clock.util.qiniu.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.CRC32;

import me.clock.util.DTFileNameUtil;
import me.clock.util.image.ImageResizer;
import me.clock.util.qiniu.auth.JSONObjectRet;
import me.clock.util.qiniu.utils.InputStreamAt;

/**
 * Uploads files to the storage service: one multipart/form-data POST per file, with the fields
 * key, crc32, the extra params, token and file.
 */
public class IO {
	private static final String UP_HOST = "http://up.qiniu.com/";
	/** Longest side of an avatar picture before upload. */
	private static final int AVATAR_SIZE = 640;

	/**
	 * Uploads isa under key with the upload token. Returns at once; ret gets exactly one
	 * callback, on the UI thread.
	 */
	public static void put(final String uptoken, final String key, final InputStreamAt isa,
			final PutExtra extra, final JSONObjectRet ret) {
		// The result is typed Object so that one value can carry either the parsed JSONObject or
		// the thrown exception across to the UI thread.
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... params) {
				try {
					return upload(uptoken, key, isa, extra);
				} catch (Exception e) {
					// Every exception is returned rather than thrown, runtime ones and JSON parse
					// failures included, so onPostExecute always runs and ret always gets a
					// callback.
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result instanceof JSONObject) {
					ret.onSuccess((JSONObject) result);
				} else {
					// Anything that is not a JSONObject here is the exception returned above.
					ret.onFailure((Exception) result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static JSONObject upload(String uptoken, String key, InputStreamAt isa, PutExtra extra)
			throws IOException, JSONException {
		if (isa == null) {
			throw new IOException("no file to upload");
		}
		// The whole file is read first because the body length must be known before sending under
		// fixed-length streaming.
		final byte[] data = isa.readAll();
		final String boundary = "----DTUpload" + Long.toHexString(System.nanoTime());
		final ByteArrayOutputStream body = new ByteArrayOutputStream(data.length + 1024);
		if (key != null) {
			writeField(body, boundary, "key", key);
		}
		if (extra != null) {
			// The checksum covers the raw file bytes only, not the multipart framing around them.
			if (extra.checkCrc == PutExtra.AUTO_CRC32) {
				final CRC32 crc = new CRC32();
				crc.update(data);
				writeField(body, boundary, "crc32", String.valueOf(crc.getValue()));
			}
			for (Map.Entry<String, String> param : extra.params.entrySet()) {
				writeField(body, boundary, param.getKey(), param.getValue());
			}
		}
		// Field order in the body is key, crc32, the extra params, token, and then the file part
		// last.
		writeField(body, boundary, "token", uptoken);
		// The file part's filename is the key, or "file" when no key is given; the raw bytes
		// follow the blank line.
		body.write(("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\""
				+ (key != null ? key : "file") + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(data);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

		final HttpURLConnection conn = (HttpURLConnection) new URL(UP_HOST).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(60000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// body.size() is the full body, framing and file together, sent as the exact
			// Content-Length; the body must be complete before this call.
			conn.setFixedLengthStreamingMode(body.size());
			final OutputStream out = conn.getOutputStream();
			body.writeTo(out);
			out.close();

			final int code = conn.getResponseCode();
			// Any status from 200 to 299 gives code / 100 == 2; for other codes the service's text
			// comes from the error stream, which can be null, and the text is then empty.
			final InputStream in = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
			final String text = in == null ? "" : new String(InputStreamAt.fromInputStream(null, in).readAll(), "UTF-8");
			if (code / 100 != 2) {
				// The service's answer is kept in the message so onFailure can show why the upload
				// was refused.
				throw new IOException("upload failed: HTTP " + code + " " + text);
			}
			return new JSONObject(text);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Each field is a boundary line, a Content-Disposition header with the name, a blank line,
	 * then the UTF-8 value and CRLF.
	 */
	private static void writeField(ByteArrayOutputStream body, String boundary, String name,
			String value) throws IOException {
		body.write(("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
				+ value + "\r\n").getBytes("UTF-8"));
	}

	/**
	 * Copies the picture at path into a new JPEG file, turned upright by its EXIF orientation and
	 * scaled down: for sign 1 (an avatar) to about AVATAR_SIZE, otherwise (the window background)
	 * to about the screen size. Runs off the UI thread. Null when the picture cannot be read or
	 * written.
	 */
	public static File rotateImageFile(String path, Context context, int sign) {
		final int size;
		// Example: sign 1 gives 640; any other sign on a 1080x1920 screen gives 1920, and the
		// decode keeps both sides at least that size.
		if (sign == 1) {
			size = AVATAR_SIZE;
		} else {
			final DisplayMetrics dm = context.getResources().getDisplayMetrics();
			size = Math.max(dm.widthPixels, dm.heightPixels);
		}
		Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(path, size, size);
		if (bitmap == null) {
			return null;
		}
		try {
			final int degree;
			// A missing tag and any orientation other than the three plain rotations fall to 0
			// degrees, leaving the bitmap as decoded.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				degree = 0;
			}
			if (degree != 0) {
				final Matrix matrix = new Matrix();
				// The rotation is applied by createBitmap with filtering; for 90 or 270 degrees
				// width and height swap.
				matrix.postRotate(degree);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
						matrix, true);
			}
			final File file = DTFileNameUtil.getImageFile();
			final FileOutputStream out = new FileOutputStream(file);
			try {
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
					return null;
				}
			} finally {
				// The stream is closed whether compress succeeds, fails or throws.
				out.close();
			}
			return file;
		} catch (IOException e) {
			// An IOException from reading EXIF, opening the file or writing it yields null.
			return null;
		}
	}
}
