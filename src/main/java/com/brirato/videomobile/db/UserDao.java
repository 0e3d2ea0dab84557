/*
 * Stores and reads a user's friend list and phone address book in SQLite, with every query scoped
 * by jlwId. addFriends asks getUidByNumber whether the (jlwId, uid) row exists and then updates or
 * inserts it. deleteUserByUidLists parses a list string through splitUidList and removes every
 * friend of jlwId that is not in it. Each method fetches the database from the helper on each
 * call. SQL errors are logged and returned as false, null or an empty list, so callers never see
 * the exception.
 */
package com.brirato.videomobile.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.brirato.videomobile.common.PinyingUtil;
import com.brirato.videomobile.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserDao {

	private String TAG = "UserDao";
	private SMKSQLiteOpenHelper smkSQLiteOpenHelper;

	public UserDao(Context context) {
		smkSQLiteOpenHelper = new SMKSQLiteOpenHelper(context);
	}

	/**
	 * Closes the database handle obtained from the shared helper, which every other method also
	 * uses.
	 */
	public void close() {
		SQLiteDatabase db = smkSQLiteOpenHelper.getWritableDatabase();
		db.close();
	}

	/**
	 * 将好友信息添加到数据库
	 * @param uid
	 * @param jlwId
	 * @param birthday
	 * @param mailAccount
	 * @param remark
	 * @param nickName
	 * @param personSign
	 * @param gender
	 * @param portrait
	 * @param mobile
	 * @return
	 */
	public boolean addFriends(String uid, String jlwId, String birthday,
			String mailAccount, String remark, String nickName,
			String personSign, String gender, String portrait, String mobile) {
		birthday = Util.takeOutNull(birthday);
		mailAccount = Util.takeOutNull(mailAccount);
		remark = Util.takeOutNull(remark);
		nickName = Util.takeOutNull(nickName);
		personSign = Util.takeOutNull(personSign);
		gender = Util.takeOutNull(gender);
		portrait = Util.takeOutNull(portrait);
		mobile = Util.takeOutNull(mobile);
		
		// The existence check's result here only decides whether a log entry is written.
		String photopath = Environment.getExternalStorageDirectory().getPath()+"/ij100/touxiang/"+uid+".png";
		boolean photoExisted = Util.fileIsExists(photopath, true);
		if(photoExisted){
			Util.iofLog(TAG,"存在删除头像=="+photopath, "e");
		}
		// The query matches uid itself, so a non-null result means the row exists and takes the
		// update branch.
		String storedUid = getUidByNumber(jlwId, uid);
		// Computed from the normalized remark, nickName and uid and stored so getFriendsList can
		// sort by it.
		String pinyin = PinyingUtil.getHead(remark, nickName, uid);
		if(storedUid != null){
			String sql = "update t_friends set birthday=?, mailAccount=?, remark=?, nickName=?" +
					", personSign=?, gender=?, portrait=?, mobile=? ,pinyin=? where jlwId=? and uid=?";
			// Order must follow the placeholders: the eight fields, pinyin, then jlwId and uid for
			// the where clause.
			Object[] obj = { birthday, mailAccount, remark, nickName, personSign, gender, portrait, mobile,pinyin, jlwId,uid };
			try {
				smkSQLiteOpenHelper.getWritableDatabase().execSQL(sql, obj);
				return true;
			} catch (SQLException e) {
				Util.iofLog(TAG,"updateUserByAccount err:" + e.toString(), "e");
				return false;
			}
		}
		
		String sql = "insert into t_friends(uid,jlwid,birthday,mailAccount,remark,nickName,personSign,gender,portrait,mobile,pinyin) values(?,?,?,?,?,?,?,?,?,?,?)";
		Object[] obj = { uid, jlwId, birthday, mailAccount, remark, nickName,
				personSign, gender, portrait, mobile,pinyin };
		try {
			smkSQLiteOpenHelper.getWritableDatabase().execSQL(sql, obj);
			return true;
		} catch (SQLException e) {
			Util.iofLog(TAG,"addUser err:" + e.toString(), "e");
			return false;
		}
	}
	/**
	 * Returns the uid of the first row matching both jlwId and uid, which can only equal number.
	 * It returns null when no row matches or the query throws.
	 */
	public String getUidByNumber(String jlwId, String number) {
		String sql = "select uid from t_friends where jlwid=? and uid=?";
		String result = null;
		Cursor cursor = null;
		try {
			cursor = smkSQLiteOpenHelper.getWritableDatabase().rawQuery(sql,
					new String[] { jlwId, number });
			// moveToFirst is false on an empty cursor, leaving result null.
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(0);
			} 
			
		} catch (SQLException e) {
			Util.iofLog(TAG,"getUidByNumber err:" + e.toString(), "e");
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
	/**
	 * 获取所有好友信息
	 * @param jlwId
	 * @return
	 */
	public ArrayList<Map<String, String>> getFriendsList(String jlwId) {
		String sql = "select uid, remark, nickName, personSign, portrait ,pinyin from t_friends where jlwId=? order by pinyin";
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Cursor cursor = null;
		try {
			cursor = smkSQLiteOpenHelper
					.getWritableDatabase().rawQuery(sql,new String[] { jlwId });
			if (cursor != null) {
				Map<String, String> map;
				while (cursor.moveToNext()) {
					map = new HashMap<String, String>();
					map.put("uid", cursor.getString(0));
					map.put("remark", cursor.getString(1));
					map.put("nickName", cursor.getString(2));
					map.put("personSign", cursor.getString(3));
					map.put("portrait", cursor.getString(4));
					map.put("pinyin", cursor.getString(5));
					list.add(map);
				}
			}
		} catch (SQLException e) {
			Util.iofLog(TAG,"getFriendsList SQLException:" + e.toString(), "e");
			// Rows read before the failure are discarded, so the caller gets an empty list, never
			// null.
			list = new ArrayList<Map<String, String>>();
		} catch (IllegalStateException e) {
			Util.iofLog(TAG,"getFriendsList IllegalStateException:" + e.toString(), "e");
			list = new ArrayList<Map<String, String>>();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	/**
	 * 删除好友
	 * @param uid
	 * @param jlwId
	 * @return
	 */
	public boolean deleteUserByUid(String uid, String jlwId) {
		// Matching no rows is not an error, so this still returns true.
		String sql = "delete from t_friends where jlwId=? and uid=?";
		Object[] obj = { jlwId, uid };
		try {
			smkSQLiteOpenHelper.getWritableDatabase().execSQL(sql, obj);
			return true;
		} catch (SQLException e) {
			Util.iofLog(TAG,"deleteUserByUid err:" + e.toString(), "e");
			return false;
		}
	}
	/**
	 * 删除不在 uidList 中的好友
	 * @param uidList
	 * @param jlwId
	 * @return
	 */
	public boolean deleteUserByUidLists(String uidList, String jlwId) {
		// Example: "('a','b')" gives uids [a, b], placeholders "(?,?)" and arguments [jlwId, a,
		// b]. A null or empty list gives "()", which SQLite accepts, so every friend row of jlwId
		// is deleted.
		String[] uids = splitUidList(uidList);
		StringBuilder placeholders = new StringBuilder("(");
		for (int i = 0; i < uids.length; i++) {
			if (i > 0) {
				placeholders.append(",");
			}
			placeholders.append("?");
		}
		placeholders.append(")");
		String sql = "delete from t_friends where jlwId=? and uid not in "+placeholders;
		
		Util.iofLog(TAG,"deleteUserByUidLists:===uidList===="+uidList, "e");
		// jlwId fills the first placeholder, and the uids follow in the order they were parsed.
		Object[] obj = new Object[uids.length + 1];
		obj[0] = jlwId;
		System.arraycopy(uids, 0, obj, 1, uids.length);
		try {
			smkSQLiteOpenHelper.getWritableDatabase().execSQL(sql, obj);
			return true;
		} catch (SQLException e) {
			Util.iofLog(TAG,"deleteUserByUid err:" + e.toString(), "e");
			return false;
		}
	}
	/**
	 * Trims the input, strips one outer pair of parentheses, splits on commas, removes one pair of
	 * matching single or double quotes from each item and drops empty items. Example: " ('12',
	 * \"34\", ,56) " becomes [12, 34, 56]. An unmatched quote such as 'ab is kept as it is.
	 */
	private static String[] splitUidList(String uidList) {
		String s = uidList == null ? "" : uidList.trim();
		if (s.startsWith("(") && s.endsWith(")")) {
			s = s.substring(1, s.length() - 1);
		}
		ArrayList<String> ids = new ArrayList<String>();
		for (String part : s.split(",")) {
			String id = part.trim();
			if (id.length() >= 2 && ((id.startsWith("'") && id.endsWith("'"))
					|| (id.startsWith("\"") && id.endsWith("\"")))) {
				id = id.substring(1, id.length() - 1);
			}
			if (id.length() > 0) {
				ids.add(id);
			}
		}
		return ids.toArray(new String[ids.size()]);
	}
	/**
	 * 添加手机通讯录
	 * @param jlwId
	 * @param friendPhone
	 * @param friendName
	 * @return
	 */
	public boolean addFriendPhone(String jlwId, String friendPhone,String friendName, int type) {
		String sql = "insert into t_address_book(jlwid,friendPhone,friendName,type,lastOpeTime) values(?,?,?,?,?)";
		// lastOpeTime starts at "0", which is the value the paged query in getAddressBooksList
		// selects on. type is bound as an Integer.
		Object[] obj = { jlwId, friendPhone,friendName,type, "0" };
		try {
			smkSQLiteOpenHelper.getWritableDatabase().execSQL(sql, obj);
			return true;
		} catch (SQLException e) {
			Util.iofLog(TAG,"addFriendPhone err:" + e.toString(), "e");
			return false;
		}
	}
	/**
	 * 更新手机通讯录
	 * @param uid
	 * @param jlwId
	 * @param friendPhone
	 * @param type
	 * @param lastOpeTime
	 * @return
	 */
	public boolean updateFriendPhone(String uid,String jlwId, String friendPhone,int type, String lastOpeTime) {
		// Updates every row with this jlwid and friendPhone. Setting lastOpeTime to something
		// other than 0 drops the row from the paged query.
		String sql = "update t_address_book set uid=?, type = ?, lastOpeTime= ? where jlwid=? and friendPhone=?";
		Object[] obj = { uid, type,lastOpeTime,jlwId, friendPhone };
		try {
			smkSQLiteOpenHelper.getWritableDatabase().execSQL(sql, obj);
			return true;
		} catch (SQLException e) {
			Util.iofLog(TAG,"updateFriendPhone err:" + e.toString(), "e");
			return false;
		}
	}
	/**
	 * 获取所有手机通讯录
	 * @param jlwId
	 * @param fromPos // limit 的偏移量（与 lastPos 同为 0 时查询全部）
	 * @param lastPos // limit 的条数
	 * @return
	 */
	public ArrayList<Map<String, String>> getAddressBooksList(String jlwId, int fromPos,int lastPos) {
		String sql = "";
		// When both arguments are 0, every row is returned with type descending. Otherwise only
		// rows with lastOpeTime = 0 are returned, with type ascending, and fromPos 20 with lastPos
		// 10 gives "limit 20, 10": skip 20 rows, return up to 10. The ints are concatenated into
		// the SQL rather than bound.
		if(fromPos == 0 && lastPos == 0){
			sql = "select uid, friendPhone, friendName, type from t_address_book where jlwid=? order by type DESC";
		}else{
			sql = "select uid, friendPhone, friendName, type from t_address_book where jlwid=?  and lastOpeTime = 0 order by type ASC limit "+fromPos+", "+lastPos;
		}
		
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Cursor cursor = null;
		try {
			cursor = smkSQLiteOpenHelper
					.getWritableDatabase().rawQuery(sql,new String[] { jlwId });
			if (cursor != null) {
				Map<String, String> map;
				while (cursor.moveToNext()) {
					map = new HashMap<String, String>();
					map.put("uid", cursor.getString(0));
					// Appending "" turns a NULL phone into the string "null" instead of a null
					// value.
					map.put("friendPhone", cursor.getString(1)+"");
					map.put("friendName", cursor.getString(2));
					map.put("type", cursor.getString(3));
					list.add(map);
				}
			}
		} catch (SQLException e) {
			Util.iofLog(TAG,"getAddressBooksList SQLException:" + e.toString(), "e");
			list = new ArrayList<Map<String, String>>();
		} catch (IllegalStateException e) {
			Util.iofLog(TAG,"getAddressBooksList IllegalStateException:" + e.toString(), "e");
			list = new ArrayList<Map<String, String>>();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
}
