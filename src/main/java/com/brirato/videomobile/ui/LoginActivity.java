/*
 * Login screen with two modes: when preferences hold a USERID it shows that remembered account
 * with its stored password and asks only for the password; otherwise it shows empty user and
 * password fields. The login button reads the fields for the current mode, rejects empty values,
 * shows a progress dialog and calls PomeloClientManager.appLogin. The manager is created with this
 * activity's handler, which receives the result: on code "200" it clears cached profile entries if
 * the account changed, saves account, password and login flags, and opens MainActivity. onRestart
 * closes the screen when preferences already show a logged-in user.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.AndroidUtils;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.view.RoundImageView;
import com.zvidia.pomelo.websocket.PomeloClient;

public class LoginActivity extends Activity {
	private String TAG = "LoginActivity";
	private RoundImageView userImage;//用户默认头像
	public static PomeloClient client = null;
	public String reqTimeStamp = null;
	public String iof_commkey = null;
	private EditText userIdText, passwordText,password_yesText;
	private String userId, password;
	private TextView registerView,forgetView,numberView,changeUserView;
	private Button loginButton;
	private SharedPreferences preferences;	
	private RelativeLayout login_no,login_yes;
	//等待进度
	private ProgressDialog processing;
	//local全局变量
	private MyApplication application;
	private String mobiIMEI=null;
	private PomeloClientManager pomeloClientManager;
	//是否是登陆过的用户
	private boolean isLoginBefore=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		application = (MyApplication)getApplication();
		mobiIMEI=	application.getMobiIMEI();
		preferences = getSharedPreferences("VIDEOMOBILELOGIN", MODE_PRIVATE);
		// handler is a field initializer, so it is already assigned when onCreate passes it here;
		// login replies come back through it.
		pomeloClientManager=PomeloClientManager.getInstance(mobiIMEI,preferences,handler,"");
		login_no = (RelativeLayout)findViewById(R.id.login_no);
		login_yes = (RelativeLayout)findViewById(R.id.login_yes);
		userIdText = (EditText)findViewById(R.id.userid);
		passwordText = (EditText)findViewById(R.id.password);
		// Empty string is the default, so "" means no remembered user and selects the new-user
		// layout below.
		String userIdTemp =	preferences.getString("USERID", "");
		String passwordTemp =	preferences.getString("PASSWORD", "");
		password_yesText=	(EditText)findViewById(R.id.password_yes);
		changeUserView=	(TextView)findViewById(R.id.change_user);
		numberView = (TextView)findViewById(R.id.number);
		registerView = (TextView)findViewById(R.id.register);
		forgetView = (TextView)findViewById(R.id.forget);
		userImage = (RoundImageView)findViewById(R.id.user_icon);
		loginButton = (Button)findViewById(R.id.login);
		// Switching to a new user only changes the layout and clears the fields; preferences are
		// untouched until a login succeeds.
		changeUserView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				isLoginBefore=false;
				//系统用户切换为新用户
				login_yes.setVisibility(View.GONE);
				login_no.setVisibility(View.VISIBLE);
				userIdText.setText(null);
				passwordText.setText(null);

			}
		});
		if(!"".equals(userIdTemp)){
			isLoginBefore=true;
			login_no.setVisibility(View.GONE);
			login_yes.setVisibility(View.VISIBLE);
			// Avatar path is external storage plus "/ij100/touxiang/" plus USERID plus ".png"; it
			// is decoded only if the file exists, otherwise the layout's default image stays.
			String tempIconPath =Environment.getExternalStorageDirectory().getPath()+"/ij100/touxiang/"+preferences.getString("USERID", "")+".png";
			if(Util.fileIsExists(tempIconPath, false)){
                 Bitmap userIconImageBitmap=BitmapFactory.decodeFile(tempIconPath);   
                 userImage.setImageBitmap(userIconImageBitmap);   
			}
			numberView.setText(userIdTemp);
			password_yesText.setText(passwordTemp);
			// Places the cursor after the prefilled password so typing appends to it.
			password_yesText.setSelection(passwordTemp.length());
			password_yesText.requestFocus();
		}else{
			isLoginBefore=false;
			login_yes.setVisibility(View.GONE);
			login_no.setVisibility(View.VISIBLE);
			userIdText.setText(null);
			passwordText.setText(null);
		}
		registerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//注册，跳到注册界面
				Intent intent=new Intent(LoginActivity.this , RegisterActivity.class );
				startActivity(intent);
			}
		});
		forgetView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				//忘记密码跳到忘记密码界面
				Intent intent=new Intent(LoginActivity.this , ForgetPasswordActivity.class );
				startActivity(intent);
			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.iofLog(TAG, "==loginButton===setOnClickListener==", "e");
				if(isLoginBefore){
					// In remembered mode the user id comes from preferences, not from numberView's
					// text.
					userId = preferences.getString("USERID", "").trim();
					password = password_yesText.getText().toString().trim();
				}else{
					userId = userIdText.getText().toString().trim();
					password = passwordText.getText().toString().trim();
				}
				// Hides the soft keyboard whenever a view has focus, before the input checks run.
				if (getCurrentFocus() != null) {  
					((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))  
					.hideSoftInputFromWindow(  
							getCurrentFocus().getWindowToken(),  
							InputMethodManager.HIDE_NOT_ALWAYS);
				 }
				// User id is checked before password, so at most one toast is shown per click.
				if(userId == null||"".equals(userId)){
					AndroidUtils.createToast_Short(LoginActivity.this, "用户名不能为空");
				}else if(password == null||"".equals(password)){
					AndroidUtils.createToast_Short(LoginActivity.this, "密码不能为空");	
				}else{
					//显示等待进度
					processing = ProgressDialog.show(LoginActivity.this, "", "正在登录...", true);
					processing.setIndeterminate(true);
					processing.setCancelable(true);
					// Tags the manager with this screen's TAG before each login attempt.
					pomeloClientManager.setPomeloFrom(TAG);
					// password keeps the value read here; handler later writes it to PASSWORD on
					// success.
					pomeloClientManager.appLogin(userId,password);			
				}
			}
		});
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		String tempUserID = preferences.getString("USERID", "");
		String tempPassWd =	preferences.getString("PASSWORD", "");
		Util.iofLog(TAG, "===tempUserID==========="+tempUserID, "e");
		// getInstance is called again with this activity's handler so replies reach this screen
		// after returning from another one.
		pomeloClientManager=PomeloClientManager.getInstance(mobiIMEI,preferences,handler,"");
		// ISLOGIN defaults to true, so a missing flag together with a non-empty USERID and
		// PASSWORD is treated as logged in and the screen finishes.
		if(preferences.getBoolean("ISLOGIN", true)&&!tempUserID.equals("")&&!tempPassWd.equals("")){
			Util.iofLog(TAG, "=========LoginActivity========finish==========","e");
			finish();

		}
	}
	/**
	 * 登录返回
	 */
	public  Handler handler = new Handler() {
		public void handleMessage(Message androidMessage) {
			Bundle bundle = androidMessage.getData();
			// Only "200" counts as success; any other code takes the toast branch.
			if (bundle.getString("retCode").equals("200")) {
				String account = bundle.getString("account");
				String tempUserID =	preferences.getString("USERID", "");
				Util.iofLog(TAG, "==tempUserID======"+ tempUserID+"===account=="+account, "e");
				// Runs whenever the returned account differs from the stored USERID, including the
				// first login when USERID is still "". Example: stored "u1", returned "u2" blanks
				// every cached profile key listed here plus "u2friendsListLastTime".
				if(!tempUserID.equals(account)){					
					preferences.edit().putString("PORTRAIT", "").commit();
					preferences.edit().putString("PERSONSIGN", "").commit();
					preferences.edit().putString("NICKNAME", "").commit();
					preferences.edit().putString("GENDER", "").commit();
					preferences.edit().putString("BIRTHDAY", "").commit();
					preferences.edit().putString("PROVINCESERIAL", "").commit();
					preferences.edit().putString("PROVINCENAME", "").commit();
					preferences.edit().putString("CITYSERIAL", "").commit();
					preferences.edit().putString("CITYNAME", "").commit();
					preferences.edit().putString("MAILACCOUNT", "").commit();
					preferences.edit().putString("MOBILE", "").commit();
					preferences.edit().putString("FRIENDAPPLYSET", "").commit();
					preferences.edit().putString(account + "friendsListLastTime", "").commit();
					preferences.edit().putString("CITY", "").commit();
					preferences.edit().putString("PRO", "").commit();
					preferences.edit().putString("MAILSTATE", "").commit();
					Util.iofLog(TAG, "=========LoginActivity==================","e");
				}
				// Saves the account returned by the server rather than the typed id, together with
				// the password read when the button was clicked.
				preferences.edit().putString("USERID", account).commit();
				preferences.edit().putString("PASSWORD", password).commit();//保存密码
				preferences.edit().putBoolean("ISLOGIN", true).commit();//保存登錄狀態
				// ISFRISH is set false after every successful login.
				preferences.edit().putBoolean("ISFRISH", false).commit();//保存首次登錄狀態
				Intent intent=new Intent(LoginActivity.this , MainActivity.class );
				startActivity(intent);
				Util.iofLog(TAG, "=========LoginActivity=======finish===========","e");
				finish();
			} else {
				// Failure shows the server's msg and enables the login button again.
				AndroidUtils.createToast_Short(LoginActivity.this, bundle.getString("retMsg"));
				loginButton.setEnabled(true);
			}
			// Dismissed in both branches; on success finish has already been requested, but the
			// dialog is still closed here.
			if (processing != null) {
				// 关闭等待进度
				processing.dismiss();
			}
		}

	};


	/**
	 * 返回键被点击
	 */
	@Override
	public void onBackPressed() {
		Util.iofLog(TAG, "=========onBackPressed=======finish===========","e");
		// Back closes the login screen.
		finish();
	}
}
