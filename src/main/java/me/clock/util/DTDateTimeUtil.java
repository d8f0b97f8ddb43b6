/*
 * Formats durations, relative ages and dates as text using localized strings from the app's
 * resources. The DAY, HOUR and MINUTE labels are looked up when the class loads, so
 * DTApplicationContext must already exist at that point. getDateText reuses one Date and one
 * SimpleDateFormat held by the lazily created singleton.
 */
package me.clock.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.clock.core.DTApplicationContext;
import me.zenroria.R;

public class DTDateTimeUtil {

	private static DTDateTimeUtil instance;
	private Date mDate;
	private SimpleDateFormat mFormat;
	public static String DAY=DTApplicationContext.getInstance().getString(R.string.day);
	public static String HOUR=DTApplicationContext.getInstance().getString(R.string.hour);
	public static String MINUTE=DTApplicationContext.getInstance().getString(R.string.minute);

	private DTDateTimeUtil() {
		mDate = new Date();
		mFormat = new SimpleDateFormat();
	};

	public static DTDateTimeUtil getInstance() {
		if (instance == null)
			instance = new DTDateTimeUtil();
		return instance;
	}

	public static String getTimeText(long time) {
		String timeText = "";
		// Example: 90061000 ms is 90061 s, which gives day 1, hour (90061 - 86400) / 3600 = 1 and
		// minute (3661 - 3600) / 60 = 1. Units equal to zero are skipped. Anything under a minute,
		// including negative input, becomes 1 MINUTE.
		long seconds = time / 1000;
		long day = seconds / 24 / 60 / 60;
		long hour = (seconds - day * 24 * 60 * 60) / 60 / 60;
		long minute = (seconds - day * 24 * 60 * 60 - hour * 60 * 60) / 60;

		if (day > 0) {
			timeText += day + DAY;
		}
		if (hour > 0) {
			timeText += hour + HOUR;
		}
		if (minute > 0) {
			timeText += minute + MINUTE;
		}
		if ("".equals(timeText)) {
			timeText += 1 + MINUTE;
		}
		return timeText;
	}

	public static  String dateUtil(double date) {
		// date is in seconds since the epoch and may be fractional. It is scaled to milliseconds
		// and subtracted from the current time.
		long dateMillis = (long) (System.currentTimeMillis() - date * 1000);
		long day = dateMillis / (1000 * 60 * 60 * 24);
		long hour = (dateMillis / (1000 * 60 * 60)) - (day * 24);
		long min = ((dateMillis / (60 * 1000))) - (day * 24 * 60) - (hour * 60);
		long miao = ((dateMillis / 1000)) - (day * 24 * 60 * 60) - (hour * 60 * 60)
				- (min * 60);
		// Example: 400 days gives 400 / 365 = 1 year; 45 days gives 45 / 30 = 1 month; 30 days
		// gives 30 days. A future time makes every part negative, so the result is now.
		if (day >= 1) {
			if (day > 30) {
				if (day > 365) {
					return DTApplicationContext.getInstance().getString(R.string.year_ago,day/365);
				} else {
					return DTApplicationContext.getInstance().getString(R.string.mouth_ago,day/30);
				}
			} else {
				return DTApplicationContext.getInstance().getString(R.string.day_ago,day);
			}
		}
		if (hour >= 1) {
			return DTApplicationContext.getInstance().getString(R.string.hour_ago,hour);
		} else if (min >= 1) {
			return DTApplicationContext.getInstance().getString(R.string.min_ago,min);
		} else if (miao >= 1) {
			return DTApplicationContext.getInstance().getString(R.string.second_ago,miao);
		} else {
			return DTApplicationContext.getInstance().getString(R.string.now,miao);
		}
	}
	public  String getDateText(long time){
		mFormat.applyPattern(DTApplicationContext.getInstance().getString(R.string.msg_date));
		mDate.setTime(time);
		return mFormat.format(mDate);
	}
}
