/*
 * Drives the profile and settings screens under Robolectric against a shared backend server, and
 * checks what each screen shows as well as what the server and shared preferences hold afterwards.
 * setUp registers a fresh account and stores it in preferences as logged in, so every screen reads
 * that user without going through login. The helpers build on each other: click performs a view
 * click and drains the main looper, open waits for the next started intent and builds that screen,
 * back replays the lifecycle a screen sees when the screen above it closes, and leave finishes a
 * screen through its back row. Asynchronous results are polled with await, whose lambdas return
 * null while their condition is still unmet.
 */
package com.brirato.videomobile.ui;

import static com.brirato.videomobile.common.BackendTestBase.PWD;
import static com.brirato.videomobile.common.BackendTestBase.await;
import static com.brirato.videomobile.common.BackendTestBase.call;
import static com.brirato.videomobile.common.BackendTestBase.idle;
import static com.brirato.videomobile.common.BackendTestBase.newUser;
import static com.brirato.videomobile.common.BackendTestBase.prefs;
import static com.brirato.videomobile.common.BackendTestBase.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.db.RecordDao;
import com.brirato.videomobile.picture.ClipPictureActivity;
import com.brirato.videomobile.view.SwitchButton;

import backend.BackendServer;
import backend.HeldReplies;

/** The profile and settings jobs, from the screen a user starts each on, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

	/**
	 * Account registered fresh for each test. Expected avatar paths, phone numbers and server
	 * lookups are derived from it.
	 */
	private String uid;

	@Before
	public void setUp() throws Exception {
		// Runs before newUser, because the account is registered on this server.
		BackendServer.startShared();
		uid = newUser();
		// commit writes synchronously, so the id, password and login flag are in place before any
		// activity built afterwards reads them.
		prefs().edit().putString("USERID", uid).putString("PASSWORD", PWD).putBoolean("ISLOGIN", true).commit();
	}

	/**
	 * performClick runs the listener at once, and idle then drains what it posted, so toasts,
	 * dialogs and started intents are visible to the next assertion.
	 */
	private static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	/**
	 * Searching from the decor view finds an id anywhere in the window.
	 */
	private static void click(Activity a, int id) {
		click(a.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Only the most recent toast is read, so a test checks a toast right after the action that
	 * shows it.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A click the screen refuses with a message. */
	private static void refused(Activity a, int button, String message) {
		click(a, button);
		assertEquals(message, toast());
	}

	private static JSONObject profile() throws Exception {
		// Reads the server's copy of the profile, not the local preferences. getJSONObject throws
		// if the reply has no data object.
		return call("snsApi.profiles.get").getJSONObject("data");
	}

	/** The screen a click opened, built and shown. */
	private static <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
		// The intent may be started only after asynchronous work, hence the wait. The screen is
		// built from that same intent, so its extras reach it, and setup takes it through create,
		// start and resume.
		Intent i = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup();
	}

	/** Clicks a row and returns the screen it opens. */
	private static <T extends Activity> ActivityController<T> open(View from, int row, Class<T> type) throws Exception {
		click(from, row);
		return open(type);
	}

	private static <T extends Activity> ActivityController<T> open(Activity from, int row, Class<T> type) throws Exception {
		return open(from.getWindow().getDecorView(), row, type);
	}

	/** A screen the user leaves with its back row. */
	private static void leave(ActivityController<? extends Activity> screen) {
		// The back row is expected to call finish. The controller is then taken through destroy so
		// the screen does not linger.
		click(screen.get(), R.id.lin_back);
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
	}

	/** Back on a screen after the one it opened has closed. */
	private static void back(ActivityController<? extends Activity> screen) {
		// Pausing and stopping, then restarting through resume, mimics a return from a closed
		// child screen. Screens that refresh their fields on these callbacks then show the new
		// values the tests assert.
		screen.pause().stop().restart().start().resume();
		idle();
	}

	/** The main screen's More tab, its profile fetched. */
	private static View moreTab() throws Exception {
		// FRIENDAPPLYSET appearing in preferences marks that the tab's profile fetch has stored
		// its values.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> prefs().contains("FRIENDAPPLYSET") ? true : null);
		// The parent of the first row serves as the tab root, so the header views beside the rows
		// can be found from it.
		View more = (View) main.findViewById(R.id.lin_lin0).getParent();
		// The header is refreshed by the message the fetch sends after its last stored value.
		await(() -> text(more, R.id.name).equals("昵称：" + prefs().getString("NICKNAME", "")) ? true : null);
		return more;
	}

	/**
	 * The switch is driven by touch events on its second child: a down and an up at the same
	 * point, 50 ms apart. idle then lets the toggle settle.
	 */
	static void tap(SwitchButton button) {
		View knob = button.getChildAt(1);
		long t = SystemClock.uptimeMillis();
		knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
	}

	/**
	 * The cast accepts only AlertDialog and its subclasses, such as DatePickerDialog, and throws
	 * otherwise.
	 */
	private static void press(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		idle();
	}

	/** A bound address or number changes only after the password: a wrong one keeps the edit panel hidden. */
	private static void refusesWrongPassword(Class<? extends Activity> screen, int editPanel) {
		Activity bound = Robolectric.setupActivity(screen);
		type(bound, R.id.password, "wrong-password");
		click(bound, R.id.password_next);
		assertEquals("密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(View.GONE, bound.findViewById(editPanel).getVisibility());
	}

	@Test
	public void moreTabShowsTheProfileAndOpensEachRow() throws Exception {
		// The nickname is set on the server before the tab opens, so both the stored preference
		// and the header must come from the tab's fetch.
		call("snsApi.profiles.setNickName", "nickName", "阿明");
		View more = moreTab();
		assertEquals("阿明", prefs().getString("NICKNAME", ""));
		assertEquals("昵称：阿明", text(more, R.id.name));
		assertEquals("家号：" + uid, text(more, R.id.number));
		// The avatar is downloaded asynchronously into external storage under the account id,
		// hence the wait for the file.
		File avatar = new File(Environment.getExternalStorageDirectory(), "ij100/touxiang/" + uid + ".png");
		await(() -> avatar.exists() ? true : null);
		assertNotNull(((ImageView) more.findViewById(R.id.user_icon)).getDrawable());
		// rows and screens are paired by index. getNextStartedActivity removes each intent as it
		// reads it, so every iteration sees only its own click's screen.
		int[] rows = { R.id.lin_lin0, R.id.lin_lin1, R.id.lin_lin2, R.id.conceal_lin, R.id.lin_lin3, R.id.lin_lin4, R.id.lin_lin5 };
		Class<?>[] screens = { MyInfoActivity.class, MyCodeActivity.class, RemindActivity.class, PrivacyActivity.class,
				AppActivity.class, AbortActivity.class, SuggestionActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(more, rows[i]);
			assertEquals(screens[i].getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void anotherAccountLoggingInSeesNoCachedAreaOrMail() throws Exception {
		// The first account's area codes and mail state are cached. After a different account logs
		// in, the info screen must show neither.
		prefs().edit().putString("CITY", "130100").putString("PRO", "130000").putString("MAILSTATE", "2").commit();
		String other = newUser();
		Activity login = Robolectric.setupActivity(LoginActivity.class);
		click(login, R.id.change_user);
		type(login, R.id.userid, other);
		type(login, R.id.password, PWD);
		click(login, R.id.login);
		open(MainActivity.class);
		assertEquals(other, prefs().getString("USERID", ""));
		Activity info = Robolectric.setupActivity(MyInfoActivity.class);
		assertEquals(" ", text(info, R.id.city_text));
		assertEquals("未绑定", text(info, R.id.email_text));
	}

	@Test
	public void myInfoSavesGenderBirthdayCityAndAvatar() throws Exception {
		ActivityController<MyInfoActivity> screen = Robolectric.buildActivity(MyInfoActivity.class).setup();
		MyInfoActivity info = screen.get();
		assertEquals("请选择", text(info, R.id.sex_text));
		click(info, R.id.lin_layout4);
		Dialog sex = ShadowDialog.getLatestDialog();
		// Picks the second option and confirms it. The test then expects GENDER "2" stored and the
		// matching label shown.
		sex.findViewById(R.id.wumen).performClick();
		press(sex, DialogInterface.BUTTON_POSITIVE);
		await(() -> "2".equals(prefs().getString("GENDER", "")) ? true : null);
		assertEquals("女", text(info, R.id.sex_text));

		click(info, R.id.lin_layout5);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so (1990, 4, 6) is 6 May 1990 and is stored as
		// "1990/05/06".
		date.updateDate(1990, 4, 6);
		press(date, DialogInterface.BUTTON_POSITIVE);
		await(() -> "1990/05/06".equals(prefs().getString("BIRTHDAY", "")) ? true : null);
		assertEquals("1990/05/06", text(info, R.id.birthday_text));

		click(info, R.id.lin_layout6);
		Dialog area = ShadowDialog.getLatestDialog();
		((Spinner) area.findViewById(R.id.province)).setSelection(2);
		idle();
		press(area, DialogInterface.BUTTON_POSITIVE);
		await(() -> "130000".equals(prefs().getString("PRO", "")) ? true : null);
		assertEquals("130100", prefs().getString("CITY", ""));
		// The area label is checked only after back, so the screen must refresh it on return.
		back(screen);
		assertEquals("河北省 石家庄市", text(info, R.id.city_text));
		JSONObject p = profile();
		assertEquals("2", p.getString("gender"));
		assertEquals("1990/05/06", p.getString("birthday"));
		assertEquals("130000", p.getString("provinceSerial"));
		assertEquals("130100", p.getString("citySerial"));

		// the avatar: a camera shot, cropped
		Bitmap shot = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		// A 300x200 PNG is written where the capture result is expected, as the picture the crop
		// screen works on.
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "uidIcon.png"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		File avatar = new File(Environment.getExternalStorageDirectory(), "ij100/touxiang/" + uid + ".png");
		// The old avatar is removed, so the later exists check proves the crop wrote a new one.
		avatar.delete();
		Robolectric.setupContentProvider(AccountJobsTest.Media.class, MediaStore.AUTHORITY);
		click(info, R.id.user_icon);
		// The camera request is answered with RESULT_OK and empty data. The crop screen must open
		// next, and its confirm button writes the avatar.
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		click(open(ClipPictureActivity.class).get(), R.id.sure);
		assertTrue(avatar.exists());
		back(screen);
		assertNotNull(((ImageView) info.findViewById(R.id.user_icon)).getDrawable());
		click(info, R.id.user_icon);
		// A cancelled capture with no data must not lead on to cropping: the next started intent
		// carries no component.
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(info).getNextStartedActivity().getComponent());

		// The remaining info rows, paired by index with the screens they open.
		int[] rows = { R.id.name, R.id.lin_layout1, R.id.lin_layout2, R.id.lin_layout3, R.id.lin_layout7 };
		Class<?>[] screens = { NickNameActivity.class, SignatureActivity.class, MobileActivity.class, EmailActivity.class,
				ModifyPasswordActivity.class };
		for (int i = 0; i < rows.length; i++) {
			click(info, rows[i]);
			assertEquals(screens[i].getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void profileAnsweredAfterMainClosedIsStillStored() throws Exception {
		CountDownLatch release = new CountDownLatch(1);
		// The hold returns a latch that counts down once the profile request arrives, while the
		// reply is kept until release is counted down.
		CountDownLatch asked = HeldReplies.hold("snsApi.profiles.get", release);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(asked.await(5, TimeUnit.SECONDS));
		// MainActivity is destroyed while its fetch is still unanswered, so the reply lands after
		// the screen is gone.
		main.pause().stop().destroy();
		release.countDown();
		await(() -> prefs().contains("FRIENDAPPLYSET") ? true : null);
		// Gives the reply's remaining work time to run, and idle runs whatever it posted. The test
		// passes only if none of this throws and the values are still stored.
		Thread.sleep(100);
		idle();
	}

	@Test
	public void nicknameAndSignatureSavedAndShown() throws Exception {
		ActivityController<MyInfoActivity> screen = Robolectric.buildActivity(MyInfoActivity.class).setup();
		MyInfoActivity info = screen.get();
		Activity nick = open(info, R.id.name, NickNameActivity.class).get();
		// The surrounding spaces are expected to be trimmed: both the screen and the server must
		// end up with "小红".
		type(nick, R.id.nickname, " 小红 ");
		click(nick, R.id.nickname_submit);
		// Submit finishes the screen only after the server answers, hence the wait.
		await(() -> nick.isFinishing() ? true : null);
		assertEquals("修改成功", toast());
		Activity sign = open(info, R.id.lin_layout1, SignatureActivity.class).get();
		type(sign, R.id.signature, "天天向上");
		click(sign, R.id.signature_submit);
		await(() -> sign.isFinishing() ? true : null);
		back(screen);
		assertEquals("小红", text(info, R.id.name));
		assertEquals("天天向上", text(info, R.id.signature_text));
		assertEquals("小红", profile().getString("nickName"));
		assertEquals("天天向上", profile().getString("personSign"));
	}

	@Test
	public void nicknameAndSignatureRefuseEmptyText() throws Exception {
		// The nickname field is prefilled from preferences. A whitespace-only entry is refused
		// like an empty one, so trimming happens before the empty check.
		prefs().edit().putString("NICKNAME", "阿明").commit();
		Activity nick = Robolectric.setupActivity(NickNameActivity.class);
		assertEquals("阿明", text(nick, R.id.nickname));
		type(nick, R.id.nickname, "   ");
		refused(nick, R.id.nickname_submit, "昵称不能为空！");
		assertFalse(nick.isFinishing());
		Activity sign = Robolectric.setupActivity(SignatureActivity.class);
		refused(sign, R.id.signature_submit, "个性签名不能为空！");
		assertFalse(sign.isFinishing());
	}

	@Test
	public void emailBoundThenVerified() throws Exception {
		// The address is built from the account id, so tests sharing the server never bind the
		// same address.
		String mail = "u" + uid + "@mail.example";
		ActivityController<MyInfoActivity> screen = Robolectric.buildActivity(MyInfoActivity.class).setup();
		MyInfoActivity info = screen.get();
		assertEquals("未绑定", text(info, R.id.email_text));
		Activity email = open(info, R.id.lin_layout3, EmailActivity.class).get();
		type(email, R.id.email, mail);
		click(email, R.id.email_submit);
		// MAILSTATE "1" marks the address as bound but not yet verified. The confirmation alert's
		// positive button then finishes the screen.
		await(() -> "1".equals(prefs().getString("MAILSTATE", "")) ? true : null);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(email.isFinishing());
		back(screen);
		assertEquals(mail + "(未验证)", text(info, R.id.email_text));

		// sentTo returns what the server sent to an address: a link here, a code for a phone
		// number. Opening the link verifies the address on the server.
		new URL(BackendServer.sentTo(mail)).openStream().close();
		Activity again = open(info, R.id.lin_layout3, EmailActivity.class).get();
		// With an address bound, the screen opens with its edit panel hidden behind the password
		// step. The correct password reveals the panel, prefilled with the address.
		assertEquals(View.GONE, again.findViewById(R.id.rel_email).getVisibility());
		type(again, R.id.password, PWD);
		click(again, R.id.password_next);
		assertEquals(mail, text(again, R.id.email));
		// Resubmitting the already verified address only reports that it is verified, and closes
		// the screen.
		click(again, R.id.email_submit);
		await(() -> again.isFinishing() ? true : null);
		assertEquals("该邮箱已验证！", toast());
		back(screen);
		assertEquals(mail + "(已验证)", text(info, R.id.email_text));
	}

	@Test
	public void emailRefusesMalformedAddressAndWrongPassword() throws Exception {
		Activity email = Robolectric.setupActivity(EmailActivity.class);
		// An empty address is refused on the spot. A malformed one is refused asynchronously,
		// hence the wait, and MAILSTATE stays unset.
		refused(email, R.id.email_submit, "邮件地址不能为空！");
		type(email, R.id.email, "not-an-address");
		click(email, R.id.email_submit);
		await(() -> "邮箱格式不正确".equals(toast()) ? true : null);
		assertEquals("", prefs().getString("MAILSTATE", ""));

		// Seeding a bound, verified address makes the screen start on its password step.
		prefs().edit().putString("MAILACCOUNT", "a@mail.example").putString("MAILSTATE", "2").commit();
		refusesWrongPassword(EmailActivity.class, R.id.rel_email);
	}

	@Test
	public void mobileBoundWithTheSmsCode() throws Exception {
		// A fixed prefix plus the id's last four digits gives 11 digits, for example 1380013 +
		// 1234 = 13800131234, unique per account.
		String phone = "1380013" + uid.substring(uid.length() - 4);
		ActivityController<MyInfoActivity> screen = Robolectric.buildActivity(MyInfoActivity.class).setup();
		MyInfoActivity info = screen.get();
		Activity mobile = open(info, R.id.lin_layout2, MobileActivity.class).get();
		type(mobile, R.id.phone_bung, phone);
		click(mobile, R.id.getCode);
		// The code button turning disabled shows the request was accepted.
		await(() -> mobile.findViewById(R.id.getCode).isEnabled() ? null : true);
		AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
		// The number is shown grouped 3-4-4, so 13800131234 appears as 138-0013-1234.
		assertEquals("已经发送验证码到  " + phone.substring(0, 3) + "-" + phone.substring(3, 7) + "-" + phone.substring(7)
				+ " 请注意查收！", shadowOf(sent).getMessage().toString());
		type(mobile, R.id.code_bung, BackendServer.sentTo(phone));
		click(mobile, R.id.code_submit_bung);
		await(() -> mobile.isFinishing() ? true : null);
		assertEquals("您的手机号码已经绑定成功。", toast());
		back(screen);
		assertEquals(phone, text(info, R.id.mobile_text));
		assertEquals(phone, profile().getString("mobile"));
	}

	@Test
	public void mobileRefusesMalformedNumberAndWrongCode() throws Exception {
		Activity mobile = Robolectric.setupActivity(MobileActivity.class);
		refused(mobile, R.id.getCode, "手机号不能为空！");
		// Ten digits starting with 2 fail the format check before any request is sent.
		type(mobile, R.id.phone_bung, "2380013800");
		refused(mobile, R.id.getCode, "手机号格式有误！");
		refused(mobile, R.id.code_submit_bung, "验证码不能为空！");
		String phone = "13900139000";
		type(mobile, R.id.phone_bung, phone);
		click(mobile, R.id.getCode);
		await(() -> mobile.findViewById(R.id.getCode).isEnabled() ? null : true);
		String code = BackendServer.sentTo(phone);
		// Any six digits other than the sent code, so the server must refuse the entry.
		type(mobile, R.id.code_bung, "111111".equals(code) ? "222222" : "111111");
		click(mobile, R.id.code_submit_bung);
		await(() -> "验证码错误".equals(toast()) ? true : null);
		assertFalse(mobile.isFinishing());
		assertEquals("", prefs().getString("MOBILE", ""));

		// Seeding a bound number makes the screen start on its password step.
		prefs().edit().putString("MOBILE", phone).commit();
		refusesWrongPassword(MobileActivity.class, R.id.rel_bung);
	}

	@Test
	public void privacySwitchFollowsTheServerAndRefusesLaterApplies() throws Exception {
		// Friend apply setting 1 on the server must show the no-add switch checked. Unchecking it
		// and leaving must push 0 to the server, and rechecking it must push 1 back.
		call("snsApi.friends.applySet", "type", 1);
		View main = moreTab();
		ActivityController<PrivacyActivity> screen = open(main, R.id.conceal_lin, PrivacyActivity.class);
		SwitchButton noadd = screen.get().findViewById(R.id.switch_noadd);
		assertTrue(noadd.getChecked());
		tap(noadd);
		assertFalse(noadd.getChecked());
		leave(screen);
		await(() -> "0".equals(profile().getString("friendApplySet")) ? true : null);

		screen = open(main, R.id.conceal_lin, PrivacyActivity.class);
		PrivacyActivity privacy = screen.get();
		noadd = privacy.findViewById(R.id.switch_noadd);
		assertFalse(noadd.getChecked());
		tap(noadd);
		click(privacy, R.id.lin_layout2);
		// Consumes the blacklist screen's intent and checks that the row opens it.
		open(BlackActivity.class);
		RecordDao records = new RecordDao(privacy);
		long t = System.currentTimeMillis();
		// Two records belong to this account and one to another. Clearing must remove only this
		// account's records.
		records.addRecord(uid, "10001", 0, t, t + 1000, 0);
		records.addRecord(uid, "10002", 1, t, t, 1);
		records.addRecord("other", "10001", 0, t, t, 0);
		click(privacy, R.id.clean_record);
		assertEquals("已经成功清除!", toast());
		assertEquals(0, records.getTotalRecord(uid).size());
		assertEquals(1, records.getTotalRecord("other").size());
		leave(screen);
		assertEquals("1", prefs().getString("FRIENDAPPLYSET", ""));
		await(() -> "1".equals(profile().getString("friendApplySet")) ? true : null);

		// A second account is registered, and the friend request to uid must be refused with code
		// 403 while no-add is on.
		newUser();
		assertEquals("403", call("snsApi.friends.apply", "friendUid", uid, "desc", "hi", "source", 1).getString("code"));
	}

	@Test
	public void feedbackSentAndStored() throws Exception {
		View main = moreTab();
		Activity suggestion = open(main, R.id.lin_lin5, SuggestionActivity.class).get();
		refused(suggestion, R.id.suggestion_submit, "反馈意见不能为空！");
		type(suggestion, R.id.suggestion, "通话很清楚");
		click(suggestion, R.id.suggestion_submit);
		await(() -> suggestion.isFinishing() ? true : null);
		assertEquals("提交成功", toast());
		// The list's text form proves exactly one entry, holding the submitted text.
		assertEquals("[通话很清楚]", BackendServer.feedbackOf(uid).toString());
	}

	@Test
	public void remindersOpenFromMoreTabAndSwitchesKeepState() throws Exception {
		View main = moreTab();
		ActivityController<RemindActivity> screen = open(main, R.id.lin_lin2, RemindActivity.class);
		// ids and start are paired: the first three switches start on and do-not-disturb starts
		// off, and each tap must flip its switch.
		int[] ids = { R.id.switch_info, R.id.switch_sound, R.id.switch_shake, R.id.switch_disturb };
		boolean[] start = { true, true, true, false };
		for (int i = 0; i < ids.length; i++) {
			SwitchButton s = screen.get().findViewById(ids[i]);
			assertEquals(start[i], s.getChecked());
			tap(s);
			assertEquals(!start[i], s.getChecked());
		}
		leave(screen);
	}
}
