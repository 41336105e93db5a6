/*
 * Runs each Robolectric test against a local stub HTTP server. Before each test a fresh copy of
 * stubs/example is served from a temp directory, and the app is switched to staging with that
 * server as its custom staging URL. Subclasses change the served files with write and start
 * activities with start. They poll asynchronous results with waitFor and next, which pump the main
 * looper so posted callbacks run. syncDemo runs a full launch of the demo show, and later steps
 * build on the data it stores.
 */
package com.talnora.android.followme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

/** Runs the stub server over a copy of stubs/example and points the app at it (staging + customStagingAPIUrl). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	StubServer server;
	File data;
	Application app;

	@Before
	public void startServer() throws Exception {
		// The target x does not exist yet, so the first path Files.walk yields (the root) is
		// copied as directory x and every later path lands under it; tests can then rewrite or
		// delete served files without touching stubs/example.
		data = new File(Files.createTempDirectory("stub").toFile(), "x");
		Path from = new File("stubs/example").toPath();
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator) Files.copy(p, data.toPath().resolve(from.relativize(p).toString()));
		}
		// Port 0 lets the server take a free port, which url reads back.
		server = new StubServer(0, data);
		server.start();
		app = RuntimeEnvironment.getApplication();
		prefs("Prefs").edit().putBoolean("staging", true).putString("customStagingAPIUrl", url()).commit();
		// These statics outlive a test within the JVM, so each test starts with them cleared.
		SyncEngine.cancelled = false;
		BootReceiver.installed = false;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	String url() {
		return "http://localhost:" + server.port();
	}

	SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	void write(String path, String text) throws Exception {
		Files.write(new File(data, path).toPath(), text.getBytes());
	}

	<T extends Activity> T start(Class<T> cls, Intent i) {
		return Robolectric.buildActivity(cls, i.setClass(app, cls)).setup().get();
	}

	/** Idles the main looper while background threads work, until the condition holds (20 s at most). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		boolean ok;
		// The condition is checked before each pass, so one that already holds returns at once; on
		// time-out ok keeps the last false result and the assert fails.
		for (long end = System.currentTimeMillis() + 20000; !(ok = done.getAsBoolean()) && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", ok);
	}

	/** The next activity that a started from the app, waited for. */
	static Intent next(Activity a) throws InterruptedException {
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		return i[0];
	}

	/** Launches the demo show until its dashboard starts, leaving its data stored. */
	Intent syncDemo(Intent extras) throws Exception {
		prefs("Prefs").edit().putString("fm_abbreviation", "demo").commit();
		return next(start(LaunchScreen.class, extras.putExtra("no_delay", true)));
	}
}
