/*
 * Encodes "uid:" plus the logged-in account number as a 400×400 QR code and shows it as a
 * black-and-white bitmap. The prefix is the one the scanner screen treats as a friend code.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.Util;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * 我的二维码：内容为"uid:"+家号，别人扫描后打开加好友页面
 */
public class MyCodeActivity extends Activity {
	private String TAG = "MyCodeActivity";
	private static final int CODE_SIZE = 400;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_friend);
		// With no saved login this is empty, and the code holds only "uid:".
		String userId = getSharedPreferences("VIDEOMOBILELOGIN", Context.MODE_PRIVATE).getString("USERID", "");
		ImageView codeImage = (ImageView) findViewById(R.id.code_image);
		try {
			// Width and height are both CODE_SIZE, so the matrix has exactly one module sample per
			// pixel of the image.
			BitMatrix matrix = new QRCodeWriter().encode("uid:" + userId, BarcodeFormat.QR_CODE, CODE_SIZE, CODE_SIZE);
			int[] pixels = new int[CODE_SIZE * CODE_SIZE];
			for (int y = 0; y < CODE_SIZE; y++) {
				for (int x = 0; x < CODE_SIZE; x++) {
					// Pixels are stored row by row: point (x, y) sits at y*400+x, filling 160,000
					// entries.
					pixels[y * CODE_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			codeImage.setImageBitmap(Bitmap.createBitmap(pixels, CODE_SIZE, CODE_SIZE, Bitmap.Config.ARGB_8888));
		} catch (WriterException e) {
			// If encoding fails, the image view is left empty.
			Util.iofLog(TAG, "encode====" + e.toString(), "e");
		}
	}
}
