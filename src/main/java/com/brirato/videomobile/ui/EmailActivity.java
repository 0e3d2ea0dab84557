/*
 * Lets the user bind or change the account's email address. onCreate reads the stored MAILACCOUNT:
 * with none saved the email panel shows at once, otherwise the password panel must be passed
 * first, checked locally against the saved PASSWORD. Submitting a non-empty address opens a
 * progress dialog and sends userApi.auth.bindEmail; the callback only forwards the code and
 * message to handler. handler closes the dialog and, on 200, saves the address with MAILSTATE 1
 * and shows a dialog that closes the activity on confirm. On 1304 for the already-stored address
 * it records MAILSTATE 2 and finishes.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.AndroidUtils;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮箱设置Activity
 */
public class EmailActivity extends Activity {
	private String TAG = "EmailActivity";// log tag
	private SharedPreferences preferences;// sharedpreferences对象，用于保存、读取程序配置参数
	private LinearLayout back; // 返回按钮面板
	private RelativeLayout checkPassword; // 输入密码面板
	private RelativeLayout bindEmail; // 绑定邮箱面板
	private Button passwordSubmit; // 密码提交按钮
	private Button bindSubmit; // 绑定邮箱提交按钮
	private EditText password; // 输入密码编辑框
	private EditText email; // 输入邮箱地址编辑框
	/** 原邮箱地址 */
	private String preEmail;
	/** 临时密码 */
	private String tempPassWord;
	/** 临时邮箱地址 */
	private String tempEmail;
	private ProgressDialog processing; // 正在提交圆形进度框
	private MyApplication application; // 程序级全局变量，用于跨Activity传递变量

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_email);
		preferences = getSharedPreferences("VIDEOMOBILELOGIN", MODE_PRIVATE);
		application = (MyApplication) getApplication();

		back = (LinearLayout) findViewById(R.id.lin_back);
		checkPassword = (RelativeLayout) findViewById(R.id.rel_password);
		bindEmail = (RelativeLayout) findViewById(R.id.rel_email);
		password = (EditText) findViewById(R.id.password);
		email = (EditText) findViewById(R.id.email);
		passwordSubmit = (Button) findViewById(R.id.password_next);
		bindSubmit = (Button) findViewById(R.id.email_submit);
		preEmail = preferences.getString("MAILACCOUNT", "");
		// A stored literal "null" string counts the same as no address, so the user binds directly
		// without entering a password.
		if (preEmail.equals("") || preEmail.equals("null")) {
			bindEmail.setVisibility(View.VISIBLE);
			checkPassword.setVisibility(View.GONE);
		} else {
			checkPassword.setVisibility(View.VISIBLE);
			bindEmail.setVisibility(View.GONE);
			// State 1 is also what handler saves after a successful bind. An address that was
			// submitted but not yet confirmed therefore comes back prefilled, with the button
			// labelled for resending.
			if (Util.takeOutNull(preferences.getString("MAILSTATE", ""))
					.equals("1")) {// 如果邮箱还没有认证
				email.setText(Util.takeOutNull(preferences.getString(
						"MAILACCOUNT", "")));
				email.setTextColor(this.getResources().getColor(
						R.color.main_color_five));
				bindSubmit.setText(R.string.common_resend);
				// Any edit to the prefilled address switches the button label back to confirm; the
				// other callbacks and fields only feed log lines.
				TextWatcher mTextWatcher = new TextWatcher() {
					private CharSequence temp;
					private int editStart;
					private int editEnd;

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						temp = s;
						Util.iofLog(TAG, "temp====" + temp, "e");
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
						Util.iofLog(TAG, "CharSequence s====" + s, "e");
					}

					@Override
					public void afterTextChanged(Editable s) {
						editStart = email.getSelectionStart();
						editEnd = email.getSelectionEnd();
						Util.iofLog(TAG, "editStart====" + editStart
								+ "==editEnd====" + editEnd, "e");
						bindSubmit.setText(R.string.common_sure);
					}
				};
				email.addTextChangedListener(mTextWatcher);
			}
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
				tempPassWord = password.getText().toString().trim();
				// The trimmed input is compared with the locally saved PASSWORD, and no server
				// request is made. On a mismatch both dialog buttons only dismiss it, leaving the
				// password panel visible for another try.
				if (tempPassWord.equals(preferences.getString(
						"PASSWORD", ""))) {
					checkPassword.setVisibility(View.GONE);
					bindEmail.setVisibility(View.VISIBLE);
				} else {
					AlertDialog.Builder alert = new AlertDialog.Builder(
							EmailActivity.this);
					alert.setTitle("密码错误")
							.setMessage("您输入的密码不正确，请重新输入或取消修改。")
							.setPositiveButton("重试",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											dialogInterface.dismiss();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialogInterface,
												int i) {
											dialogInterface.dismiss();
										}
									});
					AlertDialog dialog = alert.create();
					dialog.show();
				}
			}
		});
		bindSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tempEmail = email.getText().toString().trim();
				// An address that is empty after trimming is rejected with a toast before any
				// dialog or request is made.
				if (tempEmail.equals("")) {
					Util.ShowToast(EmailActivity.this, "邮件地址不能为空！");
				} else {
					// The dialog can be cancelled with the back key but not by touching outside
					// it; handleMessage dismisses it when any result arrives.
					processing = ProgressDialog.show(EmailActivity.this, "",
							"正在提交...", true);
					processing.setIndeterminate(true);
					processing.setCancelable(true);
					processing.setCanceledOnTouchOutside(false);// 设置点击屏幕其他地方时,不隐藏进度框
					// 根据传送参数值设置pomelo请求
					JSONObject setMailJsonObject = new JSONObject();
					// Only mailAccount is sent; the IMEI below is read from the application on
					// each click.
					try {
						setMailJsonObject.put("mailAccount", tempEmail);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String mobiIMEI = application.getMobiIMEI();
					PomeloClientManager.getInstance(mobiIMEI, preferences,
							handler, TAG).requestPomelo("userApi.auth.bindEmail",
							setMailJsonObject.toString(), new OnDataHandler() {
								@Override
								public void onData(PomeloMessage.Message message) {
								// Every response, success or not, is forwarded unchanged; retCode
								// and retMsg stay null if the body lacks them.
								Util.iofLog(TAG, "userApi.auth.bindEmail请求返回===="
												+ message.toString(), "i");
										String retCode = null;
										String retMsg = null;
										try {
											retCode = message
													.getBodyJson().getString(
															"code");
											retMsg = message
													.getBodyJson().getString(
															"msg");
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
										Util.iofLog(TAG, "userApi.auth.bindEmail==retMsg===="+retMsg, "e");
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

	/** 设置邮箱的回调 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message androidMessage) {
			Bundle bundle = androidMessage.getData();
			// processing is null until a submit has opened a dialog, so a message arriving before
			// any submit does not fail here.
			if (processing != null) {
				processing.dismiss();
			}
			String retCode = bundle.getString("retCode");
			String retMsg = bundle.getString("retMsg");
			// 绑定请求提交成功
			if ("200".equals(retCode)) {
				// tempEmail holds the address from the latest submit. It is stored as MAILACCOUNT,
				// and state 1 marks it as awaiting confirmation.
				preferences = getSharedPreferences("VIDEOMOBILELOGIN", MODE_PRIVATE);
				preferences.edit().putString("MAILSTATE", "1")
						.commit();
				preferences.edit()
						.putString("MAILACCOUNT", tempEmail)
						.commit();// 保存邮箱地址
				String mailMsg = "已经发送验证链接到  " + tempEmail
						+ " 请登录邮箱点击确认链接完成验证，链接将于24小时后失效。";
				AndroidUtils.createMailDialog(EmailActivity.this,mailMsg,
						new DialogInterface.OnClickListener() {// 提交成功后关闭页面
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
			}
			else if ("1304".equals(retCode)) {
				// A 1304 for the address already stored marks it as state 2, replaces the toast
				// text and closes the page. For a different address the server's message is shown
				// and the page stays open.
				if (Util.takeOutNull(
						preferences.getString("MAILACCOUNT", ""))
						.equals(tempEmail)) {// 邮箱地址与原绑定的邮箱地址一样
					preferences.edit()
							.putString("MAILSTATE", "2").commit();// 保存认证状态
					retMsg = "该邮箱已验证！";
					finish();
				}
				Util.ShowToast(EmailActivity.this, retMsg);
			} else {
				Util.ShowToast(EmailActivity.this, retMsg);
			}
		}
	};
}
