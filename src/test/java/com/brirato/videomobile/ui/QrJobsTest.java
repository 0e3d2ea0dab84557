/*
 * Exercises the QR flows under Robolectric. The user's own code image is read back as pixels and
 * fed to the scanner as a camera preview frame, and each decoded result is followed as the intent
 * the scanner starts. scan fires the preview surface's callbacks so the capture screen opens its
 * camera, pushes one frame through the camera's preview callback, waits until decoding ends or the
 * screen finishes, and returns the next started intent. The frame helpers build 640x480 NV21
 * buffers with the picture centred. logIn switches preferences to a freshly registered account.
 */
package com.brirato.videomobile.ui;

import static com.brirato.videomobile.common.BackendTestBase.await;
import static com.brirato.videomobile.common.BackendTestBase.newUser;
import static com.brirato.videomobile.common.BackendTestBase.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.BackendTestBase;
import com.brirato.videomobile.common.DateUtils;
import com.brirato.videomobile.qr_codescan.MipcaActivityCapture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import backend.BackendServer;

/** My QR code, scanning a friend's code, TV login: from the screens a user starts them on. */
@RunWith(RobolectricTestRunner.class)
public class QrJobsTest {

	@Before
	public void startBackend() throws Exception {
		// Runs before each test, so newUser registers accounts on this server.
		BackendServer.startShared();
	}

	@Test
	public void myCodeFromTheMoreTabIsScannedFromTheTitleBarAndTheApplyGoesThrough() throws Exception {
		// The first account's code is captured, and its pixels are copied out before the second
		// logIn switches preferences to another account. The second account then scans it and
		// applies to add the first.
		String friend = logIn();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.lin_lin1).performClick();
		Activity code = Robolectric.buildActivity(MyCodeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.code_image)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

		logIn();
		main.findViewById(R.id.lin_code).performClick();
		Activity capture = startNext(startNext(main, ScanActivity.class), MipcaActivityCapture.class);
		Intent add = scan(capture, frame(pixels, bitmap.getWidth(), bitmap.getHeight()));
		// Joining both extras lets one assertion check the "uid:" prefixed id and source "3"
		// together.
		assertEquals("uid:" + friend + "/3", add.getStringExtra("uid") + "/" + add.getStringExtra("source"));
		Activity a = Robolectric.buildActivity(AddFriendActivity.class, add).setup().get();
		await(() -> friend.equals(((TextView) a.findViewById(R.id.number)).getText().toString()) ? a : null);
		a.findViewById(R.id.addfriend).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> a.isFinishing() ? a : null);
	}

	@Test
	public void scannerFromAddUserKeepsScanningPastFramesWithoutAKnownCodeAndCloses() throws Exception {
		Activity addUser = Robolectric.setupActivity(AddUserActivity.class);
		addUser.findViewById(R.id.lin_layout2).performClick();
		Activity capture = startNext(addUser, MipcaActivityCapture.class);
		// A blank frame and an unknown text start no screen and keep the scanner open. Only "uid:"
		// text returns an intent and finishes the scanner.
		assertNull(scan(capture, frame("")));
		assertNull(scan(capture, frame("http://example.org/")));
		assertEquals("uid:1001", scan(capture, frame("uid:1001")).getStringExtra("uid"));
		assertTrue(capture.isFinishing());

		addUser.findViewById(R.id.lin_layout2).performClick();
		capture = startNext(addUser, MipcaActivityCapture.class);
		capture.findViewById(R.id.button_back).performClick();
		assertTrue(capture.isFinishing());
	}

	@Test
	public void tvLoginFromTheTitleBarScanScreenSendsThePasswordDigest() throws Exception {
		logIn();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		main.findViewById(R.id.lin_code).performClick();
		ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		Activity capture = startNext(scan.get(), MipcaActivityCapture.class);
		// Scanning "termSerial:" text must lead to the TV login screen and close the scanner.
		Activity tv = Robolectric.buildActivity(LoginTVActivity.class, scan(capture, frame("termSerial:TV-0001"))).setup().get();
		assertTrue(capture.isFinishing());
		// back from the scanner: the scan screen closes itself
		assertTrue(scan.pause().stop().restart().get().isFinishing());
		tv.findViewById(R.id.logintv).performClick();
		await(() -> tv.isFinishing() ? tv : null);
		assertEquals("登录成功，请查看机顶盒！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tvLoginRefusesAWrongPasswordAndCancelBackAndReturnClose() throws Exception {
		logIn();
		// A changed stored password makes the login fail with an error toast, and the screen stays
		// open.
		prefs().edit().putString("PASSWORD", "wrong").commit();
		// The intent is built directly with the extra, without going through the scanner.
		Intent intent = new Intent().putExtra("termSerial", "termSerial:TV-0002");
		Activity tv = Robolectric.buildActivity(LoginTVActivity.class, intent).setup().get();
		tv.findViewById(R.id.logintv).performClick();
		await(() -> "帐号或密码错误".equals(ShadowToast.getTextOfLatestToast()) ? tv : null);
		assertFalse(tv.isFinishing());
		tv.findViewById(R.id.login_cancel).performClick();
		assertTrue(tv.isFinishing());
		Activity other = Robolectric.buildActivity(LoginTVActivity.class, intent).setup().get();
		other.findViewById(R.id.lin_back).performClick();
		assertTrue(other.isFinishing());
	}

	/** Registers a fresh account, logs in with it and stores it as the app's login does. */
	static String logIn() throws Exception {
		String uid = newUser();
		prefs().edit().putString("USERID", uid).putString("PASSWORD", BackendTestBase.PWD)
				.putString("UPDATETIME", DateUtils.getDate()).commit();
		return uid;
	}

	private static Activity startNext(Activity from, Class<? extends Activity> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}

	/** The scanner's surface comes up, its camera gets the frame; the screen it opens (null: none). */
	private static Intent scan(Activity capture, byte[] frame) throws Exception {
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		// Calling surfaceCreated on every registered callback is what makes the capture screen
		// open its camera.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(preview.getHolder());
		}
		// The private fields "camera" and "decoding" are read by reflection. The frame goes
		// straight to the preview callback.
		shadowOf((Camera) ReflectionHelpers.getField(capture, "camera")).invokePreviewCallback(frame);
		// Returns the screen once decoding is false or the screen is finishing, so both a failed
		// and a successful decode end the wait.
		await(() -> ReflectionHelpers.<Boolean>getField(capture, "decoding") && !capture.isFinishing() ? null : capture);
		return shadowOf(capture).getNextStartedActivity();
	}

	/** A 640x480 NV21 preview frame (the stand-in camera's size) showing text as a QR code; "" gives a blank frame. */
	private static byte[] frame(String text) throws Exception {
		// -1 sets every bit, which is opaque white. The QR is drawn black into a 400x400 square,
		// with x = i % 400 and y = i / 400.
		int[] pixels = new int[400 * 400];
		java.util.Arrays.fill(pixels, -1);
		if (!text.isEmpty()) {
			BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = m.get(i % 400, i / 400) ? 0xff000000 : -1;
			}
		}
		return frame(pixels, 400, 400);
	}

	/** The picture centred on white, its luminance as the frame's Y plane. */
	private static byte[] frame(int[] argb, int w, int h) {
		// The buffer holds 640*480 Y bytes plus half as many interleaved chroma bytes, 460800 in
		// all. 0xff makes the Y plane white. w must be at most 640 and h at most 480.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		java.util.Arrays.fill(nv21, (byte) 0xff);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// For 400x400 the picture starts at row 40 and column 120. Only the low byte, the
				// blue channel, is kept, which equals the grey level for black and white pixels.
				nv21[(y + (480 - h) / 2) * 640 + x + (640 - w) / 2] = (byte) (argb[y * w + x] & 0xff);
			}
		}
		return nv21;
	}
}
