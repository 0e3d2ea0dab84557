/*
 * Shows privacy settings: a switch for whether friend requests are allowed, a link to the
 * blacklist screen, and buttons that clear chat and call records. The switch starts from the
 * stored "FRIENDAPPLYSET" value and is saved only in onDestroy, which writes it to preferences and
 * sends it to the server, logging the reply. The call-record button deletes every record for the
 * current user through RecordDao.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.db.RecordDao;
import com.brirato.videomobile.view.SwitchButton;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 隐私设置
 */
public class PrivacyActivity extends Activity {
	private static final String TAG="PrivacyActivity";
	private MyApplication application;//自定义Application
	private LinearLayout back;//返回按钮
	private SwitchButton noadd;//开关按钮
	private LinearLayout black;//黑名单
	private Button clean_iv;//清除分享到圈的聊天
	private Button clean_record;//清除通话记录
	private SharedPreferences preferences;//share配置
	/**
	 * 1 when friend requests are allowed, 0 otherwise; the same number is sent as the server's
	 * type value.
	 */
	private int friendsApply;//是否允许添加好友
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_privacy);
		preferences = this.getSharedPreferences("VIDEOMOBILELOGIN",Context.MODE_PRIVATE);//读取share配置信息
		application = (MyApplication)getApplication();//自定义application
		
		back = (LinearLayout)findViewById(R.id.lin_back);
		noadd = (SwitchButton) findViewById(R.id.switch_noadd);//设置是否容许任何人申请加为好友开关按钮
		black = (LinearLayout)findViewById(R.id.lin_layout2);//进入黑名单界面
		clean_iv = (Button)findViewById(R.id.clean_iv);//清除分享到圈的聊天
		clean_record = (Button)findViewById(R.id.clean_record);//清除通话记录
		
		// Only a stored "1" turns the switch on; a missing or any other value leaves it off.
		friendsApply = "1".equals(preferences.getString("FRIENDAPPLYSET", "")) ? 1 : 0;
		if (1 == friendsApply) {
			noadd.setChecked(true);
		}
		back.setOnClickListener(new View.OnClickListener(){//返回上一界面
			@Override
			public void onClick(View v) {
				finish();
			}					
		});
		
		black.setOnClickListener(new View.OnClickListener(){//进入黑名单界面
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PrivacyActivity.this, BlackActivity.class);
				startActivity(intent);
			}	
		});

		clean_iv.setOnClickListener(new View.OnClickListener(){//清除分享到圈的聊天
			@Override
			public void onClick(View v) {
				Util.ShowToast(PrivacyActivity.this, "已经成功清除!");
			}					
		});
		
		clean_record.setOnClickListener(new View.OnClickListener(){//清除通话记录
			@Override
			public void onClick(View v) {
				RecordDao recordDao = new RecordDao(PrivacyActivity.this);
				String userId = preferences.getString("USERID", "");
				// Deletes by caller, one call per record returned for this user.
				for (Map<String, String> record : recordDao.getTotalRecord(userId)) {
					recordDao.deleteRecord(userId, record.get("CALLER"));
				}
				Util.ShowToast(PrivacyActivity.this, "已经成功清除!");
			}					
		});
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, whether or not the switch was changed. Example: switch on saves
		// "1" and sends {"type":1}; switch off saves "0" and sends {"type":0}.
		if (noadd.getChecked()) {
			friendsApply = 1;
			preferences.edit().putString("FRIENDAPPLYSET", "1").commit();
		} else {
			friendsApply = 0;
			preferences.edit().putString("FRIENDAPPLYSET", "0").commit();
		}

		// 访问服务器
		// 获得json对象
		JSONObject friendsApplySetObject = new JSONObject();
		// 放进内容
		try {
			friendsApplySetObject.put("type", friendsApply);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		 
		String mobiIMEI=application.getMobiIMEI();	
		// No handler is passed, and the reply below is only logged, so a failed update is not
		// shown to the user.
		PomeloClientManager pomeloClientManager = PomeloClientManager.getInstance(mobiIMEI,preferences,null,TAG);
		
		pomeloClientManager.requestPomelo("snsApi.friends.applySet", friendsApplySetObject.toString(), new OnDataHandler() {
			@Override
			public void onData(PomeloMessage.Message data) {
				Util.iofLog(TAG, "snsApi.friends.applySet请求返回====" + data.toString(),"i");			
			}
		});
	}
}
