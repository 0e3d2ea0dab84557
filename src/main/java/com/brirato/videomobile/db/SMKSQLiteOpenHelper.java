/*
 * Creates and seeds the app's local SQLite database through Android's SQLiteOpenHelper lifecycle.
 * On a fresh install the framework calls onCreate, which builds the user and call-record tables
 * and then hands off to app2SQL. On a version bump the framework calls onUpgrade, which runs only
 * app2SQL. app2SQL creates the friends, address-book and area tables if they are missing, empties
 * t_area and resets its key counter through clearFeedTable and revertSeq, then reinserts a fixed
 * two-level list of region rows. Every CREATE here uses IF NOT EXISTS, so rerunning any of these
 * steps never alters a table that already exists.
 */
package com.brirato.videomobile.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps no state of its own beyond what the base class holds; the file name and schema version are
 * constants, so every instance opens the same file and expects the same version. The framework,
 * not the caller, decides whether onCreate or onUpgrade runs, by comparing the version stored in
 * the file with the one passed to super. Both callbacks run inside one transaction, so an
 * exception from any execSQL rolls back every step of that call and leaves the stored version
 * unchanged.
 */
public class SMKSQLiteOpenHelper extends SQLiteOpenHelper{
	
	// 数据库名称
	private static final String dbName = "videomobile.db";
	// 版本
	private static final int version = 4;
	
	/**
	 * Only records the context, name and version; the file is not opened or created until
	 * getReadableDatabase or getWritableDatabase is first called, and that is when onCreate or
	 * onUpgrade runs.
	 */
	public SMKSQLiteOpenHelper(Context context) {
		
		// The null factory makes the framework use its default cursors. The constant version 4 is
		// what gets compared with the file's stored version: a new file leads to onCreate, a lower
		// stored number leads to onUpgrade, and raising this constant is the only way to make
		// existing installs rerun app2SQL. A higher stored number goes to onDowngrade, which is
		// not overridden here, so the base class behaviour applies and it refuses the downgrade.
		super(context, dbName, null, version);
		
	}

	/**
	 * t_user and t_record are created only here, never in onUpgrade. A change to their columns
	 * therefore reaches fresh installs only, and an existing file keeps the columns it was first
	 * created with.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		/***********************************
		 * t_user 用户表
		 ***********************************/
		String sql = "CREATE TABLE IF NOT EXISTS t_user " + 
				"(id integer primary key autoincrement," + 
				"number varchar(32)," + 
				"name varchar(32)," + 
				"phone varchar(32)," + 
				"jlwid varchar(32)," + 
				"image varchar(128)," + 
				"count integer," + 
				"ext1 varchar(32)," +
				"ext2 varchar(32))";

		// No column besides id carries a constraint, so inserting the same number twice stores two
		// rows. count has no default, so a row inserted without it holds NULL rather than 0.
		db.execSQL(sql);
		
		/***********************************
		 * t_record 通话记录表
		 ***********************************/
		sql = "CREATE TABLE IF NOT EXISTS t_record " + 
				"(id integer primary key autoincrement, " + 
				"number varchar(32)," + 
				"caller varchar(32)," + 
				"calltype integer," + 
				"begintime varchar(32)," + 
				"endtime varchar(32)," + 
				"type integer," + 
				"ext1 varchar(32)," + 
				"ext2 varchar(32))";
		// begintime and endtime are varchar, so any ORDER BY or comparison on them works on text.
		// That matches time order only if every value is written in the same fixed-width format.
		db.execSQL(sql);
		// Called after the two base tables so that a fresh file ends up with the same five tables
		// and the same t_area rows as an upgraded one, which gets its extra tables only from this
		// same method.
		app2SQL(db);
	}

	/**
	 * oldVersion and newVersion are ignored, so every upgrade from any older version does the same
	 * thing and there are no per-version migration steps. Because app2SQL only adds missing tables
	 * and reseeds t_area, rows already stored in the other four tables survive an upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Example: a file stored at version 3 and opened by this helper at version 4 comes here
		// once. t_area is wiped and refilled, the other tables keep their rows, and the file is
		// then marked version 4, so this does not run again on the next open.
		app2SQL(db);
	}

	/**
	 * Public, so it can also be called outside the open-helper callbacks with any writable
	 * database, and each call recreates missing tables and rewrites t_area from scratch. Called
	 * that way, there is no surrounding transaction: each statement commits on its own, and t_area
	 * stays empty between the DELETE and the inserts that follow.
	 */
	public void app2SQL(SQLiteDatabase db){
		/***********************************
		 * t_friends 好友表
		 ***********************************/
		String sql = "CREATE TABLE IF NOT EXISTS t_friends " + 
				"(id integer primary key autoincrement," + 
				"uid varchar(32)," + //用户id
				"jlwid varchar(32)," + 
				"birthday varchar(32)," + //生日
				"mailAccount varchar(64)," + //邮件账号
				"remark varchar(32)," + //备注
				"nickName varchar(64)," + //昵称
				"personSign varchar(128)," + //用户签名
				"gender varchar(2)," + //性别
				"portrait varchar(128)," + //头像
				"mobile varchar(32)," + //电话号码
				"count integer," + 
				"pinyin varchar(32))";//拼音
		// Neither uid nor jlwid is unique, so the same friend can be stored more than once. count
		// is integer and every other column is text. Since IF NOT EXISTS skips an existing table,
		// adding a column to this statement does not reach a database where t_friends already
		// exists.
		db.execSQL(sql);
		
		/***********************************
		 * t_address_book 通讯录手机表
		 ***********************************/
		sql = "CREATE TABLE IF NOT EXISTS t_address_book " + 
				"(id integer primary key autoincrement, " + 
				"uid varchar(32)," + //用户id
				"jlwid varchar(32)," + 
				"friendPhone varchar(32) UNIQUE," + //好友电话
				"friendName varchar(64)," + //好友名字
				"type integer," + 
				"lastOpeTime varchar(32))"; //最后一次操作时间
		// friendPhone is the only UNIQUE column in the whole schema. A plain insert with a phone
		// already present fails with a constraint error, which SQLiteDatabase.insert reports by
		// returning -1. An insert with the REPLACE conflict algorithm instead deletes the old row
		// and adds a new one with a new id. SQLite lets several rows hold NULL in a UNIQUE column,
		// so rows without a phone are not rejected.
		db.execSQL(sql);
		
		

		/***********************************
		 * t_area 区域表
		 ***********************************/
		sql = "CREATE TABLE IF NOT EXISTS t_area " +
				"(kid integer primary key autoincrement," +
				"id integer , " +
				"serial varchar(32)," +
				"name varchar(32)," +
				"parent varchar(32))";
		// kid is the autoincrement key, while id is an ordinary integer column with no uniqueness,
		// so duplicates are kept out only by the clearing done before seeding. Because id is
		// declared integer and serial and parent are varchar, SQLite's type affinity stores the
		// quoted id values below as integers and keeps serial and parent as text.
		db.execSQL(sql);

		// Must come before the inserts. Without the DELETE, each upgrade or direct call would
		// append another full copy; for example, a second call would leave two rows with id
		// 1110000. The sequence reset also needs sqlite_sequence to exist, and it does by this
		// point because the tables created above use AUTOINCREMENT.
		clearFeedTable(db, "t_area");
		// Top-level rows run from here through the row with id 1820000. Each has its parent left
		// blank, and its id is 1 followed by its six-digit serial, so serial 110000 gives id
		// 1110000. Children point at that id, not at the serial, so the children of serial 110000
		// are found with parent = '1110000'.
		db.execSQL("insert into t_area(id,serial,name,parent) values('1110000','110000','北京市','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1120000','120000','天津市','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1130000','130000','河北省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1140000','140000','山西省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1150000','150000','内蒙古自治区','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1210000','210000','辽宁省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1220000','220000','吉林省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1230000','230000','黑龙江省','')");
		// Top-level rows are inserted in ascending serial order, so on a fresh seeding their kid
		// values run from 1 to 34 in that same order. This row gets kid 9.
		db.execSQL("insert into t_area(id,serial,name,parent) values('1310000','310000','上海市','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1320000','320000','江苏省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1330000','330000','浙江省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1340000','340000','安徽省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1350000','350000','福建省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1360000','360000','江西省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1370000','370000','山东省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1410000','410000','河南省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1420000','420000','湖北省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1430000','430000','湖南省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1440000','440000','广东省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1450000','450000','广西壮族自治区','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1460000','460000','海南省','')");
		// Top-level serials are not consecutive: 460000 is followed by 500000, and the ids show
		// the same gaps behind their leading 1.
		db.execSQL("insert into t_area(id,serial,name,parent) values('1500000','500000','重庆市','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1510000','510000','四川省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1520000','520000','贵州省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1530000','530000','云南省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1540000','540000','西藏自治区','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1610000','610000','陕西省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1620000','620000','甘肃省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1630000','630000','青海省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1640000','640000','宁夏回族自治区','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1650000','650000','新疆维吾尔自治区','')");
		// This row and the two after it are top-level entries with no children inserted anywhere
		// below, so a child query on parent 1710000, 1810000 or 1820000 returns no rows.
		db.execSQL("insert into t_area(id,serial,name,parent) values('1710000','710000','台湾省','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1810000','810000','香港特别行政区','')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('1820000','820000','澳门特别行政区','')");
		// Second-level rows start here and continue to the end of the method. Each has an id equal
		// to its serial and a parent naming a top-level id. They are grouped by parent in the same
		// order as the top-level rows, so this first child gets kid 35 on a fresh seeding. This
		// row and the next are the only children of 1110000, and parents 1120000, 1310000 and
		// 1500000 likewise get just two children with the same two names.
		db.execSQL("insert into t_area(id,serial,name,parent) values('110100','110100','市辖区','1110000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('110200','110200','县','1110000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('120100','120100','市辖区','1120000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('120200','120200','县','1120000')");
		// Each child's serial shares its first two digits with its parent's serial; for example,
		// 130100 sits under 1130000, whose serial is 130000. Nothing in the table enforces this
		// pattern, and the link is stored only through the parent column.
		db.execSQL("insert into t_area(id,serial,name,parent) values('130100','130100','石家庄市','1130000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('130200','130200','唐山市','1130000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('130300','130300','秦皇岛市','1130000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('130400','130400','邯郸市','1130000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('130500','130500','邢台市','1130000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('130600','130600','保定市','1130000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('130700','130700','张家口市','1130000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('130800','130800','承德市','1130000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('130900','130900','沧州市','1130000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('131000','131000','廊坊市','1130000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('131100','131100','衡水市','1130000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('140100','140100','太原市','1140000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('140200','140200','大同市','1140000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('140300','140300','阳泉市','1140000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('140400','140400','长治市','1140000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('140500','140500','晋城市','1140000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('140600','140600','朔州市','1140000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('140700','140700','晋中市','1140000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('140800','140800','运城市','1140000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('140900','140900','忻州市','1140000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('141000','141000','临汾市','1140000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('141100','141100','吕梁市','1140000')");
		// Parent 1150000 gets twelve children: nine with serials 150100 to 150900 and three from
		// the 152xxx range a few rows below.
		db.execSQL("insert into t_area(id,serial,name,parent) values('150100','150100','呼和浩特市','1150000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('150200','150200','包头市','1150000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('150300','150300','乌海市','1150000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('150400','150400','赤峰市','1150000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('150500','150500','通辽市','1150000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('150600','150600','鄂尔多斯市','1150000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('150700','150700','呼伦贝尔市','1150000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('150800','150800','巴彦淖尔市','1150000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('150900','150900','乌兰察布市','1150000')");
		// Serials within one parent ascend but are not contiguous: after 150900 the next child is
		// 152200, and nothing in the schema requires a step of 100.
		db.execSQL("insert into t_area(id,serial,name,parent) values('152200','152200','兴安盟','1150000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('152500','152500','锡林郭勒盟','1150000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('152900','152900','阿拉善盟','1150000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('210100','210100','沈阳市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('210200','210200','大连市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('210300','210300','鞍山市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('210400','210400','抚顺市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('210500','210500','本溪市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('210600','210600','丹东市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('210700','210700','锦州市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('210800','210800','营口市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('210900','210900','阜新市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('211000','211000','辽阳市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('211100','211100','盘锦市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('211200','211200','铁岭市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('211300','211300','朝阳市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('211400','211400','葫芦岛市','1210000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('220100','220100','长春市','1220000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('220200','220200','吉林市','1220000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('220300','220300','四平市','1220000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('220400','220400','辽源市','1220000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('220500','220500','通化市','1220000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('220600','220600','白山市','1220000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('220700','220700','松原市','1220000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('220800','220800','白城市','1220000')");
		// SQLite does not enforce the varchar(32) length, so the name column stores whatever
		// string is given, long or short, and kid order simply follows insertion order here.
		db.execSQL("insert into t_area(id,serial,name,parent) values('222400','222400','延边朝鲜族自治州','1220000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('230100','230100','哈尔滨市','1230000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('230200','230200','齐齐哈尔市','1230000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('230300','230300','鸡西市','1230000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('230400','230400','鹤岗市','1230000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('230500','230500','双鸭山市','1230000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('230600','230600','大庆市','1230000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('230700','230700','伊春市','1230000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('230800','230800','佳木斯市','1230000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('230900','230900','七台河市','1230000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('231000','231000','牡丹江市','1230000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('231100','231100','黑河市','1230000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('231200','231200','绥化市','1230000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('232700','232700','大兴安岭地区','1230000')");
		// Same two-child shape as 1110000: 310100 and 310200 under 1310000 repeat the names used
		// under 1110000 and 1120000. A name alone therefore does not identify a row; the id does.
		db.execSQL("insert into t_area(id,serial,name,parent) values('310100','310100','市辖区','1310000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('310200','310200','县','1310000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('320100','320100','南京市','1320000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('320200','320200','无锡市','1320000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('320300','320300','徐州市','1320000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('320400','320400','常州市','1320000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('320500','320500','苏州市','1320000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('320600','320600','南通市','1320000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('320700','320700','连云港市','1320000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('320800','320800','淮安市','1320000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('320900','320900','盐城市','1320000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('321000','321000','扬州市','1320000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('321100','321100','镇江市','1320000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('321200','321200','泰州市','1320000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('321300','321300','宿迁市','1320000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('330100','330100','杭州市','1330000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('330200','330200','宁波市','1330000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('330300','330300','温州市','1330000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('330400','330400','嘉兴市','1330000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('330500','330500','湖州市','1330000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('330600','330600','绍兴市','1330000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('330700','330700','金华市','1330000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('330800','330800','衢州市','1330000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('330900','330900','舟山市','1330000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('331000','331000','台州市','1330000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('331100','331100','丽水市','1330000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('340100','340100','合肥市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('340200','340200','芜湖市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('340300','340300','蚌埠市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('340400','340400','淮南市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('340500','340500','马鞍山市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('340600','340600','淮北市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('340700','340700','铜陵市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('340800','340800','安庆市','1340000')");
		// 341000 follows 340800 with no 340900 row. The ascending kid order keeps such gaps but
		// does not fill them.
		db.execSQL("insert into t_area(id,serial,name,parent) values('341000','341000','黄山市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('341100','341100','滁州市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('341200','341200','阜阳市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('341300','341300','宿州市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('341400','341400','巢湖市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('341500','341500','六安市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('341600','341600','亳州市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('341700','341700','池州市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('341800','341800','宣城市','1340000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('350100','350100','福州市','1350000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('350200','350200','厦门市','1350000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('350300','350300','莆田市','1350000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('350400','350400','三明市','1350000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('350500','350500','泉州市','1350000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('350600','350600','漳州市','1350000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('350700','350700','南平市','1350000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('350800','350800','龙岩市','1350000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('350900','350900','宁德市','1350000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('360100','360100','南昌市','1360000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('360200','360200','景德镇市','1360000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('360300','360300','萍乡市','1360000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('360400','360400','九江市','1360000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('360500','360500','新余市','1360000')");
		// No 360600 row precedes this one, so a step of 100 between neighbouring serials under a
		// parent cannot be assumed.
		db.execSQL("insert into t_area(id,serial,name,parent) values('360700','360700','赣州市','1360000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('360800','360800','吉安市','1360000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('360900','360900','宜春市','1360000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('361000','361000','抚州市','1360000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('361100','361100','上饶市','1360000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('370100','370100','济南市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('370200','370200','青岛市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('370300','370300','淄博市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('370400','370400','枣庄市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('370500','370500','东营市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('370600','370600','烟台市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('370700','370700','潍坊市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('370800','370800','济宁市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('370900','370900','泰安市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('371000','371000','威海市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('371100','371100','日照市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('371200','371200','莱芜市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('371300','371300','临沂市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('371400','371400','德州市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('371500','371500','聊城市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('371600','371600','滨州市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('371700','371700','菏泽市','1370000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('410100','410100','郑州市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('410200','410200','开封市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('410300','410300','洛阳市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('410400','410400','平顶山市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('410500','410500','安阳市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('410600','410600','鹤壁市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('410700','410700','新乡市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('410800','410800','焦作市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('410900','410900','濮阳市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('411000','411000','许昌市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('411100','411100','漯河市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('411200','411200','三门峡市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('411300','411300','南阳市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('411400','411400','商丘市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('411500','411500','信阳市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('411600','411600','周口市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('411700','411700','驻马店市','1410000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('420100','420100','武汉市','1420000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('420200','420200','黄石市','1420000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('420300','420300','十堰市','1420000')");
		// Another gap: there is no 420400 row, so the children of 1420000 skip from 420300 to
		// 420500.
		db.execSQL("insert into t_area(id,serial,name,parent) values('420500','420500','宜昌市','1420000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('420600','420600','襄樊市','1420000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('420700','420700','鄂州市','1420000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('420800','420800','荆门市','1420000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('420900','420900','孝感市','1420000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('421000','421000','荆州市','1420000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('421100','421100','黄冈市','1420000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('421200','421200','咸宁市','1420000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('422800','422800','恩施土家族苗族自治州','1420000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('430100','430100','长沙市','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('430200','430200','株洲市','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('430300','430300','湘潭市','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('430400','430400','衡阳市','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('430500','430500','邵阳市','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('430600','430600','岳阳市','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('430700','430700','常德市','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('430800','430800','张家界市','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('430900','430900','益阳市','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('431000','431000','郴州市','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('431100','431100','永州市','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('431200','431200','怀化市','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('431300','431300','娄底市','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('433100','433100','湘西土家族苗族自治州','1430000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('440100','440100','广州市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('440200','440200','韶关市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('440300','440300','深圳市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('440400','440400','珠海市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('440500','440500','汕头市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('440600','440600','佛山市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('440700','440700','江门市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('440800','440800','湛江市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('440900','440900','茂名市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('441200','441200','肇庆市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('441300','441300','惠州市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('441400','441400','梅州市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('441500','441500','汕尾市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('441600','441600','河源市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('441700','441700','阳江市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('441800','441800','清远市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('441900','441900','东莞市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('442000','442000','中山市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('445100','445100','潮州市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('445200','445200','揭阳市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('445300','445300','云浮市','1440000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('450100','450100','南宁市','1450000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('450200','450200','柳州市','1450000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('450300','450300','桂林市','1450000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('450400','450400','梧州市','1450000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('450500','450500','北海市','1450000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('450600','450600','防城港市','1450000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('450700','450700','钦州市','1450000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('450800','450800','贵港市','1450000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('450900','450900','玉林市','1450000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('451000','451000','百色市','1450000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('451100','451100','贺州市','1450000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('451200','451200','河池市','1450000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('451300','451300','来宾市','1450000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('451400','451400','崇左市','1450000')");
		// Parent 1460000 gets only these two children.
		db.execSQL("insert into t_area(id,serial,name,parent) values('460100','460100','海口市','1460000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('460200','460200','三亚市','1460000')");
		// The last of the four parents given the two generic children. Both names repeat earlier
		// rows, so only the distinct ids tell them apart.
		db.execSQL("insert into t_area(id,serial,name,parent) values('500100','500100','市辖区','1500000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('500200','500200','县','1500000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('510100','510100','成都市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('510300','510300','自贡市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('510400','510400','攀枝花市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('510500','510500','泸州市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('510600','510600','德阳市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('510700','510700','绵阳市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('510800','510800','广元市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('510900','510900','遂宁市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('511000','511000','内江市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('511100','511100','乐山市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('511300','511300','南充市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('511400','511400','眉山市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('511500','511500','宜宾市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('511600','511600','广安市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('511700','511700','达州市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('511800','511800','雅安市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('511900','511900','巴中市','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('512000','512000','资阳市','1510000')");
		// Children of one parent are not limited to one serial block: the list for 1510000 moves
		// from 512000 to the 513xxx range here, and all of them are still linked through parent
		// alone.
		db.execSQL("insert into t_area(id,serial,name,parent) values('513200','513200','阿坝藏族羌族自治州','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('513300','513300','甘孜藏族自治州','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('513400','513400','凉山彝族自治州','1510000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('520100','520100','贵阳市','1520000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('520200','520200','六盘水市','1520000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('520300','520300','遵义市','1520000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('520400','520400','安顺市','1520000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('522200','522200','铜仁地区','1520000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('522300','522300','黔西南布依族苗族自治州','1520000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('522400','522400','毕节地区','1520000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('522600','522600','黔东南苗族侗族自治州','1520000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('522700','522700','黔南布依族苗族自治州','1520000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('530100','530100','昆明市','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('530300','530300','曲靖市','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('530400','530400','玉溪市','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('530500','530500','保山市','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('530600','530600','昭通市','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('530700','530700','丽江市','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('530800','530800','普洱市','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('530900','530900','临沧市','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('532300','532300','楚雄彝族自治州','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('532500','532500','红河哈尼族彝族自治州','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('532600','532600','文山壮族苗族自治州','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('532800','532800','西双版纳傣族自治州','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('532900','532900','大理白族自治州','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('533100','533100','德宏傣族景颇族自治州','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('533300','533300','怒江傈僳族自治州','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('533400','533400','迪庆藏族自治州','1530000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('540100','540100','拉萨市','1540000')");
		// After the single 540100 row, the remaining children of 1540000 come from the 542xxx
		// range, in ascending order.
		db.execSQL("insert into t_area(id,serial,name,parent) values('542100','542100','昌都地区','1540000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('542200','542200','山南地区','1540000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('542300','542300','日喀则地区','1540000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('542400','542400','那曲地区','1540000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('542500','542500','阿里地区','1540000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('542600','542600','林芝地区','1540000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('610100','610100','西安市','1610000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('610200','610200','铜川市','1610000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('610300','610300','宝鸡市','1610000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('610400','610400','咸阳市','1610000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('610500','610500','渭南市','1610000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('610600','610600','延安市','1610000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('610700','610700','汉中市','1610000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('610800','610800','榆林市','1610000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('610900','610900','安康市','1610000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('611000','611000','商洛市','1610000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('620100','620100','兰州市','1620000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('620200','620200','嘉峪关市','1620000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('620300','620300','金昌市','1620000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('620400','620400','白银市','1620000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('620500','620500','天水市','1620000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('620600','620600','武威市','1620000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('620700','620700','张掖市','1620000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('620800','620800','平凉市','1620000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('620900','620900','酒泉市','1620000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('621000','621000','庆阳市','1620000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('621100','621100','定西市','1620000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('621200','621200','陇南市','1620000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('622900','622900','临夏回族自治州','1620000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('623000','623000','甘南藏族自治州','1620000')");
		// Parent 1630000 has one child in the 630xxx range; all the rest follow from the 632xxx
		// range.
		db.execSQL("insert into t_area(id,serial,name,parent) values('630100','630100','西宁市','1630000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('632100','632100','海东地区','1630000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('632200','632200','海北藏族自治州','1630000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('632300','632300','黄南藏族自治州','1630000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('632500','632500','海南藏族自治州','1630000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('632600','632600','果洛藏族自治州','1630000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('632700','632700','玉树藏族自治州','1630000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('632800','632800','海西蒙古族藏族自治州','1630000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('640100','640100','银川市','1640000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('640200','640200','石嘴山市','1640000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('640300','640300','吴忠市','1640000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('640400','640400','固原市','1640000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('640500','640500','中卫市','1640000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('650100','650100','乌鲁木齐市','1650000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('650200','650200','克拉玛依市','1650000')");
		// Children of 1650000 jump from 650200 to the 652xxx range, and then to 653xxx and 654xxx
		// further on.
		db.execSQL("insert into t_area(id,serial,name,parent) values('652100','652100','吐鲁番地区','1650000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('652200','652200','哈密地区','1650000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('652300','652300','昌吉回族自治州','1650000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('652700','652700','博尔塔拉蒙古自治州','1650000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('652800','652800','巴音郭楞蒙古自治州','1650000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('652900','652900','阿克苏地区','1650000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('653000','653000','克孜勒苏柯尔克孜自治州','1650000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('653100','653100','喀什地区','1650000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('653200','653200','和田地区','1650000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('654000','654000','伊犁哈萨克自治州','1650000')");
		db.execSQL("insert into t_area(id,serial,name,parent) values('654200','654200','塔城地区','1650000')");
		// This is the last insert. A fresh seeding ends with 373 rows, 34 top-level and 339
		// children, with kid running from 1 to 373. No foreign key ties parent to an existing
		// top-level id, so any row added here keeps that link correct only by its own values.
		db.execSQL("insert into t_area(id,serial,name,parent) values('654300','654300','阿勒泰地区','1650000')");
	}

	// 清空表
	private void clearFeedTable(SQLiteDatabase db, String tableName) {
		// With no WHERE clause every row goes, whatever the table holds. tableName is concatenated
		// into the statement as given, so it has to be a bare table name; the only caller passes
		// the literal t_area.
		String sql = "DELETE FROM " + tableName + ";";
		db.execSQL(sql);
		// Without this reset, AUTOINCREMENT keeps counting past deleted rows: after one seeding of
		// 373 rows, a second would give kid 374 to 746. With the reset, each reseeding numbers the
		// rows 1 to 373 again.
		revertSeq(db, tableName);
	}

	// 设置表主键值从1开始
	private void revertSeq(SQLiteDatabase db, String tableName) {
		// The next AUTOINCREMENT key is one more than the larger of seq and the current largest
		// key. With the table just emptied and seq set to 0, the next insert gets 1. If the table
		// has never held a row, sqlite_sequence has no entry for it and this update matches
		// nothing, which leaves the first key at 1 anyway.
		String sql = "update sqlite_sequence set seq=0 where name='"
				+ tableName + "'";
		db.execSQL(sql);
	}
}
