/*
 * Drives ServiceLogin against a running XMPP server and records what it posts to a main-looper
 * handler. login starts the task, then pumps the main looper every 20 ms until a new message is
 * queued or 10 seconds pass, so the test then reads the result with posted.take. Accounts are
 * created fresh per test with uid-derived passwords, so tests do not share server state. Raw Smack
 * connections check message delivery, offline bounces and a second login of the same account.
 */
package com.brirato.videomobile.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.brirato.videomobile.common.MD5Pwd;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.common.XmppConnectionManager;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Against the XMPP server that stubs/prosody/start runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServiceLoginTest {

	/** arg1 and what of each message ServiceLogin posts */
	private final BlockingQueue<int[]> posted = new LinkedBlockingQueue<int[]>();
	/**
	 * Runs on the main looper, so its messages arrive only when the test idles that looper in
	 * login.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message m) {
			posted.add(new int[] {m.arg1, m.what});
		}
	};

	@Before
	public void setUp() {
		// Util.getRealm and the connection setup read configuration through Util.appContext, so it
		// must be set before any test connects.
		Util.appContext = RuntimeEnvironment.getApplication();
	}

	private static String password(String uid) {
		// The password is the upper-cased MD5 hex of the uid, so login can derive it again from
		// the uid alone.
		return new MD5Pwd().MD5Encode(uid).toUpperCase();
	}

	/** A new account, made as the backend makes it at registration */
	private static String newAccount() throws Exception {
		// Up to ten digits from the nanosecond clock make a new uid per call, so repeated runs
		// rarely collide on the server.
		String uid = String.valueOf(System.nanoTime() % 10000000000L);
		XMPPConnection c = XmppConnectionManager.getInstance().xmppConnInit();
		c.connect();
		new AccountManager(c).createAccount(uid, password(uid));
		c.disconnect();
		return uid;
	}

	private XMPPConnection login(String uid, String password, int type) throws Exception {
		XMPPConnection c = XmppConnectionManager.getInstance().xmppConnInit();
		// Remembers the queue size so the loop waits for a message from this login, not for one
		// already queued.
		int before = posted.size();
		new ServiceLogin(c, handler, type, uid, password).execute();
		for (long end = System.currentTimeMillis() + 10000; posted.size() == before && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return c;
	}

	private static BlockingQueue<Message> inbox(XMPPConnection c, Message.Type type) {
		BlockingQueue<Message> q = new LinkedBlockingQueue<Message>();
		// Every packet that passes the type filter is queued; the listener stays on the connection
		// until it is closed.
		c.addPacketListener(p -> q.add((Message) p), new MessageTypeFilter(type));
		return q;
	}

	private static void send(XMPPConnection from, String toUid, String body) {
		// The address is the bare uid@domain, with the domain read from the realm's xmpp.domain
		// setting.
		Message m = new Message(toUid + "@" + Util.getRealm("xmpp.domain"), Message.Type.chat);
		m.setBody(body);
		from.sendPacket(m);
	}

	@Test
	public void logsInAndReportsOutcomeInArg1AndReasonInWhat() throws Exception {
		String uid = newAccount();
		XMPPConnection c = login(uid, password(uid), 2);
		// A successful type 2 login posts exactly one message, with arg1 1 and what 2.
		assertEquals("[1, 2]", Arrays.toString(posted.take()));
		assertTrue(posted.isEmpty());
		// After a successful login the manager returns this same connection, so its disconnect
		// closes it.
		assertSame(c, XmppConnectionManager.getInstance().getConnection());
		assertTrue(c.isAuthenticated());
		XmppConnectionManager.getInstance().disconnect();
		assertFalse(c.isConnected());
	}

	@Test
	public void refusedLoginGivesUpAndLeavesTheConnectionClosed() throws Exception {
		XMPPConnection c = login(newAccount(), "WRONG", 3);
		// A wrong password posts arg1 3 and what 3, and the connection is closed.
		assertEquals("[3, 3]", Arrays.toString(posted.take()));
		assertFalse(c.isConnected());
	}

	@Test
	public void chatReachesTheOtherAccountAndBouncesWithItsBodyWhenItIsOffline() throws Exception {
		String a = newAccount(), b = newAccount(), offline = newAccount();
		XMPPConnection ca = login(a, password(a), 2);
		XMPPConnection cb = login(b, password(b), 2);
		BlockingQueue<Message> toB = inbox(cb, Message.Type.chat), errors = inbox(ca, Message.Type.error);
		send(ca, b, "cmd:calling");
		Message got = toB.poll(5, TimeUnit.SECONDS);
		assertEquals("cmd:calling", got.getBody());
		// The sender arrives as a full address: the uid at the domain, a slash, then a resource.
		assertTrue(got.getFrom().startsWith(a + "@chat.example/"));
		send(ca, offline, "cmd:calling");
		Message bounce = errors.poll(5, TimeUnit.SECONDS);
		assertEquals("cmd:calling", bounce.getBody());
		// The bounce comes from the offline user's bare address, with no resource, and still
		// carries the original body.
		assertEquals(offline + "@chat.example", bounce.getFrom());
		ca.disconnect();
		cb.disconnect();
	}

	/** XMPPService does not reconnect after an error whose text holds "conflict" */
	@Test
	public void aSecondLoginOfTheSameAccountClosesTheFirstWithConflict() throws Exception {
		String uid = newAccount();
		XMPPConnection first = login(uid, password(uid), 2);
		BlockingQueue<String> closed = new LinkedBlockingQueue<String>();
		first.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void connectionClosedOnError(Exception e) {
				closed.add(e.toString());
			}
		});
		// The second connection for the same uid is closed right after login; by then the first
		// has been closed on error.
		login(uid, password(uid), 2).disconnect();
		assertTrue(closed.poll(5, TimeUnit.SECONDS).contains("conflict"));
	}
}
