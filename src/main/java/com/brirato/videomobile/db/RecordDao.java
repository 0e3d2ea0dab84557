/*
 * Writes rows of t_record, each linking a number and a caller to a call type, begin and end times
 * and a type flag, and reads them back in three shapes: one summary row per caller, the raw rows
 * for one number and caller pair, or those rows grouped into one Record per day. The summary query
 * and the name lookup join t_friends, matching its jlwid to the record number and its uid to the
 * caller. Each method closes the database in its finally block. On a read error the list-returning
 * methods give back an empty list.
 */
package com.brirato.videomobile.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import com.brirato.videomobile.common.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecordDao {

	private SMKSQLiteOpenHelper smkSQLiteOpenHelper = null;
	private String TAG = "VIDEOMOBILE";

	public RecordDao(Context context) {
		smkSQLiteOpenHelper = new SMKSQLiteOpenHelper(context);
	}

	/**
	 * Closing after each operation means the next call reopens the database through the helper.
	 */
	private void close() {
		smkSQLiteOpenHelper.getWritableDatabase().close();
	}

	public boolean addRecord(String number, String caller, Integer callType,
			long beginTime, long endTime, Integer type) {

		// Becomes false only if execSQL throws; the exception is logged, not passed on.
		boolean flag = true;

		String sql = "insert into t_record(number,caller,calltype,begintime,endtime,type) values(?,?,?,?,?,?)";
		Object[] obj = new Object[] { number, caller, callType, beginTime,
				endTime, type };

		try {
			smkSQLiteOpenHelper.getWritableDatabase().execSQL(sql, obj);

		} catch (SQLException e) {
			flag = false;
			Log.e(TAG, "addUser err:" + e.toString());
		} finally {
			close();
		}

		return flag;
	}

	public ArrayList<Map<String, String>> getTotalRecord(String number) {

		ArrayList<Map<String, String>> listMap = new ArrayList<Map<String, String>>();

		// The inner query takes this number's records sorted by begintime; the outer query groups
		// them by number and caller, so each caller yields one row, with count(*) as its record
		// total. The three subqueries take remark, nickName and portrait from the first matching
		// t_friends row, which are null when no friend row exists. Groups come back newest
		// begintime first.
		String sql = "select t.number,t.caller,t.begintime,t.endtime,t.calltype,t.type,count(*),(select remark from t_friends t2 where t2.jlwid=t.number and t2.uid=t.caller limit 1),(select nickName from t_friends t2 where t2.jlwid=t.number and t2.uid=t.caller limit 1), (select portrait from t_friends t2 where t2.jlwid=t.number and t2.uid=t.caller limit 1) from (select * from t_record where number=? order by begintime) t group by t.number,t.caller order by t.begintime desc";

		String[] params = { number };
		Cursor cursor = null;

		try {
			cursor = smkSQLiteOpenHelper.getWritableDatabase().rawQuery(sql,
					params);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// 封装数据
					Map<String, String> map = new HashMap<>();
					// Every column is read as a string, so the times and flags appear as text
					// forms of their numbers.
					map.put("NUMBER", cursor.getString(0));
					map.put("CALLER", cursor.getString(1));
					map.put("BEGINTIME", cursor.getString(2));
					map.put("ENDTIME", cursor.getString(3));
					map.put("CALLTYPE", cursor.getString(4));
					map.put("TYPE", cursor.getString(5));
					map.put("COUNT", cursor.getString(6));
					map.put("REMARK", cursor.getString(7));
					map.put("NICKNAME", cursor.getString(8));
					map.put("PORTRAIT", cursor.getString(9));

					listMap.add(map);
				}
				return listMap;
			}
		} catch (Exception e) {
			Log.e(TAG, "getTotalRecord err:" + e.toString());
			// Any exception, not only SQLException, yields an empty list instead of null.
			return new ArrayList<Map<String, String>>();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
		return listMap;
	}
	
	public ArrayList<Map<String, String>> getRecord(String number,String caller) {

		ArrayList<Map<String, String>> listMap = new ArrayList<Map<String, String>>();

		String sql = "select * from t_record where number=? and caller=? order by begintime desc";

		String[] params = { number,caller };
		Cursor cursor = null;

		try {
			cursor = smkSQLiteOpenHelper.getWritableDatabase().rawQuery(sql,
					params);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// 封装数据
					Map<String, String> map = new HashMap<>();
					// Reads select * by position, relying on the column order id, number, caller,
					// calltype, begintime, endtime, type; getRecordByNum reads the same indexes.
					map.put("ID", cursor.getString(0));
					map.put("NUMBER", cursor.getString(1));
					map.put("CALLER", cursor.getString(2));
					map.put("CALLTYPE", cursor.getString(3));
					map.put("BEGINTIME", cursor.getString(4));
					map.put("ENDTIME", cursor.getString(5));
					map.put("TYPE", cursor.getString(6));

					listMap.add(map);
				}
				return listMap;
			}
		} catch (Exception e) {
			Log.e(TAG, "getRecord err:" + e.toString());
			return new ArrayList<Map<String, String>>();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
		return listMap;
	}
	
	
	/**
	 * Groups the pair's records by the day string that DateUtils.getSimpleDay gives for begintime.
	 * Because rows arrive newest first, consecutive rows with the same day belong to one group,
	 * and a new day closes the open group and starts another. For example, rows dated A, A, B
	 * yield two Records: A with a two-entry list and B with one.
	 */
	public ArrayList<Record> getRecordByNum(String number,String caller){
		ArrayList<Record> alterRecord = new ArrayList<>();
		ArrayList<Record.Property> listProperty = null;
		
		String sql = "select * from t_record where number=? and caller=? order by begintime desc";

		String[] params = { number,caller };
		Cursor cursor = null;
		// Holds the day of the open group; it starts empty, so the first row opens a group.
		String dateTime = "";
		Record alRecord = null;
		try {
			cursor= smkSQLiteOpenHelper.getWritableDatabase().rawQuery(sql, params);
			if(cursor == null){
				return alterRecord;
			}
			while(cursor.moveToNext()){
				/**
	             * 具体的设置属性
	             */
	            if(dateTime.equals(DateUtils.getSimpleDay(cursor.getLong(4)))){
	                Record.Property alProperty = null;
	                if(alRecord != null){
	                    alProperty = alRecord.new Property();
	                }else{
	                    continue;
	                }
	                alProperty.setId(cursor.getString(0));
	                alProperty.setBeginTime(cursor.getLong(4));
	                alProperty.setEndTime(cursor.getLong(5));
	                // The type becomes "2" when the type column is "1"; otherwise it is "0" when
	                // calltype is "0" and "1" for any other calltype. Type 0 with calltype 0 gives
	                // "0", and type 1 gives "2" whatever the calltype.
	                if("1".equals(cursor.getString(6))){
	                    alProperty.setType("2");
	                }else{
	                    if("0".equals(cursor.getString(3))){
	                        alProperty.setType("0");
	                    }else{
	                        alProperty.setType("1");
	                    }
	                }
	                listProperty.add(alProperty);
	                continue;
	            }
	            /**
	             * 将记录满的封装集合转为Entiy并添加进集合
	             */
	            if(alRecord != null && listProperty != null){
	                alRecord.setList(listProperty);
	                alterRecord.add(alRecord);
	            }
	            /**
	             * 创建新的需要封装数据的实体类
	             */
	            dateTime = DateUtils.getSimpleDay(cursor.getLong(4));
	            alRecord = new Record();
	            alRecord.setGroupName(dateTime);
	            Record.Property alProperty = alRecord.new Property();
	            alProperty.setId(cursor.getString(0));
	            alProperty.setBeginTime(cursor.getLong(4));
	            alProperty.setEndTime(cursor.getLong(5));
	            if("1".equals(cursor.getString(6))){
	                alProperty.setType("2");
	            }else{
	                if("0".equals(cursor.getString(3))){
	                    alProperty.setType("0");
	                }else{
	                    alProperty.setType("1");
	                }
	            }
	            // A group's first row is kept both as firstProperty and, through a separate
	            // Property object, as the first entry of its list.
	            alRecord.setFirstProperty(alProperty);
	            /**
	             * 添加下次循环的属性集合
	             */
	            listProperty = new ArrayList<Record.Property>();
	            Record.Property alProperty1 = alRecord.new Property();
	            alProperty1.setId(cursor.getString(0));
	            alProperty1.setBeginTime(cursor.getLong(4));
	            alProperty1.setEndTime(cursor.getLong(5));
	            if("1".equals(cursor.getString(6))){
	                alProperty1.setType("2");
	            }else{
	                if("0".equals(cursor.getString(3))){
	                    alProperty1.setType("0");
	                }else{
	                    alProperty1.setType("1");
	                }
	            }
	            listProperty.add(alProperty1);
			}
			/**
             * 将最后一组记录封装并返回
             */
            if(listProperty != null){
                alRecord.setList(listProperty);
                alterRecord.add(alRecord);
            }
            return alterRecord;
		} catch (Exception e) {
			Log.e(TAG, "getRecordByNum err:" + e.toString());
			return new ArrayList<Record>();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
	}
	
	/**
	 * 删除该亲情号码下某人的操作
	 * @param number
	 * @param caller
	 * @return
	 */
	public boolean deleteRecord(String number,String caller) {
		boolean flag = true;

		// Removes every record of this number and caller pair, not just one.
		String sql = "delete from t_record where number=? and caller=?";
		Object[] obj = new Object[] { number, caller };

		try {
			smkSQLiteOpenHelper.getWritableDatabase().execSQL(sql, obj);

		} catch (SQLException e) {
			flag = false;
			Log.e(TAG, "deleteRecord err:" + e.toString());
		} finally {
			close();
		}

		return flag;

	}
	//根据uid获取remark和nickName
	public String getNameByNumber(String jlwId, String uid) {
		String sql = "select remark, nickName from t_friends where uid=? and jlwId=?";
		// The parameters go in the order uid, jlwId to match the placeholders.
		String[] params = { uid, jlwId };

		Cursor cursor = null;
		try {
			cursor = smkSQLiteOpenHelper.getWritableDatabase().rawQuery(sql,
					params);
			if (cursor != null && cursor.moveToFirst()) {
				// 封装数据
				String remark = cursor.getString(0);
				String nickName = cursor.getString(1);
				// Remark wins over nickName, and an empty string or the text "null" counts as
				// absent. When both are absent or no friend row exists, uid is returned. The
				// method returns null only after an SQLException.
				if (!remark.equals("") && !remark.equals("null")) {
					return remark;
				}
				if (!nickName.equals("") && !nickName.equals("null")) {
					return nickName;
				}
				return uid;
			}
			return uid;
		} catch (SQLException e) {
			Log.e(TAG, "getUser err:" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			close();
		}
		return null;
	}
	
}
