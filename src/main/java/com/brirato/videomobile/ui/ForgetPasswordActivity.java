/*
 * Lets the user request a password-reset mail: the typed address is trimmed, checked for emptiness
 * and format, then sent as a mailAccount JSON request through PomeloClientManager. Validation
 * errors go to tipHandler, which only shows a toast. The server reply arrives in an OnDataHandler
 * callback and is repacked as a Message for handler, which dismisses the progress dialog and shows
 * a result dialog. tempEmail is shared between the two steps: sendMail sets it, and handler reads
 * it later to build the success text, so the address shown is whatever was last submitted.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.AndroidUtils;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPasswordActivity extends Activity {
	private String TAG = "ForgetPasswordActivity";
	private EditText emailText;
	private Button submit;
	private TextView serviceView,sendView,nogetText;
	private SharedPreferences preferences;
	private MyApplication application;
	//等待进度
	private ProgressDialog processing;
	/**
	 * Last trimmed address passed to sendMail; handler reads it when the reply arrives, not when
	 * the request is made.
	 */
	private String tempEmail;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		// Same preferences file as the login screens; it is handed to
		// PomeloClientManager.getInstance when a request is sent.
		preferences = getSharedPreferences("VIDEOMOBILELOGIN", MODE_PRIVATE);
		application = (MyApplication)getApplication();
		emailText = (EditText)findViewById(R.id.email);
		submit = (Button)findViewById(R.id.forgetpassword);
		serviceView = (TextView)findViewById(R.id.service);
		sendView = (TextView)findViewById(R.id.sendagain);
		nogetText = (TextView)findViewById(R.id.noget_text);
		// The resend link runs the same validation and request path as the submit button; handler
		// only makes it visible after a successful reply.
		sendView.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View arg0) {
				sendMail();
			}
		});
		submit.setOnClickListener(new View.OnClickListener () {

			@Override
			public void onClick(View arg0) {
				//检查邮箱格式和填写等
				sendMail();
			}
		});
		serviceView.setOnClickListener(new View.OnClickListener () {
			@Override
			public void onClick(View arg0) {
				// ACTION_DIAL opens the dialer with this fixed number filled in; the user still
				// has to place the call.
				String phoneNumber = "4001234567";
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phoneNumber));  
				startActivity(intent); 

			}
		});		
	}
	/**
	 * 检查email格式
	 * @param email
	 * @return true：邮箱格式正确  false：邮箱格式错误
	 */
	public boolean isEmail(String email){   
		String str="^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";   
		Pattern p = Pattern.compile(str);   
		Matcher m = p.matcher(email);   
		return m.matches();   
	} 
	/**
	 * Reads only "retMsg" from the message and shows it as a toast; used for the local empty and
	 * format checks.
	 */
	public Handler tipHandler = new Handler() {
		public void handleMessage(Message androidMessage) {

			Bundle bundle = androidMessage.getData();
			Util.ShowToast(ForgetPasswordActivity.this, bundle.getString("retMsg"));
		}
	};
	/**
	 * Field initializer, so the Handler is bound to the looper of the thread that constructs the
	 * activity; the network callback posts here so the dialogs are built in this handler rather
	 * than inside the callback.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message androidMessage) {
			//关闭等待进度
			if(processing != null){
				processing.dismiss();
			}
			Bundle bundle = androidMessage.getData();
			String mailMsg = "我们已经向  " + tempEmail+ " 发送了一封包含密码修改链接的邮件，请登录您的邮箱重新设置您的密码。";
			String mailNotFound = "您填写的邮箱地址不存在，请重新填写邮箱地址。";
			// Only the exact string "200" counts as success. Any other code, including null when
			// the body had no code, shows the fixed not-found dialog; the bundle's retMsg is not
			// displayed in either branch.
			if ("200".equals(bundle.getString("retCode"))) {
				//邮件发送成功、提示去查收邮件、隐藏发送按钮、显示nogetText和sendView
				submit.setVisibility(View.GONE);
				nogetText.setVisibility(View.VISIBLE);
				sendView.setVisibility(View.VISIBLE);
				AndroidUtils.createPNDialog(ForgetPasswordActivity.this, "邮箱找回密码",
						mailMsg, new DialogInterface.OnClickListener() {
					// The positive button only closes the dialog.
					@Override
					public void onClick(DialogInterface arg0,
							int arg1) {

					}
				}, null);
			}else{
				AndroidUtils.createPNDialog(ForgetPasswordActivity.this, "邮箱找回密码",
						mailNotFound, null, null);
			}

		}

	};
	/**
	 * Each call builds a new Message whose Bundle carries the text under "retMsg", the key
	 * tipHandler reads.
	 */
	public void sendTipHandler(String retMsg,Handler sendhandler){
		Bundle bundle = new Bundle();   
		Message mailMessage = new Message();
		bundle.putString("retMsg", retMsg);
		mailMessage.setData(bundle);
		sendhandler.sendMessage(mailMessage);		
	}
	/**
	 * Same as sendTipHandler but also carries "retCode", which handler uses to choose the success
	 * or failure dialog.
	 */
	public void sendHandler(String retMsg,String retCode,Handler sendhandler){
		Bundle bundle = new Bundle();   
		Message mailMessage = new Message();
		bundle.putString("retMsg", retMsg);
		bundle.putString("retCode", retCode);
		mailMessage.setData(bundle);
		sendhandler.sendMessage(mailMessage);		
	}
	//发送邮件
	public void sendMail () {
		// Trimmed, so input that is only spaces counts as empty.
		tempEmail = emailText.getText().toString().trim();
		if(tempEmail.equals("")){
			sendTipHandler("邮箱地址不能为空!",tipHandler);
		}else{
			if(!isEmail(tempEmail)){
				sendTipHandler("邮箱格式错误!",tipHandler);
			}else{
				//显示等待进度
				processing = ProgressDialog.show(ForgetPasswordActivity.this, "", "正在提交...", true);
				processing.setIndeterminate(true);
				processing.setCancelable(true);
				processing.setCanceledOnTouchOutside(false);
				JSONObject passwordRecoveredJsonObject = new JSONObject();
				try {
					//地址		  string
					passwordRecoveredJsonObject.put("mailAccount", tempEmail);
				} catch (JSONException e) {

					e.printStackTrace();
				}
				String	mobiIMEI=	application.getMobiIMEI();
				// Passes a null handler, so the result of this request is handled only through the
				// OnDataHandler below.
				PomeloClientManager.getInstance(mobiIMEI,preferences,null,TAG)
				.requestPomelo("userApi.auth.passwordRecovered", passwordRecoveredJsonObject.toString(), 
						new OnDataHandler() {
					@Override
					public void onData(PomeloMessage.Message message) {
						//请求返回
						Util.iofLog(TAG,"userApi.auth.passwordRecovered请求返回"+"===="+message.toString(),"i");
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
						// On success the server's message is replaced by a fixed confirmation
						// text.
						if("200".equals(retCode)){
							retMsg="找回密码邮件已发送，请注意查收邮箱！";	
						}
						// Result is forwarded to handler so the dialog and visibility changes run
						// there.
						sendHandler(retMsg,retCode,handler);						
					}
				});	
			}
		}		
	}
	/**
	 * 返回键被点击
	 */
	@Override
	public void onBackPressed() {
		Util.iofLog(TAG, "=========onBackPressed==================","e");
		// Back simply closes this screen.
		finish();
	}
}
