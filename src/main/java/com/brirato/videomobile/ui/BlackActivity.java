/*
 * Fetches the user's blacklist from the server through the Pomelo client and shows it in a list
 * with a back button. onCreate first binds an adapter to the still-empty list field, and
 * getBlackList sends one request. Its callback parses each returned friend into a row map and
 * appends it to that shared list. The callback never touches views; it posts the result code and
 * message to handler, which on code 200 rebuilds the adapter over the filled list and otherwise
 * shows a toast. The same handler is also given to the client manager and the adapter, so any
 * message they send it goes through the same code.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.adapter.BlockFriendsListAdapter;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 黑名单Activity
 */
public class BlackActivity extends Activity {
	private String TAG = "BlackActivity";// log tag
	private LinearLayout back; // 返回按钮面板
	private TextView headTextView; // 标题显示
	private ListView listView;// 显示列表对象
	private SharedPreferences preferences;// sharedpreferences对象，用于保存、读取程序配置参数
	private BlockFriendsListAdapter adapter;// 适配器
	private MyApplication application; // 程序级全局变量，用于跨Activity传递变量
	private String mobiIMEI; // IMEI
	/** 对象集合，用于存储数据 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/** Map对象，用于取每个对象的相值 */
	private HashMap<String, String> map = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_newfriend);
		preferences = getSharedPreferences("VIDEOMOBILELOGIN", MODE_PRIVATE);
		application = (MyApplication) getApplication();
		mobiIMEI = application.getMobiIMEI();// 获得IMEI
		back = (LinearLayout) findViewById(R.id.lin_back);// 取得返回按钮
		headTextView = (TextView) findViewById(R.id.lin_layout_text_view);// 标题显示
		headTextView.setText("黑名单列表");
		listView = (ListView) findViewById(R.id.newfriendlist);// 取得列表
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The request runs asynchronously, so the adapter built next starts over an empty list.
		// handler is a field initializer, so it already exists when passed here.
		getBlackList();// 从服务端请求黑名单列表
		adapter = new BlockFriendsListAdapter(getLayoutInflater(), list, this,
				handler, mobiIMEI, preferences);
		listView.setAdapter(adapter);
	}

	/**
	 * 从服务端得到黑名单列表
	 */
	private void getBlackList() {
		// 根据传送参数值设置pomelo请求
		JSONObject blackListJsonObject = new JSONObject();
		try {
			// Only the first page, of at most 50 entries, is requested; no later page is fetched.
			blackListJsonObject.put("pageNo", 1);
			blackListJsonObject.put("pageEntries", 50);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PomeloClientManager.getInstance(mobiIMEI, preferences, handler, TAG)
				.requestPomelo("snsApi.friends.blackList",
						blackListJsonObject.toString(),
						new OnDataHandler() {
							@Override
							public void onData(PomeloMessage.Message message) {
								// These stay null if the body lacks code or msg, and a null code
								// takes the failure branch below.
								String retCode = null;
								String retMsg = null;
								try {
									retCode = message.getBodyJson()
											.getString("code");
									retMsg = message.getBodyJson()
											.getString("msg");
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								if ("200".equals(retCode)) {
									try {
										Util.iofLog(TAG, "snsApi.friends.blackList请求返回===="
												+ message.toString(), "i");
										// Rows sit at data.page.content in the response body. A
										// missing level throws JSONException, which is only
										// printed, so no message reaches handler.
										JSONArray tempBlackFriendsListArray = message
												.getBodyJson()
												.getJSONObject("data")
												.getJSONObject("page")
												.getJSONArray("content");
										Util.iofLog(
												TAG,
												"snsApi.friends.blackList=tempApplyFriendsListArray==="
														+ tempBlackFriendsListArray
																.length(), "e");
										for (int i = 0; i < tempBlackFriendsListArray
												.length(); i++) {
											JSONObject temp = (JSONObject) tempBlackFriendsListArray
													.get(i);
											String uid = temp.getString("uid");
											String nickName = temp
													.getString("nickName");
											String personSign = temp
													.getString("personSign");
											String portrait = temp
													.getString("portrait");
											map = new HashMap<String, String>();
											// ID is the row's position in this response, counting
											// from 0. TYPE is the same fixed label on every row.
											map.put("ID", "" + i);
											map.put("uid", uid);
											map.put("nickName", nickName);
											map.put("personSign", personSign);
											map.put("portrait", portrait);
											map.put("TYPE", "已加入黑名单");
											list.add(map);
										}
										// The rows are already in list by now; this message only
										// tells handler to rebuild the adapter on the UI thread
										// that created it.
										Bundle bundle = new Bundle();
										Message applyMessage = new Message();
										bundle.putString("retMsg", retMsg);// 返回信息
										bundle.putString("retCode", retCode);// 返回状态,200正常
										applyMessage.setData(bundle);
										handler.sendMessage(applyMessage);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									Message applyMessage = handler.obtainMessage();
									applyMessage.getData().putString("retMsg", retMsg);
									applyMessage.getData().putString("retCode", retCode);
									handler.sendMessage(applyMessage);
								}
							}
						});
	}

	/** 从服务端取得黑名单列表的回调 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message androidMessage) {
			Bundle bundle = androidMessage.getData();
			// Any other code, including null, shows the message as a toast and keeps the current
			// adapter.
			if ("200".equals(bundle.getString("retCode"))) {
				adapter = new BlockFriendsListAdapter(getLayoutInflater(), list,
						BlackActivity.this, handler, mobiIMEI, preferences);
				listView.setAdapter(adapter);
			} else {
				Util.ShowToast(BlackActivity.this, bundle.getString("retMsg"));
			}
		}
	};
}
