/*
 * For the "userRegister" type, reads the bundled raw user_agreement page as a single string and
 * loads it into the WebView as UTF-8 HTML. Any other type leaves the page blank.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.Util;

import java.util.Scanner;

/**
 * 网页显示：type为"userRegister"时显示随应用发布的用户注册协议(res/raw/user_agreement.html)
 */
public class WebURL extends Activity {
	private String TAG = "WebURL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_url);
		String type = getIntent().getStringExtra("type");
		Util.iofLog(TAG, "type====" + type, "e");
		WebView webView = (WebView) findViewById(R.id.webview);
		// Any other type, or a missing extra, leaves the WebView empty.
		if ("userRegister".equals(type)) {
			// R.java不含这个页面，按名字取资源
			int id = getResources().getIdentifier("user_agreement", "raw", getPackageName());
			try {
				// The "\A" delimiter matches only at the start of input, so next() returns the
				// whole file as one token.
				Scanner page = new Scanner(getResources().openRawResource(id), "UTF-8").useDelimiter("\\A");
				webView.loadDataWithBaseURL(null, page.next(), "text/html", "UTF-8", null);
				page.close();
			} catch (Exception e) {
				// If the resource is not found, getIdentifier returns 0 and openRawResource
				// throws; the error is logged here and the page stays blank.
				Util.iofLog(TAG, "user_agreement====" + e.toString(), "e");
			}
		}
	}
}
