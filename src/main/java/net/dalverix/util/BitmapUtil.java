/*
 * loadHeadBitmap and loadBitmap both go through load. load checks the path-keyed cache on the
 * caller's thread and otherwise queues a decode on one background thread. That task fills the
 * cache and hands the result to deliver, which posts it to the main looper. doSave writes a file
 * and drops its cache entry, so the next load decodes the new content. The cache is shared between
 * the caller's thread and the worker, so every access holds its lock.
 */
package net.dalverix.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves pictures under SD/DalveRix/headImage/ and loads them as Drawables. A load returns the
 * cached Drawable at once (or null) and always reports through the listener on the UI thread,
 * with the same key the caller passed, so callers can find their view by that tag.
 */
public class BitmapUtil {
	private static final String TAG = BitmapUtil.class.getSimpleName();
	public static final String HEAD_DIR = "/DalveRix/headImage/";

	/**
	 * Created on the first getInstance; the method is synchronized so two threads cannot each
	 * create one.
	 */
	private static BitmapUtil instance;

	/** Decoded pictures by absolute file path; each load gets its own Drawable of one. */
	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	/**
	 * A single worker: decodes run one at a time, in the order they were requested.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Bound to the main looper, so listeners run on the UI thread whatever thread called load.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public interface OnLoadBitmapListener {
		void onLoadBitmap(String key, Drawable drawable);
	}

	private BitmapUtil() {
	}

	public static synchronized BitmapUtil getInstance() {
		if (instance == null) {
			instance = new BitmapUtil();
		}
		return instance;
	}

	/** Writes data to SD/DalveRix/headImage/fileName, replacing any cached picture of it. */
	public void doSave(byte[] data, String fileName) {
		File sd = UIUtils.getSDPath();
		if (sd == null || data == null || fileName == null) {
			Debug.i(TAG, "doSave skipped: " + fileName);
			return;
		}
		// Missing directories are created here; a failed mkdirs ends the save without writing a
		// file.
		File dir = new File(sd, HEAD_DIR);
		if (!dir.exists() && !dir.mkdirs()) {
			Debug.e(TAG, "doSave cannot create " + dir);
			return;
		}
		File file = new File(dir, fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (IOException e) {
			Debug.e(TAG, "doSave " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Drops the entry whether or not the write succeeded, so a later load decodes whatever is
		// now on disk.
		synchronized (cache) {
			cache.remove(file.getAbsolutePath());
		}
	}

	/** Head picture saved under key (see UIUtils.convertImgUrl). */
	public Drawable loadHeadBitmap(String key, OnLoadBitmapListener listener, int type) {
		// The key is the file name, for example "15550100.png", read from
		// SD/DalveRix/headImage/15550100.png and always decoded at full size.
		return load(key, HEAD_DIR + key, listener, 1);
	}

	/** Picture at a path relative to the SD root, decoded at 1/sampleSize of its size. */
	public Drawable loadBitmap(String path, OnLoadBitmapListener listener, int type, int sampleSize) {
		return load(path, path, listener, sampleSize);
	}

	private Drawable load(final String key, String sdPath, final OnLoadBitmapListener listener,
			final int sampleSize) {
		File sd = UIUtils.getSDPath();
		// No storage or no key still answers the listener, with null, so a caller waiting on it is
		// not left hanging.
		if (sd == null || key == null || key.length() == 0) {
			deliver(listener, key, null);
			return null;
		}
		final File file = new File(sd, sdPath);
		Bitmap cached;
		// Keyed by absolute path, so a head picture and a loadBitmap of the same file share one
		// entry.
		synchronized (cache) {
			cached = cache.get(file.getAbsolutePath());
		}
		if (cached != null) {
			// The listener call is posted, so even on a cache hit it runs after this method
			// returns, and the caller gets the picture twice: once here and once through the
			// listener.
			deliver(listener, key, toDrawable(cached));
			return toDrawable(cached);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Drawable drawable = null;
				if (file.exists()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A value of 0 or below counts as 1; 4 decodes at a quarter of the width and
					// height. The cached bitmap keeps the sample size of whichever load decoded
					// it.
					options.inSampleSize = Math.max(1, sampleSize);
					Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					if (bitmap != null) {
						drawable = toDrawable(bitmap);
						synchronized (cache) {
							cache.put(file.getAbsolutePath(), bitmap);
						}
					}
				}
				// Null when the file is missing or does not decode; the key passed back is the
				// caller's key, not the path.
				deliver(listener, key, drawable);
			}
		});
		return null;
	}

	private static Drawable toDrawable(Bitmap bitmap) {
		return new BitmapDrawable(Resources.getSystem(), bitmap);
	}

	private void deliver(final OnLoadBitmapListener listener, final String key, final Drawable drawable) {
		// With no listener, a load only fills the cache.
		if (listener == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onLoadBitmap(key, drawable);
			}
		});
	}
}
