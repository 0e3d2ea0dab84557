/*
 * Requests the update-check URL built from the realm's host and HTTP port with the version and
 * device id as query parameters. It reads the whole reply as UTF-8 JSON on a background thread and
 * turns it into a Bundle. The Bundle is sent to the given handler on the main thread in
 * onPostExecute.
 */
package com.brirato.videomobile.update;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.brirato.videomobile.common.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 检查更新：向服务器询问当前版本是否有新版本。结果发给handler，
 * Bundle中"result"为"1"(有新版本，"loadUrl"为下载地址)、"0"(已是最新)或"-1"(检查失败)
 */
public class UpMainTask extends AsyncTask<Void, Void, Bundle> {
	private static final String TAG = "UpMainTask";
	private String versionName;
	private String mobiIMEI;
	private Handler handler;

	public UpMainTask(Context context, String versionName, String mobiIMEI, Handler handler) {
		this.versionName = versionName;
		this.mobiIMEI = mobiIMEI;
		this.handler = handler;
	}

	@Override
	protected Bundle doInBackground(Void... params) {
		Bundle bundle = new Bundle();
		// Set to "-1" first so that any exception below leaves the failure result in place.
		bundle.putString("result", "-1");
		try {
			// Both values are URL-encoded; String.valueOf turns a null mobiIMEI into the text
			// "null" instead of throwing.
			URL url = new URL("http://" + Util.getRealm("server.host") + ":" + Util.getRealm("http.port")
					+ "/update/check?version=" + URLEncoder.encode(versionName, "UTF-8") + "&mobiIMEI="
					+ URLEncoder.encode(String.valueOf(mobiIMEI), "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			in.close();
			connection.disconnect();
			JSONObject reply = new JSONObject(out.toString("UTF-8"));
			Util.iofLog(TAG, "update/check请求返回====" + reply.toString(), "e");
			// Only code "200" changes the result; any other code leaves "-1".
			if ("200".equals(reply.optString("code"))) {
				// A reply with code 200 but no result field counts as up to date: "0".
				bundle.putString("result", reply.optString("result", "0"));
				if ("1".equals(reply.optString("result"))) {
					bundle.putString("loadUrl", reply.getString("loadUrl"));
				}
			}
		} catch (Exception e) {
			Util.iofLog(TAG, "update/check====" + e.toString(), "e");
		}
		return bundle;
	}

	@Override
	protected void onPostExecute(Bundle bundle) {
		// The message's what is 0, so the handler tells this reply apart only by its Bundle.
		Message message = new Message();
		message.setData(bundle);
		handler.sendMessage(message);
	}
}
