/*
 * Maps wheel indexes to labels for the inclusive range minValue to maxValue, so 0 to 23 gives 24
 * items.
 */
package me.clock.util.view;

/**
 * DTWheelView 的数字适配器：第 i 项是 minValue + i，显示为两位数字。
 */
public class NumericWheelAdapter {
	private int mMinValue;
	private int mMaxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		mMinValue = minValue;
		mMaxValue = maxValue;
	}

	public int getItemsCount() {
		return mMaxValue - mMinValue + 1;
	}

	public String getItem(int index) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		int value = mMinValue + index;
		// Only 0 to 9 get a leading zero; -5 stays "-5" and 100 stays "100".
		return value >= 0 && value < 10 ? "0" + value : String.valueOf(value);
	}
}
