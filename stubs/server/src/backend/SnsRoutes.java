/*
 * Stands in for the backend's social routes: the caller's own profile (snsApi.profiles.*),
 * friends, their remarks, stars, black list and friend applications (snsApi.friends.*), with the
 * pushes onFriendAddApply and onFriendAddApplyReply.
 */
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.ok;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import backend.Store.Apply;
import backend.Store.Relation;
import backend.Store.User;

class SnsRoutes {

	static void register(final BackendServer b) {
		final Store store = b.store;
		final String http = b.httpBase();

		b.routes.put("snsApi.profiles.get", (s, body) -> ok("", store.profile(store.users.get(s.uid), http)));
		b.routes.put("snsApi.profiles.setNickName", (s, body) -> {
			String nickName = body.getString("nickName").trim();
			if (nickName.isEmpty() || nickName.length() > 20) {
				return fail("400", "昵称不能为空，最多20个字");
			}
			changed(store.users.get(s.uid)).nickName = nickName;
			return ok("昵称修改成功");
		});
		b.routes.put("snsApi.profiles.setPersonSign", (s, body) -> {
			changed(store.users.get(s.uid)).personSign = body.getString("personSign");
			return ok("签名修改成功");
		});
		b.routes.put("snsApi.profiles.setGender", (s, body) -> {
			int gender = body.getInt("gender");
			if (gender != 1 && gender != 2) {
				return fail("400", "性别不正确");
			}
			changed(store.users.get(s.uid)).gender = String.valueOf(gender);
			return ok("性别修改成功");
		});
		b.routes.put("snsApi.profiles.setCity", (s, body) -> {
			String city = body.getString("citySerial");
			String[] area = store.areas.get(city);
			if (area == null || area[1].isEmpty()) {
				return fail("400", "城市不存在");
			}
			changed(store.users.get(s.uid)).citySerial = city;
			return ok("地区修改成功");
		});
		b.routes.put("snsApi.profiles.setBirthday", (s, body) -> {
			LocalDate day;
			try {
				day = LocalDate.parse(body.getString("birthday"), DateTimeFormatter.BASIC_ISO_DATE);
			} catch (DateTimeParseException e) {
				return fail("400", "生日格式不正确");
			}
			if (day.isAfter(LocalDate.now())) {
				return fail("400", "生日不能晚于今天");
			}
			changed(store.users.get(s.uid)).birthday = day.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
			return ok("生日修改成功");
		});

		// friends changed since lastOpeTime (friendship, remark, star or their profile)
		b.routes.put("snsApi.friends.list", (s, body) -> {
			User me = store.users.get(s.uid);
			long since = Store.syncSeconds(body.optString("lastOpeTime"));
			List<User> changed = new ArrayList<User>();
			for (String uid : me.friends.keySet()) {
				User f = store.users.get(uid);
				if (Math.max(me.friends.get(uid).changed, f.changed) / 1000 >= since) {
					changed.add(f);
				}
			}
			return ok("", page(body, "pageNo", changed, f -> store.card(me, f, http)).put("time", Store.now(Store.SYNC_TIME)));
		});
		b.routes.put("snsApi.friends.accountList", (s, body) -> {
			List<User> friends = friendsOf(store, store.users.get(s.uid));
			return ok("", page(body, "pageNo", friends, f -> new JSONObject().put("uid", f.uid)));
		});
		b.routes.put("snsApi.friends.batchGet", (s, body) -> {
			User me = store.users.get(s.uid);
			JSONArray profiles = new JSONArray();
			for (String uid : body.getString("friendUids").split(",")) {
				User u = store.users.get(uid.trim());
				if (u != null) {
					profiles.put(store.card(me, u, http));
				}
			}
			return ok("", new JSONObject().put("profiles", profiles));
		});
		b.routes.put("snsApi.friends.get", (s, body) -> {
			User u = store.users.get(body.getString("friendUid"));
			return u == null ? fail("404", "用户不存在") : ok("", store.card(store.users.get(s.uid), u, http));
		});
		// the friend's friends whom the caller may add
		b.routes.put("snsApi.friends.addList", (s, body) -> {
			User me = store.users.get(s.uid);
			User friend = store.users.get(body.getString("uid"));
			if (friend == null) {
				return fail("404", "用户不存在");
			}
			List<User> others = new ArrayList<User>();
			for (User u : friendsOf(store, friend)) {
				if (u != me && !me.friends.containsKey(u.uid) && !me.black.contains(u.uid)) {
					others.add(u);
				}
			}
			return ok("", page(body, "pageNo", others, u -> store.card(me, u, http)));
		});
		b.routes.put("snsApi.friends.collect", (s, body) -> {
			Relation r = relation(store, s, body);
			if (r == null) {
				return fail("404", "对方不是您的好友");
			}
			r.collect = body.getInt("type") == 1 ? "1" : "0";
			r.changed = System.currentTimeMillis();
			return ok("1".equals(r.collect) ? "已收藏" : "已取消收藏");
		});
		b.routes.put("snsApi.friends.setRemark", (s, body) -> label(store, s, body, "remark", "备注", (r, v) -> r.remark = v));
		b.routes.put("snsApi.friends.setRelationship", (s, body) -> label(store, s, body, "relationship", "关系",
				(r, v) -> r.relationship = v));
		// type 1: onto the black list (the friendship ends); type 2: off it
		b.routes.put("snsApi.friends.blocked", (s, body) -> {
			User me = store.users.get(s.uid);
			User u = store.users.get(body.getString("friendUid"));
			if (u == null || u == me) {
				return fail("404", "用户不存在");
			}
			if (body.getInt("type") == 1) {
				store.unfriend(me, u);
				me.black.add(u.uid);
				return ok("已加入黑名单");
			}
			me.black.remove(u.uid);
			return ok("已移出黑名单");
		});
		b.routes.put("snsApi.friends.delete", (s, body) -> {
			User me = store.users.get(s.uid);
			User u = store.users.get(body.getString("friendUid"));
			if (u == null || !me.friends.containsKey(u.uid)) {
				return fail("404", "对方不是您的好友");
			}
			store.unfriend(me, u);
			return ok("好友已删除");
		});
		b.routes.put("snsApi.friends.blackList", (s, body) -> {
			User me = store.users.get(s.uid);
			List<User> black = new ArrayList<User>();
			for (String uid : me.black) {
				black.add(store.users.get(uid));
			}
			return ok("", page(body, "pageNo", black, u -> store.card(me, u, http)));
		});

		b.routes.put("snsApi.friends.apply", (s, body) -> {
			User me = store.users.get(s.uid);
			User to = store.users.get(body.getString("friendUid"));
			if (to == null || to == me) {
				return fail("404", "用户不存在");
			}
			if (me.friends.containsKey(to.uid)) {
				return fail("409", "对方已经是您的好友");
			}
			if (to.black.contains(me.uid) || "1".equals(to.friendApplySet)) {
				return fail("403", "对方不接受好友申请");
			}
			Apply a = store.apply(me.uid, to.uid);
			if (a == null || a.state != 0) {
				a = new Apply(me.uid, to.uid);
				store.applies.add(a);
			}
			a.desc = body.optString("desc");
			a.source = body.optInt("source");
			a.time = System.currentTimeMillis();
			b.push(to.uid, "onFriendAddApply", new JSONObject().put("applyAccount", me.uid).put("name", me.nickName)
					.put("applyDesc", a.desc));
			return ok("好友申请已发送");
		});
		// applications waiting for the caller's answer, newest first
		b.routes.put("snsApi.friends.applyList", (s, body) -> {
			List<Apply> waiting = new ArrayList<Apply>();
			for (Apply a : store.applies) {
				if (a.to.equals(s.uid) && a.state == 0) {
					waiting.add(0, a);
				}
			}
			return ok("", page(body, "pageNo", waiting, a -> new JSONObject().put("applyAccount", a.from)
					.put("applyTime", Store.shown(a.time)).put("applyDesc", a.desc)));
		});
		b.routes.put("snsApi.friends.applyGet", (s, body) -> {
			Apply a = store.apply(body.getString("friendUid"), s.uid);
			if (a == null) {
				return fail("404", "申请不存在");
			}
			return ok("", store.card(store.users.get(s.uid), store.users.get(a.from), http)
					.put("applySource", String.valueOf(a.source)));
		});
		// type 1 accept, 2 refuse, 3 refuse and put the applicant on the black list
		b.routes.put("snsApi.friends.detailApply", (s, body) -> {
			User me = store.users.get(s.uid);
			Apply a = store.apply(body.getString("friendUid"), s.uid);
			int type = body.getInt("type");
			if (a == null || a.state != 0) {
				return fail("404", "申请不存在或已处理");
			}
			User applicant = store.users.get(a.from);
			a.state = type == 1 ? 1 : 2;
			JSONObject reply = new JSONObject().put("state", String.valueOf(a.state)).put("addAccount", me.uid)
					.put("applyAccount", applicant.uid).put("addName", me.nickName);
			b.push(applicant.uid, "onFriendAddApplyReply", reply);
			if (type != 1) {
				if (type == 3) {
					me.black.add(applicant.uid);
				}
				return ok("已拒绝对方的好友申请");
			}
			store.befriend(me, applicant);
			Apply back = store.apply(me.uid, applicant.uid);
			if (back != null && back.state == 0) {
				back.state = 1;
			}
			b.push(me.uid, "onFriendAddApplyReply", reply);
			return ok("已添加为好友");
		});
		// type 1: nobody may apply; 0: anyone may
		b.routes.put("snsApi.friends.applySet", (s, body) -> {
			changed(store.users.get(s.uid)).friendApplySet = body.getInt("type") == 1 ? "1" : "0";
			return ok("设置成功");
		});
	}

	private static User changed(User u) {
		u.changed = System.currentTimeMillis();
		return u;
	}

	private static List<User> friendsOf(Store store, User u) {
		List<User> friends = new ArrayList<User>();
		for (String uid : u.friends.keySet()) {
			friends.add(store.users.get(uid));
		}
		return friends;
	}

	/** The caller's relation to body.friendUid, or null when not friends. */
	private static Relation relation(Store store, BackendServer.Session s, JSONObject body) throws JSONException {
		return store.users.get(s.uid).friends.get(body.getString("friendUid"));
	}

	/** Sets the caller's remark or relationship label for a friend. */
	private static JSONObject label(Store store, BackendServer.Session s, JSONObject body, String key, String name,
			BiConsumer<Relation, String> set) throws JSONException {
		Relation r = relation(store, s, body);
		String value = body.getString(key).trim();
		if (r == null) {
			return fail("404", "对方不是您的好友");
		}
		if (value.isEmpty()) {
			return fail("400", name + "不能为空");
		}
		set.accept(r, value);
		r.changed = System.currentTimeMillis();
		return ok(name + "修改成功");
	}

	/** {"page": {"content": [...]}} of one page (pageKey names the page number, from 1). */
	static <T> JSONObject page(JSONObject body, String pageKey, List<T> items, PageRow<T> row) throws JSONException {
		int size = Math.max(1, body.optInt("pageEntries", 20));
		int from = Math.max(0, body.optInt(pageKey, 1) - 1) * size;
		JSONArray content = new JSONArray();
		for (int i = from; i < Math.min(items.size(), from + size); i++) {
			content.put(row.of(items.get(i)));
		}
		return new JSONObject().put("page", new JSONObject().put("content", content).put("totalElements", items.size()));
	}

	interface PageRow<T> {
		JSONObject of(T item) throws JSONException;
	}
}
