/*
 * Checks the update flow against the test backend. UpMainTask reports through a main-thread
 * Handler whether a given version should update, and for an outdated one the download URL is
 * handed to UpdateActivity. The test accepts the dialog shown after the download and checks that
 * the install intent points at the saved file, which must open as a zip.
 */
package com.brirato.videomobile.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.BackendTestBase;
import com.brirato.videomobile.common.FileSeed;
import com.brirato.videomobile.common.Util;

public class UpdateTest extends BackendTestBase {

	@Test
	public void olderVersionIsOfferedThePackageWhichDownloadsAndOffersTheInstall() throws Exception {
		// Result "0" for 2.1 means no update is offered; "1" for 2.0 means one is offered, and the
		// same bundle carries loadUrl.
		assertEquals("0", check("2.1").getString("result"));
		Bundle newer = check("2.0");
		assertEquals("1", newer.getString("result"));

		// PATH_SAVE is a static field, so it must point into the app cache before the activity is
		// created and reads it.
		Util.PATH_SAVE = RuntimeEnvironment.getApplication().getCacheDir() + "/download/";
		UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class,
				new Intent().putExtra("url", newer.getString("loadUrl"))).setup().get();
		AlertDialog offer = await(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog());
		assertEquals("下载完成", ((TextView) activity.findViewById(R.id.textview)).getText().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs any work the click posted before the started activity is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The expected file name comes from FileSeed with an empty argument; it must match the
		// path in the install intent's data.
		File apk = new File(Util.PATH_SAVE, new FileSeed("").mFileName);
		assertEquals(apk.getPath(), install.getData().getPath());
		try (ZipFile zip = new ZipFile(apk)) {
			// Opening the file as a zip and finding assets/version.txt shows the downloaded bytes
			// form a complete archive.
			assertTrue(zip.getEntry("assets/version.txt") != null);
		}
	}

	private static Bundle check(String version) throws Exception {
		AtomicReference<Bundle> got = new AtomicReference<Bundle>();
		// The Handler is bound to the main looper, so the result message is handled there and got
		// receives its data bundle.
		new UpMainTask(Util.appContext, version, "test-device", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.set(msg.getData());
			}
		}).execute();
		// got::get gives null until the message has been handled.
		return await(got::get);
	}
}
