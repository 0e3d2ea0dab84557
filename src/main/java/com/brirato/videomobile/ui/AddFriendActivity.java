/*
 * Shows another user's profile, fetched from the server by uid, and lets the current user send
 * that user a friend request with a short message. onCreate sends snsApi.friends.get, and its
 * callback copies the data fields into activity fields and posts a Message to handler. On success
 * handler fills the views; otherwise it shows the server message and closes the screen. The add
 * button opens a dialog whose confirm action sends snsApi.friends.apply with the uid, source and
 * typed text. On a 200 reply the profile fields kept from the fetch are written to the local
 * UserDao, and addFriendsHandler reports the outcome.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.AndroidUtils;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.db.UserDao;
import com.brirato.videomobile.image.AsyncImageLoader;
import com.brirato.videomobile.view.RoundImageView;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendActivity extends Activity{
	private LinearLayout back;
	private TextView headView;
	private TextView nameView;
	private TextView numberView;
	private TextView signatureView;
	private Button add_Button;
	private Button cancel_Button;
	private RoundImageView imageView;
	private String TAG="AddFriendActivity";
	private UserDao userDao;
	private SharedPreferences preferences;
	private Intent intent;
	/**
	 * Friend id with any "uid:" prefix removed; it is used for both requests, for the local record
	 * and as the header fallback.
	 */
	private String uid ;
	private MyApplication application;
	private String personSign;
	/**
	 * This and the other profile strings are written by the friends.get callback and passed
	 * through Util.takeOutNull by handler. The apply callback reuses them for the local record, so
	 * the saved friend only has data if the profile fetch finished first.
	 */
	private String gender;
	private ImageView sexView;
	private String portrait;
	/**
	 * Parsed from the "source" extra and sent unchanged in the apply request; it is 0 when the
	 * extra is not a number.
	 */
	private int source;
	private AsyncImageLoader imageLoader;
	private String nickName;
	private String cityName;
	private String provinceName;
	private String mailAccount;
	private String birthday;
	private TextView fromView;
	private TextView addressView;
	private TextView birthdayView;
	private String mobile;
	private TextView mobileView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_friendadd);
		// Passed to every PomeloClientManager call and read for USERID when the friend is saved
		// locally.
		preferences = getSharedPreferences("VIDEOMOBILELOGIN",Context.MODE_PRIVATE);
		application = (MyApplication) getApplication();
		userDao = new UserDao(this);
		imageLoader = new AsyncImageLoader(this);
		back = (LinearLayout) findViewById(R.id.lin_back);
		headView = (TextView) findViewById(R.id.headtext);
		nameView = (TextView) findViewById(R.id.name);
		numberView = (TextView) findViewById(R.id.number);
		signatureView = (TextView) findViewById(R.id.signature);
		addressView = (TextView) findViewById(R.id.address_text);
		birthdayView = (TextView) findViewById(R.id.briday_text);
		fromView = (TextView) findViewById(R.id.from_relation);
		mobileView = (TextView) findViewById(R.id.tel_text);
		sexView = (ImageView) findViewById(R.id.sex);
		add_Button = (Button) findViewById(R.id.addfriend);
		cancel_Button = (Button) findViewById(R.id.cancel_add);
		imageView = (RoundImageView) findViewById(R.id.user_icon);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddFriendActivity.this.finish();
				
			}
		});
		cancel_Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddFriendActivity.this.finish();
				
			}
		});
		intent = getIntent();
		// Example: an extra of "uid:1024" becomes "1024", and an id without the prefix is kept as
		// is.
		uid = intent.getStringExtra("uid").replace("uid:", "");
		try {
			// A missing or non-numeric extra, e.g. "abc", throws NumberFormatException, and source
			// falls back to 0.
			source = Integer.parseInt(intent.getStringExtra("source"));
		} catch (NumberFormatException e) {
			Util.iofLog(TAG, "NumberFormatException===" + e.toString(), "e");
			source =0;
		}
		Util.iofLog(TAG, "source===" + source, "e");
		// 获取请求数据
		JSONObject friendsGetJsonObject = new JSONObject();
		String friendUid = uid ;
		try {
			 friendsGetJsonObject.put("friendUid", friendUid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Util.iofLog(TAG, "friendUid===" + friendUid, "e");
		String mobiIMEI = application.getMobiIMEI();
		// The reply arrives in the OnDataHandler. Views are not touched there; the outcome is
		// posted to handler, whose handleMessage runs on the thread that created the activity.
		PomeloClientManager.getInstance(mobiIMEI, preferences, handler,TAG).requestPomelo("snsApi.friends.get", friendsGetJsonObject.toString(), new OnDataHandler() {
			@Override
			public void onData(PomeloMessage.Message message) {
				Util.iofLog(TAG, "snsApi.friends.get请求返回====" + message.toString(), "i");
				String retCode = null;
				String retMsg = null;
				try {
					// 获取结果码值
					retCode = message.getBodyJson().getString("code");
					// 获取结果
					retMsg = message.getBodyJson().getString("msg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// retCode stays null if the body lacks "code". "200".equals(null) is false, so
				// that case takes the failure branch and the screen closes.
				if ("200".equals(retCode)) {
					try {
						
						// Each field is read with getString, so one missing key throws, skips the
						// rest and posts no message; the views are then never filled.
						birthday = message.getBodyJson().getJSONObject("data").getString("birthday");
						mailAccount = message.getBodyJson().getJSONObject("data").getString("mailAccount");
						nickName = message.getBodyJson().getJSONObject("data").getString("nickName");
						cityName = message.getBodyJson().getJSONObject("data").getString("cityName");
						personSign = message.getBodyJson().getJSONObject("data").getString("personSign");
						gender = message.getBodyJson().getJSONObject("data").getString("gender");
						provinceName = message.getBodyJson().getJSONObject("data").getString("provinceName");
						portrait = message.getBodyJson().getJSONObject("data").getString("portrait");
						mobile =  message.getBodyJson().getJSONObject("data").getString("mobile");
						
						// 发布订阅消息
						Bundle bundle = new Bundle();
						Message sigMessage = new Message();
						bundle.putString("retMsg", retMsg);
						bundle.putString("retCode", retCode);
						sigMessage.setData(bundle);
						handler.sendMessage(sigMessage);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} else {
					// The server's code is forwarded unchanged; handler treats anything other than
					// "200", including null, as failure.
					Util.iofLog(TAG, "snsApi.friends.get==retMsg====" + retMsg, "e");
					// 发布失败的消息
					Bundle bundle = new Bundle();
					Message sigMessage = new Message();
					bundle.putString("retCode", retCode);
					bundle.putString("retMsg", retMsg);
					sigMessage.setData(bundle);
					handler.sendMessage(sigMessage);
				}
			}
		});
		add_Button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = getLayoutInflater();
				// The dialog content is inflated fresh on each tap, so the message field starts
				// empty every time.
				View addview = inflater.inflate(R.layout.send_respects, null);
				final EditText respects = (EditText) addview.findViewById(R.id.respects);
				// The listener passed here sends the apply request using the text typed into
				// respects at the moment of confirmation.
				AndroidUtils.createViewDialog(AddFriendActivity.this,null, addview, null,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 新建一个发送消息数据对象
						JSONObject friendsApplyJsonObject = new JSONObject();
						try {
							friendsApplyJsonObject.put("friendUid", uid);
							friendsApplyJsonObject.put("source", source);
							friendsApplyJsonObject.put("desc", respects.getText());
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Util.iofLog(TAG, "friendsApplyJsonObject====" + friendsApplyJsonObject.toString(), "i");
						String mobiIMEI = application.getMobiIMEI();
						PomeloClientManager.getInstance(mobiIMEI, preferences, handler,TAG).requestPomelo("snsApi.friends.apply", friendsApplyJsonObject.toString(), new OnDataHandler() {
							@Override
							public void onData(PomeloMessage.Message message) {
								Util.iofLog(TAG, "snsApi.friends.apply请求返回====" + message.toString(), "i");
								String retCode = null;
								String retMsg = null;
								try {
									// 获取结果码值
									retCode = message.getBodyJson().getString("code");
									// 获取结果
									retMsg = message.getBodyJson().getString("msg");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if ("200".equals(retCode)) {
									// Stores the friend with the current USERID (an empty string
									// if none is stored) and the fields from friends.get; the
									// fifth argument is always an empty string.
									userDao.addFriends(uid, preferences.getString("USERID", ""), birthday, mailAccount, "",nickName, personSign, gender, portrait, mobile);
								}
								Util.iofLog(TAG, "snsApi.friends.apply==retMsg====" + retMsg, "e");
								// 发布申请结果消息
								Bundle bundle = new Bundle();
								Message sigMessage = new Message();
								bundle.putString("retMsg", retMsg);
								bundle.putString("retCode", retCode);
								sigMessage.setData(bundle);
								// Posted to addFriendsHandler rather than handler, so an apply
								// result never re-runs the profile view update.
								addFriendsHandler.sendMessage(sigMessage);
							}
						});
					}
				},null);
			}
		});
	}

	@Override
	public void onDestroy() {
		Util.iofLog(TAG, "==============onDestroy==========","e");
		// userDao is opened in onCreate and released here when the activity is destroyed.
		if(userDao!=null){
			userDao.close();
			Util.iofLog(TAG, "userDao.close();===============","e");
		}
		super.onDestroy();
	}

	/**
	 * Receives the friends.get outcome. On "200" it fills every profile view; otherwise it toasts
	 * retMsg and closes the activity.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();
			if ("200".equals(bundle.getString("retCode"))) {
				birthday = Util.takeOutNull(birthday);
				mailAccount = Util.takeOutNull(mailAccount);
				nickName = Util.takeOutNull(nickName);
				personSign = Util.takeOutNull(personSign);
				gender = Util.takeOutNull(gender);
				portrait = Util.takeOutNull(portrait);
				mobile = Util.takeOutNull(mobile);
				provinceName = Util.takeOutNull(provinceName);
				cityName = Util.takeOutNull(cityName);
				// The header falls back to the uid when the nickname is empty: nickName "" with
				// uid "1024" shows "1024".
				headView.setText(nickName.equals("")?uid:nickName);
				nameView.setText(nickName);
				numberView.setText(uid);
				signatureView.setText(personSign);
				// Province and city are joined by two spaces, e.g. "A" and "B" give "A  B".
				addressView.setText(provinceName+"  "+cityName);
				birthdayView.setText(birthday);
				mobileView.setText(mobile);
				// Gender "1" shows the man icon and "2" the wuman icon; any other value hides the
				// icon entirely.
				if(gender.equals("1")){
					sexView.setImageResource(R.drawable.man);
				}else if(gender.equals("2")){
					sexView.setImageResource(R.drawable.wuman);
				}else{
					sexView.setVisibility(View.GONE);
				}
				// The tag records which portrait URL the view expects, so the download callback
				// sets a bitmap only while the tag still matches.
				imageView.setTag(portrait);
				if(portrait!=null && !portrait.equals("")){
					Bitmap bitmap = imageLoader.loadImage(imageView, portrait, new AsyncImageLoader.ImageDownloadCallBack() {
						@Override
						public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
							if (imageView.getTag() != null&&imageView.getTag().equals(portrait)) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
					// A non-null return is shown at once; otherwise the image appears when the
					// callback fires.
					if(bitmap!=null){
						imageView.setImageBitmap(bitmap);
					}
				}
			}else{
				Util.ShowToast(AddFriendActivity.this, bundle.getString("retMsg"));
				AddFriendActivity.this.finish();
			}
		}
	};
	/**
	 * Handles the friends.apply outcome. It closes the screen only on "200" but shows retMsg in
	 * both cases.
	 */
	public Handler addFriendsHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();
			if ("200".equals(bundle.getString("retCode"))) {
				AddFriendActivity.this.finish();
			}
			Util.ShowToast(AddFriendActivity.this, bundle.getString("retMsg"));
		}
	};
}
