/*
 * Drives the QR scanner activity with a synthetic camera frame and checks where a decoded code
 * leads. A "uid:" code starts AddFriendActivity with source 3, a "termSerial:" code starts
 * LoginTVActivity, and any other text only shows a toast. scan builds and delivers the frame;
 * describe reduces a started intent to a comparable string.
 */
package com.brirato.videomobile.qr_codescan;

import static com.brirato.videomobile.common.BackendTestBase.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.brirato.videomobile.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	@Test
	public void qrCodeInAPreviewFrameOpensTheScreenForItsPrefix() throws Exception {
		MipcaActivityCapture a = scan("uid:1234567");
		Intent friend = await(() -> shadowOf(a).getNextStartedActivity());
		// The uid extra carries the whole scanned text, prefix included.
		assertEquals("AddFriendActivity uid:1234567 3", describe(friend, "uid") + " " + friend.getStringExtra("source"));
		MipcaActivityCapture b = scan("termSerial:TV-01");
		Intent tv = await(() -> shadowOf(b).getNextStartedActivity());
		assertEquals("LoginTVActivity termSerial:TV-01", describe(tv, "termSerial"));
		MipcaActivityCapture other = scan("hello");
		// Waits for the toast, then confirms that this activity started nothing.
		await(() -> "无法识别的二维码".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
		assertEquals(null, shadowOf(other).getNextStartedActivity());
	}

	/** Opens the scanner, lets its preview surface appear and hands the camera a frame holding text as a QR code. */
	private static MipcaActivityCapture scan(String text) throws Exception {
		MipcaActivityCapture a = Robolectric.setupActivity(MipcaActivityCapture.class);
		SurfaceView preview = (SurfaceView) a.findViewById(R.id.preview_view);
		// Calling surfaceCreated on each registered callback lets the activity open its camera,
		// which is then read back by reflection.
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(preview.getHolder());
		}
		Camera camera = ReflectionHelpers.getField(a, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A preview frame in 4:2:0 YUV has width*height luminance bytes plus half as many chroma
		// bytes, e.g. 640x480 gives 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Filling with 255 makes the luminance plane white; dark modules are then written as 0
		// into it.
		Arrays.fill(frame, (byte) 255);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				if (code.get(x, y)) {
					// Each set module becomes a black pixel shifted 10 right and 10 down, giving
					// the code a white border; the preview must be at least 210 pixels wide and
					// high.
					frame[(y + 10) * size.width + x + 10] = 0;
				}
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		return a;
	}

	private static String describe(Intent intent, String extra) {
		// Keeps only the text after the last dot, e.g. ".ui.AddFriendActivity" becomes
		// "AddFriendActivity", followed by a space and the extra's value.
		return intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + intent.getStringExtra(extra);
	}
}
