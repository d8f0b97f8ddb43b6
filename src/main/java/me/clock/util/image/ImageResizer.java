package me.clock.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews: a memory cache first, otherwise {@link #processBitmap(Object)}
 * runs off the UI thread and the result is set on the UI thread. Subclasses say how a key becomes
 * a bitmap; this class also decodes files sampled down to the wanted size.
 */
public abstract class ImageResizer {
	protected Context mContext;
	protected int mImageWidth;
	protected int mImageHeight;

	/** Decoded bitmaps by key, at most an eighth of the heap (sizes in KB). */
	private final LruCache<String, Bitmap> mMemoryCache;
	/** The key last asked for on each view; a result for an older key is dropped. UI thread only. */
	private final Map<ImageView, String> mViewKeys = new WeakHashMap<ImageView, String>();
	/** The load still running for each view. UI thread only. */
	private final Map<ImageView, LoadTask> mTasks = new WeakHashMap<ImageView, LoadTask>();

	public ImageResizer(Context context, int imageWidth, int imageHeight) {
		mContext = context;
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024 + 1;
			}
		};
	}

	public ImageResizer(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	/**
	 * Turns the data given to loadImage into a bitmap. Runs on a background thread; null means
	 * no image.
	 */
	protected abstract Bitmap processBitmap(Object data);

	/**
	 * Shows the image for data in imageView. Call on the UI thread. A view reused for other data
	 * (list rows) is cleared and only ever gets the image of the last call.
	 */
	public void loadImage(Object data, ImageView imageView) {
		final String key = String.valueOf(data);
		final String lastKey = mViewKeys.put(imageView, key);
		LoadTask task = mTasks.get(imageView);
		if (task != null) {
			if (task.mKey.equals(key)) {
				return;
			}
			task.cancel(false);
			mTasks.remove(imageView);
		}
		final Bitmap bitmap = mMemoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (lastKey != null && !lastKey.equals(key)) {
			// The view still shows the image of its previous data.
			imageView.setImageDrawable(null);
		}
		task = new LoadTask(imageView, key);
		mTasks.put(imageView, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final WeakReference<ImageView> mView;
		private final String mKey;

		LoadTask(ImageView view, String key) {
			mView = new WeakReference<ImageView>(view);
			mKey = key;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (isCancelled()) {
				return null;
			}
			return processBitmap(mKey);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				mMemoryCache.put(mKey, bitmap);
			}
			final ImageView view = mView.get();
			if (view != null && mTasks.get(view) == this) {
				mTasks.remove(view);
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Decodes an image file, sampled down by a power of two while both sides stay at least the
	 * requested size. Returns null when the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			while (options.outWidth / (inSampleSize * 2) >= reqWidth
					&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}
}
