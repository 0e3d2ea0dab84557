/*
 * Static helpers shared across the app: debug-only logging, toasts, file existence checks,
 * null-string cleanup, and saving a portrait bitmap. They also lazily read the server settings
 * that PomeloClientManager and AppRTCClient use.
 */
package com.brirato.videomobile.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.brirato.videomobile.BuildConfig;
import com.brirato.videomobile.R;

public class Util {

	/** 更新文件的下载目录 */
	public static String PATH_SAVE = Environment.getExternalStorageDirectory().getPath() + "/ij100/download/";

	/** 应用的Context，MyApplication启动时设置，用来读取服务器配置 */
	public static Context appContext;

	/**
	 * getRealm loads this at most once and keeps it for the life of the process.
	 */
	private static Properties realm;

	public static void iofLog(String tag, String msg, String level) {
		// Nothing is logged in release builds.
		if (!BuildConfig.DEBUG) {
			return;
		}
		// Any level other than "e" logs at info.
		if ("e".equals(level)) {
			Log.e(tag, String.valueOf(msg));
		} else {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void ShowToast(Context context, String msg) {
		Toast.makeText(context, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 文件是否存在，delete为true时存在则删除
	 */
	public static boolean fileIsExists(String path, boolean delete) {
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		if (delete) {
			// The result of delete is ignored, so true means the file existed when checked, not
			// that it is gone.
			file.delete();
		}
		return true;
	}

	/**
	 * null或"null"返回""
	 */
	public static String takeOutNull(String str) {
		if (str == null || "null".equals(str)) {
			return "";
		}
		return str;
	}

	/**
	 * 保存头像到 /ij100/touxiang/userId.png
	 */
	public static void saveBitmap(String userId, Bitmap bitmap) {
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/ij100/touxiang/");
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, userId + ".png"));
			// PNG is lossless, so the quality value has no effect. Failures are logged and
			// otherwise ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			iofLog("Util", "saveBitmap====" + e.getMessage(), "e");
		}
	}

	/**
	 * 读取服务器配置 res/raw/realm_properties
	 */
	public static synchronized String getRealm(String key) {
		if (realm == null) {
			// Assigned before loading, so if reading fails the empty set stays, and every later
			// lookup returns null without another attempt. appContext must be set before the first
			// call.
			realm = new Properties();
			try {
				InputStream in = appContext.getResources().openRawResource(R.raw.realm_properties);
				realm.load(in);
				in.close();
			} catch (Exception e) {
				iofLog("Util", "getRealm====" + e.getMessage(), "e");
			}
		}
		return realm.getProperty(key);
	}
}
