/*
 * Each test starts the app's XMPPService for a fresh account, me, and a Peer for a second account,
 * then drives calls through the app's screens while the Peer reads and writes chat message bodies
 * and, for media, runs its own WebRTC peer connection against the one the application holds.
 * Screens built here are kept in screens and destroyed once finishing, as the system would, so a
 * closed screen stops reacting to the service. tearDown destroys the rest, disconnects the peer,
 * destroys the service and clears XMPPService's call info so the next test starts without a call.
 * Checks read visibilities, private fields by reflection, peer connection stats and RecordDao
 * rows, waiting with await and idle because replies arrive on XMPP and WebRTC threads.
 */
package com.brirato.videomobile.ui;

import static com.brirato.videomobile.common.BackendTestBase.await;
import static com.brirato.videomobile.common.BackendTestBase.click;
import static com.brirato.videomobile.common.BackendTestBase.idle;
import static com.brirato.videomobile.common.BackendTestBase.newUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.DateUtils;
import com.brirato.videomobile.common.MD5Pwd;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.common.XmppConnectionManager;
import com.brirato.videomobile.db.RecordDao;
import com.brirato.videomobile.service.XMPPService;

import backend.BackendServer;

/**
 * The call jobs between two accounts on prosody. The app's account runs the app's own XMPPService and
 * screens; the other account is a plain Smack connection speaking the same messages, with a stand-in
 * peer connection for the media: call state lives in the application and in XMPPService's statics, so
 * a second service in this JVM would share them (the callee would find itself busy).
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

	/**
	 * Held as MyApplication for getPc and getVideoStatus.
	 */
	private MyApplication app;
	/**
	 * The app's account; setUp stores it as USERID.
	 */
	private String me;
	/**
	 * Null until startService, which tearDown checks before destroying it.
	 */
	private ServiceController<XMPPService> service;
	private Peer peer;
	/**
	 * Every screen a test built, in order; close walks this list.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		app = (MyApplication) RuntimeEnvironment.getApplication();
		BackendServer.startShared();
		// Camera 0 faces front; a test that switches cameras adds camera 1 facing back.
		camera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
		// Every media source gets a default MediaInfo, so the ring players can be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		peer = new Peer(newUser());
		me = newUser();
		// The preference file the app reads its login from: USERID and ISLOGIN make the service
		// and screens act as me.
		app.getSharedPreferences("VIDEOMOBILELOGIN", Context.MODE_PRIVATE).edit().putString("USERID", me).putBoolean("ISLOGIN", true).commit();
	}

	@After
	public void tearDown() {
		// Screens go first, so none reacts to the service being destroyed.
		close(true);
		peer.close();
		if (service != null) {
			service.destroy();
		}
		// Call state lives in statics that outlive this test's objects; clearing it keeps the next
		// test from starting busy.
		XMPPService.clearCallInfo();
	}

	private static void camera(int id, int facing) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		// Orientation 90 matches the device name the Peer's capturer opens.
		info.orientation = 90;
		ShadowCamera.addCameraInfo(id, info);
	}

	/** XMPPService started from the intent the app started it with, bindable, logged in with its listeners on. */
	private void startService(Intent started) throws Exception {
		// Built from the given intent, so a start the app itself made is replayed with its extras.
		service = Robolectric.buildService(XMPPService.class, started).create().startCommand(0, 1);
		// Robolectric does not bind services on its own; registering this binder gives screens
		// that bind XMPPService this service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.get().onBind(started));
		awaitLogin();
	}

	private static XMPPConnection awaitLogin() throws Exception {
		XMPPConnection c = await(() -> {
			XMPPConnection x = XmppConnectionManager.getInstance().getConnection();
			return x != null && x.isAuthenticated() ? x : null;
		});
		// Lets the listeners set up right after the login register before the main looper runs.
		Thread.sleep(100);
		idle();
		return c;
	}

	/** Destroys the finished screens (all when all), as the system does; they stop hearing the service. */
	private void close(boolean all) {
		for (ActivityController<?> c : screens) {
			// The isDestroyed check keeps a screen from being destroyed twice when close runs
			// again.
			if (!c.get().isDestroyed() && (all || c.get().isFinishing())) {
				c.pause().stop().destroy();
			}
		}
	}

	private <T extends Activity> T open(Class<T> type, Intent i) {
		// Finished screens are destroyed before the next is built, so only one screen handles each
		// service event.
		close(false);
		ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
		screens.add(c);
		idle();
		return c.get();
	}

	/** The next screen the app opens, built and shown. */
	private <T extends Activity> T next(Class<T> type) throws Exception {
		// getNextStartedActivity removes the intent; its class must be the expected screen.
		Intent i = await(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(type.getName(), i.getComponent().getClassName());
		return open(type, i);
	}

	/**
	 * The call screen the app opens. Its endless wave animations are stopped before it is shown: under
	 * Robolectric each frame they ask for moves the clock on, so the looper would never be idle.
	 */
	private VideoActivity video() throws Exception {
		return video(() -> true);
	}

	/** The call screen, first done before the app's looper runs on (the screen not yet shown nor set up). */
	private VideoActivity video(Callable<Boolean> first) throws Exception {
		Intent i = await(() -> shadowOf(app).getNextStartedActivity());
		close(false);
		// Only created here, so the waves can be stopped before start and resume let the looper
		// run frames.
		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, i).create();
		screens.add(c);
		for (int id : new int[] { R.id.wave_one, R.id.wave_two, R.id.wave_three }) {
			c.get().findViewById(id).clearAnimation();
		}
		// Resumed but not yet visible: the state first runs in.
		c.start().postCreate(null).resume();
		// first must return true, or the test fails here.
		assertTrue(first.call());
		c.visible();
		// Waits until the application holds the call's peer connection.
		await(() -> app.getPc());
		return c.get();
	}

	/** Calls uid from its FriendInfoActivity; the ringing screen. */
	private RingActivity dial(String uid) throws Exception {
		click(open(FriendInfoActivity.class, new Intent(app, FriendInfoActivity.class).putExtra("uid", uid)), R.id.video_call);
		return next(RingActivity.class);
	}

	/** A private field (the ringing screen's players and tones have no accessor). */
	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static boolean ringing(RingActivity ring, String player) throws Exception {
		// The incoming and outgoing rings use differently named players inside mediaUtils; tests
		// pass mediaPlayer for a dial and mMediaPlayer for an incoming call.
		return shadowOf((MediaPlayer) field(field(ring, "mediaUtils"), player)).getState() == ShadowMediaPlayer.State.STARTED;
	}

	private static boolean toned(RingActivity ring, int tone) throws Exception {
		// True once the SoundPool played that raw resource, such as R.raw.busing.
		return shadowOf((SoundPool) field(field(ring, "mediaUtils"), "spool")).wasResourcePlayed(tone);
	}

	/** Whether the video and the voice call timers run (the windows of Robolectric's screens never become visible, so they don't tick). */
	private static List<Object> timers(Activity video) throws Exception {
		// mStarted is each timer view's running flag; the list is video then voice.
		return Arrays.asList(field(video.findViewById(R.id.callingtime), "mStarted"), field(video.findViewById(R.id.callingtime_voice), "mStarted"));
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** The tracks the app's peer connection sends, by its stats. */
	private List<String> sent() throws Exception {
		BlockingQueue<StatsReport[]> got = new LinkedBlockingQueue<StatsReport[]>();
		// Stats come back through the callback; poll waits up to 5 s, and a null there would fail
		// the loop.
		app.getPc().getStats(got::add, null);
		List<String> ids = new ArrayList<String>();
		for (StatsReport r : got.poll(5, TimeUnit.SECONDS)) {
			// Outgoing tracks end in "_send", e.g. "ssrc_ARDAMSa0_send" for audio and
			// "ssrc_ARDAMSv0_send" for video.
			if (r.id.endsWith("_send")) {
				ids.add(r.id);
			}
		}
		return ids;
	}

	/** The calls the app recorded with number: calltype and type as stored. */
	private List<String> records(String number) {
		List<String> calls = new ArrayList<String>();
		for (Map<String, String> r : new RecordDao(app).getRecord(me, number)) {
			// CALLTYPE then TYPE as stored, e.g. "10" after the outgoing call answered and hung
			// up, "00" after the incoming one answered.
			calls.add(r.get("CALLTYPE") + r.get("TYPE"));
		}
		return calls;
	}

	@Test
	public void videoCallFromFriendInfoAnsweredByThePeerAndHungUpHere() throws Exception {
		// A second camera, so changevideo has one to switch to.
		camera(1, Camera.CameraInfo.CAMERA_FACING_BACK);
		startService(new Intent(app, XMPPService.class));
		RingActivity ring = dial(peer.uid);
		assertEquals("cmd:calling", peer.next("cmd:calling"));
		assertEquals(View.GONE, shown(ring, R.id.ok_lin));
		assertEquals("正在等待对方接听…", ((TextView) ring.findViewById(R.id.text_ring)).getText().toString());
		assertTrue(ringing(ring, "mediaPlayer"));
		// Sent as it is; URL-decoding leaves it unchanged because it holds no '%' or '+'.
		peer.send("{\"type\": \"answerCalling\",\"answerType\": \"video\"}");
		VideoActivity v = video();
		assertTrue(ring.isFinishing());
		// The app dialled, so the app offers and the Peer answers inside exchange.
		peer.media();
		peer.exchange();
		assertEquals(View.VISIBLE, shown(v, R.id.rel_video));
		// Both timers run while the call is up.
		assertEquals(Arrays.asList(true, true), timers(v));

		click(v, R.id.openOrCloseSound);
		assertEquals(R.drawable.video_opensound, shadowOf(v.findViewById(R.id.openOrCloseSound).getBackground()).getCreatedFromResId());
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		boolean speaker = audio.isSpeakerphoneOn();
		click(v, R.id.openOrCloseSpeaker);
		// The speaker button flips whatever state it found.
		assertEquals(!speaker, audio.isSpeakerphoneOn());
		click(v, R.id.changeVoice);
		assertEquals(Arrays.asList(View.VISIBLE, View.GONE, View.VISIBLE),
				Arrays.asList(shown(v, R.id.rel_voice), shown(v, R.id.rel_video), shown(v, R.id.openOrCloseVideo)));
		click(v, R.id.openOrCloseVideo);
		assertEquals(View.VISIBLE, shown(v, R.id.rel_video));
		click(v, R.id.changevideo);
		// changevideo stays disabled while the camera switches; enabled again means the switch is
		// done.
		await(() -> v.findViewById(R.id.changevideo).isEnabled() ? true : null);
		// After the switch the app still sends one audio and one video track.
		assertEquals(Arrays.asList("ssrc_ARDAMSa0_send", "ssrc_ARDAMSv0_send"), sent());

		click(v, R.id.handup);
		assertTrue(v.isFinishing());
		// Hanging up stops both timers.
		assertEquals(Arrays.asList(false, false), timers(v));
		// The app tells the Peer the call ended.
		peer.next("bye");
		assertEquals(Arrays.asList("10"), records(peer.uid));
	}

	@Test
	public void voiceCallFromThePeerAnsweredByVoiceAndEndedByThePeer() throws Exception {
		startService(new Intent(app, XMPPService.class));
		peer.send("cmd:calling");
		// peek leaves the intent queued, so next below still gets it.
		Intent ringing = await(() -> shadowOf(app).peekNextStartedActivity());
		// fromName is the caller's full JID.
		assertEquals(peer.xmpp.getUser(), ringing.getStringExtra("fromName"));
		assertEquals("Receive", ringing.getStringExtra("type"));
		RingActivity ring = next(RingActivity.class);
		assertEquals(View.VISIBLE, shown(ring, R.id.ok_lin));
		assertTrue(ringing(ring, "mMediaPlayer"));
		click(ring, R.id.ok);
		// ok answers by voice; the reply says so.
		assertEquals("voice", new JSONObject(peer.next("answerCalling")).getString("answerType"));
		VideoActivity v = video();
		peer.media();
		// Here the Peer is the caller, so the Peer offers.
		peer.offer();
		peer.exchange();
		assertEquals(Arrays.asList(View.VISIBLE, View.GONE), Arrays.asList(shown(v, R.id.rel_voice), shown(v, R.id.changevideo)));
		// URL-encoded, as the app's own bye is.
		peer.sendJson("{\"type\": \"bye\"}");
		await(() -> v.isFinishing() ? true : null);
		// The app sends its own bye in reply.
		peer.next("bye");
		assertEquals(Arrays.asList("00"), records(peer.uid));
	}

	@Test
	public void refusedBusyOfflineAndMissedCallsEndTheRingingAndAreRecorded() throws Exception {
		// A third account, to call while a call is ringing.
		Peer third = new Peer(newUser());
		String offline = newUser();
		startService(new Intent(app, XMPPService.class));
		// the peer refuses; a third account calling meanwhile is told the app is busy, and no second ring opens
		RingActivity ring = dial(peer.uid);
		peer.next("cmd:calling");
		third.send("cmd:calling");
		// The app answers "busing" to a second caller while one call is ringing.
		third.next("busing");
		assertNull(shadowOf(app).getNextStartedActivity());
		peer.send("{\"type\": \"refuse\"}");
		await(() -> ring.isFinishing() ? true : null);
		// Closed so its connection sends nothing to later calls.
		third.close();
		// the app refuses the peer's call
		peer.send("cmd:calling");
		RingActivity incoming = next(RingActivity.class);
		// handup on an incoming ring refuses it.
		click(incoming, R.id.handup);
		peer.next("refuse");
		assertTrue(incoming.isFinishing());
		// missed: nobody answers and the peer's ring times out
		peer.send("cmd:calling");
		RingActivity missed = next(RingActivity.class);
		// The caller's own refuse ends the unanswered ring, which makes it a missed call.
		peer.send("{\"type\": \"refuse\"}");
		await(() -> missed.isFinishing() ? true : null);
		// the peer is busy: busy tone, the screen closes 6.5 s later
		RingActivity busy = dial(peer.uid);
		peer.next("cmd:calling");
		peer.send("{\"type\": \"busing\"}");
		await(() -> toned(busy, R.raw.busing) ? true : null);
		close(true); // the busy screen stays in front until then: no other call starts meanwhile
		// All four calls so far, two each way, end in "01".
		assertEquals(Arrays.asList("01", "01", "01", "01"), records(peer.uid));
		// offline: the call comes back from the server, offline tone
		RingActivity off = dial(offline);
		// The call to an account with no connection bounces back from the server, which plays the
		// offline tone.
		await(() -> toned(off, R.raw.offline) ? true : null);
		// RingActivity binds twice; Android connects a connection once, Robolectric twice, so two calls bounce
		assertEquals(Collections.singleton("01"), new HashSet<String>(records(offline)));
		// Both screens close on their own after their tones.
		await(() -> busy.isFinishing() && off.isFinishing() ? true : null);
		// The same video status the app has after a call ended before its screen was set up.
		assertEquals(1, app.getVideoStatus());
	}

	@Test
	public void anIncomingCallRingsWhenTheRingtoneCannotBeOpened() throws Exception {
		// Opening the default ringtone fails with IOException; the ring screen must still offer to
		// answer.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new IOException());
		startService(new Intent(app, XMPPService.class));
		peer.send("cmd:calling");
		assertEquals(View.VISIBLE, shown(next(RingActivity.class), R.id.ok_lin));
	}

	@Test
	public void backOnTheRingingScreenBeforeTheServiceIsBoundClosesIt() throws Exception {
		startService(new Intent(app, XMPPService.class));
		peer.send("cmd:calling");
		// Built by hand rather than by next, so back can be pressed before the looper runs.
		ActivityController<RingActivity> c = Robolectric.buildActivity(RingActivity.class, await(() -> shadowOf(app).getNextStartedActivity()));
		screens.add(c);
		// Back right after resume, before the service binding is delivered.
		c.create().start().postCreate(null).resume().get().onBackPressed();
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void anOfferBeforeTheCallScreenIsSetUpIsAnsweredOnceItIs() throws Exception {
		startService(new Intent(app, XMPPService.class));
		peer.send("cmd:calling");
		// ok_three is another answer button on the ring screen.
		click(next(RingActivity.class), R.id.ok_three);
		peer.next("answerCalling");
		peer.media();
		video(() -> {
			peer.offer();
			// Up to 500 rounds of 20 ms, about 10 s, until a broadcast's gotMsg extra holds the
			// offer: the offer reached the app before its screen was shown.
			for (int n = 0; n < 500; n++, Thread.sleep(20)) {
				for (Object i : shadowOf(app).getBroadcastIntents().toArray()) {
					// String.valueOf turns a missing extra into "null", which does not match.
					if (String.valueOf(((Intent) i).getStringExtra("gotMsg")).contains("offer")) {
						return true;
					}
				}
			}
			return false;
		});
		// Connecting proves the early offer was answered once the screen was set up.
		peer.exchange();
	}

	@Test
	public void backOnTheCallScreenBeforeItIsSetUpClosesIt() throws Exception {
		startService(new Intent(app, XMPPService.class));
		peer.send("cmd:calling");
		click(next(RingActivity.class), R.id.ok);
		ActivityController<VideoActivity> c = Robolectric.buildActivity(VideoActivity.class, await(() -> shadowOf(app).getNextStartedActivity()));
		screens.add(c);
		c.create().start().postCreate(null).resume();
		// Up to 500 rounds of 10 ms, about 5 s, until the screen's conn field is set.
		for (int n = 0; n < 500 && field(c.get(), "conn") == null; n++) {
			Thread.sleep(10);
		}
		c.get().onBackPressed();
		// Destroyed as the system would after back, so the status below is the state left once it
		// is gone.
		c.pause().stop().destroy();
		assertEquals(1, app.getVideoStatus());
	}

	/** The type texts of a call log group's rows, or of today's rows. */
	private static List<String> calls(ViewGroup rows) {
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			types.add(((TextView) rows.getChildAt(i).findViewById(R.id.type)).getText().toString());
		}
		return types;
	}

	@Test
	public void callLogListsCallsByDirectionAndDayCallsBackAndForgetsDeletedRecords() throws Exception {
		// A day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		RecordDao dao = new RecordDao(app);
		// An old record with another number, two days back, as the log's second row.
		dao.addRecord(me, "20000001", 0, now - 2 * day, now - 2 * day, 1);
		// A record with the peer ending now, so its row comes first.
		dao.addRecord(me, peer.uid, 1, now - 1000, now, 0);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		screens.add(main);
		// The service is started from the intent MainActivity started it with.
		startService(await(() -> shadowOf(app).getNextStartedService()));
		ListView log = main.get().findViewById(R.id.talklist);
		await(() -> log.getChildCount() == 2 ? true : null);
		View row = log.getChildAt(0);
		assertEquals(Arrays.asList(peer.uid, DateUtils.getSimpleDate(now - 1000)),
				Arrays.asList(((TextView) row.findViewById(R.id.name)).getText().toString(),
						((TextView) row.findViewById(R.id.time)).getText().toString()));
		assertEquals(R.drawable.call_out, shadowOf(((ImageView) row.findViewById(R.id.call_type)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.call_no, shadowOf(((ImageView) log.getChildAt(1).findViewById(R.id.call_type)).getDrawable()).getCreatedFromResId());
		// calling back from the row
		row.findViewById(R.id.video_call).performClick();
		idle();
		RingActivity ring = next(RingActivity.class);
		peer.next("cmd:calling");
		peer.send("{\"type\": \"refuse\"}");
		await(() -> ring.isFinishing() ? true : null);
		// one number's calls by day, and calling back from there
		dao.addRecord(me, peer.uid, 0, now - 3 * day, now - 3 * day, 1);
		// A call yesterday that lasted 65000 ms, shown as 00:01:05.
		dao.addRecord(me, peer.uid, 0, now - day, now - day + 65000, 0);
		shadowOf(log).performItemClick(0);
		RecordActivity record = next(RecordActivity.class);
		assertEquals(peer.uid, ((TextView) record.findViewById(R.id.number)).getText().toString());
		// Today's rows, newest first: the refused call back, then the record added at 773.
		assertEquals(Arrays.asList("未接视频", "视频呼出"), calls((ViewGroup) record.findViewById(R.id.today_layout)));
		ViewGroup older = record.findViewById(R.id.other_layout);
		assertEquals(2, older.getChildCount());
		assertEquals(Arrays.asList("昨天", "视频呼入", "00:01:05"), Arrays.asList(
				((TextView) older.getChildAt(0).findViewById(R.id.groupname)).getText().toString(),
				((TextView) older.getChildAt(0).findViewById(R.id.type)).getText().toString(),
				((TextView) older.getChildAt(0).findViewById(R.id.timelong)).getText().toString()));
		// Calls older than yesterday are grouped under their date from DateUtils.getSimpleDay.
		assertEquals(Arrays.asList(DateUtils.getSimpleDay(now - 3 * day), "未接视频"), Arrays.asList(
				((TextView) older.getChildAt(1).findViewById(R.id.groupname)).getText().toString(),
				((TextView) older.getChildAt(1).findViewById(R.id.type)).getText().toString()));
		click(record, R.id.call_images);
		RingActivity again = next(RingActivity.class);
		peer.next("cmd:calling");
		// handup before an answer sends refuse.
		click(again, R.id.handup);
		peer.next("refuse");
		// the records deleted from the privacy screen leave the log
		main.pause();
		main.get().findViewById(R.id.conceal_lin).performClick();
		idle();
		click(next(PrivacyActivity.class), R.id.clean_record);
		assertEquals("已经成功清除!", ShadowToast.getTextOfLatestToast());
		main.resume();
		// After resume the log empties once the reload runs.
		await(() -> log.getAdapter().getCount() == 0 ? true : null);
		assertTrue(dao.getTotalRecord(me).isEmpty());
	}

	/** Sets whether wifi is connected and whether there is a mobile radio, and tells the app, as the system does on a change. */
	private void network(boolean up, boolean radio) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wifi is available and either connected or disconnected by up.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		// With radio the mobile network exists but is disconnected; without it there is no mobile
		// network at all.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, !radio ? null : ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// The system's connectivity broadcast, so the app's receivers see the change.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	@Test
	public void afterTheNetworkIsLostAndBackTheServiceLogsInAgainAndCallsCome() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		screens.add(main);
		startService(await(() -> shadowOf(app).getNextStartedService()));
		XMPPConnection lost = XmppConnectionManager.getInstance().getConnection();
		// Smack keeps the socket private; closing it drops the connection as a network loss would.
		Field socket = XMPPConnection.class.getDeclaredField("socket");
		socket.setAccessible(true);
		((Socket) socket.get(lost)).close();
		// The manager drops the dead connection.
		await(() -> XmppConnectionManager.getInstance().getConnection() == null ? true : null);
		// Time of the drop, for the retry wait at 855.
		long dropped = System.currentTimeMillis();
		network(false, true);
		// The network banner shows while offline.
		assertEquals(View.VISIBLE, shown(main.get(), R.id.network));
		network(true, true);
		assertEquals(View.GONE, shown(main.get(), R.id.network));
		// A second start command, start id 2, as after the network returns.
		service.startCommand(0, 2);
		// A new connection, not the lost one.
		assertNotSame(lost, awaitLogin());
		peer.send("cmd:calling");
		assertEquals("Receive", next(RingActivity.class).getIntent().getStringExtra("type"));
		// the service's own retry, 5 s after the drop, finds it connected
		Thread.sleep(Math.max(0, dropped + 5500 - System.currentTimeMillis()));
		assertTrue(XmppConnectionManager.getInstance().getConnection().isAuthenticated());
	}

	@Test
	public void onWifiADeviceWithoutAMobileRadioIsOnlineAndStartsTheService() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		screens.add(main);
		// Cleared so the start asserted below comes from the network change.
		shadowOf(app).clearStartedServices();
		network(true, false);
		assertEquals(View.GONE, shown(main.get(), R.id.network));
		assertEquals(XMPPService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** The other account: a Smack connection that sends and reads the call messages, and a stand-in peer connection. */
	private class Peer implements PeerConnection.Observer, SdpObserver {
		final String uid;
		final XMPPConnection xmpp;
		/**
		 * Filled from Smack's listener thread and read by next and exchange.
		 */
		final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
		final List<MediaStream> remoteStreams = new ArrayList<MediaStream>();
		/** the app's resource that last wrote */
		String to;
		/**
		 * Null until media sets them up.
		 */
		PeerConnectionFactory factory;
		PeerConnection pc;

		Peer(String uid) throws Exception {
			this.uid = uid;
			// Host, port and domain from the app's Util.getRealm configuration, as the app
			// connects.
			ConnectionConfiguration config = new ConnectionConfiguration(Util.getRealm("server.host"),
					Integer.parseInt(Util.getRealm("xmpp.port")), Util.getRealm("xmpp.domain"));
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			xmpp = new XMPPConnection(config);
			xmpp.connect();
			// This account's XMPP password is the upper-case MD5 text of its uid.
			xmpp.login(uid, new MD5Pwd().MD5Encode(uid).toUpperCase());
			// Only chat messages are queued.
			xmpp.addPacketListener(p -> inbox.add((Message) p), new MessageTypeFilter(Message.Type.chat));
		}

		void close() {
			xmpp.disconnect();
			// A factory exists only after media.
			if (factory != null) {
				factory.dispose();
			}
		}

		/** A body to the app's account: to the resource that last wrote, else to the bare JID. */
		void send(String body) {
			// A bare JID until the app writes; then its full JID, so replies reach the resource in
			// the call.
			Message m = new Message(to != null ? to : me + "@" + Util.getRealm("xmpp.domain"), Message.Type.chat);
			m.setBody(body);
			xmpp.sendPacket(m);
		}

		/** JSON URL-encoded, as AppRTCClient sends it. */
		void sendJson(String json) throws Exception {
			send(URLEncoder.encode(json, "UTF-8"));
		}

		/**
		 * The next body from the app that is wanted or has that type, URL-decoded as XMPPService decodes
		 * it; what a call left over is passed by.
		 */
		String next(String wanted) throws Exception {
			for (;;) {
				// Waits up to 10 s for each message; none fails the test, naming the wanted type.
				Message m = inbox.poll(10, TimeUnit.SECONDS);
				assertNotNull("no " + wanted + " from the app", m);
				// Every message read updates the reply address.
				to = m.getFrom();
				String body = URLDecoder.decode(m.getBody(), "UTF-8");
				// A body matches as plain text or as JSON with that type; others, such as leftover
				// candidates, are dropped.
				if (body.equals(wanted) || body.startsWith("{") && new JSONObject(body).getString("type").equals(wanted)) {
					return body;
				}
			}
		}

		/** A peer connection with a camera and microphone stream, as VideoActivity makes it. */
		void media() {
			PeerConnectionFactory.initializeAndroidGlobals(app);
			factory = new PeerConnectionFactory();
			MediaConstraints constraints = new MediaConstraints();
			pc = factory.createPeerConnection(Collections.<PeerConnection.IceServer>emptyList(), constraints, this);
			MediaStream stream = factory.createLocalMediaStream("PEER");
			// The device name matches camera 0 as setUp registers it: front facing, orientation
			// 90.
			stream.addTrack(factory.createVideoTrack("PEERv0",
					factory.createVideoSource(VideoCapturer.create("Camera 0, Facing front, Orientation 90"), constraints)));
			stream.addTrack(factory.createAudioTrack("PEERa0"));
			pc.addStream(stream, constraints);
		}

		void offer() {
			// onCreateSuccess sends the offer to the app and sets it as local description.
			pc.createOffer(this, new MediaConstraints());
		}

		/**
		 * Takes the app's descriptions and candidates until both sides are connected: each has the other's
		 * description, the other's stream and video coming in.
		 */
		void exchange() throws Exception {
			PeerConnection appPc = app.getPc();
			// Gives the connection up to 15 s, until both sides receive.
			for (long end = System.currentTimeMillis() + 15000; !(receiving(pc) && receiving(appPc));) {
				assertTrue("not connected", System.currentTimeMillis() < end);
				// Runs the app's posted handlers between reads, so its replies get sent.
				idle();
				Message m = inbox.poll(20, TimeUnit.MILLISECONDS);
				if (m == null) {
					continue;
				}
				to = m.getFrom();
				String body = URLDecoder.decode(m.getBody(), "UTF-8");
				// Non-JSON bodies get an empty type and are ignored.
				JSONObject json = new JSONObject(body.startsWith("{") ? body : "{type:''}");
				String type = json.getString("type");
				if (type.equals("candidate")) {
					// A candidate added before the remote description would be refused, so it
					// waits.
					await(() -> pc.getRemoteDescription());
					assertTrue(pc.addIceCandidate(new IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"))));
				} else if (type.equals("offer") || type.equals("answer")) {
					SessionDescription.Type t = SessionDescription.Type.fromCanonicalForm(type);
					pc.setRemoteDescription(this, new SessionDescription(t, json.getString("sdp")));
					// When the app offered, the Peer answers; onCreateSuccess sends it.
					if (t == SessionDescription.Type.OFFER) {
						pc.createAnswer(this, new MediaConstraints());
					}
				}
			}
			Thread.sleep(100);
			idle();
			// Exactly one stream came from the app.
			assertEquals(1, remoteStreams.size());
			assertNotNull(appPc.getRemoteDescription());
		}

		/** Connected with the other side's stream and a video bandwidth estimate. */
		private boolean receiving(PeerConnection pc) {
			final List<StatsReport> got = new ArrayList<StatsReport>();
			// getStats returning false counts as not receiving; the reports arrive on another
			// thread, hence the lock.
			if (pc == null || !pc.getStats(reports -> {
				synchronized (got) {
					Collections.addAll(got, reports);
				}
			}, null)) {
				return false;
			}
			try {
				// Gives the stats callback 20 ms before the reports are read.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			synchronized (got) {
				boolean recv = false, video = false;
				for (StatsReport r : got) {
					recv |= r.id.endsWith("_recv");
					// Video is coming in once the available receive bandwidth is reported and not
					// "0".
					video |= !r.toGoogAvailableReceiveBandwidth().isEmpty() && !r.toGoogAvailableReceiveBandwidth().equals("0");
				}
				return recv && video;
			}
		}

		@Override
		public void onCreateSuccess(SessionDescription sdp) {
			try {
				JSONObject json = new JSONObject();
				// canonicalForm is "offer" or "answer", the types exchange reads back.
				json.put("type", sdp.type.canonicalForm());
				json.put("sdp", sdp.description);
				sendJson(json.toString());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			pc.setLocalDescription(this, sdp);
		}

		@Override
		public void onIceCandidate(IceCandidate candidate) {
			try {
				JSONObject json = new JSONObject();
				json.put("type", "candidate");
				// label and id are the keys the app's candidates use, as read at 962.
				json.put("label", candidate.sdpMLineIndex);
				json.put("id", candidate.sdpMid);
				json.put("candidate", candidate.sdp);
				sendJson(json.toString());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public synchronized void onAddStream(MediaStream stream) {
			remoteStreams.add(stream);
		}

		@Override
		public void onSetSuccess() {
		}

		@Override
		public void onCreateFailure(String error) {
			// Failing to create or set a description raises an AssertionError.
			throw new AssertionError(error);
		}

		@Override
		public void onSetFailure(String error) {
			throw new AssertionError(error);
		}

		@Override
		public void onSignalingChange(PeerConnection.SignalingState s) {
		}

		@Override
		public void onIceConnectionChange(PeerConnection.IceConnectionState s) {
		}

		@Override
		public void onIceGatheringChange(PeerConnection.IceGatheringState s) {
		}

		@Override
		public void onError() {
		}

		@Override
		public void onRemoveStream(MediaStream stream) {
		}

		@Override
		public void onDataChannel(DataChannel dc) {
		}
	}
}
