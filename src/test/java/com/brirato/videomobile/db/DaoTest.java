/*
 * Runs the SQLite-backed DAOs against Robolectric's application context: UserDao friend listing
 * and deletion, RecordDao call history grouped by day, and AreaDao province and city lookups. Each
 * test makes its own DAO objects and checks the rows they return.
 */
package com.brirato.videomobile.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DaoTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void friendsAreSortedByPinyinAndPrunedByUidList() {
		UserDao dao = new UserDao(context);
		// Expected pinyin is the initials "ZS" for the Chinese name and "AMY" for "Amy"; the
		// friend with an empty name sorts first.
		dao.addFriends("20002", "10001", null, null, "", "张三", null, null, null, null);
		dao.addFriends("20003", "10001", null, null, "", "Amy", null, null, null, null);
		// The string "null" given as remark is listed as an empty remark, as checked below.
		dao.addFriends("20004", "10001", null, null, "null", "", null, null, null, null);

		ArrayList<Map<String, String>> list = dao.getFriendsList("10001");
		assertEquals(3, list.size());
		assertEquals("20004", list.get(0).get("uid"));
		assertEquals("AMY", list.get(1).get("pinyin"));
		assertEquals("ZS", list.get(2).get("pinyin"));
		assertEquals("", list.get(0).get("remark"));

		// The uid list names the friends to keep: afterwards only 20002 remains and the other two
		// are gone.
		assertTrue(dao.deleteUserByUidLists("20002", "10001"));
		list = dao.getFriendsList("10001");
		assertEquals(1, list.size());
		assertEquals("20002", list.get(0).get("uid"));
	}

	@Test
	public void friendUidIsListedAsStored() {
		UserDao dao = new UserDao(context);
		// Leading zeros and a 12-digit uid must come back unchanged; the assertion fails if the
		// uid is stored or read as a number.
		dao.addFriends("00012345", "10001", null, null, "", "Amy", null, null, null, null);
		dao.addFriends("123456789012", "10001", null, null, "", "Bob", null, null, null, null);
		ArrayList<Map<String, String>> list = dao.getFriendsList("10001");
		assertEquals("00012345 123456789012", list.get(0).get("uid") + " " + list.get(1).get("uid"));
	}

	@Test
	public void callRecordsAreGroupedByDayAndDeleted() {
		RecordDao dao = new RecordDao(context);
		long now = System.currentTimeMillis();
		// Two records within the last minute and one two days back, so grouping yields two day
		// groups with today first.
		dao.addRecord("10001", "20002", 0, now - 60000, now, 0);
		dao.addRecord("10001", "20002", 1, now - 30000, now - 30000, 1);
		dao.addRecord("10001", "20002", 1, now - 2 * 86400000L, now - 2 * 86400000L + 5000, 0);

		ArrayList<Record> days = dao.getRecordByNum("10001", "20002");
		assertEquals(2, days.size());
		assertEquals("今天", days.get(0).getGroupName());
		assertEquals(2, days.get(0).getList().size());
		assertEquals("2", days.get(0).getFirstProperty().getType());

		// Deleting by the two numbers removes all their records, leaving no day groups.
		assertTrue(dao.deleteRecord("10001", "20002"));
		assertEquals(0, dao.getRecordByNum("10001", "20002").size());
	}

	@Test
	public void provincesAndTheirCities() {
		AreaDao dao = new AreaDao(context);
		ArrayList<HashMap<String, String>> provinces = dao.getAllProvince();
		// Provinces come back in a fixed order; a province's ID is the key getCity takes, and city
		// rows carry a SERIAL code.
		assertEquals("北京市", provinces.get(0).get("NAME"));
		HashMap<String, String> hebei = provinces.get(2);
		assertEquals("河北省", hebei.get("NAME"));
		ArrayList<HashMap<String, String>> cities = dao.getCity(hebei.get("ID"));
		assertEquals("130100", cities.get(0).get("SERIAL"));
		assertEquals("石家庄市", cities.get(0).get("NAME"));
	}
}
