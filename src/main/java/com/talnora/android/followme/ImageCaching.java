/*
 * Maps each url, after SyncEngine.resolveUrl, to a file in the cache's images folder, named by the
 * hex of the resolved url's hash code. It fills those files at once through download, or later
 * through DownloadsManager's queue. A download first goes to a temporary file in the same folder
 * and replaces the cached file only when complete, so a failed or cut-off transfer keeps the
 * earlier copy.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Keeps the show's images in the app's cache folder, one file per url. */
public class ImageCaching {
	public static File fileFor(Context ctx, String url) {
		// For example, a resolved url whose hashCode is 255 is stored as images/ff, and one whose
		// hashCode is -1 as images/ffffffff.
		return new File(new File(ctx.getCacheDir(), "images"), Integer.toHexString(SyncEngine.resolveUrl(ctx, url).hashCode()));
	}

	public static boolean isCached(Context ctx, String url) {
		return fileFor(ctx, url).exists();
	}

	/**
	 * Only a cached file is decoded. A miss returns null at once; with cacheIfMissing it also
	 * queues the url, so a later call can find the file.
	 */
	public static Bitmap imageForURL(Context ctx, String url, boolean cacheIfMissing) {
		File f = fileFor(ctx, url);
		if (f.exists()) {
			return BitmapFactory.decodeFile(f.getPath());
		}
		if (cacheIfMissing) {
			cacheURL(ctx, url, null);
		}
		return null;
	}

	public static void cacheURL(Context ctx, String url, Runnable done) {
		DownloadsManager.enqueue(ctx, url, done);
		DownloadsManager.startServiceIfNeeded(ctx);
	}

	/** Downloads url into the cache at once; the old copy stays when it fails. */
	public static boolean download(Context ctx, String url) {
		try {
			return fetch(ctx, url);
		} catch (IOException e) {
			return false;
		}
	}

	/** As download, but a server that can't be reached throws, while one that refuses the url gives false. */
	static boolean fetch(Context ctx, String url) throws IOException {
		File f = fileFor(ctx, url);
		// The folder must exist before createTempFile can create the file inside it.
		f.getParentFile().mkdirs();
		File tmp = File.createTempFile("download", ".tmp", f.getParentFile());
		try {
			HttpURLConnection c = SyncEngine.open(SyncEngine.resolveUrl(ctx, url));
			try {
				if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return false;
				}
				try (InputStream in = c.getInputStream()) {
					Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			} finally {
				c.disconnect();
			}
			return tmp.renameTo(f);
		} finally {
			// Removes the temporary file when it was not renamed; after a successful rename there
			// is nothing left to delete.
			tmp.delete();
		}
	}
}
