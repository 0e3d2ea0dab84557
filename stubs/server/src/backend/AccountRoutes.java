/*
 * Stands in for the backend's account routes (connector entry, userApi.auth.*), and for its
 * provisioning of XMPP accounts on the XMPP server (Smack's in-band registration).
 */
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.log;
import static backend.BackendServer.md5;
import static backend.BackendServer.ok;

import java.security.SecureRandom;
import java.util.Properties;
import java.util.UUID;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONArray;
import org.json.JSONObject;

import backend.Store.User;

class AccountRoutes {

	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(final BackendServer b) {
		final Store store = b.store;

		// handshake: the connection's comm key, which encrypts encryptObj
		b.routes.put("connector.entryHandler.entry", (s, body) -> {
			s.mobiIMEI = body.optString("mobiIMEI");
			return ok("", new JSONObject().put("iofCommkey", s.commkey));
		});

		b.routes.put("userApi.auth.numericalSelection", (s, body) -> {
			JSONArray accounts = new JSONArray();
			while (accounts.length() < 6) {
				String number = String.valueOf(10000000 + RANDOM.nextInt(90000000));
				if (!store.users.containsKey(number)) {
					accounts.put(new JSONObject().put("account", number));
				}
			}
			return ok("", new JSONObject().put("userAccounts", accounts));
		});

		b.routes.put("userApi.auth.registerAccount", (s, body) -> {
			JSONObject in = BackendServer.decrypt(s, body);
			String account = in.getString("account");
			String password = in.getString("password");
			if (!account.matches("\\d{5,12}")) {
				return fail("400", "家号格式不正确");
			}
			if (password.length() < 8) {
				return fail("400", "密码长度至少8位！");
			}
			if (store.users.containsKey(account)) {
				return fail("409", "该家号已被注册，请另选一个");
			}
			store.users.put(account, new User(account, md5(password)));
			createXmppAccount(b.settings, account, md5(account).toUpperCase());
			log("registered " + account);
			return ok("注册成功");
		});

		b.routes.put("userApi.auth.login", (s, body) -> {
			JSONObject in = BackendServer.decrypt(s, body);
			User u = store.users.get(in.getString("uid"));
			if (u == null) {
				return fail("404", "帐号不存在");
			}
			if (!u.pwdDigest.equalsIgnoreCase(in.getString("password"))) {
				return fail("403", "密码错误");
			}
			s.uid = null;
			b.push(u.uid, "onRemoteLogin", new JSONObject().put("mobiIMEI", s.mobiIMEI));
			s.uid = u.uid;
			return ok("登录成功", new JSONObject().put("uid", u.uid));
		});

		b.routes.put("userApi.auth.logout", (s, body) -> {
			s.uid = null;
			return ok("已退出登录");
		});

		b.routes.put("userApi.auth.passwordRecovered", (s, body) -> {
			String mail = body.getString("mailAccount");
			for (User u : store.users.values()) {
				if (!mail.isEmpty() && mail.equalsIgnoreCase(u.mailAccount)) {
					store.outbox.put(mail, "家号" + u.uid + "申请找回密码");
					return ok("重置密码的邮件已发送到" + mail);
				}
			}
			return fail("404", "邮箱地址不存在");
		});

		b.routes.put("userApi.auth.modifyPassword", (s, body) -> {
			JSONObject in = BackendServer.decrypt(s, body);
			User u = store.users.get(s.uid);
			if (!u.pwdDigest.equalsIgnoreCase(in.getString("oldPassword"))) {
				return fail("403", "原密码错误");
			}
			if (in.getString("newPassword").length() < 8) {
				return fail("400", "密码长度至少8位！");
			}
			u.pwdDigest = md5(in.getString("newPassword"));
			return ok("密码修改成功");
		});

		b.routes.put("userApi.auth.bindEmail", (s, body) -> {
			String mail = body.getString("mailAccount");
			User u = store.users.get(s.uid);
			if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
				return fail("400", "邮箱格式不正确");
			}
			if (mail.equalsIgnoreCase(u.mailAccount) && "2".equals(u.mailState)) {
				return fail("1304", "该邮箱已验证");
			}
			for (User other : store.users.values()) {
				if (other != u && mail.equalsIgnoreCase(other.mailAccount) && "2".equals(other.mailState)) {
					return fail("409", "该邮箱已被其他帐号绑定");
				}
			}
			String token = UUID.randomUUID().toString();
			store.mailTokens.put(token, u.uid);
			store.outbox.put(mail, b.httpBase() + "/mail/verify?token=" + token);
			u.mailAccount = mail;
			u.mailState = "1";
			u.changed = System.currentTimeMillis();
			return ok("验证邮件已发送");
		});

		// step 1 of binding a phone: a code is issued (kept in the outbox, no SMS leaves)
		b.routes.put("userApi.auth.bindMobilePhone", (s, body) -> {
			String phone = body.getString("mobilePhoneNo");
			if (!phone.matches("1\\d{10}")) {
				return fail("400", "手机号码格式不正确");
			}
			String code = String.valueOf(100000 + RANDOM.nextInt(900000));
			store.smsCodes.put(s.uid + ":" + phone, code);
			store.outbox.put(phone, code);
			log("SMS code for " + phone + ": " + code);
			return ok("验证码已发送");
		});

		// step 2: the code is checked and the phone bound to the caller (and to nobody else)
		b.routes.put("userApi.auth.SMSVerify", (s, body) -> {
			String phone = body.getString("mobilePhoneNo");
			String code = store.smsCodes.get(s.uid + ":" + phone);
			if (code == null || !code.equals(body.getString("smsCode"))) {
				return fail("403", "验证码错误");
			}
			store.smsCodes.remove(s.uid + ":" + phone);
			for (User u : store.users.values()) {
				if (phone.equals(u.mobile)) {
					u.mobile = "";
				}
			}
			User u = store.users.get(s.uid);
			u.mobile = phone;
			u.changed = System.currentTimeMillis();
			return ok("手机绑定成功");
		});
	}

	/** Creates the user's XMPP account; registration of the app account goes on if this fails. */
	private static void createXmppAccount(Properties settings, String user, String password) {
		XMPPConnection conn = null;
		try {
			ConnectionConfiguration config = new ConnectionConfiguration(settings.getProperty("server.host"),
					BackendServer.port(settings, "xmpp.port"), settings.getProperty("xmpp.domain"));
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setReconnectionAllowed(false);
			conn = new XMPPConnection(config);
			conn.connect();
			new AccountManager(conn).createAccount(user, password);
			log("XMPP account " + user + " created");
		} catch (Exception e) {
			log("XMPP account " + user + " not created: " + e);
		} finally {
			if (conn != null && conn.isConnected()) {
				conn.disconnect();
			}
		}
	}
}
