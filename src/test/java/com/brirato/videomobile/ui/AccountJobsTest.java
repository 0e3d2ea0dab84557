/*
 * Drives the app's account flows end to end under Robolectric: each test builds the screen a user
 * starts on, types and clicks through the shared BackendTestBase helpers, and checks toasts,
 * dialogs, visibilities, stored preferences and the next screen opened. Work the app does on other
 * threads is waited for with await polling, and the main looper is idled so the callbacks it posts
 * run. Preferences are the state the tests share with the app: USERID, PASSWORD, ISLOGIN, ISFRISH
 * and NICKNAME are written before a screen starts and read back after. startLoggedIn and
 * xmppLogsIn chain the splash start and the service login to reach a logged-in MainActivity.
 */
package com.brirato.videomobile.ui;

import static com.brirato.videomobile.common.BackendTestBase.PWD;
import static com.brirato.videomobile.common.BackendTestBase.await;
import static com.brirato.videomobile.common.BackendTestBase.call;
import static com.brirato.videomobile.common.BackendTestBase.click;
import static com.brirato.videomobile.common.BackendTestBase.newUser;
import static com.brirato.videomobile.common.BackendTestBase.prefs;
import static com.brirato.videomobile.common.BackendTestBase.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.common.XmppConnectionManager;
import com.brirato.videomobile.picture.ClipPictureActivity;
import com.brirato.videomobile.service.XMPPService;

import backend.BackendServer;

/** The account jobs, from the screen a user starts each on, against the backend stand-in and prosody. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Every started activity and service is inspected through shadowOf(app); opened takes intents
	 * off its started-activity queue, so each intent can be checked only once.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The device's media provider, as far as a camera intent's output file needs it (scanned, no content uri). */
	public static class Media extends DeviceProvider {
		/**
		 * Any method call returns an empty Bundle, so the media request the camera flow makes
		 * succeeds once registerFromTheGuide registers this provider under MediaStore.AUTHORITY.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			return new Bundle();
		}
	}

	@Before
	public void startBackend() throws Exception {
		// Runs before every test, so each test may assume the backend answers before its first
		// screen sends a request.
		BackendServer.startShared();
	}

	private static String toast() {
		// Only the latest toast is read, so each check must come right after the click that should
		// show it.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Each pair typed into the two password fields is refused with its message. */
	private static void refusesPasswords(Activity a, int submit, String[][] typed, String... said) {
		// typed[i] and said[i] pair by index, so said needs at least typed.length messages. Both
		// fields are retyped each round, so no earlier pair carries over.
		for (int i = 0; i < typed.length; i++) {
			type(a, R.id.password, typed[i][0]);
			type(a, R.id.password_again, typed[i][1]);
			click(a, submit);
			assertEquals(said[i], toast());
		}
	}

	/** The message of the first dialog, other than a progress dialog, shown after the dialog before. */
	private static String dialogAfter(AlertDialog[] before) throws Exception {
		// before is a one-element array so the caller keeps the last dialog between calls. The
		// comparison is by identity, so a second call returns only once a different, non-progress
		// dialog is the latest.
		before[0] = await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != before[0] && !(d instanceof ProgressDialog) ? d : null;
		});
		// before[0] now holds the new dialog, which the next call compares against.
		return shadowOf(before[0]).getMessage().toString();
	}

	/** The next screen of the app that opens (intents for other apps, like a chooser, are passed over). */
	private Intent opened(Class<? extends Activity> type) throws Exception {
		Intent i = await(() -> {
			// getNextStartedActivity removes each intent it returns, so intents without a
			// component, such as a chooser, are dropped and polling goes on.
			Intent started = shadowOf(app).getNextStartedActivity();
			return started != null && started.getComponent() != null ? started : null;
		});
		// The intent's text is the failure message, so a wrong screen shows what was opened.
		assertEquals(i.toString(), new ComponentName(app, type), i.getComponent());
		return i;
	}

	/** The next screen the app opens, built and shown. */
	private <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception {
		// Built from the intent the app started, so its extras reach the screen; setup runs it
		// through create, start, resume and visible.
		return Robolectric.buildActivity(type, opened(type)).setup();
	}

	private <T extends Activity> T next(Class<T> type) throws Exception {
		return open(type).get();
	}

	/** XMPPService, started as MainActivity starts it, logs in to XMPP as uid. */
	private ServiceController<XMPPService> xmppLogsIn(String uid) throws Exception {
		// Flags 0 and start id 1, as for a first start.
		ServiceController<XMPPService> service = Robolectric.buildService(XMPPService.class).create().startCommand(0, 1);
		await(() -> {
			XMPPConnection c = XmppConnectionManager.getInstance().getConnection();
			// Matching the user prefix uid + "@" keeps a connection still open for an earlier
			// account from satisfying the wait.
			return c != null && c.isAuthenticated() && c.getUser().startsWith(uid + "@") ? c : null;
		});
		Thread.sleep(100); // ServiceLogin reports to the service right after the login
		// Runs what the login posted to the main looper before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	/** A start with uid's login stored: the splash opens MainActivity. */
	private MainActivity startLoggedIn(String uid) throws Exception {
		// commit writes synchronously, so the splash reads this stored login when it starts.
		prefs().edit().putString("USERID", uid).putString("PASSWORD", PWD).putBoolean("ISLOGIN", true)
				.putBoolean("ISFRISH", false).commit();
		// Any session the shared Pomelo client holds is logged out first, so this start opens its
		// own.
		PomeloClientManager.getInstance("test-device", null, null, "test").pomeloLogout();
		Robolectric.setupActivity(FlashActivity.class);
		// Moves the looper clock 1.5 s on so the splash's delayed work runs and starts the next
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return next(MainActivity.class);
	}

	@Test
	public void registerFromTheGuide() throws Exception {
		// an account used on this device before keeps its avatar
		prefs().edit().putString("USERID", "10000001").commit();
		File avatars = new File(Environment.getExternalStorageDirectory(), "ij100/touxiang");
		// The earlier account's avatar, whose bytes must come out unchanged at the end.
		Util.saveBitmap("10000001", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
		byte[] previous = Files.readAllBytes(new File(avatars, "10000001.png").toPath());
		click(Robolectric.setupActivity(GuideActivity.class), R.id.to_register);
		ActivityController<RegisterActivity> screen = open(RegisterActivity.class);
		RegisterActivity reg = screen.get();
		ListView numbers = reg.findViewById(R.id.numberlist);
		// The number list fills asynchronously; waiting for one row keeps the click below from
		// seeing an empty list.
		await(() -> numbers.getCount() > 0 ? true : null);
		click(reg, R.id.chose_button);
		assertEquals("请选择家号!", toast());
		shadowOf(numbers).performItemClick(0);
		// Each row is a Map whose NUMBER entry becomes the new account's uid and its avatar file
		// name.
		String number = ((Map<?, ?>) numbers.getItemAtPosition(0)).get("NUMBER").toString();
		click(reg, R.id.chose_button);
		assertEquals(View.VISIBLE, reg.findViewById(R.id.step2).getVisibility());
		// the avatar: a camera shot, cropped, shows when the clipper closes
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "uidIcon.png"))) {
			// A 300x200 picture in the file the camera intent is expected to write, so the clipper
			// has something to crop.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ImageView icon = reg.findViewById(R.id.user_icon);
		Drawable before = icon.getDrawable();
		click(reg, R.id.user_icon);
		// Answers whatever the screen started for a result with RESULT_OK, as the camera would.
		shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		Activity clip = next(ClipPictureActivity.class);
		click(clip, R.id.sure);
		assertTrue(clip.isFinishing());
		// Decoded before the restart so the header check at 199 compares against the cropped
		// file's size.
		Bitmap crop = BitmapFactory.decodeFile(new File(avatars, number + ".png").getPath());
		// A full stop and restart, so the screen's resume path has to show the new icon.
		screen.pause().stop().restart().start().resume();
		assertNotSame(before, icon.getDrawable());
		// a second pick, cancelled, opens no clipper with the first picture
		click(reg, R.id.user_icon);
		shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// The next started intent has no component, so no ClipPictureActivity opened for the
		// cancelled pick.
		assertNull(shadowOf(app).getNextStartedActivity().getComponent());

		type(reg, R.id.password, PWD);
		type(reg, R.id.password_again, PWD);
		click(reg, R.id.next_step);
		// Registration answers asynchronously; ISLOGIN turning true marks it done.
		await(() -> prefs().getBoolean("ISLOGIN", false) ? true : null);
		assertEquals(number, prefs().getString("USERID", ""));
		assertEquals(View.VISIBLE, reg.findViewById(R.id.step3).getVisibility());
		click(reg, R.id.finish);
		assertEquals("昵称不能为空！", toast());
		type(reg, R.id.nickname, "小明");
		click(reg, R.id.finish);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, opened(MainActivity.class)).setup().get();
		// Searching from the parent of lin_lin0 finds the header icon in MainActivity, not the
		// register screen's.
		View more = (View) main.findViewById(R.id.lin_lin0).getParent();
		Bitmap header = ((BitmapDrawable) ((ImageView) more.findViewById(R.id.user_icon)).getDrawable()).getBitmap();
		// Sizes compared as "WxH" text so a failure shows both.
		assertEquals(crop.getWidth() + "x" + crop.getHeight(), header.getWidth() + "x" + header.getHeight());
		assertArrayEquals(previous, Files.readAllBytes(new File(avatars, "10000001.png").toPath()));
		assertEquals("小明", prefs().getString("NICKNAME", ""));
		assertFalse(prefs().getBoolean("ISFRISH", true));
		// Destroying the service ends the XMPP session so it does not outlive the test.
		xmppLogsIn(number).destroy();
	}

	@Test
	public void registerRefusesBadPasswords() throws Exception {
		// Rounds: both empty, a 4-character password, then two different passwords.
		refusesPasswords(Robolectric.setupActivity(RegisterActivity.class), R.id.next_step,
				new String[][] { { "", "" }, { "pass", "pass" }, { PWD, "password2" } },
				"新密码或确认密码不能为空！", "密码长度至少8位！", "两次输入密码不一致！");
	}

	@Test
	public void logInAsNewAndAsRememberedUser() throws Exception {
		String uid = newUser();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// login_no is the variant shown with no remembered user.
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_no).getVisibility());
		type(login, R.id.userid, uid);
		type(login, R.id.password, PWD);
		click(login, R.id.login);
		opened(MainActivity.class);
		assertEquals(uid, prefs().getString("USERID", ""));
		assertEquals(PWD, prefs().getString("PASSWORD", ""));
		assertTrue(prefs().getBoolean("ISLOGIN", false));
		xmppLogsIn(uid).destroy();

		// Only ISLOGIN is cleared; USERID and PASSWORD stay, so the next login screen shows the
		// remembered-user variant with the number filled in.
		prefs().edit().putBoolean("ISLOGIN", false).commit();
		login = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_yes).getVisibility());
		assertEquals(uid, ((TextView) login.findViewById(R.id.number)).getText().toString());
		click(login, R.id.login);
		opened(MainActivity.class);
		assertTrue(prefs().getBoolean("ISLOGIN", false));
	}

	@Test
	public void logInRefusals() throws Exception {
		String uid = newUser();
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		click(login, R.id.login);
		assertEquals("用户名不能为空", toast());
		type(login, R.id.userid, uid);
		click(login, R.id.login);
		assertEquals("密码不能为空", toast());
		type(login, R.id.password, "wrongpass1");
		click(login, R.id.login);
		// The wrong-password answer comes back asynchronously, so the toast is awaited rather than
		// read at once.
		await(() -> "密码错误".equals(toast()) ? true : null);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(prefs().getBoolean("ISLOGIN", false));
	}

	@Test
	public void laterStartWithStoredLoginOpensMainWhoseRequestsSucceed() throws Exception {
		String uid = newUser();
		// Set through the backend before the start, so the value can reach NICKNAME only from the
		// server's profile answer.
		call("snsApi.profiles.setNickName", "nickName", "小红");
		startLoggedIn(uid);
		// MoreFragment's profile request is answered for the account
		await(() -> "小红".equals(prefs().getString("NICKNAME", "")) ? true : null);
	}

	@Test
	public void forgotPasswordSendsTheMailAndOffersToResend() throws Exception {
		String uid = newUser();
		String mail = uid + "@mail.test";
		// "200" is the success code of the bind reply.
		assertEquals("200", call("userApi.auth.bindEmail", "mailAccount", mail).getString("code"));
		click(Robolectric.setupActivity(LoginActivity.class), R.id.forget);
		ForgetPasswordActivity forget = next(ForgetPasswordActivity.class);
		type(forget, R.id.email, mail);
		click(forget, R.id.forgetpassword);
		// Shared across both dialogAfter calls, so the resend must show a newer dialog than the
		// first send.
		AlertDialog[] shown = { null };
		assertTrue(dialogAfter(shown).contains(mail));
		// The mail the backend recorded for that address names the account.
		assertTrue(BackendServer.sentTo(mail).contains(uid));
		assertEquals(View.GONE, forget.findViewById(R.id.forgetpassword).getVisibility());
		assertEquals(View.VISIBLE, forget.findViewById(R.id.noget_text).getVisibility());
		click(forget, R.id.sendagain);
		assertTrue(dialogAfter(shown).contains(mail));
	}

	@Test
	public void forgotPasswordRefusals() throws Exception {
		ForgetPasswordActivity forget = Robolectric.setupActivity(ForgetPasswordActivity.class);
		click(forget, R.id.forgetpassword);
		assertEquals("邮箱地址不能为空!", toast());
		type(forget, R.id.email, "no-at-sign.example");
		click(forget, R.id.forgetpassword);
		assertEquals("邮箱格式错误!", toast());
		// nanoTime gives an address no account has bound.
		type(forget, R.id.email, "nobody" + System.nanoTime() + "@mail.test");
		click(forget, R.id.forgetpassword);
		assertEquals("您填写的邮箱地址不存在，请重新填写邮箱地址。", dialogAfter(new AlertDialog[1]));
		assertEquals(View.VISIBLE, forget.findViewById(R.id.forgetpassword).getVisibility());
	}

	@Test
	public void changedPasswordLogsIn() throws Exception {
		String uid = newUser();
		// A logged-in state for the account, which MyInfoActivity and the password screen act on.
		prefs().edit().putString("USERID", uid).putString("PASSWORD", PWD).putBoolean("ISLOGIN", true).commit();
		click(Robolectric.setupActivity(MyInfoActivity.class), R.id.lin_layout7);
		ModifyPasswordActivity modify = next(ModifyPasswordActivity.class);
		type(modify, R.id.checkPassWord, PWD);
		click(modify, R.id.password_next);
		assertEquals(View.VISIBLE, modify.findViewById(R.id.modif_password).getVisibility());
		type(modify, R.id.password, "password9");
		type(modify, R.id.password_again, "password9");
		click(modify, R.id.password_save);
		// The screen finishes only after the change is answered.
		await(() -> modify.isFinishing() ? true : null);
		assertEquals("修改成功", toast());
		assertEquals("password9", prefs().getString("PASSWORD", ""));

		prefs().edit().putBoolean("ISLOGIN", false).commit();
		// The remembered id and the newly stored password must log in, proving the backend took
		// the change.
		click(Robolectric.setupActivity(LoginActivity.class), R.id.login);
		opened(MainActivity.class);
	}

	@Test
	public void changePasswordRefusals() throws Exception {
		prefs().edit().putString("PASSWORD", PWD).commit();
		ModifyPasswordActivity modify = Robolectric.setupActivity(ModifyPasswordActivity.class);
		type(modify, R.id.checkPassWord, "password2");
		click(modify, R.id.password_next);
		assertEquals("密码错误，请重新输入！", toast());
		assertEquals(View.GONE, modify.findViewById(R.id.modif_password).getVisibility());
		// Here the mismatch is refused before the length: password8 and password9 are both long
		// enough, pass is 4 characters.
		refusesPasswords(modify, R.id.password_save, new String[][] { { "", "" }, { "password8", "password9" }, { "pass", "pass" } },
				"新密码或确认密码不能为空！", "两次输入的密码不一致，请重新输入", "密码长度至少8位！");
	}

	@Test
	public void quitLogsOutAndTheNextStartShowsLogin() throws Exception {
		String uid = newUser();
		MainActivity main = startLoggedIn(uid);
		// MainActivity starts XMPPService on its own start.
		assertEquals(XMPPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		ServiceController<XMPPService> xmpp = xmppLogsIn(uid);
		// Kept so its state can be checked after the service is destroyed.
		XMPPConnection connection = XmppConnectionManager.getInstance().getConnection();
		click(main, R.id.exit);
		assertTrue(main.isFinishing());
		assertFalse(prefs().getBoolean("ISLOGIN", true));
		opened(LoginActivity.class);
		// the session is logged out before the service, when stopped, closes it
		assertEquals("请先登录", call("snsApi.profiles.get").getString("msg"));
		// the logout's reply opens no second login screen
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		// Quitting stops the service; destroy below does what the system would then do.
		assertEquals(XMPPService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		xmpp.destroy();
		assertFalse(connection.isConnected());
		assertNull(PomeloClientManager.getInstance("test-device", null, null, "test").getPomeloClient());

		// Clears older intents so next finds the screen the splash opens.
		shadowOf(app).clearNextStartedActivities();
		Robolectric.setupActivity(FlashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// USERID stays stored, so the splash leads to the remembered-user login.
		assertEquals(View.VISIBLE, next(LoginActivity.class).findViewById(R.id.login_yes).getVisibility());
	}
}
