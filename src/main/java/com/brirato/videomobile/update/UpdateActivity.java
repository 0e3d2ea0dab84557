/*
 * Downloads a new installer from the intent's "url" extra on a worker thread, shows its
 * percentage, and offers to install it once it is complete. The worker writes into a FileSeed
 * whose state (DOWNLOADING, DOWNLOAD_FINISH, DOWNLOAD_ERROR, DOWNLOAD_STOP, INSTALLING) is shared
 * with the main thread. The worker reports through fileSeed.sendMsg, and the handler, given to the
 * FileSeed as mHandler, reads that state to update the text or show the install dialog. onDestroy
 * ends an unfinished download by moving the state away from DOWNLOADING, which stops the read
 * loop.
 */
package com.brirato.videomobile.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.FileSeed;
import com.brirato.videomobile.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包(extra "url")，显示进度，下载完成后提示安装
 */
public class UpdateActivity extends Activity {
	private String TAG = "UpdateActivity";
	private TextView progressText;//下载进度
	private FileSeed fileSeed;//下载任务

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		progressText = (TextView) findViewById(R.id.textview);
		findViewById(R.id.update_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String url = getIntent().getStringExtra("url");
		Util.iofLog(TAG, "url====" + url, "e");
		fileSeed = new FileSeed(url);
		fileSeed.mHandler = handler;
		// The state must be DOWNLOADING before the thread starts, because the read loop runs only
		// while it stays so.
		fileSeed.setState(FileSeed.DOWNLOADING);
		progressText.setText(getString(R.string.app_downloading) + " 0%");
		new Thread(new Runnable() {

			@Override
			public void run() {
				download();
			}
		}).start();
	}

	/**
	 * 下载到Util.PATH_SAVE下，进度每变一个百分点通知一次；返回键离开时停止
	 */
	private void download() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fileSeed.mDownUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// getContentLength is -1 when the server reports no length.
			fileSeed.mFileSize = connection.getContentLength();
			new File(fileSeed.getSavePath()).mkdirs();
			InputStream in = connection.getInputStream();
			FileOutputStream out = new FileOutputStream(fileSeed.getAbsolutePath());
			byte[] buffer = new byte[8192];
			int count;
			// The loop ends at the end of the stream, or as soon as onDestroy has set
			// DOWNLOAD_STOP.
			while ((count = in.read(buffer)) != -1 && fileSeed.isState(FileSeed.DOWNLOADING)) {
				out.write(buffer, 0, count);
				// Comparing the percentage before and after adding count means a message goes out
				// only when the percentage changes, not for every 8 KB buffer.
				int per = fileSeed.getDownPer();
				fileSeed.downSize(count);
				if (fileSeed.getDownPer() != per) {
					fileSeed.sendMsg();
				}
			}
			out.close();
			in.close();
			connection.disconnect();
			// A stopped download keeps DOWNLOAD_STOP, for which the handler has no branch.
			if (fileSeed.isState(FileSeed.DOWNLOADING)) {
				fileSeed.setState(FileSeed.DOWNLOAD_FINISH);
			}
		} catch (Exception e) {
			Util.iofLog(TAG, "download====" + e.toString(), "e");
			fileSeed.setState(FileSeed.DOWNLOAD_ERROR);
		}
		// Runs after both success and failure, so the handler always sees the final state.
		fileSeed.sendMsg();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Drops other messages and any that arrive while the activity is finishing, so no
			// dialog opens on a closing screen.
			if (msg.what != 1000 || isFinishing()) {
				return;
			}
			if (fileSeed.isState(FileSeed.DOWNLOADING)) {
				progressText.setText(getString(R.string.app_downloading) + " " + fileSeed.getDownPer() + "%");
			} else if (fileSeed.isState(FileSeed.DOWNLOAD_FINISH)) {
				progressText.setText("下载完成");
				// Leaving DOWNLOAD_FINISH before the dialog opens means a later message matches no
				// branch, so the dialog is shown only once.
				fileSeed.setState(FileSeed.INSTALLING);
				new AlertDialog.Builder(UpdateActivity.this).setTitle("版本更新").setMessage("下载完成，是否马上安装？")
						.setPositiveButton("安装", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(new File(fileSeed.getAbsolutePath())),
										"application/vnd.android.package-archive");
								startActivity(intent);
								finish();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
							}
						}).create().show();
			} else if (fileSeed.isState(FileSeed.DOWNLOAD_ERROR)) {
				progressText.setText("下载失败，请稍后再试");
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Stops the worker's loop; a finished or failed download keeps its state.
		if (fileSeed.isState(FileSeed.DOWNLOADING)) {
			fileSeed.setState(FileSeed.DOWNLOAD_STOP);
		}
		super.onDestroy();
	}
}
