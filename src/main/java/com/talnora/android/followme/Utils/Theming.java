/*
 * Chooses between one and two panes from the show's multiPane feature, the screen size and the
 * stored tablet-mode preference.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;

import com.talnora.android.followme.ShellUtils;
import com.talnora.android.followme.SyncEngine;

/** Layout choices from the show's features and the device. */
public class Theming {

	public static boolean isMultiPaneAllowed(Context ctx) {
		// Allowed unless the show's features set multiPane to false.
		return SyncEngine.isFeatureEnabled(ctx, "multiPane", true);
	}

	/** Two panes: a tablet, multi-pane allowed by the show, and the tablet mode (Prefs multiPane) on. */
	public static boolean isPanesTablet(Context ctx) {
		return Device.isTablet(ctx) && isMultiPaneAllowed(ctx)
				&& ShellUtils.getShellSharedPreferences(ctx, "Prefs", Context.MODE_PRIVATE).getBoolean("multiPane", false);
	}
}
