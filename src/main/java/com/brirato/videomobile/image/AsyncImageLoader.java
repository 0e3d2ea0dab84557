/*
 * Loads bitmaps by URL through an LRU memory cache shared by the whole process. loadImage answers
 * at once from the cache, or queues a download on a three-thread pool and passes the result to the
 * callback on the main thread. The static fetch method does the cache check, the HTTP GET, the
 * decode and the cache insert. SyncImageLoader calls fetch too, so both loaders fill and read the
 * same cache.
 */
package com.brirato.videomobile.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.brirato.videomobile.common.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步加载图片: a cached bitmap at once, or a download in the background whose result goes to the
 * callback on the UI thread.
 */
public class AsyncImageLoader {
	private static final String TAG = "AsyncImageLoader";

	public interface ImageDownloadCallBack {
		public void onImageDownloaded(ImageView imageView, Bitmap bitmap);
	}

	/** 图片缓存 by URL, shared with SyncImageLoader; an eighth of the heap */
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		// Entries are weighed in bytes against a cap of maxMemory/8; with a 256 MB heap the cap is
		// 32 MB, and a 400×400 ARGB_8888 bitmap counts 640,000 bytes.
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};
	/**
	 * Static, so every AsyncImageLoader instance shares these three download threads.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(Context context) {
	}

	/** Returns the cached bitmap, or null after starting the download that ends in callBack. */
	public Bitmap loadImage(final ImageView imageView, final String url, final ImageDownloadCallBack callBack) {
		// A null return means a download has started, so the caller shows a placeholder until the
		// callback arrives.
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		// Two calls for one URL before its download finishes each fetch it, and the later cache
		// put replaces the earlier one.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap downloaded = fetch(url);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onImageDownloaded(imageView, downloaded);
						}
					});
				} catch (IOException e) {
					// On failure the error is only logged and the callback is never called, so the
					// placeholder stays.
					Util.iofLog(TAG, "loadImage====" + url + " " + e, "e");
				}
			}
		});
		return null;
	}

	/** The cached bitmap or one downloaded now; IOException when it can't be had or isn't an image. */
	static Bitmap fetch(String url) throws IOException {
		// Checked again because another thread may have cached this URL after loadImage missed it.
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		try {
			// Any status other than 200 is turned into an IOException, so callers handle network
			// errors and HTTP errors in one place.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} finally {
			// Runs on both success and exception, so the connection is always released.
			conn.disconnect();
		}
		// BitmapFactory returns null for data it cannot decode; this turns that into the same
		// IOException path.
		if (bitmap == null) {
			throw new IOException("not an image");
		}
		// Only successfully decoded bitmaps are cached; failures are not, so a later call tries
		// again.
		cache.put(url, bitmap);
		return bitmap;
	}
}
