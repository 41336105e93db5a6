/*
 * Answers static questions about the device's maker, screen size and Android API level.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;
import android.os.Build;

/** Facts about the device. */
public class Device {

	public static boolean isBlackBerry(Context ctx) {
		// Matches either maker name, ignoring case.
		return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER) || "RIM".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isTablet(Context ctx) {
		// A smallest width of 600dp is the tablet threshold.
		return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean apiLevelCheck(int level) {
		return Build.VERSION.SDK_INT >= level;
	}
}
