/*
 * Gives Robolectric tests a shared harness for the backend server started before each test.
 * Helpers run the main looper, click and type into views, and poll with await until an answer
 * arrives. Requests go either through the PomeloClientManager from manager or through a separate
 * PomeloClient built by device. newUser chains numericalSelection, register and login, so a test
 * starts with a fresh logged-in account whose password is PWD. Util.appContext is set first
 * because later helpers pass it on.
 */
package com.brirato.videomobile.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;

import com.brirato.videomobile.asynctask.LoginAsyncTask;
import com.zvidia.pomelo.websocket.PomeloClient;

import backend.BackendServer;

/** Talks to the backend stand-in through PomeloClientManager (and, for a second device, a PomeloClient). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class BackendTestBase {

	/**
	 * Password for every account these helpers register and for the second-device login in device,
	 * so tests can log in again with it.
	 */
	public static final String PWD = "password1";

	@Before
	public void startBackend() throws Exception {
		// Set before the backend starts and before any manager call, since device hands
		// Util.appContext to LoginAsyncTask.
		Util.appContext = RuntimeEnvironment.getApplication();
		BackendServer.startShared();
	}

	/** The app's stored login and profile. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("VIDEOMOBILELOGIN", Context.MODE_PRIVATE);
	}

	public static void idle() {
		// Runs every task already posted to the main looper; messages to Handlers bound to the
		// main looper, such as Inbox, are delivered only here.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling after the click lets work the click posted to the main looper finish before the
		// caller checks results.
		idle();
	}

	/** Typed into a field the user tapped. */
	public static void type(Activity a, int id, String text) {
		EditText field = a.findViewById(id);
		// Makes the field the activity's current focus before setting its text, matching the state
		// after a real tap.
		shadowOf(a).setCurrentFocus(field);
		field.setText(text);
	}

	/** Runs the main looper until value gives non-null. */
	public static <T> T await(Callable<T> value) throws Exception {
		// Up to 1500 rounds with a 20 ms sleep each, about 30 seconds plus idling time, before
		// failing with "no answer".
		for (int i = 0; i < 1500; i++) {
			// Idling every round is what delivers replies posted to main-looper handlers; without
			// it Inbox would never fill.
			shadowOf(Looper.getMainLooper()).idle();
			T v = value.call();
			if (v != null) {
				return v;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no answer");
	}

	/**
	 * Builds an object from alternating keys and values, e.g. json("a", 1, "b", "x") gives
	 * {"a":1,"b":"x"}; keys must be Strings, and an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static JSONObject json(Object... keysAndValues) throws Exception {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	/** A request through PomeloClientManager (device null) or a second device; the reply body. */
	public static JSONObject call(PomeloClient device, String route, Object... body) throws Exception {
		// The callback may run on another thread, so the reply is kept in an AtomicReference that
		// await polls until it is non-null.
		AtomicReference<JSONObject> reply = new AtomicReference<JSONObject>();
		if (device == null) {
			// The manager takes the body as a JSON string, while a PomeloClient takes the
			// JSONObject itself.
			manager(null).requestPomelo(route, json(body).toString(), m -> reply.set(m.getBodyJson()));
		} else {
			device.request(route, json(body), m -> reply.set(m.getBodyJson()));
		}
		return await(reply::get);
	}

	public static JSONObject call(String route, Object... body) throws Exception {
		return call(null, route, body);
	}

	static PomeloClientManager manager(Handler handler) {
		// Always asks with device id "test-device", no SharedPreferences and tag "test"; only the
		// handler varies between callers.
		return PomeloClientManager.getInstance("test-device", null, handler, "test");
	}

	/** What a handler receives. */
	static class Inbox extends Handler {
		final AtomicReference<Bundle> got = new AtomicReference<Bundle>();

		Inbox() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			got.set(msg.getData());
		}
	}

	public static Bundle login(String uid, String password) throws Exception {
		Inbox inbox = new Inbox();
		// appLogin reports to the inbox; the tests read retCode, retMsg and account from that
		// Bundle.
		manager(inbox).appLogin(uid, password);
		return await(inbox.got::get);
	}

	static JSONObject register(String account, String password) throws Exception {
		// Account and password go out as JSON encrypted by AESForNodejs under the manager's
		// iofCommkey, inside an encryptObj field.
		String plain = json("account", account, "password", password).toString();
		return call("userApi.auth.registerAccount", "encryptObj", AESForNodejs.encrypt(plain, manager(null).getIofCommkey()));
	}

	/** Registers a free number picked from numericalSelection and logs in with it. */
	public static String newUser() throws Exception {
		// Takes the first account offered in data.userAccounts of the numericalSelection reply.
		String uid = call("userApi.auth.numericalSelection").getJSONObject("data").getJSONArray("userAccounts")
				.getJSONObject(0).getString("account");
		// Register and login must both answer "200", so a failed setup stops the test here rather
		// than later.
		assertEquals("200", register(uid, PWD).getString("code"));
		assertEquals("200", login(uid, PWD).getString("retCode"));
		return uid;
	}

	/** A second device logged in as uid; its pushes go to the list. */
	public static PomeloClient device(String uid, List<JSONObject> pushes) throws Exception {
		PomeloClient c = new PomeloClient(Util.getRealm("server.host"), Integer.parseInt(Util.getRealm("pomelo.port")));
		c.connect(5000);
		// The push listener is attached before login, so pushes caused by this login land in the
		// list.
		c.on(m -> pushes.add(m.getBodyJson()));
		// The entry handshake returns this connection's own iofCommkey, which LoginAsyncTask needs
		// for the login.
		String key = call(c, "connector.entryHandler.entry").getJSONObject("data").getString("iofCommkey");
		Inbox inbox = new Inbox();
		// Logs in on this connection, not the manager's, so the backend sees a second device for
		// the same uid.
		new LoginAsyncTask(uid, PWD, key, c, Util.appContext, inbox).appLogin();
		assertEquals("200", await(inbox.got::get).getString("retCode"));
		return c;
	}
}
