/*
 * Shows the chosen picture in a matrix-scaled ImageView that follows one-finger drags and
 * two-finger pinches. Every touch edits one Matrix, starting from a snapshot taken when the
 * gesture began, and that matrix is applied to the view. On confirm, getClipBitmap draws the
 * bitmap with the same matrix into a bitmap the size of ClipView's window and saves it as the
 * account's portrait.
 */
package com.brirato.videomobile.picture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.Util;

/**
 * 头像裁剪：图片(extra "picFilePath")可拖动、两指缩放，点"确定"截取ClipView窗口中的部分，
 * 保存为帐号(extra "userId"，没有时为登录的USERID)的头像文件后关闭
 */
public class ClipPictureActivity extends Activity implements View.OnTouchListener {
	private String TAG = "ClipPictureActivity";
	private ImageView srcPic;//要裁剪的图片
	private ClipView clipView;//裁剪窗口
	private Bitmap bitmap;
	/**
	 * The matrix being shown; it is also what getClipBitmap draws with, so the saved crop matches
	 * the screen.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * A copy of matrix taken at gesture start; each move recomputes from it, so offsets and scales
	 * are totals since the start, not per-event steps.
	 */
	private Matrix savedMatrix = new Matrix();
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * NONE after any finger lifts, so the remaining finger does not drag until a new first touch.
	 */
	private int mode = NONE;
	private float startX, startY;//拖动起点
	private float startDistance;//缩放起始两指距离
	private float midX, midY;//缩放中心

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_cut);
		srcPic = (ImageView) findViewById(R.id.src_pic);
		clipView = (ClipView) findViewById(R.id.clipview);
		String picFilePath = getIntent().getStringExtra("picFilePath");
		Util.iofLog(TAG, "picFilePath====" + picFilePath, "e");
		// 大图先按比例缩小，宽高不超过1024
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the dimensions, so the full image is never loaded at its
		// original size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picFilePath, options);
		options.inSampleSize = 1;
		// inSampleSize keeps doubling until both sides fit: a 4000×3000 image tries 1 (4000), then
		// 2 (2000), then 4 (1000×750) and stops at 4.
		while (options.outWidth / options.inSampleSize > 1024 || options.outHeight / options.inSampleSize > 1024) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		// Null when the file is missing or not an image, which the next check handles.
		bitmap = BitmapFactory.decodeFile(picFilePath, options);
		if (bitmap == null) {
			Util.ShowToast(this, "图片读取失败");
			finish();
			return;
		}
		// MATRIX scale type makes the view draw through setImageMatrix, so the identity matrix
		// first shows the bitmap unscaled at the top left.
		srcPic.setScaleType(ImageView.ScaleType.MATRIX);
		srcPic.setImageBitmap(bitmap);
		srcPic.setImageMatrix(matrix);
		srcPic.setOnTouchListener(this);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userId = getIntent().getStringExtra("userId");
				// Without a userId extra, the logged-in USERID is used, or an empty string if none
				// is saved.
				if (userId == null) {
					userId = getSharedPreferences("VIDEOMOBILELOGIN", Context.MODE_PRIVATE).getString("USERID", "");
				}
				// The crop is taken only here, at confirm time, so it reflects the final drag and
				// zoom.
				Util.saveBitmap(userId, getClipBitmap());
				finish();
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Snapshot for the drag; the finger's start point is stored next.
			savedMatrix.set(matrix);
			startX = event.getX();
			startY = event.getY();
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = distance(event);
			// Pinches starting with fingers 10 px apart or less are ignored, which also keeps the
			// later division by startDistance away from near-zero values.
			if (startDistance > 10f) {
				savedMatrix.set(matrix);
				midX = (event.getX(0) + event.getX(1)) / 2;
				midY = (event.getY(0) + event.getY(1)) / 2;
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// Resetting to the snapshot before translating keeps the drag exact: moving 50 px
				// right from the start point gives a total shift of 50 px, not a sum of steps.
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - startX, event.getY() - startY);
			} else if (mode == ZOOM && event.getPointerCount() > 1) {
				// Fingers starting 100 px apart and now 150 px apart give scale 1.5 about the
				// midpoint saved at pinch start.
				float scale = distance(event) / startDistance;
				matrix.set(savedMatrix);
				matrix.postScale(scale, scale, midX, midY);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;
		}
		// Applied after every event so the view always shows the current matrix.
		srcPic.setImageMatrix(matrix);
		return true;
	}

	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 按ClipView的窗口(宽1/10到9/10，高3/10到7/10)截取图片当前显示的部分
	 */
	private Bitmap getClipBitmap() {
		int width = clipView.getWidth();
		int height = clipView.getHeight();
		int left = width / 10;
		int top = height * 3 / 10;
		// For a 1080×1920 ClipView: left 108, top 576, so the crop is 972−108 = 864 by 1344−576 =
		// 768 pixels.
		Bitmap clip = Bitmap.createBitmap(width * 9 / 10 - left, height * 7 / 10 - top, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(clip);
		// Moving the canvas by (−left, −top) puts the window's top-left corner at the origin of
		// the new bitmap; the window is measured on clipView but drawn with srcPic's matrix, so
		// the two views are assumed to cover the same area.
		canvas.translate(-left, -top);
		canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
		return clip;
	}
}
