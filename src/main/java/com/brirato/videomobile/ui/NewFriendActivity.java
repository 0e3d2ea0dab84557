/*
 * Shows the user's phone-contact friends from the local database and keeps that list in step with
 * the server. On the first visit per account it asks for consent, then starts an address-book
 * query whose results come back later as a broadcast. On later visits it loads straight from the
 * database. Every load goes through getAddressBookListFromDB, which posts a success message to
 * handler; handler rebinds the list and, while isFirstAsync is still 0, starts the upload to the
 * server. The receiver is registered in onResume and unregistered in onDestroy, where the DAO is
 * also closed.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.adapter.NewFriendAdapter;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.asynctask.AddressBookQueryHandler;
import com.brirato.videomobile.asynctask.SyncAddressBookToServer;
import com.brirato.videomobile.common.AndroidUtils;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.db.UserDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewFriendActivity extends Activity {
	private String TAG = "NewFriendActivity";
	private SharedPreferences preferences;
	private ListView listView; //好友列表
	private LinearLayout back;
	private MyApplication application;//自定义Application
	private NewFriendAdapter adapter;//适配器
	/**
	 * Rows shown by the list; refilled in place by getAddressBookListFromDB and passed to each new
	 * adapter.
	 */
	private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();//好友信息
	/**
	 * Scratch reference for the row being built; a fresh HashMap is made per row, so rows added to
	 * list never share one map.
	 */
	private HashMap<String, String> map = null;
	private String userId=null;//自己的id
	private ProgressDialog progressDialog;
	/**
	 * 0 means handler should still start the server upload after a load; set to 1 once consent was
	 * just given or once an address-book broadcast has arrived, so later reloads skip the upload.
	 */
	private int  isFirstAsync=0;
	private UserDao userDao;//数据库
	private BroadcastReceiver receiver;//注册广播接收动态异步更新好友信息
	
	private String mobiIMEI;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_newfriend);
		preferences = this.getSharedPreferences("VIDEOMOBILELOGIN",Context.MODE_PRIVATE);
		application = (MyApplication)getApplication();
		userId = preferences.getString("USERID","").trim();	
		back = (LinearLayout)findViewById(R.id.lin_back);//返回按钮
		mobiIMEI=application.getMobiIMEI();
		listView = (ListView)findViewById(R.id.newfriendlist);
		
		back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}

		});
		
		//判断是否第一次打开通讯录，提示要读取通讯录
		// The key is prefixed with userId, so each account on the device gives its own consent.
		boolean isReadAddressBook=preferences.getBoolean(userId+"isReadAddressBook", false);
		if (!isReadAddressBook) {

			// Consent wording shown in the dialog; the positive button stores consent and starts
			// the contact query, the negative button finishes the activity.
			String uploadAddressBookMsg = "是否同意家联网上传手机通讯录？（仅用于手机号匹配推荐好友）";
			AndroidUtils.createPNDialog(NewFriendActivity.this, "启用手机通讯录匹配", uploadAddressBookMsg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The progress dialog stays up until handler dismisses it after the database
					// reload that follows the broadcast.
					progressDialog = ProgressDialog.show(NewFriendActivity.this, "", "通讯录读取中...");
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(false);
					
					// Set before the query starts, so the reload triggered by the broadcast does
					// not start a second upload from handler.
					isFirstAsync=1;
					preferences.edit().putBoolean(userId+"isReadAddressBook", true).commit();
					Util.iofLog(TAG, "=AddressBookAsyncTask===mobiIMEI ====="+mobiIMEI, "e");
					AddressBookQueryHandler queryHandler = new AddressBookQueryHandler(NewFriendActivity.this, preferences,mobiIMEI, getContentResolver(), null);
					Uri uri = Phone.CONTENT_URI;
					// Reads these phone columns from the contacts provider, ordered by the
					// localized sort key; the query handler takes the results from here.
					String[] projection = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY, Phone.CONTACT_ID, Phone.PHOTO_ID, Phone.LOOKUP_KEY }; // 要检索的信息
					String order = "sort_key COLLATE LOCALIZED asc";
					queryHandler.startQuery(0, null, uri, projection, null, null, order);
				}
			},
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}else {
			// Consent was already stored, so the list is loaded from the database right away; with
			// isFirstAsync still 0, handler will then start the server upload.
			progressDialog = ProgressDialog.show(NewFriendActivity.this, "", "通讯录读取中...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			
			getAddressBookListFromDB();
		}
				
		//获得好友列表信息
		adapter = new NewFriendAdapter(getLayoutInflater(),list,NewFriendActivity.this);
		listView.setAdapter(adapter);	
	}
	

	
	/**
	 * Created when the activity is constructed on the main thread, so its messages run on the UI
	 * thread and may touch views.
	 */
	@SuppressWarnings("deprecation")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			String retCode = bundle.getString("retCode");
			// getAddressBookListFromDB always posts "200"; any other code shows retMsg as a toast
			// and closes the screen.
			if(retCode.equals("200")){			
				adapter = new NewFriendAdapter(getLayoutInflater(),list,NewFriendActivity.this);
				listView.setAdapter(adapter);
				// Example: consent already stored, so onCreate loads and isFirstAsync is 0, which
				// starts the upload here. When its reply broadcast arrives, onReceive sets
				// isFirstAsync to 1 before this handler runs for the reload, so no second upload
				// starts.
				if (isFirstAsync==0) {
					SyncAddressBookToServer syncAddressBookToServerTask=new SyncAddressBookToServer
							(NewFriendActivity.this,preferences, mobiIMEI);
					syncAddressBookToServerTask.execute();
					Util.iofLog(TAG, "syncAddressBookToServerTask===begin========", "e");
				}				
			}
			else{
				Util.ShowToast(NewFriendActivity.this, bundle.getString("retMsg"));
				finish();
				return;
			}		
		}
	};

	/**
	 * Lets the broadcast receiver trigger a reload through the main looper rather than directly
	 * inside onReceive.
	 */
	private Handler addressBookHandler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			Util.iofLog(TAG, "==========addressBookHandler======", "e");
			getAddressBookListFromDB();
		}
	};
	


	
	/**
	 * 获得手机通讯录信息
	 */
	private void getAddressBookListFromDB() {
		// Cleared first so a reload replaces the rows instead of adding to them.
		list.clear();
		Util.iofLog(TAG, "==========getAddressBookListFromDB======", "e");
		// The DAO is created lazily on the first load and reused; onDestroy closes it.
		if(userDao==null){
			userDao=new UserDao(this); 
		}
		ArrayList<Map<String, String>> friendsList =userDao.getAddressBooksList(userId, 0, 0);
		Util.iofLog(TAG, "==========friendsList.size()======"+friendsList.size(), "e");
		for (int i = 0; i < friendsList.size(); i++) {
			map = new HashMap<String, String>();
			// Maps the database columns onto the keys the adapter reads; every row is tagged with
			// the same fixed type label.
			map.put("UID", friendsList.get(i).get("uid"));						
			map.put("NUMBER", friendsList.get(i).get("friendPhone"));//手机号
			map.put("NAME", friendsList.get(i).get("friendName"));
			map.put("serverType", friendsList.get(i).get("type"));
			map.put("TYPE", "手机通讯录好友");			

			list.add(map);
		}
		//发送handler消息
		Bundle bundle = new Bundle();
		Message phoneMessage = new Message();
		bundle.putString("retCode", "200");
		bundle.putString("retMsg", "刷新成功！");
		phoneMessage.setData(bundle);
		// Posted as a message rather than rebinding directly, so handler does all UI updates and
		// the upload check in one place.
		handler.sendMessage(phoneMessage);
	}
	
	@Override
	public void onDestroy() {
		Util.iofLog(TAG, "==============onDestroy==========", "e");
		
		if(userDao!=null){
			userDao.close();
			Util.iofLog(TAG, "userDao.close();===============", "e");
		}
		if(receiver!=null){  
			unregisterReceiver(receiver);
		}
		
		super.onDestroy();
	}	
	
	@Override
	public void onResume() {
		IntentFilter intentFilter = new IntentFilter(
				"com.brirato.action.ASYNC_ADDRESS_BOOK_REPLY");
		// One receiver instance, registered once and unregistered in onDestroy.
		if (receiver==null) {
			receiver = new AsyncAddressBookReplyReceiver();
			registerReceiver(receiver, intentFilter);
		}
		super.onResume();
	}
	
	public class AsyncAddressBookReplyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.brirato.action.ASYNC_ADDRESS_BOOK_REPLY")) {
				Util.iofLog(TAG, "AsyncAddressBookReplyReceiver===", "e");
				Bundle bundle = new Bundle();
				Message phoneMessage = new Message();
				bundle.putString("retCode", "200");
				bundle.putString("retMsg", "刷新成功！");
				phoneMessage.setData(bundle);
				addressBookHandler.sendMessage(phoneMessage);
				// Set synchronously here, before addressBookHandler runs the reload, so handler
				// sees 1 and does not upload on that reload.
				isFirstAsync=1;
				
				String result = intent.getStringExtra("result");
				// A result of "1" starts a fresh upload here; any other value only reloads the
				// list.
				if (result.equals("1")) {
					SyncAddressBookToServer syncAddressBookToServerTask=new SyncAddressBookToServer
							(NewFriendActivity.this,preferences, mobiIMEI);
					syncAddressBookToServerTask.execute();
					Util.iofLog(TAG, "syncAddressBookToServerTask===begin========", "e");
				}
			}
		}
	};
}
