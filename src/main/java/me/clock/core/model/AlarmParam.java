/*
 * Interface that only declares the string constant ALARM_CANCLE.
 */
package me.clock.core.model;

public interface AlarmParam{
	public static final String ALARM_CANCLE = "alarm_cancle";
}
