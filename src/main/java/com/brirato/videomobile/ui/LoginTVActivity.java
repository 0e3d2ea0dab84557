/*
 * Confirms a login on another terminal after a code scan: the launching Intent supplies
 * termSerial, and the saved USERID and PASSWORD come from preferences. The password is hashed with
 * MD5 and converted by MD5.byte2string before being sent with termSerial and uid as a qrcodeLogin
 * request. The OnDataHandler callback packs the reply's code and msg into a Message for handler,
 * which dismisses the progress dialog and either closes the screen with a success toast or shows
 * the server's message.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.MD5;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTVActivity extends Activity {
	private String TAG = "LoginTVActivity";

	/**
	 * Terminal id taken from the "termSerial" extra with every "termSerial:" substring removed;
	 * e.g. "termSerial:ABC" becomes "ABC".
	 */
	private String termSerial;
	private Button loginTV,cancel;
	private Intent intent;
	private LinearLayout back;
	private SharedPreferences preferences;
	private ProgressDialog processing;
	private MyApplication application;
	private String mobiIMEI;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_logintv);
		preferences = getSharedPreferences("VIDEOMOBILELOGIN", MODE_PRIVATE);
		application = (MyApplication)getApplication();
		mobiIMEI=	application.getMobiIMEI();
		back = (LinearLayout)findViewById(R.id.lin_back);	
		loginTV = (Button)findViewById(R.id.logintv);
		cancel = (Button)findViewById(R.id.login_cancel);
		intent = getIntent();
		String tempTermSerial = intent.getStringExtra("termSerial");
		Util.iofLog(TAG, "tempTermSerial=========="+tempTermSerial, "e");
		// Requires the "termSerial" extra; the replacement is called on it directly.
		termSerial = tempTermSerial.replace("termSerial:", "");
		// Back link and cancel button both just close the screen without sending anything.
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				finish();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		loginTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//发送消息
				//显示等待进度
				processing = ProgressDialog.show(LoginTVActivity.this, "", "正在登录...", true);
				processing.setIndeterminate(true);
				processing.setCancelable(true);
				JSONObject qrcodeLoginJsonObject = new JSONObject();
				try {
					// Credentials are those saved by LoginActivity after a successful login; both
					// default to "".
					String uid = preferences.getString("USERID", "");
					String password = preferences.getString("PASSWORD", "");
					//终端编号		string
					qrcodeLoginJsonObject.put("termSerial", termSerial);
					//用户编号		string
					qrcodeLoginJsonObject.put("uid", uid);
					//对用户密码md5
					MD5 md = new MD5();
					// The plain stored password is hashed; only the converted digest is put in the
					// request.
					byte[] btmd5 = md.getMD5(password);
					password = MD5.byte2string(btmd5);
					//password		string
					qrcodeLoginJsonObject.put("password", password);

				} catch (JSONException e) {

					e.printStackTrace();
				}
				Util.iofLog(TAG,"qrcodeLogin termSerial===="+termSerial,"i");
				// handler is passed to getInstance here and is also the target of the callback's
				// Message.
				PomeloClientManager.getInstance(mobiIMEI,preferences,handler,TAG)
				.requestPomelo("cuzyApi.termInteract.qrcodeLogin", qrcodeLoginJsonObject.toString(), 
						new OnDataHandler() {
					@Override
					public void onData(PomeloMessage.Message message) {
						//请求返回
						Util.iofLog(TAG,"cuzyApi.termInteract.qrcodeLogin请求返回"+"===="+message.toString(),"i");
						String retCode = null;
						String retMsg = null;
						// If "code" or "msg" is missing, getString throws and the remaining values
						// stay null.
						try {
							retCode = message.getBodyJson().getString("code");
							retMsg = message.getBodyJson().getString("msg");
						} catch (JSONException e1) {

							e1.printStackTrace();
						}
						Util.iofLog(TAG,"cuzyApi.termInteract.qrcodeLogin==retMsg===="+retMsg,"e");
						// Fresh Bundle and Message per reply; handler reads the "retCode" and
						// "retMsg" keys.
						Bundle bundle = new Bundle();   
						Message tvLoginMessage = new Message();
						bundle.putString("retCode", retCode);
						bundle.putString("retMsg", retMsg);
						tvLoginMessage.setData(bundle);
						handler.sendMessage(tvLoginMessage);	
					}
				});	
			}
		});
	}
	public Handler handler = new Handler() {
		public void handleMessage(Message androidMessage) {
			//关闭等待进度
			if(processing != null){
				processing.dismiss();
			}
			Bundle bundle = androidMessage.getData();
			// Only "200" counts as success: the screen finishes and a fixed success toast is
			// shown.
			if ("200".equals(bundle.getString("retCode"))) {
				//成功,退出
				finish();
				Util.ShowToast(LoginTVActivity.this, "登录成功，请查看机顶盒！");
			}else{
				// Any other code, including null, shows the server's msg and leaves the screen
				// open for another try.
				Util.ShowToast(LoginTVActivity.this, bundle.getString("retMsg"));
			}
		}


	};
}
