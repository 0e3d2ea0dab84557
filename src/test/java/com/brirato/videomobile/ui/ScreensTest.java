package com.brirato.videomobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;

import com.brirato.videomobile.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreensTest {

	@Test
	public void myCodeHoldsTheUserNumber() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("VIDEOMOBILELOGIN", 0).edit().putString("USERID", "1234567").commit();
		Activity a = Robolectric.setupActivity(MyCodeActivity.class);
		Bitmap code = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.code_image)).getDrawable()).getBitmap();
		int[] pixels = new int[code.getWidth() * code.getHeight()];
		code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels);
		assertEquals("uid:1234567", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
	}

	@Test
	public void agreementPageIsShown() {
		Activity a = Robolectric.buildActivity(WebURL.class, new Intent().putExtra("type", "userRegister")).setup().get();
		String page = shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("用户注册协议"));
	}
}
