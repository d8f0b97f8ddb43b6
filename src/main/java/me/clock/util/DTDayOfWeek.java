/*
 * Turns a day mask such as 1100110 into display text. The mask has one character per day, Sunday
 * first, with "1" meaning on. The day names are looked up from resources when the class loads.
 * Index i of the mask matches index i of weekList.
 */
package me.clock.util;

import java.util.ArrayList;

import me.clock.core.DTApplicationContext;
import me.zenroria.R;

public class DTDayOfWeek {

	private static DTDayOfWeek instanse;
	public static String SUNDAY = getString(R.string.sunday);
	public static String MOUDAY = getString(R.string.monday);
	public static String TUESDAY = getString(R.string.tuesday);
	public static String WEDNESDAY = getString(R.string.wednesday);
	public static String THURSDAY = getString(R.string.thursday);
	public static String FRIDAY = getString(R.string.friday);
	public static String SATURDAY = getString(R.string.saturday);
	public static String EVERYDAY = getString(R.string.everyday);
	public static String NEVER = getString(R.string.never);

	private ArrayList<String> weekList;

	/**
	 * Fills weekList Sunday to Saturday, the same order the mask uses.
	 */
	public DTDayOfWeek() {
		weekList = new ArrayList<String>();
		weekList.add(SUNDAY);
		weekList.add(MOUDAY);
		weekList.add(TUESDAY);
		weekList.add(WEDNESDAY);
		weekList.add(THURSDAY);
		weekList.add(FRIDAY);
		weekList.add(SATURDAY);
	}

	public static DTDayOfWeek getInstanse() {
		if (instanse == null)
			instanse = new DTDayOfWeek();
		return instanse;
	}

	public static String getString(int id) {
		return DTApplicationContext.getInstance().getString(id);
	}

	public ArrayList<String> getWeekList() {
		return weekList;
	}

	/**
	 * 把每天的符号串（如1100110）拆成单个符号的列表
	 * 
	 * @param week
	 * @return
	 */
	public ArrayList<String> getWeekListSign(String week) {
		ArrayList<String> list = new ArrayList<String>();
		// Splits the string into one-character strings, one for each day.
		for (int i = 0; i < week.length(); i++) {
			list.add(week.substring(i, i + 1));
		}
		return list;
	}

	/**
	 * @param week
	 * @return 如1100110
	 */
	public String getWeekStirngSian(ArrayList<Integer> week) {
		String result = "";
		// Joins the integers in order without separators. A list of [1, 0, 1] gives "101".
		for (int i = 0; i < week.size(); i++) {
			result += week.get(i);
		}
		return result;
	}

	/**
	 * @param data
	 * @return xx,xx,xx
	 */
	public String getDaysOfWeek(ArrayList<String> data) {
		String days = "";
		int onCount = 0;
		// Example: 0111110 gives Monday to Friday joined with commas, and the trailing comma is
		// cut off. All zeros or an empty list give NEVER; all ones give EVERYDAY.
		for (int i = 0; i < data.size(); i++) {
			if ("1".equals(data.get(i))) {
				onCount++;
				days += weekList.get(i) + ",";
			}
		}
		if (onCount == 0) {
			return NEVER;
		} else if (onCount == data.size()) {
			return EVERYDAY;
		} else {
			return days.substring(0, days.length() - 1);
		}
	}
}
