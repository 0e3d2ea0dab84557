/*
 * Copies the phone's contact rows from a Cursor into the local database, then uploads the first
 * page of stored contacts to the server through PomeloClientManager and records which numbers
 * belong to registered accounts. doInBackground writes each contact with type 2, reads back up to
 * 150 rows, and sends them as a batchSync request. The server reply, handled in onData, updates
 * each matched number to type 1 (already a friend) or type 3 (not yet a friend) and resets
 * unmatched ones to type 2. Completion is reported by an ASYNC_ADDRESS_BOOK_REPLY broadcast,
 * either from onPostExecute when nothing was stored or from onData after a 200 reply.
 */
package com.brirato.videomobile.asynctask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;

import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.db.UserDao;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookAsynTask extends AsyncTask<Cursor, Void, Integer> {
	private static final String TAG = "AddressBookAsynTask";
	private Context context;
	SharedPreferences preferences;
	/**
	 * With pageIndex 0 and pageSize 150, only rows at offsets 0 to 149 are read back and sent.
	 */
	private int pageIndex=0;
	private int pageSize=150;
	private ArrayList<Map<String,String>> addressBooksList=null;
	private UserDao userDao;
	private String mobiIMEI;
	private Handler handler;
	
	public AddressBookAsynTask(Context myContext,SharedPreferences myPreferences,String myMobiIMEI, Handler mHandler){
		context = myContext;
		preferences = myPreferences;
		mobiIMEI = myMobiIMEI;
		handler = mHandler;
		userDao = new UserDao(context);
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Only the empty-result path, where doInBackground returns 0, broadcasts from here; a
		// return of 1 leaves the broadcast to the server callback.
		if(result == 0){			   
		   	  Intent replyIntent=new Intent();
		   	  replyIntent.setAction("com.brirato.action.ASYNC_ADDRESS_BOOK_REPLY");
		   	  replyIntent.putExtra("retCode", "");
		   	  replyIntent.putExtra("retMsg", "");
		   	  replyIntent.putExtra("result", result+"");
		   	  replyIntent.putExtra("newsCount", "0");
		   	  context.sendBroadcast(replyIntent);    
		}
	}

	@Override
	protected Integer doInBackground(Cursor... arg0) {
		
		// The cursor is owned by this task from here on: every non-null cursor is closed on both
		// branches below.
		Cursor cursor = arg0[0];
		Util.iofLog(TAG,"==========cursor.getCount()======"+(cursor != null ? cursor.getCount() : 0), "i");		
		if(cursor != null && cursor.getCount() > 0){		
			//遍历手机通讯录并存入数据库
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				cursor.moveToPosition(i);
				// Column 1 is read as the contact name and column 2 as the number, so the query
				// that produced the cursor must return them in that order.
				String name = cursor.getString(1);
				String number = cursor.getString(2);
				// A null number would throw here. Spaces and the +86 prefix are stripped so, for
				// example, "+86 138 0000" becomes "1380000".
				number = number.replace(" ", "");
				//去掉+86
				number = number.replace("+86", "");
							
				// Every local contact is first stored as type 2 under the current USERID, before
				// the server has said anything about it.
				userDao.addFriendPhone(preferences.getString("USERID", ""), number, name,2);
						
			}
			cursor.close();	
			List<JSONObject> tempList = new ArrayList<JSONObject>();
			addressBooksList = userDao.getAddressBooksList(preferences.getString("USERID", ""),pageIndex*pageSize,pageSize);
			Util.iofLog(TAG,"minOffset*maxOffset====" + pageIndex*pageSize, "e");
			// Returning 0 makes onPostExecute send a reply with result "0" and newsCount "0".
			if(addressBooksList.size() <1){
				Util.iofLog(TAG,"addressBooksList.size()====" + addressBooksList.size(), "e");
				return 0;
			}
			
			for(int i = 0; i < addressBooksList.size();i++){		               
					JSONObject tempJsonObject = new JSONObject();
					
	                try {
	                	tempJsonObject.put("friendPhone", addressBooksList.get(i).get("friendPhone")) ;
						tempJsonObject.put("friendName", addressBooksList.get(i).get("friendName")) ;
						// opeType 1 is sent for every contact in this batch.
						tempJsonObject.put("opeType", 1) ;		
							
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
	              tempList.add(tempJsonObject);					
			}
			
			JSONObject batchSyncJsonObject = new JSONObject();
			try {
				// An empty lastOpeTime is sent on every call.
				batchSyncJsonObject.put("lastOpeTime", "");
				// List.toString renders the JSON objects as "[{...}, {...}]", which is parsed back
				// into a JSONArray here.
				batchSyncJsonObject.put("data", new JSONArray(tempList.toString()));
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The request is asynchronous: doInBackground returns before onData runs, so database
			// updates and the reply broadcast happen later on the callback's thread.
			PomeloClientManager.getInstance(mobiIMEI,preferences, handler,TAG).requestPomelo("cuzyApi.mobiPhoneContacts.batchSync",batchSyncJsonObject.toString(),new OnDataHandler() {
					
				@Override
				public void onData(PomeloMessage.Message message) {
					Util.iofLog(TAG, "cuzyApi.mobiPhoneContacts.batchSync请求返回====" +message.toString(),"e");
					String retCode = null;
					String retMsg = null;
					
					try {
						retCode = message.getBodyJson().getString("code");
						retMsg = message.getBodyJson().getString("msg");
			
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
													
					// Any code other than "200", or a body missing code or msg, ends the callback
					// with no broadcast at all.
					if("200".equals(retCode)){	
					   JSONArray tempFriendsListArray = null;
					   int newsCount = 0;
					  
					    try {
							// Removes slashes, spaces and colons from opeTime, so "12/34 56:78"
							// would be stored as "12345678".
							String lastOpeTime = message.getBodyJson().getJSONObject("data").getString("opeTime").replace("/", "").replace(" ", "").replace(":", "");	
							tempFriendsListArray = message.getBodyJson().getJSONObject("data").getJSONArray("match");
							Util.iofLog(TAG, "cuzyApi.mobiPhoneContacts.batchSync==tempFriendsListArray===" + tempFriendsListArray.length(),"e");
							String tempFriendsPhoneStr="";
							for(int i =0; i<tempFriendsListArray.length();i++){
								JSONObject temp = (JSONObject)tempFriendsListArray.get(i);
								String friendAccount = temp.getString("friendAccount");
								String friendPhone = temp.getString("friendPhone");
								// isFriend must be a numeric string; 1 stores type 1, and any
								// other value stores type 3 and counts toward newsCount.
								int isFriend = Integer.parseInt(temp.getString("isFriend"));
								int type = 3;
								if(isFriend == 1){
									type = 1;							
								}else{
									newsCount++;
									
								}
								Util.iofLog(TAG,"lastOpeTime==="+lastOpeTime +"==tempFriendsPhoneStr="+tempFriendsPhoneStr , "e");
								userDao.updateFriendPhone(friendAccount,preferences.getString("USERID", ""),friendPhone,type, lastOpeTime);
								// Builds a comma-terminated list of matched numbers, such as
								// "111,222,", for the membership test below.
								tempFriendsPhoneStr = tempFriendsPhoneStr + friendPhone + ",";
								Util.iofLog(TAG,"tempFriendsPhoneStr==="+tempFriendsPhoneStr , "e");
							}
							
							for(int i = 0; i<addressBooksList.size();i++){
								String tempPhone = addressBooksList.get(i).get("friendPhone");
								Util.iofLog(TAG,"tempPhone==="+tempPhone , "e");
								// Wrapping both sides in commas makes this an exact match: with
								// the list ",111,222,", phone "22" is tested as ",22," and is not
								// found, so a shorter number inside a longer one does not count.
								if(!("," + tempFriendsPhoneStr).contains("," + tempPhone + ",")){
									// Numbers the server did not match are reset to type 2 with an
									// empty account.
									userDao.updateFriendPhone("",preferences.getString("USERID", ""),tempPhone,2, lastOpeTime);	
								}else{
									Util.iofLog(TAG,"tempPhone=else=="+tempPhone , "e");
								}
								
							}
							
					    }  catch (JSONException e) {
							e.printStackTrace();
						}
					 
					 	   // Sent after a 200 reply even if parsing failed partway, carrying
					 	   // however many non-friends had been counted by then.
					 	   Intent replyIntent=new Intent();
					  	   replyIntent.setAction("com.brirato.action.ASYNC_ADDRESS_BOOK_REPLY");
					  	   replyIntent.putExtra("retCode", retCode);
					  	   replyIntent.putExtra("retMsg", retMsg);
					  	   replyIntent.putExtra("result", "1");
					  	   replyIntent.putExtra("newsCount", newsCount+"");
					  	   context.sendBroadcast(replyIntent);
					  	   Util.iofLog(TAG, "addAppleyReplyIntent===tempFriendsListArray.length()===" + (tempFriendsListArray != null ? tempFriendsListArray.length() : 0) ,"e");
					  	   
					}
				}
			});
		}else if(cursor != null){
			cursor.close();
		}
		// 1 is returned even when the cursor was null or empty, so those cases produce no
		// broadcast.
		return 1;
	}
    
	/**
	 * AsyncTask instances run only once, so every call builds a fresh task for the given cursor.
	 */
	public static  void startRequestServerData(Context context, SharedPreferences myPreferences, String myMobiIMEI, Handler mHandler, Cursor cursor){              	
		Util.iofLog(TAG, "=========startRequestServerData=====","i");
		AddressBookAsynTask myAddressBookAsync  = new AddressBookAsynTask(context, myPreferences, myMobiIMEI, mHandler);
		myAddressBookAsync.execute(cursor); 		
	}
}
