/*
 * Stands in for the backend's database: the data the backend stand-in keeps in memory while it
 * runs (accounts and profiles, friendships, applications, black lists, phone books, codes and
 * texts sent, TV logins, feedback, app actions).
 */
package backend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class Store {

	static final DateTimeFormatter SYNC_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	static final DateTimeFormatter SHOWN_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

	static class User {
		final String uid;
		String pwdDigest;
		String nickName = "", personSign = "", gender = "", birthday = "", citySerial = "";
		String mailAccount = "", mailState = "", mobile = "", friendApplySet = "0";
		/** When the profile last changed (ms). */
		long changed = System.currentTimeMillis();
		final Map<String, Relation> friends = new LinkedHashMap<String, Relation>();
		final Set<String> black = new LinkedHashSet<String>();
		/** Uploaded phone book: phone -> name. */
		final Map<String, String> contacts = new LinkedHashMap<String, String>();

		User(String uid, String pwdDigest) {
			this.uid = uid;
			this.pwdDigest = pwdDigest;
		}
	}

	/** One side of a friendship, as the owner sees the friend. */
	static class Relation {
		String remark = "", relationship = "", collect = "0";
		long changed = System.currentTimeMillis();
	}

	static class Apply {
		final String from, to;
		String desc;
		int source;
		long time = System.currentTimeMillis();
		/** 0 waiting, 1 accepted, 2 refused */
		int state;

		Apply(String from, String to) {
			this.from = from;
			this.to = to;
		}
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final List<Apply> applies = new ArrayList<Apply>();
	/** Last text "sent" to a phone number or mail address. */
	final Map<String, String> outbox = new HashMap<String, String>();
	/** uid + ":" + phone -> SMS code waiting to be checked */
	final Map<String, String> smsCodes = new HashMap<String, String>();
	/** mail verification token -> uid */
	final Map<String, String> mailTokens = new HashMap<String, String>();
	/** TV terminal serial -> uid logged in there */
	final Map<String, String> tvLogins = new HashMap<String, String>();
	final List<JSONObject> feedback = new ArrayList<JSONObject>();
	final List<JSONObject> appActions = new ArrayList<JSONObject>();
	/** Areas: serial -> {name, province serial ("" for a province)} */
	final Map<String, String[]> areas = new HashMap<String, String[]>();

	/** The area table is the one the app seeds into t_area (rows id, serial, name, parent id). */
	Store(File areaSeed) throws Exception {
		Matcher m = Pattern.compile("values\\('(\\d*)','(\\d*)','([^']*)','(\\d*)'\\)")
				.matcher(new String(Files.readAllBytes(areaSeed.toPath()), StandardCharsets.UTF_8));
		Map<String, String> serialOfId = new HashMap<String, String>();
		Map<String, String> parentOfSerial = new HashMap<String, String>();
		while (m.find()) {
			serialOfId.put(m.group(1), m.group(2));
			parentOfSerial.put(m.group(2), m.group(4));
			areas.put(m.group(2), new String[] { m.group(3), "" });
		}
		for (Map.Entry<String, String> e : parentOfSerial.entrySet()) {
			String province = serialOfId.get(e.getValue());
			if (province != null) {
				areas.get(e.getKey())[1] = province;
			}
		}
	}

	static String now(DateTimeFormatter format) {
		return LocalDateTime.now().format(format);
	}

	static String shown(long millis) {
		return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(SHOWN_TIME);
	}

	/** Seconds since the epoch of a "yyyyMMddHHmmss" time; 0 for "". */
	static long syncSeconds(String time) {
		if (time == null || time.isEmpty()) {
			return 0;
		}
		return LocalDateTime.parse(time, SYNC_TIME).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	String areaName(String serial) {
		String[] area = areas.get(serial);
		return area == null ? "" : area[0];
	}

	/** The profile as the owner sees it (snsApi.profiles.get). */
	JSONObject profile(User u, String httpBase) throws JSONException {
		String province = areas.containsKey(u.citySerial) ? areas.get(u.citySerial)[1] : "";
		return new JSONObject().put("uid", u.uid).put("portrait", httpBase + "/portrait/" + u.uid + ".png")
				.put("nickName", u.nickName).put("personSign", u.personSign).put("gender", u.gender)
				.put("birthday", u.birthday).put("provinceSerial", province).put("provinceName", areaName(province))
				.put("citySerial", u.citySerial).put("cityName", areaName(u.citySerial)).put("mailAccount", u.mailAccount)
				.put("mailState", u.mailState).put("mobile", u.mobile).put("friendApplySet", u.friendApplySet);
	}

	/** Another user's profile as the viewer sees it, with the viewer's remark, relationship and star. */
	JSONObject card(User viewer, User u, String httpBase) throws JSONException {
		Relation r = viewer.friends.get(u.uid);
		if (r == null) {
			r = new Relation();
		}
		return profile(u, httpBase).put("remark", r.remark).put("relationship", r.relationship).put("collect", r.collect);
	}

	void befriend(User a, User b) {
		a.friends.put(b.uid, new Relation());
		b.friends.put(a.uid, new Relation());
		a.black.remove(b.uid);
		b.black.remove(a.uid);
	}

	void unfriend(User a, User b) {
		a.friends.remove(b.uid);
		b.friends.remove(a.uid);
	}

	/** The newest application from one user to another, or null. */
	Apply apply(String from, String to) {
		for (int i = applies.size() - 1; i >= 0; i--) {
			Apply a = applies.get(i);
			if (a.from.equals(from) && a.to.equals(to)) {
				return a;
			}
		}
		return null;
	}
}
