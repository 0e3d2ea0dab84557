/*
 * Stores and reads rows of the t_area table, where a row with an empty parent is a top-level area
 * (a province) and other rows name their parent in the parent column. Every method gets the
 * database from the helper, runs one statement with bound parameters, and closes the database in
 * its finally block, so no handle stays open between calls. Query results come back as lists or
 * maps keyed by upper-case column names.
 */
package com.brirato.videomobile.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class AreaDao {

	private SMKSQLiteOpenHelper smkSQLiteOpenHelper = null;
	private String TAG = "VIDEOMOBILE";

	public AreaDao(Context context) {
		smkSQLiteOpenHelper = new SMKSQLiteOpenHelper(context);
	}

	/**
	 * Runs after every operation; the next call reopens the database through the helper, so
	 * callers never close anything themselves.
	 */
	private void close() {
		smkSQLiteOpenHelper.getWritableDatabase().close();
	}

	/**
	 * 添加省
	 * 
	 * @param id
	 * @param serial
	 * @param name
	 * @param parent
	 * @return
	 */
	public boolean addArea(String id, String serial, String name, String parent) {

		// Stays true unless execSQL throws; the exception is only logged, so the caller sees just
		// success or failure.
		boolean flag = true;

		String sql = "insert into t_area(id,serial,name,parent) values(?,?,?,?)";
		Object[] obj = new Object[] { id, serial, name, parent };

		try {
			smkSQLiteOpenHelper.getWritableDatabase().execSQL(sql, obj);

		} catch (SQLException e) {
			flag = false;
			Log.e(TAG, "addProvince err:" + e.toString());
		} finally {
			close();
		}

		return flag;
	}

	/**
	 * 获取全部的省以及编号
	 *
	 * @return
	 */
	public ArrayList<HashMap<String, String>> getAllProvince() {
		// Provinces are recognised by an empty parent string and returned in id order.
		String sql = "select id,serial,name from t_area where parent='' order by id asc";
		String[] params = {};

		Cursor cursor = null;

		ArrayList<HashMap<String, String>> mapList = new ArrayList<>();

		try {
			cursor = smkSQLiteOpenHelper.getWritableDatabase().rawQuery(sql,
					params);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					HashMap<String, String> map = new HashMap<>();
					map.put("ID", cursor.getString(0));
					map.put("SERIAL", cursor.getString(1));
					map.put("NAME", cursor.getString(2));
					mapList.add(map);
				}
				// A query with no rows still returns an empty list here, not null.
				return mapList;
			}
		} catch (SQLException e) {
			Log.e(TAG, "getAllProvince err:" + e.toString());
			// Null means a database error, so callers must tell it apart from the empty list that
			// means no rows.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
		return mapList;
	}

	/**
	 * 根据省编号获得全部城市
	 * 
	 * @param pId
	 * @return
	 */
	public ArrayList<HashMap<String, String>> getCity(String pId) {

		// Returns the rows whose parent equals pId; these maps carry only SERIAL and NAME, with no
		// ID key.
		String sql = "select serial,name from t_area where parent=? order by id asc";
		String[] params = { pId };

		Cursor cursor = null;
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			cursor = smkSQLiteOpenHelper.getWritableDatabase().rawQuery(sql,
					params);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					HashMap<String, String> map = new HashMap<>();
					map.put("SERIAL", cursor.getString(0));
					map.put("NAME", cursor.getString(1));
					list.add(map);
				}
				return list;
			}
		} catch (SQLException e) {
			Log.e(TAG, "getCity err:" + e.toString());
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
		return list;
	}

	/**
	 * 根据编号获取省或城市
	 * 
	 * @param cId
	 * @return
	 */
	public HashMap<String, String> getProOrCityBySerial(String cId) {
		// If no row matches, the empty map is returned; if several rows share the serial, only the
		// first is used.
		String sql = "select id,serial,name from t_area where serial=?";
		String[] params = { cId };

		Cursor cursor = null;

		HashMap<String, String> map = new HashMap<>();

		try {
			cursor = smkSQLiteOpenHelper.getWritableDatabase().rawQuery(sql,
					params);
			if (cursor != null && cursor.moveToFirst()) {
				map.put("ID", cursor.getString(0));
				map.put("SERIAL", cursor.getString(1));
				map.put("NAME", cursor.getString(2));
			}
		} catch (SQLException e) {
			Log.e(TAG, "getCityBySerial err:" + e.toString());
			// Null signals an error, while an empty map signals no match.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
		return map;
	}

}
