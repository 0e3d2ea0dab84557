/*
 * Drives the app's friends screens under Robolectric against a server. Each test makes fresh
 * accounts and acts as the other users through their own PomeloClient devices and as the session
 * user through call. It then drives or reads MainActivity's friends list and the add, apply, info,
 * blacklist and reminder screens. Robolectric does not run started activities and services by
 * itself, so helpers such as main and next take the next started Intent and build it here. Nearly
 * every check polls with await, whose lambdas return null to mean not yet, because replies and
 * pushes arrive asynchronously.
 */
package com.brirato.videomobile.ui;

import static com.brirato.videomobile.common.BackendTestBase.PWD;
import static com.brirato.videomobile.common.BackendTestBase.await;
import static com.brirato.videomobile.common.BackendTestBase.call;
import static com.brirato.videomobile.common.BackendTestBase.click;
import static com.brirato.videomobile.common.BackendTestBase.device;
import static com.brirato.videomobile.common.BackendTestBase.idle;
import static com.brirato.videomobile.common.BackendTestBase.newUser;
import static com.brirato.videomobile.common.BackendTestBase.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.adapter.RelationsAdapter;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.service.XMPPService;
import com.brirato.videomobile.view.SwitchButton;
import com.zvidia.pomelo.websocket.PomeloClient;

import backend.BackendServer;
import backend.HeldReplies;

/** The friends jobs, from the screen a user starts each on, between two accounts on the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

	private Application app;
	/**
	 * Set by main() and by the handshake test. names, addRow and info read it, so they only work
	 * after one of those has run.
	 */
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		BackendServer.startShared();
	}

	/** A new account with a nickname; the last one made is the session's. */
	private static String user(String name) throws Exception {
		// The session follows the last account made, so every test creates the me account after
		// the other users. The nickname therefore lands on this newest account.
		String uid = newUser();
		call("snsApi.profiles.setNickName", "nickName", name);
		return uid;
	}

	/** The session's user and uid become friends: uid applies from its device, the session accepts. */
	private static void befriend(String me, String uid) throws Exception {
		// The helper device's pushes are discarded. The session then accepts with detailApply type
		// 1, and closing d ends that extra connection. Source 1 is what the apply screen later
		// shows as 按号码搜索添加.
		PomeloClient d = device(uid, new ArrayList<JSONObject>());
		call(d, "snsApi.friends.apply", "friendUid", me, "source", 1, "desc", "");
		call("snsApi.friends.detailApply", "friendUid", uid, "type", 1);
		d.close();
	}

	/** The app as it starts for a logged-in uid: MainActivity and the service it starts. */
	private MainActivity main(String uid) throws Exception {
		// The stored login is written before setup, so MainActivity starts for this uid.
		login(uid);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// MainActivity only asks for XMPPService. The test waits for that Intent and runs create
		// and startCommand itself.
		Intent service = await(() -> shadowOf(app).getNextStartedService());
		Robolectric.buildService(XMPPService.class, service).create().startCommand(0, 1);
		return main.get();
	}

	/** The next screen the app opens, built and shown. */
	private <T extends Activity> T next(Class<T> type) throws Exception {
		// Fails if the next started screen is another class. The same Intent is passed on, so the
		// extras the app set reach the built activity.
		Intent i = await(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Waits until the view shows the text. */
	private static void shown(Activity a, int id, String text) throws Exception {
		TextView view = a.findViewById(id);
		await(() -> text.equals(view.getText().toString()) ? true : null);
	}

	/** The next push a device got. */
	private static JSONObject push(List<JSONObject> pushes) throws Exception {
		// Removes the push it returns, so successive calls yield pushes in arrival order. Tests
		// that read pushes pass a CopyOnWriteArrayList, because the device fills it while this
		// loop reads it.
		return await(() -> pushes.isEmpty() ? null : pushes.remove(0));
	}

	/** Taps the friends list's first row, the add row. */
	private AddUserActivity addRow() throws Exception {
		ListView list = main.get().findViewById(R.id.relationslist);
		// Header views come before the adapter rows, so the first adapter row, the add row, sits
		// at getHeaderViewsCount rather than 0.
		shadowOf(list).performItemClick(list.getHeaderViewsCount());
		return next(AddUserActivity.class);
	}

	/** The friends list's names, the add row first. */
	private List<String> names() {
		ListView list = main.get().findViewById(R.id.relationslist);
		List<String> names = new ArrayList<String>();
		// Each adapter row is a Map whose NAME entry is the shown name. The add row is an adapter
		// row, so it is included.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			names.add(((Map<?, ?>) list.getItemAtPosition(i)).get("NAME").toString());
		}
		return names;
	}

	private List<String> awaitNames(String... expected) throws Exception {
		List<String> want = Arrays.asList(expected);
		// List.equals compares positions, so the order of names, for example Bob before 张三, is
		// part of the check.
		return await(() -> names().equals(want) ? want : null);
	}

	/**
	 * A pull gesture is a down, a move and an up on the list. x stays at 100 and y comes from the
	 * caller, for example 10 then 3000 for a long downward drag.
	 */
	private void touch(ListView list, int action, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, 100, y, 0);
		list.dispatchTouchEvent(ev);
		ev.recycle();
	}

	private Notification notification(String title) throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		return await(() -> {
			for (Notification n : shadowOf(nm).getAllNotifications()) {
				// String.valueOf turns a missing title into "null", so an untitled notification is
				// skipped instead of throwing.
				if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
					return n;
				}
			}
			return null;
		});
	}

	/**
	 * With Bob and 张三 as friends, the list holds the add row, Bob and 张三. The letters are ☆ for
	 * the add row, then B, then Z, 张三 being filed under the initial of its pinyin.
	 */
	@Test
	public void friendsListSyncsWhenDueOnPullAndSearches() throws Exception {
		String bob = user("Bob"), zhang = user("张三"), carl = user("Carl");
		String me = user("我");
		befriend(me, bob);
		befriend(me, zhang);
		main(me);
		awaitNames("添加好友", "Bob", "张三");
		ListView list = main.get().findViewById(R.id.relationslist);
		RelationsAdapter letters = (RelationsAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals("☆BZ", letters.getLetter(0) + letters.getLetter(1) + letters.getLetter(2));

		// search by name, by pinyin, cancel
		EditText search = main.get().findViewById(R.id.sourch_edit);
		// The touch opens search. isSearchOpen is a static field, so its value is not tied to one
		// activity.
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(main.get()).setCurrentFocus(search);
		assertTrue(MainActivity.isSearchOpen);
		search.setText("Bo");
		awaitNames("Bob");
		// zs are the pinyin initials of 张三. While search is open, the add row is left out of the
		// results.
		search.setText("zs");
		awaitNames("张三");
		click(main.get(), R.id.cancel);
		assertFalse(MainActivity.isSearchOpen);
		awaitNames("添加好友", "Bob", "张三");

		// on the server 张三 leaves and Carl comes; a pull brings both
		PomeloClient z = device(zhang, new ArrayList<JSONObject>());
		call(z, "snsApi.friends.delete", "friendUid", me);
		befriend(me, carl);
		// The drag goes from y 10 to 3000 before lifting. The refreshed list then drops 张三 and
		// adds Carl.
		touch(list, MotionEvent.ACTION_DOWN, 10);
		touch(list, MotionEvent.ACTION_MOVE, 3000);
		touch(list, MotionEvent.ACTION_UP, 3000);
		awaitNames("添加好友", "Bob", "Carl");
	}

	@Test
	public void addFriendByNumberThenAccepted() throws Exception {
		String bob = user("Bob");
		String me = user("小王");
		List<JSONObject> bobPushes = new CopyOnWriteArrayList<JSONObject>();
		PomeloClient b = device(bob, bobPushes);
		main(me);
		// Bob is searched by uid from the add row and the found profile is opened.
		AddFriendActivity friend = search(addRow(), bob);
		shown(friend, R.id.name, "Bob");
		click(friend, R.id.addfriend);
		// With no title, answer takes the dialog holding the respects field. Its text becomes
		// applyDesc in Bob's push.
		answer(null, R.id.respects, "我是小王");
		finished(friend);
		assertEquals("好友申请已发送", ShadowToast.getTextOfLatestToast());

		JSONObject push = push(bobPushes);
		// title is itself a JSON string, so it is parsed again to read the apply fields.
		JSONObject title = new JSONObject(push.getString("title"));
		assertEquals("onFriendAddApply " + me + " 小王 我是小王", push.getString("pushName") + " " + title.getString("applyAccount")
				+ " " + title.getString("name") + " " + title.getString("applyDesc"));

		// Bob accepts on his device: the reply push tells the app
		call(b, "snsApi.friends.detailApply", "friendUid", me, "type", 1);
		assertEquals("Bob(" + bob + ")已成功添加您为好友！", notification("好友添加成功").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		awaitNames("添加好友", "Bob");
	}

	@Test
	public void applyIsNotifiedThenAcceptedOnTheList() throws Exception {
		String ann = user("Ann");
		String me = user("我");
		List<JSONObject> annPushes = new CopyOnWriteArrayList<JSONObject>();
		PomeloClient d = device(ann, annPushes);
		main(me);
		call(d, "snsApi.friends.apply", "friendUid", me, "source", 3, "desc", "我是Ann");
		Notification n = notification("Ann(" + ann + ")申请加为好友");
		assertEquals("我是Ann", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Opening the notification's saved intent acts as tapping it.
		ApplyFriendsListActivity applies = Robolectric.buildActivity(ApplyFriendsListActivity.class,
				shadowOf(n.contentIntent).getSavedIntent()).setup().get();
		ListView rows = applies.findViewById(R.id.newfriendlist);
		await(() -> rows.getCount() == 1 ? true : null);
		// populateItems lays out the rows so getChildAt can reach their views.
		shadowOf(rows).populateItems();
		assertEquals(ann, ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
		rows.getChildAt(0).findViewById(R.id.addfriend).performClick();
		Intent open = await(() -> shadowOf(app).getNextStartedActivity());
		ApplyFriendActivity apply = Robolectric.buildActivity(ApplyFriendActivity.class, open).setup().get();
		shown(apply, R.id.from_text, "二维码扫描添加");
		assertEquals("Ann 我是Ann", ((TextView) apply.findViewById(R.id.name)).getText() + " "
				+ ((TextView) apply.findViewById(R.id.remark_text)).getText());
		click(apply, R.id.agree_add);
		finished(apply);
		// The finished screen's result is handed to applies here because Robolectric does not
		// deliver it alone. After it, the row's TAG reads 1.
		shadowOf(applies).receiveResult(open, shadowOf(apply).getResultCode(), shadowOf(apply).getResultIntent());
		assertEquals("1", ((Map<?, ?>) rows.getItemAtPosition(0)).get("TAG"));
		awaitNames("添加好友", "Ann");
		JSONObject reply = push(annPushes);
		assertEquals("onFriendAddApplyReply 1", reply.getString("pushName") + " " + new JSONObject(reply.getString("title")).getString("state"));
	}

	/** Opens the friend's info from the friends list. */
	private FriendInfoActivity info(String name) throws Exception {
		ListView list = main.get().findViewById(R.id.relationslist);
		// names excludes headers, so the position adds the header count. For example, Bob at names
		// index 1 with no headers is clicked at position 1.
		shadowOf(list).performItemClick(list.getHeaderViewsCount() + names().indexOf(name));
		FriendInfoActivity info = next(FriendInfoActivity.class);
		shown(info, R.id.headtext, name);
		return info;
	}

	/** Picks a row of the info screen's menu. */
	private static void menu(FriendInfoActivity info, int row) {
		// The menu opens as a PopupWindow, and its list is the latest popup's. Idling the main
		// looper runs the work the click posts. The tests use rows 0 to 4 for collect, remark,
		// relationship, blacklist and delete.
		click(info, R.id.lin_more);
		ListView items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popuwindowlist);
		shadowOf(items).performItemClick(row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types text into the field of the dialog shown with the title (or the field) and confirms. */
	private static void answer(String title, int field, String text) throws Exception {
		// A null title matches any title and field 0 matches any dialog. The first showing dialog
		// that meets both is taken.
		AlertDialog dialog = await(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && (title == null || title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
						&& (field == 0 || d.findViewById(field) != null)) {
					return (AlertDialog) d;
				}
			}
			return null;
		});
		// With field 0 nothing is typed, as for a plain confirm.
		if (field != 0) {
			((EditText) dialog.findViewById(field)).setText(text);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs what the positive click queued before the caller checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void finished(Activity a) throws Exception {
		await(() -> a.isFinishing() ? true : null);
	}

	private static String toast(String text) throws Exception {
		// Only the latest toast is compared, so a toast replaced between polls is missed. Callers
		// check each step's toast before the next step.
		return await(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null);
	}

	@Test
	public void friendInfoCallsLabelsBlocksAndDeletes() throws Exception {
		String bob = user("Bob"), zhang = user("张三");
		String me = user("我");
		befriend(me, bob);
		befriend(me, zhang);
		main(me);
		awaitNames("添加好友", "Bob", "张三");
		FriendInfoActivity info = info("Bob");
		// Both buttons start RingActivity during the click, so the Intent is read without await.
		// The part of fromName before @ is Bob's uid.
		for (int call : new int[] { R.id.video_call, R.id.video_message }) {
			click(info, call);
			Intent ring = shadowOf(app).getNextStartedActivity();
			assertEquals(RingActivity.class.getName() + " Calling " + bob, ring.getComponent().getClassName() + " "
					+ ring.getStringExtra("type") + " " + ring.getStringExtra("fromName").split("@")[0]);
		}
		menu(info, 0);
		toast("已收藏");
		menu(info, 1);
		answer("修改备注", R.id.remark_text, "老王");
		toast("备注修改成功");
		menu(info, 2);
		answer("设置关系", R.id.remark_text, "同学");
		toast("关系修改成功");
		assertEquals("老王 同学", ((TextView) info.findViewById(R.id.name)).getText() + " "
				+ ((TextView) info.findViewById(R.id.from_relation)).getText());
		// The server's own record confirms the three edits: collect 1, remark 老王, relationship 同学.
		JSONObject card = call("snsApi.friends.get", "friendUid", bob).getJSONObject("data");
		assertEquals("1 老王 同学", card.getString("collect") + " " + card.getString("remark") + " " + card.getString("relationship"));

		menu(info, 3);
		toast("已加入黑名单");
		finished(info);
		// PrivacyActivity is opened directly, and its lin_layout2 leads to the blacklist screen.
		PrivacyActivity privacy = Robolectric.setupActivity(PrivacyActivity.class);
		click(privacy, R.id.lin_layout2);
		BlackActivity black = next(BlackActivity.class);
		ListView rows = black.findViewById(R.id.newfriendlist);
		await(() -> rows.getCount() == 1 ? true : null);
		shadowOf(rows).populateItems();
		assertEquals("Bob", ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText().toString());
		rows.getChildAt(0).findViewById(R.id.addfriend).performClick();
		toast("已移出黑名单");
		// After unblocking, the server's blacklist is empty.
		assertEquals(0, call("snsApi.friends.blackList", "pageNo", 1).getJSONObject("data").getJSONObject("page")
				.getJSONArray("content").length());

		info = info("张三");
		menu(info, 4);
		answer("删除该好友", 0, null);
		toast("好友已删除");
		finished(info);
		// Pause and resume reload the list. Only the add row remains afterwards: 张三 was deleted,
		// and Bob does not return after being blocked and unblocked.
		main.pause().resume();
		awaitNames("添加好友");
	}

	/**
	 * uid 0 has no account. The menu still answers after the refused profile, with the collect row
	 * reporting that there is no friendship.
	 */
	@Test
	public void collectTappedAfterTheProfileWasRefused() throws Exception {
		login(user("我"));
		FriendInfoActivity info = Robolectric.buildActivity(FriendInfoActivity.class,
				new Intent(app, FriendInfoActivity.class).putExtra("uid", "0")).setup().get();
		toast("用户不存在");
		menu(info, 0);
		toast("对方不是您的好友");
	}

	@Test
	public void listReplyAfterTheMainScreenIsClosed() throws Exception {
		String me = user("我");
		CountDownLatch release = new CountDownLatch(1);
		// The test waits on asked before closing MainActivity and counts down release only after
		// destroy. The list reply can therefore arrive only once the screen is gone.
		CountDownLatch asked = HeldReplies.hold("snsApi.friends.list", release);
		main(me);
		await(() -> asked.getCount() == 0 ? true : null);
		main.pause().stop().destroy();
		release.countDown();
		call("snsApi.friends.accountList");
		idle();
		// The key is the uid followed by friendsListLastTime. A non-empty value shows the late
		// reply was still stored.
		assertFalse(prefs().getString(me + "friendsListLastTime", "").isEmpty());
	}

	/** The phone's contacts: name and number rows. */
	public static class Contacts extends DeviceProvider {
		/**
		 * Static and shared by every Contacts instance. Each test sets it before registering the
		 * provider, and the empty default gives a cursor with no rows.
		 */
		static String[][] rows = {};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each row fills seven columns in order: index, name, number, name again, index, 0 and
			// k plus the index. For example, row 1 of {路人, 13000000000} is 1, 路人, 13000000000, 路人,
			// 1, 0, k1. MatrixCursor.addRow throws unless the projection has exactly seven
			// columns.
			MatrixCursor c = new MatrixCursor(projection);
			for (int i = 0; i < rows.length; i++) {
				c.addRow(new Object[] { i, rows[i][0], rows[i][1], rows[i][0], i, 0, "k" + i });
			}
			return c;
		}
	}

	/** A new account whose bound mobile is the returned number. */
	private static String mobile(String uid) throws Exception {
		// The number is 139 followed by the uid. sentTo reads the code sent to that number so
		// SMSVerify can complete the binding.
		String phone = "139" + uid;
		call("userApi.auth.bindMobilePhone", "mobilePhoneNo", phone);
		call("userApi.auth.SMSVerify", "mobilePhoneNo", phone, "smsCode", BackendServer.sentTo(phone));
		return phone;
	}

	@Test
	public void phoneBookOffersAccountsAsNewFriends() throws Exception {
		String bob = user("Bob");
		String phone = mobile(bob);
		String me = user("我");
		// Bob's number is written with +86 and a space after 139. Matching must see past both,
		// because the row below is expected to show the plain number.
		Contacts.rows = new String[][] { { "鲍勃", "+86 " + phone.substring(0, 3) + " " + phone.substring(3) }, { "路人", "13000000000" } };
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		main(me);
		// The prompt for phone-book matching is awaited after this pause and resume.
		main.pause().resume();
		answer("启用手机通讯录匹配", 0, null);
		ListView list = main.get().findViewById(R.id.relationslist);
		// NEWS on the add row's item turns to 1 once one contact matches an account.
		await(() -> "1".equals(((Map<?, ?>) list.getItemAtPosition(list.getHeaderViewsCount())).get("NEWS")) ? true : null);

		AddUserActivity add = addRow();
		assertEquals("1", ((TextView) add.findViewById(R.id.news)).getText().toString());
		click(add, R.id.lin_layout1);
		NewFriendActivity news = next(NewFriendActivity.class);
		ListView rows = news.findViewById(R.id.newfriendlist);
		await(() -> rows.getCount() == 2 ? true : null);
		shadowOf(rows).populateItems();
		assertEquals("鲍勃 " + phone, ((TextView) rows.getChildAt(0).findViewById(R.id.name)).getText() + " "
				+ ((TextView) rows.getChildAt(0).findViewById(R.id.appId)).getText());
		// 路人's number has no account, so the button starts an ACTION_SENDTO Intent instead of an
		// add screen.
		rows.getChildAt(1).findViewById(R.id.addfriend).performClick();
		assertEquals(Intent.ACTION_SENDTO, shadowOf(app).getNextStartedActivity().getAction());
		rows.getChildAt(0).findViewById(R.id.addfriend).performClick();
		AddFriendActivity friend = next(AddFriendActivity.class);
		shown(friend, R.id.name, "Bob");
		click(friend, R.id.addfriend);
		// An empty greeting still sends the apply.
		answer(null, R.id.respects, "");
		toast("好友申请已发送");
	}

	/** The app's stored login, for screens opened without the main screen. */
	private void login(String uid) {
		// commit writes synchronously, so a screen set up right after reads these values.
		app.getSharedPreferences("VIDEOMOBILELOGIN", Context.MODE_PRIVATE).edit().putString("USERID", uid).putString("PASSWORD", PWD)
				.putBoolean("ISLOGIN", true).commit();
	}

	private AddFriendActivity search(AddUserActivity add, String uid) throws Exception {
		((EditText) add.findViewById(R.id.sourch_edit)).setText(uid);
		click(add, R.id.sourch);
		return next(AddFriendActivity.class);
	}

	/**
	 * Waits for the number field to fill so the tap comes after the profile is shown. A refusal
	 * only toasts and leaves the screen open, unlike a sent apply, which finishes it.
	 */
	private static void apply(AddFriendActivity friend, String refusal) throws Exception {
		TextView number = friend.findViewById(R.id.number);
		await(() -> number.getText().length() > 0 ? true : null);
		click(friend, R.id.addfriend);
		answer(null, R.id.respects, "你好");
		toast(refusal);
		assertFalse(friend.isFinishing());
	}

	@Test
	public void serviceStartedDuringTheHandshakeHearsTheLoginAndNotifiesApplies() throws Exception {
		String ann = user("Ann");
		String me = user("我");
		login(me);
		// The manager is logged out first, and the test then waits until
		// connector.entryHandler.entry is asked, with its reply held.
		PomeloClientManager.getInstance("test-device", null, null, "test").pomeloLogout();
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch handshake = HeldReplies.hold("connector.entryHandler.entry", release);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> handshake.getCount() == 0 ? true : null);
		// The service starts while the entry reply is still held. The apply after the release must
		// still reach it as a notification.
		Robolectric.buildService(XMPPService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		release.countDown();
		call(device(ann, new ArrayList<JSONObject>()), "snsApi.friends.apply", "friendUid", me, "source", 1, "desc", "");
		notification("Ann(" + ann + ")申请加为好友");
	}

	@Test
	public void applyNotificationsFollowTheReminderSwitchesKeptAcrossALogin() throws Exception {
		String ann = user("Ann"), bob = user("Bob");
		String me = user("我");
		PomeloClient a = device(ann, new ArrayList<JSONObject>()), b = device(bob, new ArrayList<JSONObject>());
		main(me);
		// The session applies to Bob, so Bob's detailApply below answers this apply and produces
		// the reply broadcast.
		call("snsApi.friends.apply", "friendUid", bob, "source", 1, "desc", "");
		ActivityController<RemindActivity> remind = Robolectric.buildActivity(RemindActivity.class).setup();
		ProfileJobsTest.tap(remind.get().findViewById(R.id.switch_sound));
		ProfileJobsTest.tap(remind.get().findViewById(R.id.switch_disturb));
		remind.pause().stop().destroy();
		// Clearing ISLOGIN and tapping login runs a fresh login. Waiting for ISLOGIN to turn true
		// marks its end.
		prefs().edit().putBoolean("ISLOGIN", false).commit();
		click(Robolectric.setupActivity(LoginActivity.class), R.id.login);
		await(() -> prefs().getBoolean("ISLOGIN", false) ? true : null);
		remind = Robolectric.buildActivity(RemindActivity.class).setup();
		int[] ids = { R.id.switch_info, R.id.switch_sound, R.id.switch_shake, R.id.switch_disturb };
		// Sound stays off and disturb stays on after the login. Info and shake were not touched
		// and stay true.
		boolean[] kept = { true, false, true, true };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(kept[i], ((SwitchButton) remind.get().findViewById(ids[i])).getChecked());
		}

		// no sound; at night (22:00 to 08:00) no vibration either
		call(a, "snsApi.friends.apply", "friendUid", me, "source", 1, "desc", "一");
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Example: at hour 21 the defaults are DEFAULT_VIBRATE, while at 22 or at 7 they are 0.
		assertEquals(hour >= 8 && hour < 22 ? Notification.DEFAULT_VIBRATE : 0, notification("Ann(" + ann + ")申请加为好友").defaults);

		// no new-message reminder: the next apply posts nothing, the reply after it still broadcasts
		ProfileJobsTest.tap(remind.get().findViewById(R.id.switch_info));
		call(a, "snsApi.friends.apply", "friendUid", me, "source", 1, "desc", "二");
		call(b, "snsApi.friends.detailApply", "friendUid", me, "type", 1);
		// The reply is still broadcast with Bob's uid in addAccount even while the reminder is
		// off.
		await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.brirato.action.ADD_FRIEND_REPLY"
				.equals(i.getAction()) && bob.equals(i.getStringExtra("addAccount"))) ? true : null);
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// Only the first apply's notification exists. Neither the second apply nor Bob's reply
		// posted one.
		assertEquals("[一]", shadowOf(nm).getAllNotifications().stream()
				.map(n -> n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()).collect(Collectors.toList()).toString());
	}

	@Test
	public void searchAndApplyRefusals() throws Exception {
		String closed = user("Closed");
		// Closed is the session at this point, so applySet type 1 applies to Closed, and applies
		// to Closed are refused later.
		call("snsApi.friends.applySet", "type", 1);
		String bob = user("Bob");
		String me = user("我");
		befriend(me, bob);
		login(me);
		AddUserActivity add = Robolectric.setupActivity(AddUserActivity.class);
		// An empty search only toasts, and no screen starts.
		click(add, R.id.sourch);
		toast("请输入对方的家号");
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		// Searching uid 0 toasts that no user exists and closes the profile screen.
		AddFriendActivity nobody = search(add, "0");
		toast("用户不存在");
		finished(nobody);
		apply(search(add, bob), "对方已经是您的好友");
		apply(search(add, closed), "对方不接受好友申请");
	}

	@Test
	public void appliesRefusedPlainOrBlocked() throws Exception {
		String ann = user("Ann"), dan = user("Dan");
		String me = user("我");
		List<JSONObject> annPushes = new CopyOnWriteArrayList<JSONObject>();
		// Both applies are sent before the session opens any screen. Ann's pushes are kept to read
		// the refusal reply.
		call(device(ann, annPushes), "snsApi.friends.apply", "friendUid", me, "source", 1, "desc", "");
		call(device(dan, new ArrayList<JSONObject>()), "snsApi.friends.apply", "friendUid", me, "source", 1, "desc", "");
		login(me);
		ApplyFriendsListActivity applies = Robolectric.setupActivity(ApplyFriendsListActivity.class);
		ListView rows = applies.findViewById(R.id.newfriendlist);
		await(() -> rows.getCount() == 2 ? true : null);
		shadowOf(rows).populateItems();
		for (int row = 0; row < 2; row++) {
			rows.getChildAt(row).findViewById(R.id.addfriend).performClick();
			ApplyFriendActivity apply = next(ApplyFriendActivity.class);
			shown(apply, R.id.from_text, "按号码搜索添加");
			((CheckBox) apply.findViewById(R.id.disturb)).setChecked(row == 0);
			// Row 0 is refused with the disturb box checked and row 1 without. The checks below
			// expect Dan first on the blacklist and Ann to get the refusal.
			click(apply, R.id.refuse_add);
			toast("已拒绝对方的好友申请");
			finished(apply);
		}
		JSONObject reply = push(annPushes);
		// State 2 is the refusal, where an accept carries 1.
		assertEquals("2", new JSONObject(reply.getString("title")).getString("state"));
		JSONObject black = call("snsApi.friends.blackList", "pageNo", 1, "pageEntries", 50).getJSONObject("data");
		assertEquals(dan, black.getJSONObject("page").getJSONArray("content").getJSONObject(0).getString("uid"));
		// Both refusals clear the pending applies on the server.
		assertEquals(0, call("snsApi.friends.applyList", "pageNo", 1).getJSONObject("data").getJSONObject("page")
				.getJSONArray("content").length());
	}

	@Test
	public void newFriendsAskBeforeReadingThePhoneBook() throws Exception {
		String me = user("我");
		Contacts.rows = new String[][] { { "路人", "13000000000" } };
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		login(me);
		ActivityController<NewFriendActivity> news = Robolectric.buildActivity(NewFriendActivity.class).setup();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Declining the phone-book prompt closes the screen without reading contacts.
		finished(news.get());
		news.destroy();
		ActivityController<NewFriendActivity> again = Robolectric.buildActivity(NewFriendActivity.class).setup();
		answer("启用手机通讯录匹配", 0, null);
		ListView rows = again.get().findViewById(R.id.newfriendlist);
		await(() -> rows.getCount() == 1 ? true : null);
		// After the pause and resume, exactly one receiver for the address-book reply is
		// registered, so resuming adds no second one.
		again.pause().resume();
		assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
				.filter(r -> r.getIntentFilter().hasAction("com.brirato.action.ASYNC_ADDRESS_BOOK_REPLY")).count());
	}
}
