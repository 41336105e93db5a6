package com.talnora.android.followme;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayDeque;
import java.util.Map;

/** Downloads queued image urls one after another on a background thread; a failed one stays queued. */
public class DownloadsManager {
	private static final ArrayDeque<Map.Entry<String, Runnable>> queue = new ArrayDeque<>();
	private static Thread worker;

	public static synchronized void enqueue(Context ctx, String url, Runnable done) {
		queue.add(new SimpleEntry<>(url, done));
	}

	public static synchronized void startServiceIfNeeded(Context ctx) {
		if (worker != null || queue.isEmpty()) return;
		final Context app = ctx.getApplicationContext();
		worker = new Thread(() -> {
			while (true) {
				Map.Entry<String, Runnable> e;
				synchronized (DownloadsManager.class) {
					e = queue.peek();
					if (e == null) {
						worker = null;
						return;
					}
				}
				boolean ok = ImageCaching.isCached(app, e.getKey()) || ImageCaching.download(app, e.getKey());
				synchronized (DownloadsManager.class) {
					if (!ok) {
						worker = null;
						return;
					}
					queue.remove(e);
				}
				if (e.getValue() != null) new Handler(Looper.getMainLooper()).post(e.getValue());
			}
		});
		worker.start();
	}
}
