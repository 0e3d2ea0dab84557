/*
 * Walks the launch path under the app's MyApplication. The splash activity runs on the paused main
 * looper for 1.5 s, then the intent it started is checked for its target and used to build that
 * screen. One test starts with fresh preferences, swipes through the guide to login, and then
 * shows that a second launch goes straight to login. The other seeds a logged-in user in the
 * preferences and exercises the main screen's tabs, network banner and search box. Splash runs
 * within one test share the preferences file, so the order of launches matters.
 */
package com.brirato.videomobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.BackendTestBase;

/** The app from its launcher: splash, then the screen it opens. */
@Config(application = MyApplication.class)
public class StartTest extends BackendTestBase {

	/** Runs the splash for its 1.5 s and gives the intent it started. */
	private static Intent fromSplash() {
		FlashActivity flash = Robolectric.setupActivity(FlashActivity.class);
		// Advancing the paused main looper by 1500 ms runs the splash's delayed work; with a
		// shorter wait the splash stays unfinished and the next assertion fails.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertTrue(flash.isFinishing());
		// getNextStartedActivity removes the intent it returns, so each intent is read only once;
		// if the splash started nothing, this is null and open then fails.
		return shadowOf(flash).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Intent intent, Class<T> screen) {
		// The target class is checked before the screen is built, so a wrong route fails as a
		// plain name mismatch.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The same intent is passed on, so the screen gets any extras the splash put in.
		return Robolectric.buildActivity(screen, intent).setup().visible().get();
	}

	@Test
	public void firstStartShowsTheGuideOnceThenLogin() {
		GuideActivity guide = open(fromSplash(), GuideActivity.class);
		View pages = ((ViewGroup) guide.findViewById(R.id.scrollpageview)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Five events 10 ms apart: DOWN at x 300, MOVE at 240, 180 and 120, then UP at 60. This is
		// a 240-pixel swipe to the left, expected to move the guide to its second page.
		for (int i = 0; i <= 4; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 300 - i * 60, 100, 0));
		}
		ViewGroup dots = (ViewGroup) guide.findViewById(R.id.llayout);
		// getCreatedFromResId tells which resource each dot's drawable came from: after the swipe
		// the second dot must be black and the first white.
		assertEquals(R.drawable.guide_dot_black, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.guide_dot_white, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		guide.findViewById(R.id.to_login).performClick();
		open(shadowOf(guide).getNextStartedActivity(), LoginActivity.class);
		// Running the splash again now leads to login, so the guide is expected to appear only on
		// the first launch.
		assertEquals(LoginActivity.class.getName(), fromSplash().getComponent().getClassName());
	}

	@Test
	public void loggedInStartOpensMainWithItsThreeTabs() throws Exception {
		String uid = newUser();
		// Marking the user as logged in with its password and ISFRISH false is what the splash is
		// expected to need to open MainActivity instead of the guide or login.
		RuntimeEnvironment.getApplication().getSharedPreferences("VIDEOMOBILELOGIN", Context.MODE_PRIVATE).edit().putString("USERID", uid)
				.putString("PASSWORD", PWD).putBoolean("ISLOGIN", true).putBoolean("ISFRISH", false).commit();
		MainActivity main = open(fromSplash(), MainActivity.class);
		// Main must start the XMPP service. The service is compared by class name, so the test
		// needs no reference to the service class.
		assertEquals("com.brirato.videomobile.service.XMPPService", shadowOf(main).getNextStartedService().getComponent().getClassName());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		for (int tab : new int[] { R.id.talklist, R.id.relationslist, R.id.exit }) {
			assertTrue(main.findViewById(tab) != null);
		}
		main.findViewById(R.id.main_tab_more).performClick();
		// The more tab is expected to select the third pager page, index 2.
		assertEquals(2, pager.getCurrentItem());
		main.findViewById(R.id.lin_adduser).performClick();
		assertEquals(AddUserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		View network = main.findViewById(R.id.network);
		main.sendBroadcast(new Intent("com.brirato.action.NEW_NO_NETWORK").putExtra("netState", "0"));
		// The broadcast is delivered through the main looper, so it must be idled before the
		// banner is checked: netState 0 shows the banner and 1 hides it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, network.getVisibility());
		main.sendBroadcast(new Intent("com.brirato.action.NEW_NO_NETWORK").putExtra("netState", "1"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, network.getVisibility());

		pager.setCurrentItem(1);
		long t = SystemClock.uptimeMillis();
		// A DOWN on the search field is expected to open search, which sets the static
		// isSearchOpen flag and hides the bottom tab bar.
		main.findViewById(R.id.sourch_edit).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(MainActivity.isSearchOpen);
		assertEquals(View.GONE, main.findViewById(R.id.main_tab_lin).getVisibility());
		// Robolectric's activity does not follow the window's focus by itself
		shadowOf(main).setCurrentFocus(main.getWindow().getDecorView().findFocus());
		// Back while search is open must close search and bring the tabs back instead of finishing
		// the activity.
		main.onBackPressed();
		assertFalse(MainActivity.isSearchOpen);
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_lin).getVisibility());
		assertFalse(main.isFinishing());
	}
}
