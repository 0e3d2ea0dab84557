/*
 * Lists partner applications fetched from the server and opens the chosen one's URL. onCreate
 * wires the back button and calls getApp, which sends appMarketApi.applications.cooperateList and
 * turns each returned entry into a string map appended to list. The callback then posts a result
 * Message to handler. On success handler binds list to an AppAdapter and installs a click
 * listener. A click opens the entry's URL with ACTION_VIEW and, if an activity accepted it,
 * reports the action through termApi.appAction.upload.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.adapter.AppAdapter;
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

public class AppActivity extends Activity{
	private LinearLayout back;
	private String TAG="AppActivity";
	private ListView appList;
	private AppAdapter adapter;
	/**
	 * Backing rows for the adapter. They are filled in getApp's callback before handler builds the
	 * adapter from them, and they are only ever appended to.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	/**
	 * Reassigned to a new map for each entry, so every row in list keeps its own values.
	 */
	private HashMap<String,String> map=null;
	private SharedPreferences preferences;
	private MyApplication application;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_app);
		back = (LinearLayout) findViewById(R.id.lin_back);
		appList = (ListView) findViewById(R.id.applist);
		preferences = this.getSharedPreferences("VIDEOMOBILELOGIN",Context.MODE_PRIVATE);
		application = (MyApplication) getApplication();
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppActivity.this.finish();
				
			}
		});
		getApp();
	}

	private void getApp() {
		// 新建一个发送消息数据对象
		JSONObject cooperateListJsonObject = new JSONObject();
		try {
			// Asks for the first page only, with up to 50 entries, crtn "download" and drtn
			// "desc"; no later page is ever requested.
			cooperateListJsonObject.put("page", 1);
			cooperateListJsonObject.put("pageEntries",50);
			cooperateListJsonObject.put("crtn","download");
			cooperateListJsonObject.put("drtn","desc");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String mobiIMEI = application.getMobiIMEI();
		PomeloClientManager.getInstance(mobiIMEI, preferences, handler,TAG).requestPomelo("appMarketApi.applications.cooperateList", cooperateListJsonObject.toString(), new OnDataHandler() {
			@Override
			public void onData(PomeloMessage.Message message) {
				Util.iofLog(TAG, "appMarketApi.applications.cooperateList请求返回====" + message.toString(), "e");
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
					try {
						// Entries sit under data.page.content. A missing level throws
						// JSONException, which is printed, and no message is posted, so no adapter
						// is ever set.
						JSONArray tempAppsListArray = message.getBodyJson().getJSONObject("data").getJSONObject("page").getJSONArray("content");
						Util.iofLog(TAG, "appMarketApi.applications.cooperateList=tempArray===" + tempAppsListArray.length(), "e");
						for(int i=0;i<tempAppsListArray.length();i++){
							JSONObject temp=(JSONObject) tempAppsListArray.get(i);
							String packageName=temp.getString("packageName");
							String appName=temp.getString("name");
							String rating=temp.getString("rating");
							String download=temp.getString("download");
							String icon=temp.getString("icon");
							String url=temp.getString("url");
							map = new HashMap<String, String>();
							// The keys differ from the JSON names: ID is the array index as a
							// string, COUNT holds download and RECORD holds rating. For example,
							// the third entry gets ID "2".
							map.put("ID", i + "");
							map.put("PACKAGENAME", packageName);
							map.put("NAME", appName);
							map.put("COUNT", download);
							map.put("RECORD", rating);
							map.put("ICON", icon);
							map.put("URL", url);
							list.add(map);
						}
						// 发布成功的消息
						Bundle bundle = new Bundle();
						Message sigMessage = new Message();
						bundle.putString("retMsg", retMsg);
						bundle.putString("retCode", retCode);
						sigMessage.setData(bundle);
						handler.sendMessage(sigMessage);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
						Util.iofLog(TAG, "snsApi.friends.get==retMsg====" + retMsg, "e");
						// 发布失败的消息
						Bundle bundle = new Bundle();
						Message sigMessage = new Message();
						bundle.putString("retMsg", retMsg);
						// This path always sends code "500" rather than the server's code, so
						// handler gets a non-null retCode and takes its toast branch.
						bundle.putString("retCode", "500");
						sigMessage.setData(bundle);
						handler.sendMessage(sigMessage);
					}
				}
		});
	}
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();
			// The adapter is built once from the full list, and the click listener is attached
			// only here, so rows cannot be clicked before the data arrives.
			if (bundle.getString("retCode").equals("200")) {
				adapter = new AppAdapter(AppActivity.this, getLayoutInflater(), list);
				appList.setAdapter(adapter);
				appList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
							long arg3) {
						@SuppressWarnings("unchecked")
						HashMap<String, String> tempMap=(HashMap<String, String>) arg0.getItemAtPosition(arg2);
						String url=tempMap.get("URL");
						final String packageName=tempMap.get("PACKAGENAME");
						final String  appName=tempMap.get("NAME");
						Util.iofLog(TAG, "url====" +url, "e");
						Util.iofLog(TAG, "packeName====" +packageName, "e");
						Util.iofLog(TAG, "appName====" +appName, "e");
						// If no installed app can open the URL, startActivity throws
						// ActivityNotFoundException: the user is told and nothing is reported.
						Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));    
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Util.ShowToast(AppActivity.this, "无法打开该应用链接");
							return;
						}
						// Reached only when startActivity did not throw, so only links that
						// actually opened are reported.
						JSONObject uploadJsonObject = new JSONObject();
						try {
							uploadJsonObject.put("appPackage", packageName);
							uploadJsonObject.put("appName", appName);
							// actionId is the fixed number 5, sent with the package and name of
							// the clicked row.
							uploadJsonObject.put("actionId", 5);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Util.iofLog(TAG, "uploadJsonObject.toString()====" +uploadJsonObject.toString(), "e");
						String mobiIMEI = application.getMobiIMEI();
						// The reply is only logged; the result of the report never changes what
						// the user sees.
						PomeloClientManager.getInstance(mobiIMEI, preferences, handler,TAG).requestPomelo("termApi.appAction.upload", uploadJsonObject.toString(), new OnDataHandler() {
							@Override
							public void onData(PomeloMessage.Message message) {
								Util.iofLog(TAG, "termApi.appAction.upload请求返回====" + message.toString(), "e");
							}
						});
					}
				});
			}else{
				// On failure only retMsg is shown; the list stays empty and, unlike
				// AddFriendActivity, the screen stays open.
				Util.ShowToast(AppActivity.this, bundle.getString("retMsg"));
			}
		}
	};
}
