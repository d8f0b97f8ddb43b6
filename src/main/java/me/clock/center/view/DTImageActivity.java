/*
 * Shows one avatar full screen and closes on a tap. interActivity puts the URL in a static field
 * and starts the screen. onCreate then starts LoadImage as a background task. LoadImage downloads
 * the file through FileFetcher off the UI thread and decodes it bounded by the screen size. Back
 * on the UI thread it hides the progress bar and shows either the bitmap or a fallback drawable.
 */
package me.clock.center.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import me.clock.core.DTActivity;
import me.clock.core.DTApplicationContext;
import me.clock.core.DTAsyncTask;
import me.clock.core.DTCallBack;
import me.clock.util.image.FileFetcher;
import me.clock.util.image.ImageResizer;
import me.zenroria.R;

/**
 * 查看大头像：下载原图后按屏幕大小显示，点击关闭。
 */
public class DTImageActivity extends DTActivity implements View.OnClickListener {

	// The raw avatar URL (no size suffix); may be null or "null".
	private static String mUrl;

	private ImageView mImage;
	private View mProgress;

	/**
	 * The URL travels in the static mUrl, not in the Intent. LoadImage reads it only when its
	 * background step runs, so it must be set before the screen starts, and a later call replaces
	 * it.
	 */
	public static void interActivity(Context context, String url) {
		mUrl = url;
		Intent intent = new Intent(context, DTImageActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dt_image);
		mImage = (ImageView) findViewById(R.id.large_image);
		mProgress = findViewById(R.id.progressBar2);
		mImage.setOnClickListener(this);
		// executeOnExecutor exists from API 11 on, so newer devices use the app's shared pool and
		// older ones fall back to execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new DTAsyncTask(new LoadImage()).executeOnExecutor(DTApplicationContext.EXECUTOR);
		} else {
			new DTAsyncTask(new LoadImage()).execute();
		}
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	class LoadImage implements DTCallBack {

		@Override
		public Object onCallBackStart(Object... obj) {
			// A null URL or one not starting with "http", such as the text "null", skips the
			// download and leads to the fallback icon.
			if (mUrl == null || !mUrl.startsWith("http")) {
				return null;
			}
			File file = FileFetcher.downloadFile(DTImageActivity.this, mUrl);
			if (file == null) {
				return null;
			}
			// The screen's width and height in pixels are the bounds passed to the sampled decode.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			return ImageResizer.decodeSampledBitmapFromFile(file.getPath(), dm.widthPixels, dm.heightPixels);
		}

		@Override
		public void onCallBackFinish(Object obj) {
			// The progress bar goes away in every outcome; a null result from a skipped URL, a
			// failed download or the decode shows icon_sign_in_btn.
			mProgress.setVisibility(View.GONE);
			if (obj != null) {
				mImage.setImageBitmap((Bitmap) obj);
			} else {
				mImage.setImageResource(R.drawable.icon_sign_in_btn);
			}
		}
	}
}
