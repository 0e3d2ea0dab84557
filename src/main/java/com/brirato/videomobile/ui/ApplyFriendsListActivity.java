/*
 * Lists pending friend requests and opens the detail screen for the one tapped. onCreate calls
 * getApplyFriendsList, whose reply callback appends one map per request to list and posts to
 * handler, which then builds the adapter over that list. The adapter reports row taps through
 * listHandler, which starts ApplyFriendActivity for a result. onActivityResult then writes the
 * returned tag into that row's "TAG" entry and refreshes the adapter.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.adapter.applyFriendsListAdapter;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.zvidia.pomelo.websocket.OnDataHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyFriendsListActivity extends Activity {
	private String TAG="ApplyFriendsListActivity";
	private LinearLayout back;
	private TextView headTextView;
	private ListView listView;
	private MyApplication application;
	private applyFriendsListAdapter adapter;
	/**
	 * Shared by the request callback, the adapter and both handlers; each row holds ID,
	 * applyAccount, applyTime, applyDesc, TYPE and TAG, with TAG starting at "0".
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Reassigned to a new HashMap on each loop pass, so rows never share a map.
	 */
	private HashMap<String, String> map = null;
	private SharedPreferences preferences;
	/**
	 * 跳转好友申请详情的请求码，用于接收返回的数据刷新列表
	 */
	private static final int ADD_FRIENDS = 1335;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// ApplyFriendActivity sets RESULT_OK only after an accepted request; every other exit
		// arrives as canceled and leaves the list unchanged.
		if (requestCode == ADD_FRIENDS && resultCode ==RESULT_OK) {

			// 从Intent中取出bundle数据和position
			Bundle listData = data.getExtras();
			// The position went out as a String and comes back the same way, so it is parsed back
			// into the list index of the tapped row.
			int currentPosition = Integer.parseInt(listData
					.getString("position"));

			// 取出HashMap键值对，并重新赋值
			HashMap<String, String> listItem = list.get(currentPosition);
			// Example: accepting the row at index 2 sets list.get(2) TAG from "0" to "1".
			listItem.put("TAG", listData.getString("tag"));

			// 刷新List
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_newfriend);
		preferences = getSharedPreferences("VIDEOMOBILELOGIN",MODE_PRIVATE);
		application=(MyApplication)getApplication();
		back = (LinearLayout) findViewById(R.id.lin_back);
		headTextView = (TextView) findViewById(R.id.lin_layout_text_view);
		headTextView.setText("好友申请列表");
		listView = (ListView) findViewById(R.id.newfriendlist);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// STEP 3. 获取好友申请列表
		getApplyFriendsList();
	}
	/**
	 * Messages with code "200" come from getApplyFriendsList after all rows are added; this
	 * handler is also passed to PomeloClientManager.getInstance.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			String retCode = bundle.getString("retCode");
			// The adapter is created only here, so onActivityResult relies on a successful load
			// having happened first.
			if (retCode.equals("200")) {
				// STEP 5. 将list添加到Adapter中的list
				adapter = new applyFriendsListAdapter(getLayoutInflater(),list,
						ApplyFriendsListActivity.this, listHandler);
				listView.setAdapter(adapter);
			} else {
				Util.ShowToast(ApplyFriendsListActivity.this,bundle.getString("retMsg"));
			}
		};
	};
	public Handler listHandler=new Handler(){
		public void handleMessage(android.os.Message androidMessage) {
			// what 0 marks a row tap from the adapter, with the row index in arg1; other what
			// values are ignored.
			if (androidMessage.what == 0) {
				int position = androidMessage.arg1;
				HashMap<String, String> m = list.get(position);
				
				Intent intent = new Intent();
				intent.setClass(ApplyFriendsListActivity.this, ApplyFriendActivity.class);
				intent.putExtra("applyDesc", m.get("applyDesc"));
				intent.putExtra("applyAccount", m.get("applyAccount"));
				intent.putExtra("position", String.valueOf(position));// 作为position传递到好友申请列表
				// ADD_FRIENDS lets onActivityResult match the reply from this detail screen.
				startActivityForResult(intent, ADD_FRIENDS);
			} 
		};
	};
	private void getApplyFriendsList() {
		// 数据封装
		JSONObject friendsApplyListJsonObject = new JSONObject();
		try {
			// Only page 1 with 50 entries is requested; no other pages are fetched here.
			friendsApplyListJsonObject.put("pageNo", 1);
			friendsApplyListJsonObject.put("pageEntries", 50);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// STEP 1. 初始化请求设备号
		String mobiIMEI=application.getMobiIMEI();
		// STEP 2. 获取好友申请列表
		PomeloClientManager.getInstance(mobiIMEI,preferences,handler,TAG)
		.requestPomelo("snsApi.friends.applyList", friendsApplyListJsonObject.toString(),new OnDataHandler() {
			@Override
            public void onData(com.zvidia.pomelo.protocol.PomeloMessage.Message msg) {
            	String retCode = null;
        		String retMsg = null;
        		try {
        			retCode = msg.getBodyJson().getString("code");
        			retMsg = msg.getBodyJson().getString("msg");
        		} catch (JSONException e1) {
        			e1.printStackTrace();
        		}
        		// A non-"200" reply posts nothing, so no adapter is set and no toast appears.
        		if ("200".equals(retCode)) {
        			try {
        				Util.iofLog(TAG, "snsApi.friends.applyList请求返回===="+msg.toString(),"i");
        				JSONArray tempApplyFriendsListArray = msg.getBodyJson().getJSONObject("data").getJSONObject("page").getJSONArray("content");
        				Util.iofLog(TAG, "snsApi.friends.applyList=tempApplyFriendsListArray==="+tempApplyFriendsListArray.length(),"e");

        				// STEP 4. 取出好友申请列表数据
        				for (int i = 0; i < tempApplyFriendsListArray.length(); i++) {
        					JSONObject temp=(JSONObject) tempApplyFriendsListArray.get(i);
        					String applyAccount = temp.getString("applyAccount");
            				String applyTime = temp.getString("applyTime");
            				String applyDesc = temp.getString("applyDesc");

        					map = new HashMap<String, String>();
        					// ID is the row's index within this response.
        					map.put("ID", "" + i);
        					map.put("applyAccount", applyAccount);
        					map.put("applyTime", applyTime);
        					map.put("applyDesc", applyDesc);
        					map.put("TYPE", "请求加为好友");
        					map.put("TAG", "0");
        					list.add(map);
        				}
        				
        				Bundle bundle=new Bundle();
        				Message applyMessage=new Message();
        				bundle.putString("retMsg", retMsg);
        				bundle.putString("retCode", retCode);
        				applyMessage.setData(bundle);
        				handler.sendMessage(applyMessage);
        			} catch (JSONException e) {
        				e.printStackTrace();
        			}
        		} 
        	}
		});
	}
}
