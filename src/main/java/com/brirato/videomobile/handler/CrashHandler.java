/*
 * Makes itself the process-wide handler for uncaught exceptions. It logs each crash with the
 * device id and thread name, then hands the exception to whatever handler was installed before it,
 * so the platform still ends the app as usual.
 */
package com.brirato.videomobile.handler;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常的处理：记录崩溃信息（设备号）后交给系统默认处理
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = "CrashHandler";

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static CrashHandler instance = new CrashHandler();

	private Thread.UncaughtExceptionHandler defaultHandler;
	private String mobiIMEI;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context, String mobiIMEI) {
		this.mobiIMEI = mobiIMEI;
		// The check stops a second init from saving this object as its own previous handler, which
		// would make uncaughtException call itself without end; a repeat call only updates
		// mobiIMEI.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(TAG, "crash on device " + mobiIMEI + " in thread " + thread.getName(), ex);
		// With no earlier handler the crash is only logged and the thread ends.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
