/*
 * Calls backend routes as the latest user made by newUser and, where another device is given, as
 * other users, then checks reply codes, listed values and push notifications. Pushes are collected
 * into thread-safe lists and read with await, because they arrive on the client's own thread.
 * Pages of results are flattened with column into comma-joined strings, so an empty page compares
 * equal to "". Helpers keep shared state in otherUid, which each otherUser overwrites.
 */
package com.brirato.videomobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.zvidia.pomelo.websocket.PomeloClient;

import backend.BackendServer;

public class BackendRoutesTest extends BackendTestBase {

	/**
	 * Pushes received by the user under test; a CopyOnWriteArrayList lets push iterate while
	 * another thread appends.
	 */
	private final List<JSONObject> myPushes = new CopyOnWriteArrayList<JSONObject>();

	/** A new user, logged in on a second device, whose pushes go to the list. */
	private String otherUid;

	/**
	 * Must run before the newUser call for "me", because a later newUser becomes the acting user
	 * for device-less calls.
	 */
	private PomeloClient otherUser(List<JSONObject> pushes) throws Exception {
		String uid = newUser();
		otherUid = uid;
		return device(uid, pushes);
	}

	/** The title of the first push of that name. */
	private static JSONObject push(List<JSONObject> pushes, String name) throws Exception {
		// The push's title is itself JSON text, so it is parsed again after await finds a matching
		// push.
		return new JSONObject(await(() -> {
			for (JSONObject p : pushes) {
				if (p.getString("pushName").equals(name)) {
					return p.getString("title");
				}
			}
			return null;
		}));
	}

	/** The values of key in data.page.content, comma-joined. */
	private static String column(JSONObject reply, String key) throws Exception {
		// For example, content [{uid:"a"},{uid:"b"}] with key uid gives "a,b"; an empty content
		// array gives "".
		JSONArray content = reply.getJSONObject("data").getJSONObject("page").getJSONArray("content");
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < content.length(); i++) {
			values.append(i == 0 ? "" : ",").append(content.getJSONObject(i).getString(key));
		}
		return values.toString();
	}

	/**
	 * Tests pass null for the device whenever they act as the user made by the last newUser.
	 */
	private static String code(PomeloClient device, String route, Object... body) throws Exception {
		return call(device, route, body).getString("code");
	}

	/** The device's user applies to me and I accept. */
	private static void befriend(PomeloClient device, String uid) throws Exception {
		// My uid is read from my own profile, since the caller knows only the other user's uid.
		String me = call("snsApi.profiles.get").getJSONObject("data").getString("uid");
		assertEquals("200", code(device, "snsApi.friends.apply", "friendUid", me, "source", 1, "desc", ""));
		// detailApply type 1 accepts; the refusal test shows type 2 refuses and type 3 blacklists.
		assertEquals("200", code(null, "snsApi.friends.detailApply", "friendUid", uid, "type", 1));
	}

	/** Two users, then me (logged in through the manager) with both as friends; their uids. */
	private String[] meWithTwoFriends() throws Exception {
		PomeloClient x = otherUser(myPushes);
		// Saved now, because the next otherUser call overwrites otherUid.
		String xUid = otherUid;
		PomeloClient y = otherUser(myPushes);
		// This newUser is me; it must come after both others so that device-less calls act as me.
		newUser();
		befriend(x, xUid);
		befriend(y, otherUid);
		return new String[] { xUid, otherUid };
	}

	@Test
	public void anAcceptedApplicationMakesFriendsOnBothSides() throws Exception {
		List<JSONObject> hisPushes = new CopyOnWriteArrayList<JSONObject>();
		PomeloClient him = otherUser(hisPushes);
		String me = newUser();
		// Subscribes my manager's client to pushes; this must follow newUser so the client belongs
		// to me.
		manager(null).getPomeloClient().on(m -> myPushes.add(m.getBodyJson()));
		assertEquals("200", code(him, "snsApi.friends.apply", "friendUid", me, "source", 3, "desc", "你好"));
		assertEquals(otherUid, push(myPushes, "onFriendAddApply").getString("applyAccount"));
		JSONObject list = call("snsApi.friends.applyList", "pageNo", 1, "pageEntries", 50);
		assertEquals(otherUid + "/你好", column(list, "applyAccount") + "/" + column(list, "applyDesc"));
		assertEquals("3", call("snsApi.friends.applyGet", "friendUid", otherUid).getJSONObject("data").getString("applySource"));
		assertEquals("200", code(null, "snsApi.friends.detailApply", "friendUid", otherUid, "type", 1));
		// Both sides get the same reply push, with state 1 for accepted.
		for (List<JSONObject> pushes : List.of(myPushes, hisPushes)) {
			JSONObject reply = push(pushes, "onFriendAddApplyReply");
			assertEquals("1/" + me + "/" + otherUid, reply.getString("state") + "/" + reply.getString("addAccount") + "/" + reply.getString("applyAccount"));
		}
		assertEquals(otherUid, column(call("snsApi.friends.accountList", "pageNo", 1, "pageEntries", 150), "uid"));
		assertEquals(me, column(call(him, "snsApi.friends.accountList", "pageNo", 1, "pageEntries", 150), "uid"));
		// An accepted application no longer shows in my apply list.
		assertEquals("", column(call("snsApi.friends.applyList", "pageNo", 1, "pageEntries", 50), "applyAccount"));
	}

	@Test
	public void refusalsAndTheApplySettingKeepApplicantsOut() throws Exception {
		List<JSONObject> hisPushes = new CopyOnWriteArrayList<JSONObject>();
		PomeloClient him = otherUser(hisPushes);
		String me = newUser();
		assertEquals("200", code(him, "snsApi.friends.apply", "friendUid", me, "source", 1, "desc", ""));
		assertEquals("200", code(null, "snsApi.friends.detailApply", "friendUid", otherUid, "type", 2));
		// State 2 in the reply push marks a refusal.
		assertEquals("2", push(hisPushes, "onFriendAddApplyReply").getString("state"));
		assertEquals("", column(call("snsApi.friends.accountList", "pageNo", 1, "pageEntries", 150), "uid"));
		assertEquals("200", code(him, "snsApi.friends.apply", "friendUid", me, "source", 1, "desc", ""));
		assertEquals("200", code(null, "snsApi.friends.detailApply", "friendUid", otherUid, "type", 3));
		assertEquals(otherUid, column(call("snsApi.friends.blackList", "pageNo", 1, "pageEntries", 50), "uid"));
		// Once blacklisted, the same applicant's new application is refused with 403.
		assertEquals("403", code(him, "snsApi.friends.apply", "friendUid", me, "source", 1, "desc", ""));

		// blocked type 2 takes him off the blacklist; applySet 1 then refuses all applications
		// until it is set back to 0.
		assertEquals("200", code(null, "snsApi.friends.blocked", "friendUid", otherUid, "type", 2));
		assertEquals("200", code(null, "snsApi.friends.applySet", "type", 1));
		assertEquals("1", call("snsApi.profiles.get").getJSONObject("data").getString("friendApplySet"));
		assertEquals("对方不接受好友申请", call(him, "snsApi.friends.apply", "friendUid", me, "source", 1, "desc", "").getString("msg"));
		assertEquals("200", code(null, "snsApi.friends.applySet", "type", 0));
		assertEquals("200", code(him, "snsApi.friends.apply", "friendUid", me, "source", 1, "desc", ""));
	}

	@Test
	public void remarkStarBlockAndDelete() throws Exception {
		String[] friends = meWithTwoFriends();
		String xUid = friends[0], yUid = friends[1];
		assertEquals("200", code(null, "snsApi.friends.setRemark", "friendUid", xUid, "remark", "老王"));
		assertEquals("200", code(null, "snsApi.friends.setRelationship", "friendUid", xUid, "relationship", "同事"));
		assertEquals("200", code(null, "snsApi.friends.collect", "friendUid", xUid, "type", 1));
		JSONObject got = call("snsApi.friends.get", "friendUid", xUid).getJSONObject("data");
		assertEquals("老王/同事/1", got.getString("remark") + "/" + got.getString("relationship") + "/" + got.getString("collect"));

		// blocked type 1 moves x from the friend list to the blacklist; the later type 2 removes
		// him again.
		assertEquals("200", code(null, "snsApi.friends.blocked", "friendUid", xUid, "type", 1));
		assertEquals(yUid, column(call("snsApi.friends.accountList", "pageNo", 1, "pageEntries", 150), "uid"));
		assertEquals(xUid, column(call("snsApi.friends.blackList", "pageNo", 1, "pageEntries", 50), "uid"));
		assertEquals("200", code(null, "snsApi.friends.blocked", "friendUid", xUid, "type", 2));
		assertEquals("", column(call("snsApi.friends.blackList", "pageNo", 1, "pageEntries", 50), "uid"));

		assertEquals("200", code(null, "snsApi.friends.delete", "friendUid", yUid));
		assertEquals("", column(call("snsApi.friends.accountList", "pageNo", 1, "pageEntries", 150), "uid"));
		// The second delete finds no such friend and returns 404.
		assertEquals("404", code(null, "snsApi.friends.delete", "friendUid", yUid));
	}

	@Test
	public void friendsListCarriesWhatChangedSinceTheLastSync() throws Exception {
		String[] friends = meWithTwoFriends();
		String xUid = friends[0], yUid = friends[1];
		// The stamp has one-second resolution, as its 14 digits show; waiting over a second puts
		// the later remark change after it.
		Thread.sleep(1100);
		JSONObject all = call("snsApi.friends.list", "pageNo", 1, "pageEntries", 100, "lastOpeTime", "");
		assertEquals(xUid + "," + yUid, column(all, "uid"));
		String time = all.getJSONObject("data").getString("time");
		assertTrue(time.matches("\\d{14}"));
		assertEquals("200", code(null, "snsApi.friends.setRemark", "friendUid", yUid, "remark", "小李"));
		// With the earlier time, only the friend changed since then is listed.
		JSONObject since = call("snsApi.friends.list", "pageNo", 1, "pageEntries", 100, "lastOpeTime", time);
		assertEquals(yUid + "/小李", column(since, "uid") + "/" + column(since, "remark"));
	}

	@Test
	public void profileAsSetAndTheSmsCodeThatBindsAPhone() throws Exception {
		String uid = newUser();
		assertEquals("200", code(null, "snsApi.profiles.setNickName", "nickName", "小明"));
		assertEquals("200", code(null, "snsApi.profiles.setPersonSign", "personSign", "天天开心"));
		assertEquals("200", code(null, "snsApi.profiles.setGender", "gender", 2));
		assertEquals("200", code(null, "snsApi.profiles.setCity", "citySerial", "130100"));
		// An unknown city serial or an impossible date such as month 13 gives 400.
		assertEquals("400", code(null, "snsApi.profiles.setCity", "citySerial", "999999"));
		assertEquals("200", code(null, "snsApi.profiles.setBirthday", "birthday", "19900102"));
		assertEquals("400", code(null, "snsApi.profiles.setBirthday", "birthday", "19901340"));
		String phone = "139" + uid;
		assertEquals("200", code(null, "userApi.auth.bindMobilePhone", "mobilePhoneNo", phone));
		assertEquals("验证码错误", call("userApi.auth.SMSVerify", "mobilePhoneNo", phone, "smsCode", "000000x").getString("msg"));
		assertEquals("200", code(null, "userApi.auth.SMSVerify", "mobilePhoneNo", phone, "smsCode", BackendServer.sentTo(phone)));
		JSONObject p = call("snsApi.profiles.get").getJSONObject("data");
		// Setting city 130100 also sets its province, 130000; the birthday comes back with slashes
		// between year, month and day.
		assertEquals("小明/天天开心/2/130000/河北省/130100/石家庄市/1990/01/02/" + phone,
				p.getString("nickName") + "/" + p.getString("personSign") + "/" + p.getString("gender") + "/"
						+ p.getString("provinceSerial") + "/" + p.getString("provinceName") + "/" + p.getString("citySerial")
						+ "/" + p.getString("cityName") + "/" + p.getString("birthday") + "/" + p.getString("mobile"));

		// Switches the acting user, so the sync below runs as someone who is not yet a friend of
		// uid.
		newUser();
		JSONObject sync = call("cuzyApi.mobiPhoneContacts.batchSync", "lastOpeTime", "", "data", new JSONArray()
				.put(json("friendPhone", phone, "friendName", "小明", "opeType", 1))
				.put(json("friendPhone", "130" + uid, "friendName", "无人", "opeType", 1))).getJSONObject("data");
		JSONObject match = sync.getJSONArray("match").getJSONObject(0);
		assertEquals(1, sync.getJSONArray("match").length());
		// Only the bound number matches, with isFriend 0 because the two are not friends.
		assertEquals(uid + "/" + phone + "/0", match.getString("friendAccount") + "/" + match.getString("friendPhone") + "/" + match.getString("isFriend"));
		assertTrue(sync.getString("opeTime").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void tvLoginChecksThePasswordAndUpdateCheckKnowsTheLatestVersion() throws Exception {
		String uid = newUser();
		// The TV login takes the MD5 of the account password; a wrong one gives 403.
		assertEquals("200", code(null, "cuzyApi.termInteract.qrcodeLogin", "termSerial", "TV01", "uid", uid, "password", new MD5Pwd().MD5Encode(PWD)));
		assertEquals("403", code(null, "cuzyApi.termInteract.qrcodeLogin", "termSerial", "TV01", "uid", uid, "password", new MD5Pwd().MD5Encode("nope")));

		String base = "http://" + Util.getRealm("server.host") + ":" + Util.getRealm("http.port");
		// An older version gets result 1 and a download URL; the file there starts with "PK", the
		// ZIP signature.
		JSONObject older = new JSONObject(read(base + "/update/check?version=2.0"));
		assertEquals("1", older.getString("result"));
		assertEquals("PK", read(older.getString("loadUrl")).substring(0, 2));
		JSONObject latest = new JSONObject(read(base + "/update/check?version=" + older.getString("version")));
		// Asking with the version the server named as latest gives result 0 and an empty URL.
		assertEquals("0/", latest.getString("result") + "/" + latest.getString("loadUrl"));
	}

	private static String read(String url) throws Exception {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
