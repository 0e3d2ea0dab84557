/*
 * Stands in for the backend's phone-book matching (cuzyApi.mobiPhoneContacts), TV terminal QR
 * login (cuzyApi.termInteract), feedback (cuzyApi.feedback), partner app list
 * (appMarketApi.applications, from stubs/server/data/apps.json) and app action log (termApi).
 */
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Store.User;

class OtherRoutes {

	static void register(final BackendServer b) throws Exception {
		final Store store = b.store;
		final List<JSONObject> apps = new ArrayList<JSONObject>();
		JSONArray list = new JSONArray(new String(Files.readAllBytes(new File(b.base, "stubs/server/data/apps.json").toPath()),
				StandardCharsets.UTF_8));
		for (int i = 0; i < list.length(); i++) {
			JSONObject app = list.getJSONObject(i);
			app.put("icon", b.httpBase() + "/icon/" + app.getString("packageName") + ".png");
			apps.add(app);
		}
		apps.sort((x, y) -> Long.compare(y.optLong("download"), x.optLong("download")));

		// stores the uploaded contacts and says which of their numbers are bound to accounts
		b.routes.put("cuzyApi.mobiPhoneContacts.batchSync", (s, body) -> {
			User me = store.users.get(s.uid);
			JSONArray data = body.getJSONArray("data");
			JSONArray match = new JSONArray();
			for (int i = 0; i < data.length(); i++) {
				JSONObject contact = data.getJSONObject(i);
				String phone = contact.getString("friendPhone");
				if (contact.optInt("opeType", 1) != 1) {
					me.contacts.remove(phone);
					continue;
				}
				me.contacts.put(phone, contact.optString("friendName"));
				for (User u : store.users.values()) {
					if (u != me && phone.equals(u.mobile)) {
						match.put(new JSONObject().put("friendAccount", u.uid).put("friendPhone", phone)
								.put("isFriend", me.friends.containsKey(u.uid) ? "1" : "0"));
					}
				}
			}
			return ok("", new JSONObject().put("opeTime", Store.now(Store.SHOWN_TIME)).put("match", match));
		});

		b.routes.put("cuzyApi.termInteract.qrcodeLogin", (s, body) -> {
			User u = store.users.get(body.getString("uid"));
			String term = body.getString("termSerial");
			if (u == null || !u.pwdDigest.equalsIgnoreCase(body.getString("password"))) {
				return fail("403", "帐号或密码错误");
			}
			if (term.isEmpty()) {
				return fail("400", "无法识别的机顶盒");
			}
			store.tvLogins.put(term, u.uid);
			BackendServer.log("TV terminal " + term + " logged in as " + u.uid);
			return ok("登录成功");
		});

		b.routes.put("cuzyApi.feedback.submit", (s, body) -> {
			String content = body.getString("content").trim();
			if (content.isEmpty()) {
				return fail("400", "反馈内容不能为空");
			}
			store.feedback.add(new JSONObject().put("uid", s.uid).put("content", content).put("time", Store.now(Store.SHOWN_TIME)));
			return ok("提交成功");
		});

		// partner apps, most downloaded first (this route pages with "page")
		b.routes.put("appMarketApi.applications.cooperateList", (s, body) -> ok("", SnsRoutes.page(body, "page", apps, a -> a)));

		b.routes.put("termApi.appAction.upload", (s, body) -> {
			store.appActions.add(new JSONObject().put("uid", s.uid).put("appPackage", body.getString("appPackage"))
					.put("appName", body.optString("appName")).put("actionId", body.getInt("actionId"))
					.put("time", Store.now(Store.SHOWN_TIME)));
			return ok("");
		});
	}
}
