/*
 * Loads friend portraits one at a time, in the order requested, on a single worker thread whose
 * idle thread ends after 30 seconds. Before each job, mayLoad blocks the worker while the list is
 * locked, then drops rows outside the load limit. lock, unlock, setLoadLimit and restore are
 * called from the list's scroll handling and share state with the worker through this object's
 * monitor. Results and errors reach the listener on the main thread.
 */
package com.brirato.videomobile.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.view.RoundImageView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 好友头像加载: loads in request order on one worker, waits while locked (the list is moving),
 * skips rows outside the load limit once one is set, delivers on the UI thread, and writes each
 * friend's portrait to the uid's avatar file that the other screens read.
 */
public class SyncImageLoader {
	private static final String TAG = "SyncImageLoader";

	public interface OnImageLoadListener {
		public void onImageLoad(RoundImageView imageView, Bitmap bitmap, String forUrl);

		public void onError(RoundImageView imageView);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService queue;
	/**
	 * While true, the worker waits in mayLoad; unlock releases it.
	 */
	private boolean locked = false;
	/**
	 * False until setLoadLimit is called and again after restore, meaning every row is loaded.
	 */
	private boolean limited = false;
	private int start;
	private int end;

	public SyncImageLoader(Context context) {
		// One core and one maximum thread with an unbounded queue means jobs never run in parallel
		// and none is rejected.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		// Lets even the single core thread time out, so an idle loader holds no thread.
		executor.allowCoreThreadTimeOut(true);
		queue = executor;
	}

	public void loadImage(final Integer position, final RoundImageView imageView, final String url,
			final OnImageLoadListener listener, final String uid) {
		queue.execute(new Runnable() {
			@Override
			public void run() {
				// Checked when the job runs, not when it is queued, so rows scrolled out of the
				// limit while waiting are skipped; a skipped row gets neither callback.
				if (!mayLoad(position)) {
					return;
				}
				try {
					final Bitmap bitmap = AsyncImageLoader.fetch(url);
					String avatar = Environment.getExternalStorageDirectory().getPath() + "/ij100/touxiang/" + uid + ".png";
					// Util.saveBitmap runs only when uid is non-null and no file yet exists at
					// that avatar path, so an existing portrait file is never overwritten here.
					if (uid != null && !Util.fileIsExists(avatar, false)) {
						Util.saveBitmap(uid, bitmap);
					}
					// The listener gets the URL back so it can tell whether the view has since
					// been reused for another row.
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onImageLoad(imageView, bitmap, url);
						}
					});
				} catch (IOException e) {
					Util.iofLog(TAG, "loadImage====" + url + " " + e, "e");
					// Both download failures and non-image data end here with onError.
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(imageView);
						}
					});
				}
			}
		});
	}

	/** Waits while locked; then true if the row is within the limit (or none is set). */
	private synchronized boolean mayLoad(int position) {
		// A loop rather than a single wait, so the worker waits again if it wakes while locked is
		// still true.
		while (locked) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupted wait counts as "do not load", so the row is skipped.
				return false;
			}
		}
		// With start 3 and end 10, row 2 is skipped and rows 3 and 10 load; with end -1 every row
		// is skipped.
		return !limited || (position >= start && position <= end);
	}

	public synchronized void lock() {
		locked = true;
	}

	public synchronized void unlock() {
		locked = false;
		// notifyAll wakes the worker blocked in mayLoad.
		notifyAll();
	}

	/** Rows start..end only; end is -1 for an empty list. */
	public synchronized void setLoadLimit(int start, int end) {
		// The limit stays in force until restore; the lock state is not changed here.
		limited = true;
		this.start = start;
		this.end = end;
	}

	/** Back to the first state: unlocked, every row loads. */
	public synchronized void restore() {
		limited = false;
		// unlock also wakes a waiting worker, so a queued job continues at once.
		unlock();
	}
}
