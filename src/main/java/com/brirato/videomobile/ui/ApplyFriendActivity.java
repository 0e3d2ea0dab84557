/*
 * Shows the profile of a user who sent a friend request and lets the current user accept or refuse
 * it. onCreate reads the applicant's account, request note and list position from the launching
 * intent, then asks the server for the profile through the shared Pomelo client. The reply
 * callback stores the profile in activity fields and posts a Message to friendDetailHandler, which
 * fills the views and wires the accept and refuse buttons. Those buttons call applyFriendDetail.
 * An accepted request is broadcast and the position is handed back to the caller; any other reply
 * is reposted to the same handler as a failure, which shows the server message and closes the
 * screen.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.image.AsyncImageLoader;
import com.brirato.videomobile.view.RoundImageView;
import com.zvidia.pomelo.websocket.OnDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加好友
 */
public class ApplyFriendActivity extends Activity {
	/**
	 * Used both as the log tag and as the tag argument to PomeloClientManager.getInstance.
	 */
	private String TAG="ApplyFriendActivity";
	private MyApplication application;
	private TextView fromView;// 来自哪里
	private TextView nameView;// 呢称
	private TextView numberView;// 号码
	private TextView addressView;// 地址
	private TextView signatureView;// 个性签名
	private TextView mobileView;// 手机号码
	private TextView remarkView;// 备注
	private ImageView sexView;// 性别
	private TextView birthdayView;// 生日
	private Button add_Button;// 同意添加
	private Button cancel_Button;// 拒绝添加
	private LinearLayout back;// 返回按钮
	private RoundImageView imageView;
	private Intent intent;
	/**
	 * Request note from the intent; it is shown in the remark view once the profile arrives.
	 */
	private String applyDesc;
	private String applyAccount;
	/**
	 * Row index in the request list, kept as a string and returned unchanged in the result intent
	 * so the list can update that row.
	 */
	private String position;
	private String provinceName;
	private String cityName;
	private String gender;
	/**
	 * These profile fields are written by the request callback and read later by
	 * friendDetailHandler, which runs after the callback posts its Message.
	 */
	private String nickName;
	private String portrait;
	private String personSign;
	private String birthday;
	private String mobile;
	private String mailAccount;
	private String applySource;
	private AsyncImageLoader imageLoader;
	/**
	 * When checked, refusing sends type 3 instead of type 2.
	 */
	private CheckBox disturb;
	private SharedPreferences preferences;
	/**
	 * Device id from the application object, passed to every Pomelo request made here.
	 */
	private String mobiIMEI;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_friend);
	    application=(MyApplication)getApplication();
		mobiIMEI=application.getMobiIMEI();
		// Same preferences file the list screen opens; it is handed to the Pomelo client with each
		// request.
		preferences = getSharedPreferences("VIDEOMOBILELOGIN",MODE_PRIVATE);
		back = (LinearLayout) findViewById(R.id.lin_back);
		nameView = (TextView) findViewById(R.id.name);
		numberView = (TextView) findViewById(R.id.number);
		signatureView = (TextView) findViewById(R.id.signature);
		addressView = (TextView) findViewById(R.id.address_text);
		birthdayView = (TextView) findViewById(R.id.briday_text);
		fromView = (TextView) findViewById(R.id.from_text);
		mobileView = (TextView) findViewById(R.id.tel_text);
		remarkView = (TextView) findViewById(R.id.remark_text);
		sexView = (ImageView) findViewById(R.id.sex);
		add_Button = (Button) findViewById(R.id.agree_add);
		cancel_Button = (Button) findViewById(R.id.refuse_add);
		imageView = (RoundImageView) findViewById(R.id.user_icon);
		disturb=(CheckBox) findViewById(R.id.disturb);
		intent = getIntent();
		// Extras are put by ApplyFriendsListActivity.listHandler; position arrives as a String,
		// not an int.
		applyAccount = intent.getStringExtra("applyAccount");
		applyDesc = intent.getStringExtra("applyDesc");
		position = intent.getStringExtra("position");
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// Created before the profile request so friendDetailHandler can use it when the reply is
		// posted.
		imageLoader = new AsyncImageLoader(this);
		
		// 数据封装
		JSONObject friendsGetJsonObject = new JSONObject();
		String friendUid=applyAccount;
		try {
			friendsGetJsonObject.put("friendUid", friendUid);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 获取好友信息
		Util.iofLog(TAG, "friendUid==="+friendUid,"e");
		// The reply is not applied to views here; it is forwarded to friendDetailHandler, which
		// was built on the main thread as a field of this activity.
		PomeloClientManager.getInstance(mobiIMEI,preferences,null,TAG)
		.requestPomelo("snsApi.friends.applyGet", friendsGetJsonObject.toString(),new OnDataHandler() {
            @Override
            public void onData(com.zvidia.pomelo.protocol.PomeloMessage.Message msg) {
            	Util.iofLog(TAG, "snsApi.friends.get请求返回===="+msg.toString(),"i");
            	String retCode = null;
        		String retMsg = null;
        		// If "code" or "msg" is missing, the exception leaves retCode null, so the check
        		// below fails and the else branch posts the failure.
        		try {
        			retCode = msg.getBodyJson().getString("code");
        			retMsg = msg.getBodyJson().getString("msg");
        		} catch (JSONException e1) {
        			e1.printStackTrace();
        		}
        		if ("200".equals(retCode)) {
        			try {
        				
        				// Each getString throws if its key is missing, and the catch then skips
        				// posting, so the handler is not called for that reply.
        				birthday = msg.getBodyJson().getJSONObject("data").getString("birthday");
        				mailAccount = msg.getBodyJson().getJSONObject("data").getString("mailAccount");
        				nickName = msg.getBodyJson().getJSONObject("data").getString("nickName");
        				cityName = msg.getBodyJson().getJSONObject("data").getString("cityName");
        				personSign = msg.getBodyJson().getJSONObject("data").getString("personSign");
        				gender = msg.getBodyJson().getJSONObject("data").getString("gender");
        				provinceName = msg.getBodyJson().getJSONObject("data").getString("provinceName");
        				portrait = msg.getBodyJson().getJSONObject("data").getString("portrait");
        				mobile = msg.getBodyJson().getJSONObject("data").getString("mobile");
        				applySource = msg.getBodyJson().getJSONObject("data").getString("applySource");
        				
        				// Only retCode and retMsg travel in the Message; the profile itself is
        				// passed through the fields set above.
        				Bundle bundle=new Bundle();
        				Message friendMessage=new Message();
        				bundle.putString("retMsg", retMsg);
        				bundle.putString("retCode", retCode);
        				friendMessage.setData(bundle);
        				friendDetailHandler.sendMessage(friendMessage);
        			} catch (JSONException e) {
        				e.printStackTrace();
        			}
        		} else {
        			Util.iofLog(TAG, "snsApi.friends.get==retMsg===="+retMsg,"e");
        			Bundle bundle=new Bundle();
    				Message friendMessage=new Message();
    				bundle.putString("retMsg", retMsg);
    				bundle.putString("retCode", retCode);
    				friendMessage.setData(bundle);
    				friendDetailHandler.sendMessage(friendMessage);
        		}
        	}
		});
	}
 
	/**
	 * Handles the profile reply from onCreate and the reposted code "500" from applyFriendDetail;
	 * any code other than "200" shows retMsg and finishes.
	 */
	public Handler friendDetailHandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message androidMessage) {
			
			Bundle bundle = androidMessage.getData();
			String retCode = bundle.getString("retCode");
			if ("200".equals(retCode)) {
				// The tag holds the portrait URL so the async callback sets the bitmap only if the
				// view still expects that same URL.
				imageView.setTag(portrait);
				if(portrait!=null&&!portrait.equals("")){
					// A non-null return is shown at once below; otherwise the image arrives later
					// through onImageDownloaded.
					Bitmap portraitBitmap = imageLoader.loadImage(imageView, portrait, new AsyncImageLoader.ImageDownloadCallBack() {
	                    
		            	public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
		    	            if(imageView.getTag() != null && imageView.getTag().equals(portrait)){
		    	            	imageView.setImageBitmap(bitmap);
		    	            }
		    	        }
	                });
					if (portraitBitmap != null) {
						imageView.setImageBitmap(portraitBitmap);
					}
				}
				nickName = Util.takeOutNull(nickName);
				personSign = Util.takeOutNull(personSign);
				provinceName = Util.takeOutNull(provinceName);
				cityName = Util.takeOutNull(cityName);
				birthday = Util.takeOutNull(birthday);
				mobile = Util.takeOutNull(mobile);
				applyDesc = Util.takeOutNull(applyDesc);

				nameView.setText(nickName);
				// The account is shown after the common_name string, e.g. that prefix followed by
				// the applicant's account.
				numberView.setText(getString(R.string.common_name) + applyAccount);
				signatureView.setText(personSign);
				addressView.setText(provinceName + "  " + cityName);
				birthdayView.setText(birthday);
				// Source codes map as "1" number search, "2" phone contacts, "3" QR code scan; any
				// other value keeps the "unknown" text.
				String tempFromSource="未知";
				if(applySource.equals("1")){
					tempFromSource = "按号码搜索添加";
					}else if(applySource.equals("2")){
						tempFromSource = "手机通讯录添加";
					}else if(applySource.equals("3")){
						tempFromSource = "二维码扫描添加";}
				 fromView.setText(tempFromSource);
				mobileView.setText(mobile);
				remarkView.setText(applyDesc);

				// 设置性别图标
				if (gender.equals("1")) {
					sexView.setImageResource(R.drawable.man);
				} else if (gender.equals("2")) {
					sexView.setImageResource(R.drawable.wuman);
				} else {
					sexView.setVisibility(View.GONE);
				}
				// Listeners are attached only after a successful profile load, so taps before that
				// do nothing.
				add_Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						applyFriendDetail(1);
					}
				});
				cancel_Button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Example: refusing with the box ticked sends type 3, without it type 2.
						if(disturb.isChecked()){
							applyFriendDetail(3);
						}
						else{
						applyFriendDetail(2);
						}
					}
				});
			} else {
				
				// 没有好友详情时，提示操作
				Util.ShowToast(ApplyFriendActivity.this,bundle.getString("retMsg"));
				finish();
			}
		}
		
	};
	/**
	 * Sends friendUid and type to snsApi.friends.detailApply, where type is 1 to accept, 2 to
	 * refuse, or 3 to refuse with the disturb box ticked.
	 */
	private void applyFriendDetail(final int type) {
		// 数据封装
		JSONObject friendsDetailApplyObject = new JSONObject();
		try {
			friendsDetailApplyObject.put("friendUid", applyAccount);
			friendsDetailApplyObject.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 处理好友申请
		PomeloClientManager.getInstance(mobiIMEI,preferences,null,TAG).requestPomelo("snsApi.friends.detailApply", friendsDetailApplyObject.toString(),new OnDataHandler() {
            @Override
            public void onData(com.zvidia.pomelo.protocol.PomeloMessage.Message msg) {
            	Util.iofLog(TAG, "snsApi.friends.detailApply请求返回===="+msg.toString(),"i");
            	String retCode = null;
        		String retMsg = null;
        		try {
        			retCode = msg.getBodyJson().getString("code");
        			retMsg = msg.getBodyJson().getString("msg");
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        		// Only an accepted request with code "200" takes the success path; a refusal never
        		// reaches it, whatever the server returns.
        		if (1==type&&"200".equals(retCode)) {
        			// 发送广播，将好友申请信息加入到好友列表中
    				Intent addApplyReplyIntent=new Intent();
    				addApplyReplyIntent.setAction("com.brirato.action.ADD_FRIEND_REPLY");
    				// Receivers get the applicant's account under "addAccount".
    				addApplyReplyIntent.putExtra("addAccount", applyAccount);
    				sendBroadcast(addApplyReplyIntent);
    			
        			Intent intent = new Intent();
        			// The type is sent back as the row tag; only type 1 reaches here, so the tag
        			// is always "1".
        			intent.putExtra("tag",String.valueOf(type));
        			intent.putExtra("position", position);
        			// The tag "1" replaces that row's TAG.
        			setResult(RESULT_OK, intent);
        			finish();
        		} else {
        			Util.iofLog(TAG, "snsApi.friends.detailApply==retMsg===="+retMsg,"e");
        			// The code is forced to "500", so the handler always shows retMsg and
        			// finishes. Example: a refusal the server accepts with code 200 still ends
        			// here and closes without setResult, so the caller receives RESULT_CANCELED
        			// and leaves the row as it was.
        			Bundle bundle=new Bundle();
    				Message friendMessage=new Message();
    				bundle.putString("retMsg", retMsg);
    				bundle.putString("retCode", "500");
    				friendMessage.setData(bundle);
    				friendDetailHandler.sendMessage(friendMessage);
        		}
        	}
		});
	}
}
