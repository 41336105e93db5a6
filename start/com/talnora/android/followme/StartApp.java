/*
 * Drives the app inside Robolectric: start launches LaunchScreen with a launcher intent, then
 * polls for at most 90 seconds, stepping the main looper and following each activity the current
 * one starts. On each poll it builds a text snapshot of the current activity, any dialog still
 * showing and the latest toast. When the snapshot changes it prints the snapshot and saves
 * screenshots through shot. Once nothing has changed for 3 seconds it either stops or opens the
 * requested activity once. The field n numbers the saved screenshots across the whole run.
 */
package com.talnora.android.followme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.talnora.android.followme.aagam2014.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app as the launcher would and plays the user's part (-Dstart.abbreviation or -Dstart.slug
 * typed into the "Which Show?" dialog, -Dstart.activity opened once the launch has settled), printing and
 * screenshotting each screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Incremented before use, so the first screenshot is screen-1.
	 */
	int n;

	@Test
	public void start() throws Exception {
		// Registers a package with this name in Robolectric's package manager, so a lookup of it
		// by name finds it installed.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		gms.applicationInfo = new ApplicationInfo();
		gms.applicationInfo.packageName = gms.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		// Ends with a dot so a simple class name can be appended, as in the package name followed
		// by "LaunchScreen".
		String pkg = getClass().getPackage().getName() + ".";
		String abbreviation = System.getProperty("start.abbreviation"), slug = System.getProperty("start.slug");
		String screen = System.getProperty("start.activity");
		Activity a = open(pkg + "LaunchScreen", new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		String prev = "";
		// The value t0 caps the whole run at 90 seconds, and changed holds the time of the last
		// new snapshot, which drives the 3-second quiet check.
		long t0 = System.currentTimeMillis(), changed = t0;
		while (System.currentTimeMillis() - t0 < 90000) {
			if (System.currentTimeMillis() - changed >= 3000) {
				if (screen == null) break;
				// the launch has settled: the user opens that screen from outside the app
				a = open(pkg + screen, new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				// Cleared so the activity opens only once; if its snapshot then matches the
				// previous one, changed is never reset and the next pass breaks.
				screen = null;
			}
			// The looper is advanced on its own clock, so Thread.sleep also lets real time pass
			// for the wall-clock timeouts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			// Taking the intent consumes it, and only intents that name a component are followed;
			// the previous activity is left as it was.
			Intent next = shadowOf(a).getNextStartedActivity();
			if (next != null && next.getComponent() != null) a = open(next.getComponent().getClassName(), next);
			ActionBar bar = a instanceof AppCompatActivity ? ((AppCompatActivity) a).getSupportActionBar() : null;
			StringBuilder b = new StringBuilder("== " + a.getClass().getSimpleName() + " \"" + (bar != null ? bar.getTitle() : a.getTitle()) + "\"\n");
			texts(a.getWindow().getDecorView(), b);
			// The latest dialog may belong to an earlier screen, so it is listed only while it is
			// still showing.
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing()) {
				b.append("-- dialog" + (d instanceof AlertDialog ? " \"" + shadowOf((AlertDialog) d).getTitle() + "\"" : "") + "\n");
				texts(d.getWindow().getDecorView(), b);
			}
			if (ShadowToast.getTextOfLatestToast() != null) b.append("-- toast: " + ShadowToast.getTextOfLatestToast() + "\n");
			// A repeated snapshot is neither printed nor saved, and it leaves changed alone; this
			// is what lets the 3-second quiet check fire.
			if (b.toString().equals(prev)) continue;
			prev = b.toString();
			changed = System.currentTimeMillis();
			// Produces names such as target/screen-3-LaunchScreen; the target folder must already
			// exist, or FileOutputStream throws.
			String name = "target/screen-" + ++n + "-" + a.getClass().getSimpleName();
			System.out.print(prev + "(" + name + ".png)\n");
			shot(a.getWindow().getDecorView(), name + ".png");
			if (d != null && d.isShowing()) shot(d.getWindow().getDecorView(), name + "-dialog.png");
			// the user types the show (or the group) into the "Which Show?" dialog and presses OK
			EditText field = d != null && d.isShowing() ? d.findViewById(abbreviation != null ? R.id.username : R.id.unlock_code) : null;
			if (field != null && (abbreviation != null || slug != null)) {
				field.setText(abbreviation != null ? abbreviation : slug);
				((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				// Cleared so the dialog is answered only once.
				abbreviation = slug = null;
			}
		}
	}

	Activity open(String cls, Intent intent) throws Exception {
		// If the named class is not an Activity subclass, asSubclass throws ClassCastException;
		// setup takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup().get();
	}

	/**
	 * Walks the views depth first and skips hidden subtrees; a field with empty text is listed by
	 * its hint instead.
	 */
	void texts(View v, StringBuilder b) {
		if (!v.isShown()) return;
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence s = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (s != null && s.length() > 0) b.append("  " + s + "\n");
		}
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
	}

	void shot(View v, String file) throws Exception {
		// Bitmap.createBitmap rejects a zero width or height, so views that have not been laid out
		// are skipped.
		if (v.getWidth() == 0 || v.getHeight() == 0) return;
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
