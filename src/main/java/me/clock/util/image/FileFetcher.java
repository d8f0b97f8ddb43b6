package me.clock.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.clock.util.DTLog;

/**
 * A simple subclass of {@link ImageResizer} that fetches and resizes images fetched from a URL.
 */
public class FileFetcher extends ImageResizer {
	private static final String TAG = "ImageFetcher";
	public static final String HTTP_CACHE_DIR = "http";
	/**
	 * The disk cache is capped at 70 * 1024 * 1024 = 73,400,320 bytes.
	 */
	private static final int HTTP_CACHE_SIZE = 70 * 1024 * 1024; // 70MB

	/**
	 * Initialize providing a target image width and height for the processing images.
	 */
	public FileFetcher(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
		init(context);
	}

	/**
	 * Initialize providing a single target image size (used for both width and height);
	 */
	public FileFetcher(Context context, int imageSize) {
		super(context, imageSize);
		init(context);
	}

	private void init(Context context) {
		checkConnection(context);
	}

	/**
	 * This only logs when there is no connection; fetching still proceeds.
	 */
	private void checkConnection(Context context) {
		final ConnectivityManager cm =
			(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
			Log.e(TAG,"checkConnection - no connection found");
		}
	}

	/**
	 * Downloads the given URL and decodes the file into a resized bitmap.
	 *
	 * @param data The data to load the bitmap, in this case, a regular http URL
	 * @return The downloaded and resized bitmap
	 */
	private Bitmap processBitmap(String data) {
		final File f = downloadFile(mContext, data);
		return f != null
			? decodeSampledBitmapFromFile(f.toString(), mImageWidth, mImageHeight)
			: null;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		// String.valueOf turns null into the string "null", which is then used as the URL.
		return processBitmap(String.valueOf(data));
	}

	/**
	 * Download a URL into the disk cache and return the cached file, or null on failure.
	 *
	 * @param urlString The URL to fetch
	 */
	public static File downloadFile(Context context, String urlString) {
		// The cache is opened on every call, because this method is static and used outside any
		// instance.
		final File cacheDir = DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR);
		final DiskLruCache cache = DiskLruCache.openCache(context, cacheDir, HTTP_CACHE_SIZE);
		final File cacheFile = new File(cache.createFilePath(urlString));

		// A cache hit returns the existing file with no network access.
		if (cache.containsKey(urlString)) {
			return cacheFile;
		}

		Utils.disableConnectionReuseIfNecessary();
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;

		try {
			final URL url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			final InputStream in =
				new BufferedInputStream(urlConnection.getInputStream(), 8192);
			// The download is written straight to the cache path, one byte at a time through 8 KB
			// buffers.
			out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8192);

			int b;
			while ((b = in.read()) != -1) {
				out.write(b);
			}
			// The finally block still runs, so out is closed before the caller reads the file.
			return cacheFile;
		} catch (final IOException e) {
			DTLog.error("Error in downloadBitmap - " + e);
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
					Log.e(TAG,"Error in downloadBitmap - " + e);
				}
			}
		}
		// Reached only after an IOException. Callers treat null as a failed download.
		return null;
	}
}
