/*
 * Shows the about screen: the app version, a back link, a user-agreement link and an update check.
 * Pressing check update builds an UpMainTask with the installed version name, the device IMEI from
 * MyApplication and this activity's handler, then shows a progress dialog and runs the task. The
 * handler reads each reply Bundle. When result is "1" it offers UpdateActivity with the download
 * URL; otherwise it shows a toast. In both cases it then dismisses the progress dialog.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.AndroidUtils;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.update.UpMainTask;
import com.brirato.videomobile.update.UpdateActivity;

public class AbortActivity extends Activity {
	private String TAG = "AbortActivity";
	private LinearLayout back;
	private Button checkUpdate;
	private TextView versionText;

	private TextView user_agreement;

	private MyApplication application;
	private ProgressDialog processing;
	/**
	 * Download URL from the latest reply whose result is "1"; the update button reads it when
	 * pressed.
	 */
	private String loadUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about);
		application = (MyApplication) getApplication();
		back = (LinearLayout) findViewById(R.id.lin_back);
		checkUpdate = (Button) findViewById(R.id.checkupdate);

		versionText = (TextView) findViewById(R.id.versiontext);

		user_agreement = (TextView) findViewById(R.id.user_agreement);
		// If getVersionName throws, the exception is only printed and the version text keeps its
		// layout value.
		try {
			versionText.setText(getString(R.string.more_about_version) + getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AbortActivity.this.finish();
			}
		});

		checkUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mobiIMEI = application.getMobiIMEI();
				UpMainTask updateTask = null;
				try {
					// This sits in a try block because getVersionName declares a checked
					// exception.
					updateTask = new UpMainTask(AbortActivity.this, getVersionName(), mobiIMEI, handler);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The dialog is indeterminate and can be cancelled with the back button but not by
				// touching outside it; otherwise it stays up until handleMessage dismisses it.
				processing = ProgressDialog.show(AbortActivity.this, "", "正在检测...", true);
				processing.setIndeterminate(true);
				processing.setCancelable(true);
				processing.setCanceledOnTouchOutside(false);
				updateTask.execute();
			}
		});

		user_agreement.setOnClickListener(new View.OnClickListener() {// 用户注册协议

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(AbortActivity.this, WebURL.class);
						intent.putExtra("type", "userRegister");
						startActivity(intent);

					}
				});
	}

	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
		// Flags 0 request only the basic PackageInfo; the checked NameNotFoundException from this
		// call is why the method declares throws.
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		String version = packInfo.versionName;
		Util.iofLog(TAG, "getVersionName====" + version, "i");
		return version;
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * touch views and dialogs.
	 */
	public Handler handler = new Handler() {
		// 信息处理并显示
		@Override
		public void handleMessage(Message androidMessage) {
			Bundle bundle = androidMessage.getData();
			// Any result other than "1", such as "0", falls through to the up-to-date toast.
			if (bundle.getString("result").equals("1")) {
				// Kept in a field so the button click, which runs after this method returns, can
				// read it.
				loadUrl = bundle.getString("loadUrl");
				new AlertDialog.Builder(AbortActivity.this).setTitle("检测更新")
						.setMessage("发现新版本, 是否马上更新？").setPositiveButton("更新", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setClass(AbortActivity.this, UpdateActivity.class);
								intent.putExtra("url", loadUrl);
								startActivity(intent);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create().show();
			} else {
				AndroidUtils.createToast_Short(AbortActivity.this, "您的应用已经是最新版本，无需更新！");
			}
			// The dismissal runs on both branches, after any update dialog is shown; the null
			// check covers a message arriving before any check was started.
			if (processing != null) {
				processing.dismiss();
			}
		}
	};
}
