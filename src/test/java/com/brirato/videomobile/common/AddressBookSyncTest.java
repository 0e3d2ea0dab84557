/*
 * Binds a phone number to one new user with the SMS code the backend recorded, then, as a second
 * user, stores that number and one unknown number in the local phone book and runs
 * SyncAddressBookToServer. Each run's outcome is caught from its ASYNC_ADDRESS_BOOK_REPLY
 * broadcast. The first run reports one match, marks the matched row with the friend's uid and type
 * 3, and leaves the other row at type 2. A second run has nothing left to send and reports result
 * "0".
 */
package com.brirato.videomobile.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.brirato.videomobile.asynctask.SyncAddressBookToServer;
import com.brirato.videomobile.db.UserDao;

import backend.BackendServer;

/** SyncAddressBookToServer sends the phone book page by page and stores who matched. */
public class AddressBookSyncTest extends BackendTestBase {

	@Test
	public void pageIsMatchedThenNothingIsLeft() throws Exception {
		String friend = newUser();
		String phone = "138" + friend;
		assertEquals("200", call("userApi.auth.bindMobilePhone", "mobilePhoneNo", phone).getString("code"));
		assertEquals("200", call("userApi.auth.SMSVerify", "mobilePhoneNo", phone, "smsCode", BackendServer.sentTo(phone)).getString("code"));
		String me = newUser();
		SharedPreferences prefs = Util.appContext.getSharedPreferences("VIDEOMOBILELOGIN", Context.MODE_PRIVATE);
		// The sync task reads the current user from USERID in these preferences, so it must point
		// at the second user before the task runs.
		prefs.edit().putString("USERID", me).commit();
		UserDao dao = new UserDao(Util.appContext);
		dao.addFriendPhone(me, phone, "小明", 2);
		// The 130-prefixed number is bound to no account, so it stays unmatched.
		dao.addFriendPhone(me, "130" + me, "无人", 2);
		List<Intent> replies = new ArrayList<Intent>();
		Util.appContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent);
			}
		}, new IntentFilter("com.brirato.action.ASYNC_ADDRESS_BOOK_REPLY"));

		new SyncAddressBookToServer(Util.appContext, prefs, "test-device").execute();
		// await keeps polling until the lambda returns a non-null value, here the first broadcast
		// received.
		Intent page = await(() -> replies.isEmpty() ? null : replies.remove(0));
		assertEquals("1/1", page.getStringExtra("result") + "/" + page.getStringExtra("newsCount"));
		for (Map<String, String> row : dao.getAddressBooksList(me, 0, 0)) {
			// A matched row gets the friend's uid and type 3; an unmatched row has an empty uid
			// and keeps type 2.
			assertEquals(row.get("friendPhone").equals(phone) ? friend + "/3" : "/2", row.get("uid") + "/" + row.get("type"));
		}
		// Both rows were synced by the first run, so this run finds none pending.
		new SyncAddressBookToServer(Util.appContext, prefs, "test-device").execute();
		assertEquals("0", await(() -> replies.isEmpty() ? null : replies.remove(0)).getStringExtra("result"));
	}
}
