/*
 * Lets the user edit a personal signature, prefilled from the PERSONSIGN preference. Submit sends
 * the trimmed text to the server route snsApi.profiles.setPersonSign through PomeloClientManager.
 * The response callback saves the text on code "200" and posts retCode and retMsg in a Message to
 * handler. handler dismisses the progress dialog, shows the message, and closes the screen only on
 * success.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureActivity extends Activity {

	private LinearLayout back;
	private EditText signature;
	private Button submit;
	private MyApplication application;
	private ProgressDialog processing;
	private String tempSignature;
    private SharedPreferences preferences;
	private String TAG = "SignatureActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_signature);
		preferences = getSharedPreferences("VIDEOMOBILELOGIN", MODE_PRIVATE);
		application = (MyApplication) getApplication();
		back=(LinearLayout) findViewById(R.id.lin_back);
		signature = (EditText) findViewById(R.id.signature);
		String preSignature = Util.takeOutNull(preferences.getString("PERSONSIGN", ""));
		signature.setText(preSignature);
		// Places the cursor after the prefilled text so typing continues at its end.
		signature.setSelection(preSignature.length());
		signature.requestFocus();
		submit=(Button) findViewById(R.id.signature_submit);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tempSignature=signature.getText().toString().trim();
				// Empty or all-whitespace input shows a toast and sends no request.
				if(tempSignature.equals("")){
					Util.ShowToast(SignatureActivity.this, "个性签名不能为空！");
				}else{
					processing = ProgressDialog.show(SignatureActivity.this, "", "正在提交...",
							true);
					processing.setIndeterminate(true);
					processing.setCancelable(true);
					// Back can dismiss the dialog, but a touch outside it cannot.
					processing.setCanceledOnTouchOutside(false);
					InputMethodManager imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(SignatureActivity.this
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					JSONObject setPersonSignJsonObject = new JSONObject();
					try {
						setPersonSignJsonObject.put("personSign", tempSignature);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					final String mobiIMEI = application.getMobiIMEI();
					// The manager instance is keyed by IMEI, preferences, handler and tag; the
					// result arrives later in onData.
					PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo("snsApi.profiles.setPersonSign",
							setPersonSignJsonObject.toString(), new OnDataHandler() {
								
								@Override
								public void onData(PomeloMessage.Message pomeloMessage) {
									Util.iofLog(TAG, "snsApi.profiles.setPersonSign"+"请求返回===="+pomeloMessage.toString(), "i");
									// If the body has no "code", retCode stays null and the
									// failure text is kept.
									String retCode = null;
									String retMsg = "修改不成功";
									try {
										retCode = pomeloMessage.getBodyJson().getString("code");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									if ("200".equals(retCode)) {
										// The saved value is the tempSignature field, the trimmed
										// text from the latest submit.
										preferences.edit().putString("PERSONSIGN", tempSignature).commit();
										retMsg = "修改成功";
									}
									Util.iofLog(TAG, "snsApi.profiles.setPersonSign"+"==retMsg===="+retMsg, "e");
									// Toast and finish are left to handler; this callback only
									// packs the outcome into the Message.
									Bundle b = new Bundle();
									Message m = new Message();
									b.putString("retCode", retCode);
									b.putString("retMsg", retMsg);
									m.setData(b);
									handler.sendMessage(m);
								}
							});
				}
			}
		});
	}
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, so
	 * handleMessage runs there.
	 */
	public Handler handler = new Handler()
	{   
		@Override
		public void handleMessage(android.os.Message androidMessage ) {
			Bundle signatureBundle = androidMessage.getData();
			if(processing!=null){
				processing.dismiss();
			}
			Util.ShowToast(SignatureActivity.this, signatureBundle.getString("retMsg"));
			// On any other code the screen stays open so the user can edit and submit again.
			if ("200".equals(signatureBundle.getString("retCode"))) {
				finish();
			}
		}
	};

}
