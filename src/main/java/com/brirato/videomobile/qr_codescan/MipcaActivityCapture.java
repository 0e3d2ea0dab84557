/*
 * Opens the camera once the preview surface exists and the activity is resumed, and sends at most
 * one preview frame at a time to a background HandlerThread. That thread runs the zxing QR reader
 * on the frame's luminance bytes. The result goes back through a main-thread Handler: a
 * "termSerial:" or "uid:" text opens the matching screen and closes this one, while a failure or
 * an unknown text clears the decoding flag so the next frame is tried.
 */
package com.brirato.videomobile.qr_codescan;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.ui.AddFriendActivity;
import com.brirato.videomobile.ui.LoginTVActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 二维码扫描：相机预览帧交给解码线程用zxing识别。
 * "termSerial:..." 打开电视登录页，"uid:..." 打开加好友页(来源3 = 二维码扫描添加)
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private String TAG = "MipcaActivityCapture";
	private Camera camera;
	private Camera.Size previewSize;//预览帧大小
	private SurfaceHolder surfaceHolder;
	/**
	 * Set when the surface is created and cleared when it is destroyed; the camera can open only
	 * while it is true.
	 */
	private boolean hasSurface = false;
	private HandlerThread decodeThread;//解码线程
	private Handler decodeHandler;
	/**
	 * Read and written only on the main thread: the preview callback and the result Handler both
	 * run there.
	 */
	private boolean decoding = false;//一次只解码一帧
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		surfaceHolder.addCallback(this);
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// Jobs posted here run one after another on the decode thread, off the main thread.
		decodeHandler = new Handler(decodeThread.getLooper());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On first start the surface usually does not exist yet, so surfaceCreated opens the
		// camera instead.
		if (hasSurface) {
			initCamera();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is removed before stopping so no frame arrives for a released camera;
			// releasing it in onPause frees the camera for other apps.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Quitting the looper drops any decode job still queued.
		decodeThread.quit();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The flag stops a second surfaceCreated from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void initCamera() {
		try {
			// Opens the default camera; any failure, including no camera or one already in use,
			// ends in the catch below and closes the activity.
			camera = Camera.open();
			previewSize = camera.getParameters().getPreviewSize();
			camera.setPreviewDisplay(surfaceHolder);
			camera.setDisplayOrientation(90);
			camera.setPreviewCallback(this);
			camera.startPreview();
			// Reset so frames are accepted again after a pause and resume.
			decoding = false;
		} catch (Exception e) {
			Util.iofLog(TAG, "initCamera====" + e.toString(), "e");
			Util.ShowToast(this, "无法打开相机");
			finish();
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera camera) {
		// Frames arriving while one is still being decoded are dropped, not queued.
		if (decoding) {
			return;
		}
		// Stays true until a failure or an unknown code clears it, so on success no more frames
		// are decoded.
		decoding = true;
		final Camera.Size size = previewSize;
		decodeHandler.post(new Runnable() {

			@Override
			public void run() {
				// 预览帧为NV21，前width*height字节即亮度
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
						size.width, size.height, false);
				try {
					// The reader is only used on the decode thread, so it is never called from two
					// threads at once.
					String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
					handler.obtainMessage(R.id.decode_succeeded, text).sendToTarget();
				} catch (ReaderException e) {
					// No QR code found in this frame; the main thread clears decoding so the next
					// frame is tried.
					handler.sendEmptyMessage(R.id.decode_failed);
				} finally {
					// reset is called after every attempt because the same reader object is reused
					// for every frame.
					reader.reset();
				}
			}
		});
	}

	/**
	 * Created while the activity is built on the main thread, so its messages are handled there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Results that arrive after finish() are ignored, so a second screen is never started.
			if (isFinishing()) {
				return;
			}
			if (msg.what == R.id.decode_succeeded) {
				handleDecode((String) msg.obj);
			} else {
				// Reached for decode_failed, reopening the gate in onPreviewFrame.
				decoding = false;
			}
		}
	};

	private void handleDecode(String text) {
		Util.iofLog(TAG, "handleDecode====" + text, "e");
		Intent intent;
		// The whole text, prefix included, is passed on as the extra, so the next screen receives
		// "termSerial:..." and not just the serial.
		if (text.startsWith("termSerial:")) {
			intent = new Intent(this, LoginTVActivity.class);
			intent.putExtra("termSerial", text);
		} else if (text.startsWith("uid:")) {
			intent = new Intent(this, AddFriendActivity.class);
			intent.putExtra("uid", text);
			intent.putExtra("source", "3");
		} else {
			Util.ShowToast(this, "无法识别的二维码");
			// The scan continues after an unknown code because the gate is reopened.
			decoding = false;
			return;
		}
		startActivity(intent);
		// Closing this screen stops the camera through onPause, so the same code is not handled
		// twice.
		finish();
	}
}
