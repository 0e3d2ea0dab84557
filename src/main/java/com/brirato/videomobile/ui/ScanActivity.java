/*
 * Launches the QR scanner MipcaActivityCapture tagged with scanFrom "tvLogin" on creation, and
 * finishes itself when restarted, so returning from the scanner also closes this screen.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.qr_codescan.MipcaActivityCapture;

public class ScanActivity extends Activity {
	private static final int SCANNING_REQUEST_CODE = 1;
	private String TAG = "ScanActivity";
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.iofLog(TAG, "=============onCreate=====", "e");
		Intent intent = new Intent();
		intent.putExtra("scanFrom", "tvLogin");
		intent.setClass(ScanActivity.this, MipcaActivityCapture.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	protected void onRestart() {
		super.onRestart();
		finish();
	}
}
