/*
 * Drives three screens in Robolectric and checks what each one produces: the QR code image for the
 * logged-in user, the page loaded for the registration agreement, and the avatar file written
 * after a picture is dragged and clipped. There is no real login. login only writes the user id
 * into the VIDEOMOBILELOGIN preferences, so it must run before the activity under test is created.
 */
package com.brirato.videomobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.picture.ClipPictureActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * NATIVE graphics mode makes Bitmap, Canvas and compress really draw pixels, which the QR decode
 * and the colour check below read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

	private static void login(String uid) {
		// commit() writes synchronously, unlike apply(), so the id is already stored when the
		// activity under test is created on the next line.
		RuntimeEnvironment.getApplication().getSharedPreferences("VIDEOMOBILELOGIN", Context.MODE_PRIVATE).edit().putString("USERID", uid).commit();
	}

	@Test
	public void myCodeHoldsTheUserNumber() throws Exception {
		login("1234567");
		Activity a = Robolectric.setupActivity(MyCodeActivity.class);
		// The casts assume the code ImageView holds a BitmapDrawable; any other drawable fails the
		// test with a ClassCastException.
		Bitmap code = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.code_image)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		// getPixels fills ARGB ints row by row with a stride equal to the width, the layout
		// RGBLuminanceSource expects.
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
		// HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it;
		// the text must be exactly "uid:" followed by the id that login stored.
		assertEquals("uid:1234567", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
	}

	@Test
	public void agreementPageIsShown() {
		// The type extra selects the page WebURL shows; userRegister is expected to give the
		// agreement text asserted below.
		Activity a = Robolectric.buildActivity(WebURL.class, new Intent().putExtra("type", "userRegister")).setup().get();
		// getLastLoadDataWithBaseURL is null unless the screen called loadDataWithBaseURL, so a
		// page loaded by URL would make this line throw a NullPointerException.
		String page = shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("用户注册协议"));
	}

	/** Left half red, right half blue; dragged left by a quarter, the window shows blue only. */
	@Test
	public void clippedWindowOfTheMovedPictureBecomesTheAvatar() throws Exception {
		login("7654321");
		Bitmap picture = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		Paint blue = new Paint();
		blue.setColor(Color.BLUE);
		// The picture is 400 by 400: columns 0 to 199 are red and 200 to 399 are blue, because
		// drawRect excludes its right and bottom edges.
		new Canvas(picture).drawRect(200, 0, 400, 400, blue);
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the activity reads back exactly red and blue; the quality
			// argument 100 has no effect for PNG.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// visible() attaches the window and lays out the views, so the touch coordinates below
		// land on a measured view.
		ClipPictureActivity a = Robolectric.buildActivity(ClipPictureActivity.class,
				new Intent().putExtra("picFilePath", file.getPath())).setup().visible().get();
		View src = a.findViewById(R.id.src_pic);
		// These three events form one gesture that drags 300 view pixels to the left at a fixed y
		// of 10.
		touch(src, MotionEvent.ACTION_DOWN, 300);
		touch(src, MotionEvent.ACTION_MOVE, 0);
		touch(src, MotionEvent.ACTION_UP, 0);
		a.findViewById(R.id.sure).performClick();
		// Pressing sure must both finish the activity and write the avatar file, which is named
		// after the id from login.
		assertTrue(a.isFinishing());
		Bitmap avatar = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/ij100/touxiang/7654321.png");
		// Pixel (2, 2) is near the top-left of the saved image. It must be blue, which shows the
		// clip was taken after the drag and not from the picture's original red left half.
		assertEquals(Color.BLUE, avatar.getPixel(2, 2));
	}

	private static void touch(View v, int action, float x) {
		// The arguments are downTime 0, eventTime now, then action, x, y 10 and meta state 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
	}
}
