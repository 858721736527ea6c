/*
 * Logs String.format output to logcat at debug level, tag Kiss.
 */
package com.gardeza.engine;

/**
 * The engine's log.
 */
public class Kiss {
	public static void Log(String format, Object... args) {
		android.util.Log.d("Kiss", String.format(format, args));
	}
}
