/*
 * Shows the signed-in user's friend list from a local database, with a fixed add-friend row at the
 * top, and keeps that database in step with a server through Pomelo requests. onCreate loads rows
 * from UserDao into list and binds XMPPService. onCreateView wires up search, row clicks and
 * pull-to-refresh, and starts a server sync when the stored sync time is old enough. Every server
 * reply writes into UserDao and then posts to refreshHandler, which reloads list from the
 * database. Two broadcast receivers registered in onResume add one newly accepted friend or raise
 * the new-friend badge on the first row.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.adapter.RelationsAdapter;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.DateUtils;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.db.UserDao;
import com.brirato.videomobile.service.XMPPService;
import com.brirato.videomobile.view.MyListView;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人列表Fragment
 *
 */
public class RelationsFragment extends Fragment {
	
	private String TAG = "RelationsFragment";
	private RelationsAdapter adapter;//好友Adapter
	private MyListView listView;//好友列表
	private EditText searchEdit;//搜索输入框
	private Handler handler;//主线程handler
	private LayoutInflater inflater ;//实例化LayoutInflater
	private UserDao userDao;//DAO
	/**
	 * Rows shown when no search is active; after getFriendsListFromDB, index 0 is always the fixed
	 * add-friend row with ID "-1", and the row-click handler and the badge receiver both rely on
	 * that position.
	 */
	private ArrayList<Map<String, String>> list = new ArrayList<Map<String,String>>();//显示列表
	/**
	 * Search results; they hold the same map objects as list and are cleared at the start of every
	 * non-empty query.
	 */
	ArrayList<Map<String, String>> mapList = new ArrayList<Map<String,String>>();//模糊查询结果
	private SharedPreferences preferences;//设置信息
	/**
	 * Parenthesised, comma-separated list of SQL-escaped uids built from the server's account
	 * list, for example ('a','b'), or () when the server returns none; set to null when a reply
	 * cannot be parsed.
	 */
	private String uidList = null;
	/** 广播接收器 */
	private BroadcastReceiver addressBookReceiver;//广播接收者
	private BroadcastReceiver receiver;//广播接收者

	/**
	 * These views and the ones below are looked up in the activity's layout rather than in this
	 * fragment's view, and setIsSee hides them while search is open.
	 */
	private LinearLayout lin_adduser;//添加好友
	private TextView cancel ; //取消控件
	private LinearLayout lin_code; //二位码
	private LinearLayout lin ;//Search下方布局
	private LinearLayout lin_bg;//搜索中背景
	private ImageView cursor;
	private LinearLayout lin_tab;
	private String mobiIMEI;
	private MyApplication application;
	private View view;
    
	@Override
	public void onAttach(Activity activity) {
		Util.iofLog(TAG, "==============onAttach==========", "e");
		super.onAttach(activity);

	}
	/**
	 * Fragment创建是System调用
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.iofLog(TAG, "==============onCreate==========", "e");
		application = (MyApplication) getActivity().getApplication();
		mobiIMEI = application.getMobiIMEI();
		// The prefs file holds "USERID" and, for each user, the key USERID + "friendsListLastTime"
		// that stores the last server sync time.
		preferences = getActivity().getSharedPreferences("VIDEOMOBILELOGIN",Activity.MODE_PRIVATE);//动态获取保存的用户登录信息
		userDao = new UserDao(getActivity());
		inflater = getActivity().getLayoutInflater();
		handler = new Handler();
		// findViewById is called on the activity here, so the hosting activity's content view must
		// already be set when onCreate runs.
		lin = (LinearLayout) getActivity().findViewById(R.id.lin_layout);
		lin_code = (LinearLayout) getActivity().findViewById(R.id.lin_code);
		lin_adduser = (LinearLayout) getActivity().findViewById(R.id.lin_adduser);
		lin_tab = (LinearLayout) getActivity().findViewById(R.id.main_tab_lin);
		cursor = (ImageView) getActivity().findViewById(R.id.cursor);
		// Runs before the adapter exists, so the adapter branch inside is skipped and the adapter
		// is then built on the filled list.
		getFriendsListFromDB();//从数据库读取好友信息
		adapter= new RelationsAdapter(getActivity().getApplicationContext(), inflater, list);
		
		Intent intentService = new Intent(getActivity(), XMPPService.class);
		// The binder arrives later in conn.onServiceConnected; until then the binder field stays
		// null.
		getActivity().bindService(intentService, conn, Context.BIND_AUTO_CREATE);

	}

	/**
	 * Fragment创建时调用  
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Util.iofLog(TAG, "==============onCreateView==========", "e");
		view = inflater.inflate(R.layout.relations_fragment, null);
		//好友列表
		listView = (MyListView) view.findViewById(R.id.relationslist);
		listView.setFastScrollEnabled(true);
		listView.requestFocus();
		searchEdit = (EditText) view.findViewById(R.id.sourch_edit);
		// The box stays unfocusable until it is touched, so opening the screen does not pop up the
		// keyboard.
		searchEdit.setFocusable(false);
		cancel = (TextView) view.findViewById(R.id.cancel);
		lin_bg = (LinearLayout) view.findViewById(R.id.lin_bg);
		searchEdit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				setIsSee(false);
				// Returning false lets the EditText handle the same touch too, after
				// setIsSee(false) has made it focusable.
				return false;
			}
		});
		
		searchEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			// 输入时触发查找事件
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Filters again on every change; when the text becomes empty, search puts back an
				// adapter over the full list.
				search(s.toString());
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setIsSee(true);//关闭搜索框
				// setText(null) fires onTextChanged with an empty string, which restores the full
				// list.
				searchEdit.setText(null);
			}
		});
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Rows are HashMaps keyed by "ID"; "-1" marks the add-friend row.
				String tempUid = ((HashMap<String,String>)parent.getItemAtPosition(position)).get("ID");
				if("-1".equals(tempUid)){
					Intent intent = new Intent(getActivity(),AddUserActivity.class);
					startActivity(intent);
					// Removes the badge from the row but does not reset the application's news
					// count, so the next getFriendsListFromDB adds the badge back while that count
					// is above 0.
					list.get(0).remove("NEWS");
					adapter.notifyDataSetChanged();
				}else{
					Intent intent = new Intent() ;
					intent.setClass(getActivity(), FriendInfoActivity.class);
					intent.putExtra("uid",tempUid);
					// The binder is handed on through the application so that FriendInfoActivity
					// can reach XMPPService.
					application.setBinder(binder);
					startActivity(intent);
				}
				
			}
		});
		listView.setonRefreshListener(new MyListView.OnRefreshListener() {

	            @Override
	            public void onRefresh() {
	            	// The key is the user id followed by friendsListLastTime; for example, USERID
	            	// "u1" gives "u1friendsListLastTime".
	            	String tempLastOpeTime = preferences.getString(preferences.getString("USERID", "")+"friendsListLastTime", "");
	                Util.iofLog(TAG, "setonRefreshListener====" + tempLastOpeTime, "e");
	                // Both requests run in parallel; each reply reaches refreshHandler, which ends
	                // the refresh indicator.
	                getFriendsListFromServer(tempLastOpeTime);
	                getFriendsNumbersListFromServer();
	            }
	        });
		
		//获取上次好友同步时间
		String friendsListlastOpeTime = preferences.getString(preferences.getString("USERID", "")+"friendsListLastTime", "");
		String todayOpeTime = DateUtils.getCurrentDate();
		int minutesSinceSync = 0;
		try {
			// On a ParseException minutesSinceSync stays 0, so no automatic sync runs.
			minutesSinceSync = DateUtils.getSyncTime(friendsListlastOpeTime, todayOpeTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Util.iofLog(TAG, "myInt====" + minutesSinceSync, "e");
		// A server sync starts only when DateUtils.getSyncTime reports 3 or more between the
		// stored time and now; otherwise the database copy is shown as it is.
		if(minutesSinceSync >=  3){//方式好友列表已经同步过了不必再同步 
			Util.iofLog(TAG, "Util.SYNC_TIME====3", "e");
			// The stored time is sent as lastOpeTime, so the request asks for changes since the
			// last sync.
			getFriendsListFromServer(friendsListlastOpeTime);
			
			//获取好友号码列表
			getFriendsNumbersListFromServer();
		}	
		// Tapping the dimmed background clears the query and leaves search mode.
		lin_bg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				searchEdit.setText(null);
				setIsSee(true);
			}
		});
		return view;
	}
	/**
	 * 设置隐藏和显示按键
	 * @param flag
	 */
	public void setIsSee(boolean flag){

		// flag true closes search: it hides the keyboard and restores the surrounding tab and
		// header views; false opens search and hides them.
		if(flag){
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			 imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			searchEdit.setFocusable(false);
			// Static flag on MainActivity that tells it whether search mode is open.
			MainActivity.isSearchOpen = false;
			lin.setVisibility(View.VISIBLE);
			lin_code.setVisibility(View.VISIBLE);
			lin_adduser.setVisibility(View.VISIBLE);
			lin_tab.setVisibility(View.VISIBLE);
			cursor.setVisibility(View.VISIBLE);
			lin_bg.setVisibility(View.GONE);
			cancel.setVisibility(View.GONE);
			// The letter index scroller is shown only when search is closed and the list is
			// complete.
			listView.showIndexScroller();
		}else{
			searchEdit.setFocusable(true);
			searchEdit.setFocusableInTouchMode(true);
			searchEdit.requestFocus();
			MainActivity.isSearchOpen = true;
			lin.setVisibility(View.GONE);
			lin_code.setVisibility(View.GONE);
			lin_adduser.setVisibility(View.GONE);
			lin_tab.setVisibility(View.GONE);
			cursor.setVisibility(View.GONE);
			lin_bg.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.VISIBLE);
			((InputMethodManager) getActivity().getSystemService(
	                Context.INPUT_METHOD_SERVICE)).showSoftInput(searchEdit, 0);
			listView.hideIndexScroller();
		}
	
	}
	
	/**
	 * 从数据库获取好友列表
	 */
	private void getFriendsListFromDB(){
		// The list is rebuilt from scratch each time, so the add-friend row is recreated at index
		// 0.
		list.clear();
		//添加固定布局
		Map<String, String> map = new HashMap<String, String>();
		map.put("ID", "-1");
		map.put("NAME", getResources().getString(R.string.main_relations_add));
		map.put("PATH", "ADD");
		map.put("ONLINE", "0");
		// Gives the add row its own sort key, separate from the pinyin letters the friend rows
		// use.
		map.put("SORT_KEY","☆");
		// The NEWS badge key is set only when the application's count is positive.
		if(application.getNewsCount() > 0){
			map.put("NEWS", application.getNewsCount()+"");
		}
		
		list.add(map);
		ArrayList<Map<String, String>> friendsList = userDao.getFriendsList(preferences.getString("USERID", ""));

		for(int i = 0;i<friendsList.size();i++){
			Map<String, String> map1 = new HashMap<String, String>();
			map1.put("ID",friendsList.get(i).get("uid"));
			String tempName ;
			// The display name falls back from remark to nickName to uid; for example, remark ""
			// with nickName "Tom" shows "Tom".
			if(!friendsList.get(i).get("remark").equals("")){
				tempName = friendsList.get(i).get("remark");
			}else if(!friendsList.get(i).get("nickName").equals("")){
				tempName = friendsList.get(i).get("nickName");
			}else{
				tempName = friendsList.get(i).get("uid");
			}
			map1.put("NAME", tempName);
			map1.put("PORTRAIT", friendsList.get(i).get("portrait"));
			map1.put("DESC", friendsList.get(i).get("personSign"));
			// The first character of pinyin is the row's index key, so each friend's pinyin must
			// be non-empty.
			map1.put("SORT_KEY", friendsList.get(i).get("pinyin").substring(0, 1));
			map1.put("PINYIN", friendsList.get(i).get("pinyin"));
			map1.put("ONLINE", "0");
			list.add( map1);
		}
		// adapter is null only during the first load from onCreate.
		if(adapter != null){
			adapter.refreshAlphaIndexer(list);
			adapter.notifyDataSetChanged();
			adapter.setListView(listView);
		}
		
	}
	
	/**
	 * 从服务器获取好友号码列表
	 */
	private void getFriendsNumbersListFromServer(){
			JSONObject friendNumbersListJsonObject = new JSONObject(); 
		    try {
		    	// Asks for page 1 only, with up to 150 entries sorted by id in ascending order.
		    	friendNumbersListJsonObject.put("pageNo", 1);
		    	friendNumbersListJsonObject.put("pageEntries", 150);
		    	friendNumbersListJsonObject.put("crtn", "id");
		    	friendNumbersListJsonObject.put("drtn", "asc");
		    	Util.iofLog(TAG, "friendNumbersListJsonObject.toString()===" + friendNumbersListJsonObject.toString(), "e");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
				PomeloClientManager.getInstance(mobiIMEI, preferences, null, TAG).requestPomelo("snsApi.friends.accountList", friendNumbersListJsonObject.toString(),new OnDataHandler() {
					
					@Override
					public void onData(PomeloMessage.Message message) {
						try {
							// This bare call throws a JSONException early if data.page.content is
							// missing, which skips all the work below.
							message.getBodyJson().getJSONObject("data").getJSONObject("page").getJSONArray("content");
							Util.iofLog(TAG, "snsApi.friends.accountList请求返回====" + message.getBodyJson().toString(), "e");
							JSONArray tempFriendsNumbersListArray = message.getBodyJson().getJSONObject("data").getJSONObject("page").getJSONArray("content");
							Util.iofLog(TAG, "snsApi.friends.accountList请求返回====" + message.toString(), "e");
							String retCode = null;
							try {
								// When code is missing, retCode stays null and the 200 branch is
								// skipped.
								retCode = message.getBodyJson().getString("code");
								message.getBodyJson().getString("msg");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							if("200".equals(retCode)){
								//获取好友列表
								ArrayList<Map<String, String>> friendsList = userDao.getFriendsList(preferences.getString("USERID", ""));
								//遍历JSONArray，将新加的好友uid获取到
								String compareStr = "";//好友uid对比列表，存储本地好友uid
								String jiaNumberLists = "";//需要添加的好友号码列表
								for(int i = 0;i < friendsList.size();i++){
									compareStr = compareStr + friendsList.get(i).get("uid") + ",";
									
									
								}
								uidList = "(";
								int uidCount = 0;
								for(int i = 0;i < tempFriendsNumbersListArray.length();i++){
									String uid = ((JSONObject)tempFriendsNumbersListArray.get(i)).getString("uid");
									// DatabaseUtils.sqlEscapeString wraps each uid in single
									// quotes and escapes quotes inside it, so uidList can be put
									// into SQL as a list.
									uidList = uidList + DatabaseUtils.sqlEscapeString(uid) + ",";
									uidCount++;
									//如果非新增的好友号码，则不请求获取，下一步。
									if(!("," + compareStr).contains("," + uid + ",")){
										jiaNumberLists = jiaNumberLists + uid + ",";
									}
									
								}
								
								if(uidCount > 0){
									// Drops the trailing comma only when at least one uid was
									// added, so an empty reply gives "()".
									uidList = uidList.substring(0, uidList.length()-1);
								}
								uidList = uidList + ")";
								Util.iofLog(TAG, "uidList=======" + uidList, "e");
								
								//根据这个列表更新本地数据库
								userDao.deleteUserByUidLists(uidList, preferences.getString("USERID", ""));
								
								//如果jiaNumberLists列表不为空，那么就请求获取新的好友信息添加到本地数据库
								if(!jiaNumberLists.equals("")){
									// Strips the trailing comma; for example, "7,9," becomes "7,9"
									// for the batch request.
									jiaNumberLists = jiaNumberLists.substring(0, jiaNumberLists.length()-1);
									// Only uids missing from the local database are fetched in
									// full.
									getFriendsByNumberLists(jiaNumberLists);
									Util.iofLog(TAG, "jiaNumberLists====not==null====" + jiaNumberLists, "e");
								}
								
								Util.iofLog(TAG, "jiaNumberLists=======" + jiaNumberLists, "e");
								Util.iofLog(TAG, "compareStr=======" + compareStr, "e");
							}
						} catch (JSONException e) {
							
							e.printStackTrace();
							uidList = null;
						}
					
						
					}
				});
			
			
	}
	/**
	 * 根据数字号码列表获取好友信息
	 * @param jiaNumberLists
	 */
	private void getFriendsByNumberLists(String jiaNumberLists) {
				JSONObject friendByNumberListsJsonObject = new JSONObject(); 
			    try {
			    	// friendUids is a single comma-separated string, not a JSON array.
			    	friendByNumberListsJsonObject.put("friendUids", jiaNumberLists);
			    	Log.e("friendByNumberListsJsonObject.toString()", friendByNumberListsJsonObject.toString());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			    PomeloClientManager.getInstance(mobiIMEI,preferences, null,TAG).requestPomelo("snsApi.friends.batchGet", friendByNumberListsJsonObject.toString(),new OnDataHandler() {
					
					@Override
					public void onData(PomeloMessage.Message message) {
						try {
							Util.iofLog(TAG, "snsApi.friends.batchGet请求返回===="+message.getBodyJson().getJSONObject("data").toString(), "e");
							JSONArray tempFriendsListArray = message.getBodyJson().getJSONObject("data").getJSONArray("profiles");
							String retCode = null;
							String retMsg = null;
							try {
								retCode = message.getBodyJson().getString("code");
								retMsg = message.getBodyJson().getString("msg");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						
						
							// Profiles are stored only on code 200; the message to refreshHandler
							// below is sent either way, so it can reload the list or show retMsg.
							if("200".equals(retCode)){
								//获取好友列表
								for(int i = 0;i < tempFriendsListArray.length();i++){
									JSONObject temp = (JSONObject) tempFriendsListArray.get(i);
									String uid = temp.getString("uid");
									String birthday = temp.getString("birthday");
									String mailAccount = temp.getString("mailAccount");
									String remark = temp.getString("remark");
									String nickName = temp.getString("nickName");
									String personSign = temp.getString("personSign");
									String gender = temp.getString("gender");
									String portrait = temp.getString("portrait");
									String mobile = temp.getString("mobile");
									userDao.addFriends(uid, preferences.getString("USERID", ""), birthday, mailAccount, remark, nickName, personSign, gender, portrait, mobile);
									
								}
								
							}
							// Posting through refreshHandler runs the database reload and the UI
							// updates on the handler's thread, not on the callback's thread.
							Bundle  b =  new Bundle();
							Message sigMessage = new Message();
							b.putString("retMsg", retMsg);
							b.putString("retCode", retCode);
							sigMessage.setData(b);
							refreshHandler.sendMessage(sigMessage);
						} catch (JSONException e) {
							// refreshHandler is never reached on a parse failure, so the refresh
							// indicator is ended here instead.
							e.printStackTrace();
							uidList = null;
							if(listView != null){
								listView.onRefreshComplete();
							}
						}

						
					}
				});
			
	}
	
	private void getFriendsListFromServer(String friendsListlastOpeTime) {

		JSONObject friendListJsonObject = new JSONObject(); 
	    try {
			// Requests page 1 with up to 100 entries, changed since lastOpeTime.
			friendListJsonObject.put("pageNo", 1);
			friendListJsonObject.put("pageEntries", 100);
	    	friendListJsonObject.put("crtn", "id");
	    	friendListJsonObject.put("drtn", "asc");
	    	friendListJsonObject.put("lastOpeTime", friendsListlastOpeTime);
	    	Util.iofLog(TAG, "friendListJsonObject.toString()====" + friendListJsonObject.toString(), "i");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
	    PomeloClientManager.getInstance(mobiIMEI, preferences,refreshHandler,TAG).requestPomelo("snsApi.friends.list", friendListJsonObject.toString(),new OnDataHandler() {
			
			@Override
			public void onData(PomeloMessage.Message message) {
				
				try {
					Util.iofLog(TAG, "snsApi.friends.list请求返回====" + message.getBodyJson(), "e");
					message.getBodyJson().getJSONObject("data").getJSONObject("page").getJSONArray("content");
					Util.iofLog(TAG, "snsApi.friends.list请求返回==222222==" + message.getBodyJson().getJSONObject("data").getJSONObject("page").toString(), "e");
					JSONArray tempFriendsListArray = message.getBodyJson().getJSONObject("data").getJSONObject("page").getJSONArray("content");
					Util.iofLog(TAG, "snsApi.friends.list请求返回====" + message.toString(), "e");
					String retCode = null;
					String retMsg = null;
					// Stays empty when data.time is missing.
					String serverOpeTime = "";
					
					try {
						retCode = message.getBodyJson().getString("code");
						retMsg = message.getBodyJson().getString("msg");
						serverOpeTime = message.getBodyJson().getJSONObject("data").getString("time");
						Util.iofLog(TAG, "serverOpeTime====" + serverOpeTime, "e");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if("200".equals(retCode)){
						//获取好友列表
						for(int i = 0;i < tempFriendsListArray.length();i++){
							JSONObject temp = (JSONObject) tempFriendsListArray.get(i);
							String uid = temp.getString("uid");
							String birthday = temp.getString("birthday");
							String mailAccount = temp.getString("mailAccount");
							String remark = temp.getString("remark");
							String nickName = temp.getString("nickName");
							String personSign = temp.getString("personSign");
							String gender = temp.getString("gender");
							String portrait = temp.getString("portrait");
							String mobile = temp.getString("mobile");
							userDao.addFriends(uid, preferences.getString("USERID", ""), birthday, mailAccount, remark, nickName, personSign, gender, portrait, mobile);

						}
						//存储服务器时间
						preferences.edit().putString(preferences.getString("USERID", "")+"friendsListLastTime", serverOpeTime).commit();
						Util.iofLog(TAG, "serverOpeTime=2222===" + serverOpeTime, "e");
						
					}
					Bundle  b =  new Bundle();
					Message sigMessage = new Message();
					b.putString("retMsg", retMsg);
					b.putString("retCode", retCode);
					sigMessage.setData(b);
					refreshHandler.sendMessage(sigMessage);
				} catch (JSONException e) {
					e.printStackTrace();
					uidList = null;
					if(listView != null){
						listView.onRefreshComplete();
					}
				}
			}
		});
	    
		
	}
	//XMPPService连接
	XMPPService.MyBinder binder;
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Util.iofLog(TAG, "========Service connected=======","i");
			// The cast requires XMPPService's onBind to return a MyBinder.
			binder = (XMPPService.MyBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// binder is not cleared here, so it keeps its last value after a disconnect.
			Util.iofLog(TAG, "========Service disconnected=======","i");
		}

	};
	
	/**
	 * Created when the fragment is constructed, so it delivers on that thread's looper; all server
	 * callbacks post here to reload from the database.
	 */
	public Handler refreshHandler  = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Replies can arrive after the fragment is detached; without an activity there is no
			// context for the toast or the reload.
			if(getActivity() == null){
				return;
			}
			Bundle b = msg.getData();
			String retCode = b.getString("retCode");
			if("200".equals(retCode)){
				getFriendsListFromDB();
			}else {
				Util.ShowToast(getActivity().getApplicationContext(), b.getString("retMsg"));
			}
			// Runs for every message, including the one sent by the add-friend receiver, so a
			// pull-to-refresh ends on whichever reply arrives first.
			listView.onRefreshComplete();
		}
	};
	
	
	/**
	 * 查询用户
	 * @param name
	 */
	private void search(String name) {
		// An empty query puts back a new adapter over the full list.
		if ("".equals(name)) {
			adapter = new RelationsAdapter(getActivity().getApplicationContext(), inflater, list);
			listView.setAdapter(adapter);
			adapter.setListView(listView);
		} else {
			mapList.clear();
			if(list.size()>0){
				for (Map<String, String> map : list) {
					// A match is a case-sensitive substring of the name or a prefix of the
					// uppercase pinyin; for example, "zh" matches PINYIN "ZHANGSAN". The add row
					// has no PINYIN, so it can match only by name.
					if (-1 != map.get("NAME").indexOf(name)) {
						mapList.add(map);
					} else if (map.get("PINYIN") != null
							&& map.get("PINYIN").startsWith(name.toUpperCase())) {
						mapList.add(map);
					}
				}
			}
			adapter = new RelationsAdapter(getActivity().getApplicationContext(), inflater, mapList);
			listView.setAdapter(adapter);
			adapter.setListView(listView);
			// Hides the dimmed background once there is text, so the results can be seen and
			// tapped.
			lin_bg.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Lets callers outside the fragment leave search mode; clearing the text also restores the
	 * full list.
	 */
	public void closeSearch(){
		setIsSee(true);//关闭搜索框
		searchEdit.setText(null);
	}
	

	@Override
	public void onDestroy() {
		Util.iofLog(TAG, "==============onDestroy==========", "e");
		// Cleanup is the reverse of onCreate and onResume: the DAO is closed, the receivers are
		// unregistered and the service is unbound.
		if(userDao != null){
			userDao.close();
			Util.iofLog(TAG, "userDao.close();===============", "e");
		}
		if(receiver !=null){
			getActivity().unregisterReceiver(receiver);
		}
		if(addressBookReceiver != null){
			getActivity().unregisterReceiver(addressBookReceiver);
		}

		// Matches the bindService call in onCreate.
		getActivity().unbindService(conn);
		super.onDestroy();

	}


	@Override
	public void onResume() {
		Util.iofLog(TAG, "============onResume===============", "e");
		//注册广播接受者
		IntentFilter filter = new IntentFilter("com.brirato.action.ADD_FRIEND_REPLY");
		// The null checks register each receiver once across repeated resumes; they are
		// unregistered only in onDestroy, so they keep receiving while the fragment is paused.
		if(receiver == null){
			receiver = new AddFriendReplyReceiver();
			getActivity().registerReceiver(receiver, filter);
		}
		
		IntentFilter addressBookFilter = new IntentFilter("com.brirato.action.ASYNC_ADDRESS_BOOK_REPLY");
		if(addressBookReceiver == null){
			addressBookReceiver = new AsyncAddressBookReplyReceiver();
			getActivity().registerReceiver(addressBookReceiver, addressBookFilter);
		}
		
		// Reloads on every resume so that changes made on other screens show up.
		getFriendsListFromDB();
		listView.requestFocus();
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {

		Util.iofLog(TAG, "==============onDestroyView==========", "e");
	
		super.onDestroyView();
	}

	public class AddFriendReplyReceiver extends BroadcastReceiver {
		 
	    @Override
	    public void onReceive(final Context context, final Intent intent) {	 	   
	        if(intent.getAction().equals("com.brirato.action.ADD_FRIEND_REPLY")){ 
	        	String addAccount = intent.getStringExtra("addAccount");
	        	Util.iofLog(TAG, "====addAccount====" + addAccount, "e");
	        	JSONObject friendsGetJsonObject = new JSONObject(); 
	    	    try {
	    	    	// The friend uid comes from the broadcast's addAccount extra.
	    	    	friendsGetJsonObject.put("friendUid", addAccount);
				    }catch (JSONException e) {
						e.printStackTrace();
					}
	    	    // A final copy so the anonymous callback can use the uid.
	    	    final String tempFriendUid = addAccount;
				Util.iofLog(TAG, "friendUid===" + tempFriendUid, "e");
	    	    PomeloClientManager.getInstance(mobiIMEI, preferences, handler,TAG).requestPomelo("snsApi.friends.get", friendsGetJsonObject.toString(),new OnDataHandler() {
					
					@Override
					public void onData(PomeloMessage.Message message) {
						Util.iofLog(TAG, "snsApi.friends.get请求返回====" + message.toString(), "i");
						String retCode = null;
						String retMsg = null;
						
						try {
							retCode = message.getBodyJson().getString("code");
							retMsg = message.getBodyJson().getString("msg");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						if("200".equals(retCode)){
							try {
								//获取好友信息
								String birthday = message.getBodyJson().getJSONObject("data").getString("birthday");
								String mailAccount = message.getBodyJson().getJSONObject("data").getString("mailAccount");
								String nickName = message.getBodyJson().getJSONObject("data").getString("nickName");
								String personSign = message.getBodyJson().getJSONObject("data").getString("personSign");
								String gender = message.getBodyJson().getJSONObject("data").getString("gender");
								String portrait = message.getBodyJson().getJSONObject("data").getString("portrait");
								String mobile = message.getBodyJson().getJSONObject("data").getString("mobile");
								String reMark = message.getBodyJson().getJSONObject("data").getString("remark");
								userDao.addFriends(tempFriendUid, preferences.getString("USERID", ""), birthday, mailAccount, reMark, nickName, personSign, gender, portrait, mobile);
								Util.iofLog(TAG, "snsApi.friends.get==retMsg====" + retMsg, "e");
								Bundle  b =  new Bundle();
								Message addMessage = new Message();
								b.putString("retCode", retCode);
								addMessage.setData(b);
								// On success only, sends code 200 without retMsg, so
								// refreshHandler reloads the list from the database.
								refreshHandler.sendMessage(addMessage);
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
						
					}
				});
	        }
	    }
	} 
	
	public class AsyncAddressBookReplyReceiver extends BroadcastReceiver {
		 
	    @Override
	    public void onReceive(final Context context, final Intent intent) {	 	   
	        if(intent.getAction().equals("com.brirato.action.ASYNC_ADDRESS_BOOK_REPLY")){ 
	        	//获取广播信息
	        	Util.iofLog(TAG, "AsyncAddressBookReplyReceiver===" + intent.getStringExtra("newsCount"), "e");
	        	// Skips "null", empty and "0" counts; other values go to Integer.parseInt and are
	        	// added to the stored count, for example 2 + "3" gives 5.
	        	if(!intent.getStringExtra("newsCount").equals("null")&& !intent.getStringExtra("newsCount").equals("") && !intent.getStringExtra("newsCount").equals("0")){
	        		//从全局变量中将原来保存的新朋友个数取出
	            	int temp = application.getNewsCount();
	            	//将从广播中接受的信息累加
	            	temp += Integer.parseInt(intent.getStringExtra("newsCount"));
	            	//赋值给全局变量
	            	application.setNewsCount(temp);
	            	if(adapter != null && list != null){
	            		Util.iofLog(TAG, "newsCount===" + application.getNewsCount(), "e");
						// Writes the badge straight into row 0, which is always the add-friend row
						// after getFriendsListFromDB.
						list.get(0).put("NEWS", application.getNewsCount()+"");
						Util.iofLog(TAG, "list.get(0)===" + list.get(0).get("NEWS"), "e");
						adapter.notifyDataSetChanged();
					}
	        	}
	        }
	    }
	} 
	
}
