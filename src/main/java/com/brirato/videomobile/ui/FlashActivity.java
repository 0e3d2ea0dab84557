/*
 * Splash screen that shows the app name with its version, then after 1.5 seconds opens the guide,
 * main or login screen based on saved flags.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.brirato.videomobile.R;

/**
 * 启动页面
 */
public class FlashActivity extends Activity {
	private TextView version; // 版本号静态显示

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash);
		version = (TextView) findViewById(R.id.version);
		// getVersionName can throw if the package lookup fails; the exception is only printed and
		// the version text keeps its layout value.
		try {
			version.setText(getResources().getString(R.string.app_name) + " "
					+ getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		final SharedPreferences preferences = getSharedPreferences(
				"VIDEOMOBILELOGIN", MODE_PRIVATE);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {// 延迟后跳转到相应页面
				// Skips navigation if the splash was already left during the delay.
				if (isFinishing()) {// 用户已按返回键离开
					return;
				}
				String tempUserID = preferences.getString(
						"USERID", "");
				String tempPassWd = preferences.getString(
						"PASSWORD", "");
				// ISFRISH defaults to true, so with no saved flag the guide opens. The main screen
				// needs ISLOGIN, also true by default, plus non-empty USERID and PASSWORD, and
				// anything else goes to login. Each branch finishes this activity so back does not
				// return to it.
				if (preferences.getBoolean("ISFRISH", true)) {
					Intent intent = new Intent(FlashActivity.this,
							GuideActivity.class);
					startActivity(intent);
					finish();
				} else if (preferences.getBoolean("ISLOGIN", true)
						&& !tempUserID.equals("") && !tempPassWd.equals("")) {
					Intent intent = new Intent(FlashActivity.this,
							MainActivity.class);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(FlashActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				}
			}
		}, 1500);
	}

	/**
	 * 获取版本号
	 * 
	 * @throws PackageManager.NameNotFoundException
	 * */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是你当前类的包名，0表示不附加额外标志
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		return packInfo.versionName;
	}
}
