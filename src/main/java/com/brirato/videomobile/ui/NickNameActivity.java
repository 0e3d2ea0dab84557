/*
 * Lets the user edit their nickname and saves it on the server before storing it locally. The
 * field is prefilled from shared preferences; submit sends the trimmed text through a Pomelo
 * request, and the reply callback stores the name only when the server answers with code "200".
 * The callback then posts the code and message to handler, which dismisses the progress dialog,
 * shows the message and closes the screen only on success.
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

/**
 * 修改昵称
 */
public class NickNameActivity extends Activity {
	private String TAG = "NickNameActivity";
	private LinearLayout back;// 返回按钮
	private EditText nickName;// 昵称
	private Button submit;// 提交昵称
	private SharedPreferences preferences;
	private MyApplication application;// 自定义application
	private ProgressDialog processing;
	/**
	 * Trimmed name from the latest submit; the reply callback stores this value, not whatever is
	 * in the field when the reply arrives.
	 */
	private String tempNickName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_nickname);
		preferences = this.getSharedPreferences("VIDEOMOBILELOGIN", Context.MODE_PRIVATE);
		application = (MyApplication) getApplication();
		back = (LinearLayout) findViewById(R.id.lin_back);
		nickName = (EditText) this.findViewById(R.id.nickname);
		String preNickName=Util.takeOutNull(preferences.getString("NICKNAME", ""));
		nickName.setText(preNickName);
		// Places the cursor after the prefilled name, e.g. at 5 for a five-character name.
		nickName.setSelection(preNickName.length());
		nickName.requestFocus();// 焦点在editText
		submit = (Button) this.findViewById(R.id.nickname_submit);

		// 返回上一界面
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 提交按钮监听器
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tempNickName = nickName.getText().toString().trim();
				// An empty or all-space entry is rejected before any dialog or request starts.
				if (tempNickName.equals("")) {
					Util.ShowToast(NickNameActivity.this, "昵称不能为空！");
				} else {
					processing = ProgressDialog.show(NickNameActivity.this, "", "正在提交...", true);
					processing.setIndeterminate(true);
					processing.setCancelable(true);
					processing.setCanceledOnTouchOutside(false);
					//隐藏键盘 
					InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard using the token of whichever view currently has focus, so
					// the progress dialog is not hidden behind it.
					inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
					// 获得json对象
					JSONObject setNickNameJsonObject = new JSONObject();
					// 放进内容
					try {
						setNickNameJsonObject.put("nickName", tempNickName);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					String mobiIMEI=application.getMobiIMEI();	
					// The same handler that receives the reply message is also passed to the
					// manager.
					PomeloClientManager pomeloClientManager = PomeloClientManager.getInstance(mobiIMEI,preferences,handler,TAG);
					
					pomeloClientManager.requestPomelo("snsApi.profiles.setNickName", setNickNameJsonObject.toString(), new OnDataHandler() {
						@Override
						public void onData(PomeloMessage.Message data) {
							Util.iofLog(TAG, "snsApi.profiles.setNickName请求返回====" + data.toString(),"i");
							String retCode = null;
							// Defaults to the failure text; only a "200" code changes it.
							String retMsg = "修改不成功";
							
							try {
								// If the body has no readable code, retCode stays null and the
								// reply counts as a failure.
								retCode = data.getBodyJson().getString("code");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if ("200".equals(retCode)) {
								// The local copy changes only after the server accepts it, so a
								// failed request leaves the old nickname in preferences.
								preferences.edit().putString("NICKNAME", tempNickName).commit();
								retMsg = "修改成功";
							}
							Util.iofLog(TAG, "snsApi.profiles.setNickName==retMsg====" + retMsg, "e");
							//发送handler消息
							Bundle bundle = new Bundle();
							Message sigMessage = new Message();
							bundle.putString("retCode", retCode);
							bundle.putString("retMsg", retMsg);
							sigMessage.setData(bundle);
							handler.sendMessage(sigMessage);
						}
					});
				}

			}
		});
	}

	public Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message androidMessage) {
			Bundle bundle = androidMessage.getData();
			// Null-checked because processing is assigned only once a non-empty submit has
			// happened.
			if (processing != null) {
				processing.dismiss();
			}
			Util.ShowToast(NickNameActivity.this, bundle.getString("retMsg"));

			// On failure the screen stays open with the entered text, so the user can submit
			// again.
			if ("200".equals(bundle.getString("retCode"))) {
				finish();
			}
		};
	};
}
