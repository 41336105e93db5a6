/*
 * Checks a locked show. Its launch opens UnlockActivity, and a wrong code only shows a toast. The
 * right code restarts the launch with unlocked set, which then syncs and reaches the renderer.
 * launch starts LaunchScreen without delay and returns the class of the activity it starts next.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.talnora.android.followme.aagam2014.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UnlockTest extends AppTest {
	String launch(Intent i) throws Exception {
		return next(start(LaunchScreen.class, i.putExtra("no_delay", true))).getComponent().getClassName();
	}

	@Test
	public void lockedShowOpensTheUnlockScreenAndTheRightCodeLeadsToTheSync() throws Exception {
		prefs("Prefs").edit().putBoolean("locked", true).putString("fm_abbreviation", "demo").commit();
		Intent u = next(start(LaunchScreen.class, new Intent().putExtra("no_delay", true)));
		assertEquals(UnlockActivity.class.getName(), u.getComponent().getClassName());

		UnlockActivity a = start(UnlockActivity.class, u);
		// The unlock layout is reached by position: child 0 of this root is the lock image and
		// child 2 the button that submits the code.
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		waitFor(() -> ((ImageView) root.getChildAt(0)).getDrawable() != null); // the lock and its logo are in
		assertEquals(View.GONE, a.findViewById(R.id.username).getVisibility()); // only the code is asked for
		EditText code = a.findViewById(R.id.unlock_code);
		code.setText("4321");
		// The wrong code leaves the screen open rather than finishing it.
		root.getChildAt(2).performClick();
		assertEquals("Invalid unlock code", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		code.setText("1234");
		root.getChildAt(2).performClick();
		Intent l = shadowOf(a).getNextStartedActivity();
		assertTrue(l.getBooleanExtra("unlocked", false));
		// The unlocked intent goes back into LaunchScreen, which then passes the lock and syncs
		// through to the renderer.
		assertEquals(ScreenRendererActivity.class.getName(), launch(l));
		// a forced sync goes through the lock check again, which the stored unlock now passes
		assertEquals(ScreenRendererActivity.class.getName(), launch(new Intent().putExtra("force_sync", true)));
	}
}
