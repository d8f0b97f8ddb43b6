/*
 * Alarm settings: an on flag, hour, minute, a weekday flag string and a few other values. One
 * helper formats the time as HH:mm, and another computes the next ring time in milliseconds.
 */
package me.clock.core.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Alarm implements Serializable {

	public boolean is_on;
	public int id;
	public int hour;
	public int minute;
	public String weekday;
	public int type;
	public int clock_inter;
	public String sign;
	public String timeText;


	public void init() {
		initTimeText();
	}

	@SuppressLint("SimpleDateFormat")
	public void initTimeText() {
		Date alarmTime = new Date();
		alarmTime.setHours(hour);
		alarmTime.setMinutes(minute);
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		timeText = format.format(alarmTime);
	}

	@SuppressWarnings("deprecation")
	public long getAlarmTime() {
		long current = System.currentTimeMillis();
		Date date = new Date(current);
		long midnight = current - date.getHours() * 3600 * 1000 - date.getMinutes()
				* 60 * 1000 - date.getSeconds() * 1000;
		long[] timeArray = new long[8];
		String[] ringIndex = new String[8];
		// Eight candidates: today plus the next seven days at hour:minute; the largest offset,
		// 604800000 ms, still fits in int.
		for (int i = 0; i < timeArray.length; i++) {
			timeArray[i] = midnight + i * 24 * 3600 * 1000 + hour * 3600 * 1000
					+ minute * 60 * 1000;
		}
		// Rotates weekday so ringIndex[0] is today's flag, indexed by Date.getDay where 0 is
		// Sunday, and ringIndex[7] repeats today for next week; weekday must have seven
		// characters.
		for (int i = date.getDay(); i < weekday.length(); i++) {
			ringIndex[i - date.getDay()] = weekday.substring(i, i + 1);
		}
		for (int i = 0; i <= date.getDay(); i++) {
			ringIndex[weekday.length() + i - date.getDay()] = weekday.substring(
					i, i + 1);
		}

		// Example: Wednesday 08:00, alarm 07:30, weekday 0111110; today's slot has passed, so
		// index 1, Thursday with flag 1, is chosen. If no flagged slot is found, index 0 stays,
		// giving today if still ahead, else tomorrow.
		int timePosition = 0;
		for (int i = 0; i < timeArray.length; i++) {
			if (timeArray[i] > current) {
				if ("1".equals(ringIndex[i])) {
					timePosition = i;
					break;
				}
			}
		}
		return timeArray[timePosition] > current ? timeArray[timePosition]
				: timeArray[1];
	}

	public boolean isIs_on() {
		return is_on;
	}

	public void setIs_on(boolean is_on) {
		this.is_on = is_on;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public String getWeekday() {
		return weekday;
	}

	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
