/*
 * Lets the user bind or replace a mobile number through an SMS code exchange with the Pomelo
 * server. onCreate shows the bind panel straight away when no number is stored; otherwise it first
 * shows a password check panel. sendSmsCode validates the number and requests a code through
 * userApi.auth.bindMobilePhone. The bind button then submits the captured number and the typed
 * code through userApi.auth.SMSVerify. Both callbacks pack the response code and msg into a Bundle
 * and post it to handler, which branches on what: 1 starts the resend countdown, 2 stores the
 * number and closes the screen.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.AndroidUtils;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileActivity extends Activity{     
	private MyApplication application;
	private SharedPreferences preferences;
	private String mobiIMEI ,smsTodayOpeTime;
	private LinearLayout back;
	private RelativeLayout checkPassword,bindMobile;
	private EditText password,bindPhone,code_bind;
	private Button  bindSubmit,passwordSubmit,getCode;
    private TextView bindText;
    private String preMobile;
    /**
     * phone is set only in sendSmsCode and is reused later by the SMSVerify request and by the
     * success branch, so a code must be requested before binding; smsCode is read when the bind
     * button is pressed.
     */
    private String phone,smsCode;
    /**
     * Counts successful code sends only, since it is incremented in the handler's success branch
     * rather than per attempt; it starts at 0 and lives with this activity instance.
     */
    private int sendCount ;
    /**
     * One dialog reference is shared by both requests, and the handler dismisses whichever was
     * shown last.
     */
    private ProgressDialog processing;
    private TimeCount time;
    private String TAG = "MobileActivity";
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = this.getSharedPreferences("VIDEOMOBILELOGIN",
				Activity.MODE_PRIVATE);
		application = (MyApplication) this.getApplication();
		mobiIMEI = application.getMobiIMEI();
		
		setContentView(R.layout.more_mobile);
		
	    back = (LinearLayout)findViewById(R.id.lin_back);
     	
	    checkPassword = (RelativeLayout)findViewById(R.id.rel_password);
	    bindMobile = (RelativeLayout)findViewById(R.id.rel_bung);
	    
	    password = (EditText)findViewById(R.id.password);
	    
	    bindPhone = (EditText)findViewById(R.id.phone_bung);
	    code_bind = (EditText)findViewById(R.id.code_bung);
	    
	    passwordSubmit = (Button) findViewById(R.id.password_next);
	    bindSubmit = (Button) findViewById(R.id.code_submit_bung);
	    bindText = (TextView)findViewById(R.id.bungtext);
	    getCode = (Button) findViewById(R.id.getCode);
	    
	    // The timer runs for 60000 ms and ticks every 1000 ms; onTick shows whole seconds by
	    // integer division, e.g. 59999 ms left displays 59.
	    time = new TimeCount(60000, 1000);
		    
        preMobile = preferences.getString("MOBILE", "");
        
        // 未绑定手机号时直接进入绑定界面，否则先校验密码
        if(preMobile.equals("")|| preMobile.equals("null")){
        	bindMobile.setVisibility(View.VISIBLE);
        	bindText.setText(R.string.more_mobile_bungtext);
        	checkPassword.setVisibility(View.GONE);
        }else{
        	checkPassword.setVisibility(View.VISIBLE);
        	bindMobile.setVisibility(View.GONE);
        }
	    
	    back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    
	    passwordSubmit.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			String tempPassWord = password.getText().toString().trim();
			// The trimmed input is compared with the plain value stored under PASSWORD; on a
			// mismatch both dialog buttons only dismiss, leaving the user on the check panel.
			if(tempPassWord.equals(preferences.getString("PASSWORD", ""))){
				bindMobile.setVisibility(View.VISIBLE);
				bindText.setText(R.string.more_mobile_changetext);
				checkPassword.setVisibility(View.GONE);
			}else{
				AlertDialog.Builder alert= new AlertDialog.Builder(MobileActivity.this);
				alert.setTitle("密码错误")
				.setMessage("您输入的密码不正确，请重新输入或取消修改。")
				
				.setPositiveButton("重试", new DialogInterface.OnClickListener() {
					@Override
						public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.create().show();
			}
			
		}
	    });
	    
	    bindSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					smsCode = code_bind.getText().toString().trim();
					// trim() never returns null, so in practice only the empty check applies.
					if(smsCode == null || "".equals(smsCode)){
						AndroidUtils.createToast_Short(MobileActivity.this,"验证码不能为空！");
						
					}else{
						processing = ProgressDialog.show(MobileActivity.this, ""
								, "正在绑定手机号...", true);
						processing.setIndeterminate(true);
						processing.setCancelable(true);
						JSONObject SMSVerifyJsonObject = new JSONObject();
						try {
							// The number sent is the one captured by the last sendSmsCode call,
							// not the phone field's current text.
							SMSVerifyJsonObject.put("mobilePhoneNo", phone);
							SMSVerifyJsonObject.put("smsCode", smsCode);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Util.iofLog(TAG, "SMSVerifyJsonObject.toString()===="+SMSVerifyJsonObject.toString(), "e");
						PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo("userApi.auth.SMSVerify"
								, SMSVerifyJsonObject.toString(), new OnDataHandler() {
							         @Override
							         public void onData(PomeloMessage.Message message) {
							        	 Util.iofLog(TAG, "userApi.auth.SMSVerify请求返回===="+message.toString(), "i");
											// If the body lacks code, retCode stays null and the
											// handler treats the reply as a failure.
											String retCode = null ;
											String retMsg = "";
											try {
												    retCode = message.getBodyJson().getString("code");
											        retMsg = message.getBodyJson().getString("msg");
											} catch (JSONException e) {
												e.printStackTrace();
											}
											Util.iofLog(TAG, "userApi.auth.SMSVerify==retMsg===="+retMsg, "e");
									    	Bundle bundle = new Bundle();
											Message bindMessage = new Message();	
											bundle.putString("retCode", retCode);
											bundle.putString("retMsg", retMsg);
											// what = 2 routes the reply to the bind-success branch
											// of the handler.
											bindMessage.what = 2;
											bindMessage.setData(bundle);
											handler.sendMessage(bindMessage);
							         }
					         });
					}
				}
		    });

		getCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendSmsCode();
			}
		});
    }
    
    
    

	private void sendSmsCode() {
		phone = bindPhone.getText().toString().trim();
		// A number passes only if it is 11 characters long and starts with 1; the characters are
		// not checked to be digits.
		if(phone == null || "".equals(phone)){
			AndroidUtils.createToast_Short(MobileActivity.this,"手机号不能为空！");
		}else if(!(phone.startsWith("1")&&11==phone.length())){
			
			AndroidUtils.createToast_Short(MobileActivity.this,"手机号格式有误！");
		}else{
			
		// 发送次数超限时不再请求验证码
		if(sendCount > 3){
			// The refusal is routed through the handler as code 500 with what = 1, so the normal
			// failure toast appears. time.onFinish() is called directly to restore the button text
			// and re-enable it without starting the countdown.
			Util.iofLog(TAG, "====smsInt < Constants.sendSmsTime====", "e");
	    	Bundle bundle = new Bundle();
			Message bindMessage = new Message();	
			bundle.putString("retCode", "500");
			bundle.putString("retMsg", "您发送验证短信次数已超过3次，请稍后再试！");
			bindMessage.what = 1;
			bindMessage.setData(bundle);
			handler.sendMessage(bindMessage);
			time.onFinish();
		}else{
			// The dialog is cancelable, so the user can dismiss it while the request is still
			// pending.
			processing = ProgressDialog.show(MobileActivity.this, ""
					, "正在发送验证码...", true);
			processing.setIndeterminate(true);
			processing.setCancelable(true);
			JSONObject bindPhoneJsonObject = new JSONObject();
			try {
				bindPhoneJsonObject.put("mobilePhoneNo", phone);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Util.iofLog(TAG, "bindPhoneJsonObject.toString()===="+bindPhoneJsonObject.toString(), "e");
			PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG).requestPomelo("userApi.auth.bindMobilePhone"
					, bindPhoneJsonObject.toString(), new OnDataHandler() {
				         @Override
				         public void onData(PomeloMessage.Message message) {
				        	 Util.iofLog(TAG, "userApi.auth. bindMobilePhone请求返回===="+message.toString(), "i");
				        	  String retCode = null ; 
								String retMsg = null ;
								try {
									retCode = message.getBodyJson().getString("code");
									retMsg = message.getBodyJson().getString("msg");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Util.iofLog(TAG, "userApi.auth. bindMobilePhone==retMsg===="+retMsg, "e");
						    	Bundle bundle = new Bundle();
								Message bindMessage = new Message();	
								bundle.putString("retCode", retCode);
								bundle.putString("retMsg", retMsg);
								// what = 1 routes the reply to the code-sent branch, which starts
								// the countdown.
								bindMessage.what = 1;
								bindMessage.setData(bundle);
								handler.sendMessage(bindMessage);
				         }
		         });	
				}
		}
	}
    

    //发送验证码(what=1)与绑定手机号(what=2)的返回处理
  public Handler handler = new Handler(){
	  
		@Override
		public void handleMessage(Message androidMessage) {
			// Only the exact string "200" counts as success; any other code, including null, shows
			// retMsg as a toast.
			Bundle bundle = androidMessage.getData();
			if(processing != null){
			   processing.dismiss();
			}
			
			if("200".equals(bundle.getString("retCode"))){
				
				application.setSMSTime(smsTodayOpeTime);
				
				switch (androidMessage.what) {
				case 1:   
					
					// The button is disabled here and stays disabled through every onTick until
					// onFinish re-enables it.
					getCode.setEnabled(false);
					sendCount += 1;
					time.start();

				    // Splits the 11-character number 3-4-4, e.g. 12345678901 becomes
				    // 123-4567-8901; this relies on the length check in sendSmsCode.
				    String tempPhone = phone.substring(0,3)+"-"+phone.substring(3,7)+"-"+phone.substring(7,11);
					  
					String smsMsg = "已经发送验证码到  "+tempPhone+" 请注意查收！";
					AndroidUtils.createMailDialog(MobileActivity.this ,smsMsg ,null);
					break;

				case 2:   
					String toastStr = "您的手机号码已经绑定成功，旧号码已经失效。";
					// The message depends on preMobile as read in onCreate, i.e. whether a number
					// was bound when the screen opened.
					if(preMobile.equals("")|| preMobile.equals("null")){
						toastStr = "您的手机号码已经绑定成功。";
					}
					// commit() writes synchronously, so the next time this screen opens it shows
					// the password check panel.
					preferences.edit().putString("MOBILE", phone).commit();
					Util.ShowToast(MobileActivity.this, toastStr);
					finish();
					break;

				default:
					break;
				}
					
		        
			}else {

				Util.ShowToast(MobileActivity.this, bundle.getString("retMsg"));

			}
		}
		
	};

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops onTick and onFinish from touching getCode after the activity
		// is gone.
		time.cancel();
		super.onDestroy();
	}

	   /**
	    * Declared as an inner class so its callbacks can update the activity's getCode button.
	    */
	   class TimeCount extends CountDownTimer {
			public TimeCount(long millisInFuture, long countDownInterval) {
				super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			}
			@Override
			public void onFinish() {// 计时完毕时触发
				getCode.setText("重新获取");
				getCode.setEnabled(true);
			}
			@Override
			public void onTick(long millisUntilFinished){// 计时过程显示
				// The button is disabled again on each tick, so the countdown keeps it locked even
				// if it was enabled elsewhere.
				getCode.setEnabled(false);
				getCode.setText("发送中（" + millisUntilFinished / 1000
						+ "）");
			}
		}
}
