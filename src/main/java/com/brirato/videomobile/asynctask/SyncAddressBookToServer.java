/*
 * Runs one page of the contact upload. It reads unsynced numbers from UserDao, sends them in a
 * single pomelo request, and writes the server's verdict for every number of the page back to
 * UserDao. The answer arrives after doInBackground has returned. So the broadcast comes from
 * onPostExecute when there was nothing to send, or from the request callback when a reply arrives,
 * never both. reply closes the DAO opened in the constructor, so each task instance broadcasts at
 * most once.
 */
package com.brirato.videomobile.asynctask;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.db.UserDao;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把本地通讯录中还没同步过的号码(lastOpeTime = 0)一页(150条)上传服务器匹配好友。
 * 结果以广播com.brirato.action.ASYNC_ADDRESS_BOOK_REPLY发出：result "1"同步了一页(接收者再启动下一页)，
 * "0"已没有要同步的号码或请求失败。
 */
public class SyncAddressBookToServer extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = "SyncAddressBookToServer";
	/**
	 * Upper bound on how many numbers one task sends.
	 */
	private static final int PAGE_SIZE = 150;
	private Context context;
	private SharedPreferences preferences;
	private String mobiIMEI;
	private UserDao userDao;

	public SyncAddressBookToServer(Context myContext, SharedPreferences myPreferences, String myMobiIMEI) {
		context = myContext;
		preferences = myPreferences;
		mobiIMEI = myMobiIMEI;
		userDao = new UserDao(context);
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		final String userId = preferences.getString("USERID", "");
		// The offset is always 0. Paging relies on the rows updated below no longer being returned
		// by this query.
		final ArrayList<Map<String, String>> addressBooksList = userDao.getAddressBooksList(userId, 0, PAGE_SIZE);
		Util.iofLog(TAG, "addressBooksList.size()====" + addressBooksList.size(), "e");
		// An empty page ends the chain, and onPostExecute then broadcasts result "0".
		if (addressBooksList.size() < 1) {
			return 0;
		}
		JSONObject batchSyncJsonObject = new JSONObject();
		try {
			JSONArray data = new JSONArray();
			for (Map<String, String> book : addressBooksList) {
				JSONObject tempJsonObject = new JSONObject();
				tempJsonObject.put("friendPhone", book.get("friendPhone"));
				tempJsonObject.put("friendName", book.get("friendName"));
				// Every number is sent as opeType 1, and the batch carries an empty lastOpeTime.
				tempJsonObject.put("opeType", 1);
				data.put(tempJsonObject);
			}
			batchSyncJsonObject.put("lastOpeTime", "");
			batchSyncJsonObject.put("data", data);
		} catch (JSONException e) {
			// A JSON error is only printed, and the request below still goes out with whatever was
			// built.
			e.printStackTrace();
		}
		PomeloClientManager.getInstance(mobiIMEI, preferences, null, TAG).requestPomelo(
				"cuzyApi.mobiPhoneContacts.batchSync", batchSyncJsonObject.toString(), new OnDataHandler() {

			@Override
			public void onData(PomeloMessage.Message message) {
				Util.iofLog(TAG, "cuzyApi.mobiPhoneContacts.batchSync请求返回====" + message.toString(), "e");
				String retCode = null;
				String retMsg = null;
				int newsCount = 0;
				try {
					retCode = message.getBodyJson().getString("code");
					retMsg = message.getBodyJson().getString("msg");
					if ("200".equals(retCode)) {
						JSONObject data = message.getBodyJson().getJSONObject("data");
						// Slashes, spaces and colons are stripped. A time written like yyyy/MM/dd
						// HH:mm:ss is stored as the digits yyyyMMddHHmmss.
						String lastOpeTime = data.getString("opeTime").replace("/", "").replace(" ", "").replace(":", "");
						JSONArray match = data.getJSONArray("match");
						Set<String> matched = new HashSet<String>();
						for (int i = 0; i < match.length(); i++) {
							JSONObject temp = match.getJSONObject(i);
							String friendPhone = temp.getString("friendPhone");
							// A match that is already a friend is stored as type 1; any other
							// match is stored as type 3 and counted in newsCount. Example: in a
							// page of three numbers, the server matches two and one of them is a
							// friend. That gives newsCount 1, and the unmatched third number is
							// stored below as type 2 with an empty account.
							int type = 3;
							if ("1".equals(temp.getString("isFriend"))) {
								type = 1;
							} else {
								newsCount++;
							}
							userDao.updateFriendPhone(temp.getString("friendAccount"), userId, friendPhone, type, lastOpeTime);
							matched.add(friendPhone);
						}
						// 没有匹配到的号码也记下同步时间，下一页不再取到它们
						for (Map<String, String> book : addressBooksList) {
							if (!matched.contains(book.get("friendPhone"))) {
								userDao.updateFriendPhone("", userId, book.get("friendPhone"), 2, lastOpeTime);
							}
						}
						reply(retCode, retMsg, "1", newsCount);
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Reached for a code other than "200" or for a malformed reply. retCode and retMsg
				// stay null if they could not be read.
				reply(retCode, retMsg, "0", 0);
			}
		});
		// Returned before the server answers, since requestPomelo only queues the request. The
		// value 1 tells onPostExecute that the callback will do the broadcast.
		return 1;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Only the empty-page case broadcasts here; this runs on the main thread after
		// doInBackground.
		if (result == 0) {
			reply("", "", "0", 0);
		}
	}

	private void reply(String retCode, String retMsg, String result, int newsCount) {
		Intent replyIntent = new Intent();
		replyIntent.setAction("com.brirato.action.ASYNC_ADDRESS_BOOK_REPLY");
		replyIntent.putExtra("retCode", retCode);
		replyIntent.putExtra("retMsg", retMsg);
		replyIntent.putExtra("result", result);
		replyIntent.putExtra("newsCount", newsCount + "");
		context.sendBroadcast(replyIntent);
		// Closing here ends this task's use of the DAO, so reply must be the last thing the task
		// does with it.
		userDao.close();
	}
}
