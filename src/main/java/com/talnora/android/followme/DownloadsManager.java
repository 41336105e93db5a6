/*
 * Keeps a shared queue of url and callback pairs, and at most one worker thread that works through
 * it in order using ImageCaching. An entry leaves the queue only when its attempt ends without an
 * IOException. An IOException stops the worker and leaves the entry at the head until the next
 * start, which ConnectivityCheck triggers when a network returns.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayDeque;
import java.util.Map;

/** Downloads queued image urls one after another on a background thread; one that fails for want of a connection stays queued for the reconnect. */
public class DownloadsManager {
	private static final ArrayDeque<Map.Entry<String, Runnable>> queue = new ArrayDeque<>();
	private static Thread worker;

	/**
	 * Only adds to the queue; nothing downloads until startServiceIfNeeded runs. A repeated url is
	 * not merged with the earlier entry.
	 */
	public static synchronized void enqueue(Context ctx, String url, Runnable done) {
		queue.add(new SimpleEntry<>(url, done));
	}

	public static synchronized void startServiceIfNeeded(Context ctx) {
		if (worker != null || queue.isEmpty()) {
			return;
		}
		final Context app = ctx.getApplicationContext();
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					Map.Entry<String, Runnable> e;
					synchronized (DownloadsManager.class) {
						e = queue.peek();
						if (e == null) {
							worker = null;
							return;
						}
					}
					boolean ok;
					try {
						// A url that is already cached counts as success without any request. When
						// fetch returns false, meaning the server refused the url, the entry is
						// dropped and its callback does not run.
						ok = ImageCaching.isCached(app, e.getKey()) || ImageCaching.fetch(app, e.getKey());
					} catch (IOException x) {
						synchronized (DownloadsManager.class) {
							worker = null;
							return;
						}
					}
					synchronized (DownloadsManager.class) {
						queue.remove(e);
					}
					if (ok && e.getValue() != null) {
						new Handler(Looper.getMainLooper()).post(e.getValue());
					}
				}
			}
		});
		worker.start();
	}
}
