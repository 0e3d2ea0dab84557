/*
 * Changes the account password in two steps: the user re-enters the current password, which is
 * checked against the locally stored PASSWORD, then enters the new one twice. Submitting validates
 * the new value and builds a JSON with the MD5 of the stored old password and the new password as
 * typed. That JSON is encrypted with AESForNodejs under the communication key from
 * PomeloClientManager and sent as encryptObj to userApi.auth.modifyPassword. The reply callback
 * stores the new password on code 200 and posts a Bundle to handler, which shows the message and
 * finishes on success.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.AESForNodejs;
import com.brirato.videomobile.common.MD5;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends Activity {
	private SharedPreferences preferences;
	private MyApplication application;
	private String mobiIMEI;
	private String TAG = "ModifyPasswordActivity";
	private LinearLayout back;
	private RelativeLayout checkPassword,modifyPassword;
	private EditText checkPassWord,password,password_again;
	private Button  passwordSubmit,submit;
    /**
     * tempPassWord holds the check input first and later the new password; tempNextPassWord is
     * read again in the reply callback to persist the new value.
     */
    private String tempPassWord,tempNextPassWord,iof_commkey;
    private ProgressDialog processing;
    private PomeloClientManager pomeloClientManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_password);
		preferences = this.getSharedPreferences("VIDEOMOBILELOGIN",
				Activity.MODE_PRIVATE);
		application = (MyApplication) this.getApplication();
		mobiIMEI = application.getMobiIMEI();
		
		// The manager is obtained here without a handler and used only to read the communication
		// key; the request itself fetches it again with handler.
		pomeloClientManager = PomeloClientManager.getInstance(mobiIMEI, preferences, null, TAG);
		
	    back = (LinearLayout)findViewById(R.id.lin_back);
     	
	    checkPassword = (RelativeLayout)findViewById(R.id.rel_password);
	    checkPassWord = (EditText)findViewById(R.id.checkPassWord);

	    passwordSubmit = (Button) findViewById(R.id.password_next);
	    modifyPassword = (RelativeLayout)findViewById(R.id.modif_password);
	    password = (EditText)findViewById(R.id.password);
	    password_again = (EditText)findViewById(R.id.password_again);
	    submit = (Button)findViewById(R.id.password_save);
	    
	    
	    back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    
	    passwordSubmit.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			tempPassWord = checkPassWord.getText().toString().trim();
			// On a match the check panel is swapped for the modify panel; on a mismatch only a
			// toast and a log entry follow.
			if(tempPassWord.equals(preferences.getString("PASSWORD", ""))){
				checkPassword.setVisibility(View.GONE);
				modifyPassword.setVisibility(View.VISIBLE);
			}else{
				Util.ShowToast(ModifyPasswordActivity.this, "密码错误，请重新输入！");
				Util.iofLog(TAG, "tempPassWord does not match preferences password", "e");
			}
			
		}
	    });
	    
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tempPassWord = password.getText().toString().trim();
				tempNextPassWord = password_again.getText().toString().trim();
				// Checks run in order: empty fields, then a mismatch, then a length under 8; e.g.
				// "abc12345" (8 characters) passes and "abc1234" is rejected.
				if(tempPassWord.equals("")||tempNextPassWord.equals("")){
					Util.ShowToast(ModifyPasswordActivity.this, "新密码或确认密码不能为空！");
				}else if(!tempPassWord.equals(tempNextPassWord)){
					Util.ShowToast(ModifyPasswordActivity.this, "两次输入的密码不一致，请重新输入");
				}else if(tempPassWord.length() < 8){
					Util.ShowToast(ModifyPasswordActivity.this, "密码长度至少8位！");
				}else{
					processing = ProgressDialog.show(ModifyPasswordActivity.this, ""
							, "正在提交...", true);
					processing.setIndeterminate(true);
					processing.setCancelable(true);
					// The back key can cancel the dialog, but touches outside it cannot.
					processing.setCanceledOnTouchOutside(false);
					JSONObject modifyPwdData = new JSONObject();
					JSONObject modifyPasswordJsonObject = new JSONObject();
					try {
						// 旧密码以MD5摘要提交
						String oldPassword = preferences.getString("PASSWORD", "");
						MD5 md = new MD5();
						byte[] btmd5 = md.getMD5(oldPassword);
						oldPassword =  md.byte2string(btmd5);  
						
						modifyPasswordJsonObject.put("oldPassword", oldPassword);
						modifyPasswordJsonObject.put("newPassword", tempNextPassWord);
					} catch (JSONException e) {

						e.printStackTrace();
					}
					   // 请求内容用通信密钥AES加密后放入encryptObj
					   String modifyPwdEncryptObj = modifyPasswordJsonObject.toString();
					   // The key is read at submit time, so it reflects the manager's current key.
					   iof_commkey = pomeloClientManager.getIofCommkey();
					try {
						try {
							modifyPwdEncryptObj =  AESForNodejs.encrypt(modifyPwdEncryptObj, iof_commkey);

						} catch (Exception e) {
							// If encryption throws, no request is sent: the dialog is dismissed, a
							// failure toast is shown, and the click handler returns.
							e.printStackTrace();
							processing.dismiss();
							Util.ShowToast(ModifyPasswordActivity.this, "修改不成功");
							return;
						}
						modifyPwdData.put("encryptObj", modifyPwdEncryptObj);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.e("modifyPwdData.toString()",modifyPwdData.toString());
					PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo("userApi.auth.modifyPassword"
							, modifyPwdData.toString(), new OnDataHandler() {
						         @Override
						         public void onData(PomeloMessage.Message message) {
						        	 Util.iofLog(TAG, "userApi.auth.modifyPassword请求返回===="+message.toString(), "e");
						        	  String retCode = null ; 
										// Starts with the failure message; if code cannot be
										// parsed, retCode stays null and this message is kept.
										String retMsg = "修改不成功";
										try {
											retCode = message.getBodyJson().getString("code");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										
										if("200".equals(retCode)){
											// The local PASSWORD is updated only after the server
											// confirms, so a later check step compares against the
											// new password.
											preferences.edit().putString("PASSWORD", tempNextPassWord).commit();
									    	retMsg = "修改成功";
										}
											
										Util.iofLog(TAG, "snsApi.profiles.setNickName==retMsg===="+retMsg, "e");
								    	Bundle bundle = new Bundle();
										Message sigMessage = new Message();	
										bundle.putString("retCode", retCode);
										bundle.putString("retMsg", retMsg);
										// No what value is set, because the handler reads only the
										// Bundle.
										sigMessage.setData(bundle);
										handler.sendMessage(sigMessage);
						         }
				         });		
				}
				
			}
			
		});
		 
	}

	public Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message androidMessage) {
			Bundle bundle = androidMessage.getData();
			if(processing != null){
				processing.dismiss();
			}
			
			Util.ShowToast(ModifyPasswordActivity.this, bundle.getString("retMsg"));
			// The screen closes only on success; otherwise it stays on the modify panel so the
			// user can retry.
			if("200".equals(bundle.getString("retCode"))){
			   finish();
			}
		}
	};

}
