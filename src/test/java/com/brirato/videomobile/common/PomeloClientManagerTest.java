/*
 * Runs the account flows end to end against the backend through BackendTestBase helpers:
 * registration and login rules, a login without a comm key, password change, mail recovery,
 * automatic re-login from stored preferences and push delivery. Each test starts with newUser, so
 * accounts never collide between tests. HeldReplies.hold returns a latch that counts down when a
 * request on the route arrives and holds its reply until the given latch reaches zero, letting a
 * test act while a request is outstanding.
 */
package com.brirato.videomobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brirato.videomobile.asynctask.LoginAsyncTask;

import backend.BackendServer;
import backend.HeldReplies;

public class PomeloClientManagerTest extends BackendTestBase {

	@Test
	public void registeredNumberLogsInAndTheRulesHold() throws Exception {
		String uid = newUser();
		// A wrong password gets retCode 403 and a fixed message, and the account stays usable, as
		// the later login shows.
		Bundle wrong = login(uid, "wrongpass1");
		assertEquals("403", wrong.getString("retCode"));
		assertEquals("密码错误", wrong.getString("retMsg"));
		// Registering the same number again is refused with code 409.
		JSONObject taken = register(uid, PWD);
		assertEquals("409", taken.getString("code"));
		assertEquals("该家号已被注册，请另选一个", taken.getString("msg"));
		Bundle ok = login(uid, PWD);
		assertEquals("200", ok.getString("retCode"));
		assertEquals(uid, ok.getString("account"));
	}

	@Test
	public void loginWithoutACommKeySendsNothingAndFails() throws Exception {
		String uid = newUser();
		// The given latch is already at zero, so nothing is held; the returned latch stays at 1 as
		// long as no login request reaches the backend, which the last assertion checks.
		CountDownLatch sent = HeldReplies.hold("userApi.auth.login", new CountDownLatch(0));
		Inbox inbox = new Inbox();
		// With a null comm key the handler is still told of the failure instead of waiting
		// forever.
		new LoginAsyncTask(uid, PWD, null, manager(null).getPomeloClient(), Util.appContext, inbox).appLogin();
		assertEquals("登录失败", await(inbox.got::get).getString("retMsg"));
		assertEquals(1, sent.getCount());
	}

	@Test
	public void modifiedPasswordReplacesTheOldOne() throws Exception {
		String uid = newUser();
		String key = manager(null).getIofCommkey();
		// The old password goes as its MD5Pwd hash and the new one as plain text, both inside an
		// encryptObj encrypted with the session's iofCommkey.
		String wrongOld = json("oldPassword", new MD5Pwd().MD5Encode("notmine11"), "newPassword", "newpassword").toString();
		assertEquals("403", call("userApi.auth.modifyPassword", "encryptObj", AESForNodejs.encrypt(wrongOld, key)).getString("code"));
		String change = json("oldPassword", new MD5Pwd().MD5Encode(PWD), "newPassword", "newpassword").toString();
		assertEquals("200", call("userApi.auth.modifyPassword", "encryptObj", AESForNodejs.encrypt(change, key)).getString("code"));
		// After the change the old password gives 403 and only the new one logs in.
		assertEquals("403", login(uid, PWD).getString("retCode"));
		assertEquals("200", login(uid, "newpassword").getString("retCode"));
	}

	@Test
	public void passwordRecoveryKnowsBoundMailsOnly() throws Exception {
		String uid = newUser();
		String mail = uid + "@mail.example";
		// Recovery succeeds only for a bound mail, and the mail the server sent there must contain
		// the uid.
		assertEquals("200", call("userApi.auth.bindEmail", "mailAccount", mail).getString("code"));
		assertEquals("200", call("userApi.auth.passwordRecovered", "mailAccount", mail).getString("code"));
		assertTrue(BackendServer.sentTo(mail).contains(uid));
		// A mail never bound to an account is answered with a not-found message.
		JSONObject unknown = call("userApi.auth.passwordRecovered", "mailAccount", "nobody" + uid + "@mail.example");
		assertEquals("邮箱地址不存在", unknown.getString("msg"));
	}

	@Test
	public void afterARestartTheStoredAccountLogsInAgainAndEveryHandlerOfTheSetUpHearsItOnce() throws Exception {
		String uid = newUser();
		// Logging out first means the next getInstance must log in again from the stored account.
		manager(null).pomeloLogout();
		SharedPreferences prefs = Util.appContext.getSharedPreferences("VIDEOMOBILELOGIN", Context.MODE_PRIVATE);
		// With ISLOGIN true, getInstance given these preferences logs in with USERID and PASSWORD.
		prefs.edit().putBoolean("ISLOGIN", true).putString("USERID", uid).putString("PASSWORD", PWD).commit();
		CountDownLatch release = new CountDownLatch(1);
		// The entry reply is held until release counts down, leaving a window in which a second
		// handler joins during the handshake.
		CountDownLatch handshake = HeldReplies.hold("connector.entryHandler.entry", release);
		Inbox ready = new Inbox(), joined = new Inbox();
		PomeloClientManager.getInstance("test-device", prefs, ready, "RelationsFragment");
		assertTrue(handshake.await(5, TimeUnit.SECONDS));
		// a handler that joins while the handshake is being answered hears the login too
		PomeloClientManager.getInstance("test-device", prefs, joined, "XMPPService");
		release.countDown();
		// The profile uid proves the session is logged in as the stored account before the
		// handlers are checked.
		assertEquals(uid, call("snsApi.profiles.get").getJSONObject("data").getString("uid"));
		assertEquals(uid, await(ready.got::get).getString("account"));
		assertEquals(uid, await(joined.got::get).getString("account"));
		// each is told once: the next set-up reaches only its own handler
		ready.got.set(null);
		joined.got.set(null);
		manager(null).pomeloLogout();
		Inbox later = new Inbox();
		PomeloClientManager.getInstance("test-device", prefs, later, "test");
		assertEquals(uid, await(later.got::get).getString("account"));
		assertNull(ready.got.get());
		assertNull(joined.got.get());
		prefs.edit().clear().commit();
	}

	@Test
	public void pushesReachTheHandlerSetWithOnUntilLogout() throws Exception {
		String uid = newUser();
		List<JSONObject> pushes = new CopyOnWriteArrayList<JSONObject>();
		// The listener sits on the manager's own client, so it sees only pushes to the first
		// session.
		manager(null).getPomeloClient().on(m -> pushes.add(m.getBodyJson()));
		// A second device logging in as the same uid makes the backend push onRemoteLogin to the
		// first session; that device is closed at once.
		device(uid, new CopyOnWriteArrayList<JSONObject>()).close();
		assertEquals("onRemoteLogin", await(() -> pushes.isEmpty() ? null : pushes.get(0)).getString("pushName"));
		// After logout, routes that need a session are refused with a please-log-in message.
		assertEquals("200", call("userApi.auth.logout").getString("code"));
		assertEquals("请先登录", call("userApi.auth.bindEmail", "mailAccount", "a@mail.example").getString("msg"));
		// A second remote login after logout must not push again; the numericalSelection round
		// trip gives any stray push time to arrive before the size check.
		device(uid, new CopyOnWriteArrayList<JSONObject>()).close();
		call("userApi.auth.numericalSelection");
		assertEquals(1, pushes.size());
	}
}
