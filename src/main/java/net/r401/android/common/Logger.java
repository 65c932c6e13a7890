/*
 * Logging facade whose warn and info take a category and a message and do nothing.
 */
package net.r401.android.common;

public final class Logger {
	public static void warn(String category, String msg) {
	}

	public static void info(String category, String msg) {
	}
}
