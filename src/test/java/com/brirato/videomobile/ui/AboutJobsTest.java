/*
 * Checks the About screen, the update offer and the app recommendations list against the backend
 * server started before each test. The offered download is the 2.1 APK, so the app at version 2.0
 * gets the offer and one set to 2.1 is told it is up to date. acceptOffer is shared by the About
 * and call-tab tests: it waits for the offer dialog, accepts it and builds the UpdateActivity it
 * starts. Tests that need a session call QrJobsTest.logIn before building screens.
 */
package com.brirato.videomobile.ui;

import static com.brirato.videomobile.common.BackendTestBase.await;
import static com.brirato.videomobile.common.BackendTestBase.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.update.UpdateActivity;

import backend.BackendServer;

/** About with its update check and agreement, the call tab's update check, app recommendations. */
@RunWith(RobolectricTestRunner.class)
public class AboutJobsTest {

	@Before
	public void startBackend() throws Exception {
		BackendServer.startShared();
	}

	@Test
	public void aboutShowsTheVersionOffersTheNewerOneWhichDownloadsAndOpensTheAgreement() throws Exception {
		Activity about = Robolectric.setupActivity(AbortActivity.class);
		// The version text is the resource prefix followed by the package's versionName, 2.0 here.
		assertEquals(about.getString(R.string.more_about_version) + "2.0", text(about, R.id.versiontext));
		about.findViewById(R.id.checkupdate).performClick();
		Activity update = acceptOffer(about);
		// The update screen downloads from the offered url; the test waits until its status text
		// shows the finished message.
		await(() -> "下载完成".equals(text(update, R.id.textview)) ? update : null);

		about.findViewById(R.id.user_agreement).performClick();
		Intent web = shadowOf(about).getNextStartedActivity();
		// The agreement opens WebURL with type "userRegister", and that page is loaded as data
		// rather than from a URL.
		assertEquals("userRegister", web.getStringExtra("type"));
		Activity page = Robolectric.buildActivity(WebURL.class, web).setup().get();
		assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("用户注册协议"));
	}

	@Test
	public void aboutAtTheLatestVersionSaysSo() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Raising the reported versionName to 2.1 makes the installed version the newest, so no
		// offer appears.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1";
		Activity about = Robolectric.setupActivity(AbortActivity.class);
		about.findViewById(R.id.checkupdate).performClick();
		await(() -> ShadowToast.getTextOfLatestToast());
		assertEquals("您的应用已经是最新版本，无需更新！", ShadowToast.getTextOfLatestToast());
		// The latest dialog has been dismissed by the time the toast appears.
		assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
	}

	@Test
	public void callTabChecksForAnUpdateOnceADay() throws Exception {
		QrJobsTest.logIn();
		// Without UPDATETIME the first MainActivity checks for an update and gets the offer.
		prefs().edit().remove("UPDATETIME").commit();
		acceptOffer(Robolectric.setupActivity(MainActivity.class));

		// Logs are cleared so only the second MainActivity is searched; no isCheckUpdate line
		// there means the check ran only once that day.
		ShadowLog.clear();
		Robolectric.setupActivity(MainActivity.class);
		assertTrue(ShadowLog.getLogsForTag("TalkFragment").stream().noneMatch(l -> l.msg.contains("isCheckUpdate")));
	}

	@Test
	public void appListShowsTheServersAppsAndATapOpensOneAndRecordsIt() throws Exception {
		QrJobsTest.logIn();
		Activity apps = Robolectric.setupActivity(AppActivity.class);
		ListView list = (ListView) apps.findViewById(R.id.applist);
		await(() -> list.getAdapter());
		// The server lists five apps; the first row shows name, count and rating.
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("家庭相册 88120 4.5", text(row, R.id.name) + " " + text(row, R.id.count) + " "
				+ ((RatingBar) row.findViewById(R.id.ratingBar)).getRating());
		ImageView icon = (ImageView) row.findViewById(R.id.app_image);
		// the stand-in's icons are 96 px, the placeholder 48
		await(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 96 ? icon : null);

		// A tap opens the app's link with ACTION_VIEW and then reports it through
		// appAction.upload, which the test finds in the AppActivity log with code 200.
		list.performItemClick(row, 0, 0);
		Intent open = shadowOf(apps).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://apps.example/photos", open.getAction() + " " + open.getDataString());
		await(() -> ShadowLog.getLogsForTag("AppActivity").stream()
				.filter(l -> l.msg.contains("appAction.upload请求返回") && l.msg.contains("\"code\":\"200\"")).findAny().orElse(null));
	}

	/** Waits for the "new version" offer on the screen, takes it and opens the update screen it starts. */
	private static Activity acceptOffer(Activity screen) throws Exception {
		AlertDialog offer = (AlertDialog) await(() -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& "发现新版本, 是否马上更新？".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).findAny().orElse(null));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(screen).getNextStartedActivity();
		// Only the end of the url is checked, so the host may be anything.
		assertTrue(next.getStringExtra("url").endsWith("/update/VideoMobile2.1.apk"));
		return Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
	}

	private static String text(Object in, int id) {
		// Takes an Activity or a View as the root, so one helper reads both screen fields and
		// list-row fields.
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}
}
