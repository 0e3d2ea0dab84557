/*
 * Tests the two portrait loaders against a small HTTP server on a loopback port. AsyncImageLoader
 * is checked for a callback on the main looper and a cache hit on the second load. SyncImageLoader
 * is checked for its lock, its visible-row limit, the avatar file it writes under external storage
 * and its error callback. The server runs for the whole class and is stopped afterwards.
 */
package com.brirato.videomobile.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.brirato.videomobile.view.RoundImageView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Portraits served over HTTP on loopback (/p*.png a 6x4 PNG, anything else 404). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageLoaderTest {
	/**
	 * Shared by all tests; started once in serve and stopped in stop.
	 */
	private static HttpServer server;
	private static String base;

	@BeforeClass
	public static void serve() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank RGB image of width 6 and height 4, encoded once; every hit returns these same
		// bytes.
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] body = png.toByteArray();
		// Port 0 lets the system pick a free port; the second 0 uses the default backlog.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				boolean found = ex.getRequestURI().getPath().startsWith("/p");
				// A length of -1 tells HttpServer there is no response body, which the 404 answer
				// needs.
				ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				if (found) {
					ex.getResponseBody().write(body);
				}
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** Runs the UI thread until the reference is set. */
	private static <T> T await(AtomicReference<T> ref) throws InterruptedException {
		// At most 500 rounds of 20 ms, about ten seconds; returns null if the value never arrives,
		// leaving the caller's assertion to fail.
		for (int i = 0; i < 500 && ref.get() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return ref.get();
	}

	@Test
	public void asyncLoaderDownloadsOnceAndCallsBackOnTheUiThread() throws Exception {
		AsyncImageLoader loader = new AsyncImageLoader(RuntimeEnvironment.getApplication());
		ImageView view = new RoundImageView(RuntimeEnvironment.getApplication());
		final AtomicReference<Bitmap> got = new AtomicReference<Bitmap>();
		final AtomicReference<ImageView> to = new AtomicReference<ImageView>();
		// loadImage returns null while the image is not cached and delivers it later through the
		// callback.
		assertNull(loader.loadImage(view, base + "p1.png", new AsyncImageLoader.ImageDownloadCallBack() {
			@Override
			public void onImageDownloaded(ImageView imageView, Bitmap bitmap) {
				// Fails inside the callback if it runs on any thread other than the main looper.
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				to.set(imageView);
				got.set(bitmap);
			}
		}));
		// Width 6 shows the decoded bitmap is the served PNG.
		assertEquals(6, await(got).getWidth());
		assertSame(view, to.get());
		// cached now: given back at once
		assertSame(got.get(), loader.loadImage(view, base + "p1.png", null));
	}

	@Test
	public void syncLoaderWaitsWhileLockedWritesTheAvatarAndReportsErrors() throws Exception {
		SyncImageLoader loader = new SyncImageLoader(RuntimeEnvironment.getApplication());
		RoundImageView view = new RoundImageView(RuntimeEnvironment.getApplication());
		final AtomicReference<String> loaded = new AtomicReference<String>();
		final AtomicReference<RoundImageView> failed = new AtomicReference<RoundImageView>();
		SyncImageLoader.OnImageLoadListener listener = new SyncImageLoader.OnImageLoadListener() {
			@Override
			public void onImageLoad(RoundImageView imageView, Bitmap bitmap, String forUrl) {
				assertNotNull(bitmap);
				loaded.set(forUrl);
			}

			@Override
			public void onError(RoundImageView imageView) {
				failed.set(imageView);
			}
		};
		// The loader saves the avatar here under the uid given as last argument; the file is
		// deleted first so the size check proves a fresh write.
		File avatar = new File(Environment.getExternalStorageDirectory(), "ij100/touxiang/20002.png");
		avatar.delete();

		// While locked the request must wait: after 300 ms and a looper idle nothing has been
		// delivered.
		loader.lock();
		loader.loadImage(0, view, base + "p2.png", listener, "20002");
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(loaded.get());
		// Limit is set to start 0 and end 3, so positions 0 and 1 used here are inside it and 7 is
		// outside; unlock lets the waiting request run.
		loader.setLoadLimit(0, 3);
		loader.unlock();
		assertEquals(base + "p2.png", await(loaded));
		assertTrue(avatar.length() > 0);

		// outside the visible rows: skipped; a missing portrait: onError
		loaded.set(null);
		// Outside the limit, so no download and no callback should follow.
		loader.loadImage(7, view, base + "p3.png", listener, "20003");
		// A path not starting with /p gets 404, so onError fires and no avatar file is written for
		// 20004.
		loader.loadImage(1, view, base + "missing.png", listener, "20004");
		assertSame(view, await(failed));
		// Still null, so the skipped row at position 7 did not produce an onImageLoad either.
		assertNull(loaded.get());
		assertTrue(!new File(avatar.getParentFile(), "20004.png").exists());
	}
}
