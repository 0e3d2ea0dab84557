/*
 * Runs one XMPP connect-and-login attempt off the main thread. It reports the outcome through the
 * handler rather than onPostExecute. The connection object belongs to the caller and is connected,
 * logged in or disconnected here.
 */
package com.brirato.videomobile.asynctask;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.brirato.videomobile.common.Util;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * XMPP登录：未连接则连接，用给定的帐号密码登录(随即上线)，然后给handler发一条消息：
 * arg1 = 结果（1 登录成功，3 服务器拒绝登录、不再重连，2 连接失败），what = 构造时给的type（重连原因）。
 * 失败时断开连接，以便下次重连重新开始。
 */
public class ServiceLogin extends AsyncTask<String, Void, Integer> {

	private static final String TAG = "ServiceLogin";

	private XMPPConnection connection;
	private Handler handler;
	private int type;
	private String userID;
	private String password;

	public ServiceLogin(XMPPConnection connection, Handler handler, int type, String userID, String password) {
		this.connection = connection;
		this.handler = handler;
		this.type = type;
		this.userID = userID;
		this.password = password;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// result records how far the attempt got. It stays 2 if connect throws and becomes 3 once
		// connected, so a login failure leaves 3; it reaches 1 only after login. An already
		// authenticated connection goes straight to 1.
		int result = 2;
		try {
			if (!connection.isConnected()) {
				connection.connect();
			}
			result = 3;
			if (!connection.isAuthenticated()) {
				connection.login(userID, password); // 登录后Smack发送上线(available)出席
			}
			result = 1;
		} catch (XMPPException e) {
			Util.iofLog(TAG, "login====" + userID + "====" + e.toString(), "e");
		} catch (RuntimeException e) {
			Util.iofLog(TAG, "login====" + userID + "====" + e.toString(), "e");
			// A runtime failure counts as a connection failure, even when it happened during
			// login.
			result = 2;
		}
		if (result != 1 && connection.isConnected()) {
			connection.disconnect();
		}
		// Sent from the background thread; the handler's own looper delivers it.
		Message message = handler.obtainMessage(type);
		message.arg1 = result;
		handler.sendMessage(message);
		return result;
	}
}
