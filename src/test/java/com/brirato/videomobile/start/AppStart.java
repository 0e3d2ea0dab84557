/*
 * Launches the app from FlashActivity and follows the chain of started activities until a screen
 * starts nothing within three seconds, printing each screen's class name. The last screen's
 * visible texts are printed and its window is drawn into a PNG at the path in the png property.
 * The state property chooses the stored login: first leaves preferences untouched, loggedin
 * registers a new account with newUser and stores it, any other value stores an empty account.
 */
package com.brirato.videomobile.start;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.BackendTestBase;
import com.brirato.videomobile.ui.FlashActivity;

/**
 * The app's start (run by ./start, not part of the test suite): the launcher activity from the
 * manifest, then each screen it opens, until one opens no other; prints that screen's visible texts
 * and writes a PNG of it. -Dstate=first (default), loggedout or loggedin (a new account).
 */
@Config(application = MyApplication.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends BackendTestBase {

	@Test
	public void start() throws Exception {
		// Any value other than "first" or "loggedin" acts as logged out: empty uid and password
		// and ISLOGIN false.
		String state = System.getProperty("state", "first");
		if (!"first".equals(state)) {
			String uid = "loggedin".equals(state) ? newUser() : "";
			RuntimeEnvironment.getApplication().getSharedPreferences("VIDEOMOBILELOGIN", Context.MODE_PRIVATE).edit()
					.putString("USERID", uid).putString("PASSWORD", uid.isEmpty() ? "" : PWD)
					.putBoolean("ISLOGIN", !uid.isEmpty()).putBoolean("ISFRISH", false).commit();
		}
		Activity screen = Robolectric.buildActivity(FlashActivity.class).setup().visible().get();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		// Each screen gets its own three-second wait; the loop ends at the first screen that
		// starts no activity.
		for (Intent next; (next = await(screen)) != null;) {
			// The next activity is built from the intent itself, so its extras reach the new
			// screen.
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			screen = Robolectric.buildActivity(type, next).setup().visible().get();
			System.out.println("screen: " + type.getSimpleName());
		}
		View root = screen.getWindow().getDecorView();
		printTexts(root);
		// visible() has laid out the decor view, so width and height are non-zero; NATIVE graphics
		// mode makes the draw produce real pixels.
		Bitmap png = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(png));
		File file = new File(System.getProperty("png", "target/start.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Quality 100 has no effect for PNG, which is lossless.
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("png: " + file);
	}

	/** The activity the screen starts within 3 s, or null. */
	private static Intent await(Activity screen) {
		// 30 steps of 100 ms of looper time; idleFor advances the clock, so posts delayed up to
		// three seconds run.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				return next;
			}
		}
		return null;
	}

	private static void printTexts(View view) {
		// A hidden view skips its whole subtree; empty texts are not printed.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
