/*
 * Logging entry points; both methods have empty bodies, discarding messages.
 */
package me.clock.util;

public class DTLog {

	public static void info(String log) {
	}

	public static void error(String log) {
	}
}
