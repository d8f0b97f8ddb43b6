/*
 * Holds the preference file names and keys, and builds file paths for audio, logs and images. Each
 * path method creates its missing folders first. Audio paths go through getSDPath, while the log
 * and image paths use fixed /sdcard locations.
 */
package me.clock.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import me.clock.core.DTApplicationContext;

public class DTFileNameUtil {

	/**
	 * Preferences file holding alertTime, which ZenroRiaService reads.
	 */
	public static final String CLOCK_INFO = "clock_info.xml";
	public static final String CLOCK_SET = "clock_set.xml";

	/**
	 * These keys are used in the settings preferences, where a switch is stored as a boolean.
	 */
	public static final String NOTIFY_FOLLOW = "notify_follow";
	public static final String NOTIFY_REPLY = "notify_reply";
	public static final String NOTIFY_PERSON = "notify_person";
	public static final String NOTIFY_VOICE = "notify_voice";
	public static final String ALERT_SHAKE = "alert_shake";

	public static String getRecordFile() {
		// The file name is fixed, so each recording replaces the previous one.
		return getVoiceFile().getPath() + "/clock.mp3";
	}

	public static String getMsgSoundFile() {
		// A millisecond timestamp gives each message sound a new file name.
		return getVoiceFile().getPath() + "/person" + System.currentTimeMillis() + ".amr";
	}

	public static String getDownloadDocument() {
		File dirPath = new File("/sdcard/DCIM/Camera");
		if (!dirPath.exists()) {
			dirPath.mkdirs();
		}
		return "/sdcard/DCIM/Camera/";
	}

	public static String getLogFile() {
		File dirPath = new File("/sdcard/zenroria/log");
		if (!dirPath.exists()) {
			dirPath.mkdirs();
		}
		File file = new File("/sdcard/zenroria/log/log.txt");
		if (!file.exists()) {
			try {
				// If the file cannot be created, the IOException is ignored and the path is still
				// returned.
				file.createNewFile();
			} catch (IOException e) {
			}
		}
		return "/sdcard/zenroria/log/log.txt";
	}

	public static File getVoiceFile() {
		// The result of mkdirs is not checked, so the folder may still be missing afterwards.
		File dirPath = new File(getSDPath() + "/zenroria/audio");
		if (!dirPath.exists()) {
			dirPath.mkdirs();
		}
		return dirPath;
	}

	/**
	 * If external storage is not mounted, the app's own files folder is used instead, so
	 * getVoiceFile, getRecordFile and getMsgSoundFile still give a path that can be written.
	 */
	private static String getSDPath() {
		File sdDir = DTApplicationContext.getInstance().getFilesDir();
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		return sdDir.toString();
	}

	public static String getImageDocument() {
		File dirPath = new File("/sdcard/DCIM/Camera");
		if (!dirPath.exists()) {
			dirPath.mkdirs();
		}
		return "/sdcard/DCIM/Camera/";
	}

	public static File getImageFile() {
		File dirPath = new File("/sdcard/zenroria/image");
		if (!dirPath.exists()) {
			dirPath.mkdirs();
		}
		// Creates an empty timestamped .jpg file and returns it even if creation failed.
		File file = new File("/sdcard/zenroria/image/"
				+ System.currentTimeMillis() + ".jpg");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
