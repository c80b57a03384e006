package com.bbpos.emv;

import android.util.Log;

final class Logger
{
	private static final String TAG = "EmvSwipe";
	private static boolean enabled;

	/** Logs only while the tag is loggable at debug level (adb shell setprop log.tag.EmvSwipe DEBUG). */
	static void init()
	{
		enabled = Log.isLoggable(TAG, Log.DEBUG);
	}

	static void log(String message)
	{
		if (enabled)
			Log.d(TAG, message);
	}
}
