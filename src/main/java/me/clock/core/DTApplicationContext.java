package me.clock.core;

import android.app.Activity;
import android.app.Application;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import me.clock.core.model.DTExceptionModel;
import me.clock.core.model.UserInfo;
import me.clock.db.DTSqlite;
import me.clock.util.DTFileNameUtil;
import me.clock.util.image.FileFetcher;
import me.zenroria.BuildConfig;
import me.zenroria.R;

/**
 * Process singleton: set in onCreate, before any screen or static initialiser asks for it. Keeps
 * the open screens, the shared image loader and the crash report writer.
 */
public class DTApplicationContext extends Application {

	private static DTApplicationContext mInstance;
	public static Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
	public static String WX_APP_ID;
	public FileFetcher mImageFetcher;
	private ArrayList<Activity> mActivitys = new ArrayList<Activity>();

	public static DTApplicationContext getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		WX_APP_ID = getString(BuildConfig.DEBUG ? R.string.wx_dev : R.string.wx_pub);
		mImageFetcher = new FileFetcher(this, getResources().getDisplayMetrics().widthPixels);
		final Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				writeLog(ex);
				if (old != null) {
					old.uncaughtException(thread, ex);
				}
			}
		});
	}

	public void addActivity(Activity activity) {
		mActivitys.add(activity);
	}

	public void clearActivity() {
		for (Activity activity : mActivitys) {
			activity.finish();
		}
		mActivitys.clear();
	}

	/**
	 * Writes the crash as DTExceptionModel JSON to the log file; DTWelcomeActivity posts it on the
	 * next launch.
	 */
	private void writeLog(Throwable ex) {
		try {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			DTExceptionModel model = new DTExceptionModel();
			model.setTime(String.valueOf(System.currentTimeMillis() / 1000));
			model.setDevice(Build.MODEL);
			model.setOs(Build.VERSION.RELEASE);
			model.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			model.setMessage(sw.toString());
			UserInfo user = DTSqlite.getInstance().getUser();
			model.setUser_id(user == null ? 0 : user.getId());
			model.setClient("android");
			// The reader turns each byte into one char, so the file holds ASCII only.
			StringBuilder json = new StringBuilder();
			for (char c : new Gson().toJson(model).toCharArray()) {
				json.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
			}
			FileOutputStream fos = new FileOutputStream(DTFileNameUtil.getLogFile());
			fos.write(json.toString().getBytes("US-ASCII"));
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
