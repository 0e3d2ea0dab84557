/*
 * Every connect, handshake, request and login step runs on one daemon worker thread, so they
 * happen strictly in call order. ensureReady runs at the start of each queued task and reconnects
 * lazily when the client has dropped. Callers reach the singleton through getInstance, which also
 * sets the handler and tag for the next requests. The waiting set and the client field are guarded
 * by the object's lock, so a handler registered before a connect finishes hears its outcome
 * exactly once. Request replies go straight to each caller's OnDataHandler; only connection and
 * login outcomes go through handlers.
 */
package com.brirato.videomobile.common;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brirato.videomobile.asynctask.LoginAsyncTask;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;
import com.zvidia.pomelo.websocket.PomeloClient;

/**
 * 与服务器的pomelo连接（全应用共用一个）。每次getInstance换上调用者的handler和标记，未连接时
 * 连接realm_properties中的服务器，握手取得通信密钥；保存过帐号密码(重启后)则在其他请求之前自动登录。
 * 发给handler的只有：登录结果(retCode、retMsg、account)，连接失败(retCode非"200")。
 */
public class PomeloClientManager {

	private static final String TAG = "PomeloClientManager";
	/** 握手路由，返回通信密钥 */
	private static final String ENTRY_ROUTE = "connector.entryHandler.entry";
	/**
	 * Milliseconds, used for both the socket connect and the handshake reply.
	 */
	private static final long TIMEOUT = 5000;

	private static PomeloClientManager instance;

	/** 连接、握手、发送都在这一个线程上依次进行 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});
	/** 连接就绪前调用getInstance的handler，就绪(或失败)时通知它们 */
	private final Set<Handler> waiting = new LinkedHashSet<Handler>();
	private String mobiIMEI;
	private SharedPreferences preferences;
	private Handler handler;
	private String pomeloFrom = "";
	/**
	 * Written on the worker and read from any caller thread, hence volatile.
	 */
	private volatile PomeloClient client;
	private volatile String iofCommkey;

	private PomeloClientManager() {
	}

	public static synchronized PomeloClientManager getInstance(String mobiIMEI, SharedPreferences preferences,
			Handler handler, String from) {
		if (instance == null) {
			instance = new PomeloClientManager();
		}
		instance.use(mobiIMEI, preferences, handler, from);
		return instance;
	}

	/**
	 * A null preferences keeps the last one given. A null handler, however, replaces the previous
	 * one, so failures of this caller's later requests are reported to nobody.
	 */
	private synchronized void use(String mobiIMEI, SharedPreferences preferences, Handler handler, String from) {
		this.mobiIMEI = mobiIMEI;
		if (preferences != null) {
			this.preferences = preferences;
		}
		this.handler = handler;
		this.pomeloFrom = from;
		// Only a caller that finds no live connection is queued for the outcome. Each such call
		// queues a connect attempt, and extra attempts return at once after one has succeeded.
		if (getPomeloClient() == null) {
			if (handler != null) {
				waiting.add(handler);
			}
			worker.execute(new Runnable() {
				@Override
				public void run() {
					ensureReady();
				}
			});
		}
	}

	public void setPomeloFrom(String from) {
		pomeloFrom = from;
	}

	/** 已连接的客户端，未连接时为null */
	public PomeloClient getPomeloClient() {
		// A client that exists but has dropped counts as absent.
		PomeloClient c = client;
		return c != null && c.isConnected() ? c : null;
	}

	/** 通信密钥；连接尚未就绪时等它就绪 */
	public String getIofCommkey() {
		if (iofCommkey == null) {
			try {
				// Blocks the calling thread until the worker has worked through its queue and a
				// connect, for up to 15000 ms (three times TIMEOUT). On timeout or failure it
				// returns null.
				worker.submit(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return ensureReady();
					}
				}).get(3 * TIMEOUT, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				Util.iofLog(TAG, pomeloFrom + "===getIofCommkey===" + e, "e");
			}
		}
		return iofCommkey;
	}

	public void requestPomelo(final String route, final String jsonBody, final OnDataHandler cb) {
		// Captured now, so a getInstance from another screen before the task runs does not
		// redirect this request's failure report.
		final Handler current = handler;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// If the connect fails, cb is never called, and only handlers that were waiting
				// hear of it.
				if (!ensureReady()) {
					return;
				}
				try {
					client.request(route, new JSONObject(jsonBody), cb);
				} catch (Exception e) {
					Util.iofLog(TAG, pomeloFrom + "===requestPomelo===" + route + "===" + e, "e");
					report(current, "-1", "请求失败，请稍后再试");
				}
			}
		});
	}

	/** 登录；结果(retCode、retMsg、account)发给当前的handler */
	public void appLogin(final String userId, final String password) {
		final Handler current = handler;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				if (ensureReady()) {
					List<Handler> targets = new ArrayList<Handler>();
					// current may be null; login and report both skip null handlers.
					targets.add(current);
					login(userId, password, targets);
				}
			}
		});
	}

	/** 关闭连接，下次getInstance时重新连接 */
	public synchronized void pomeloLogout() {
		if (client != null) {
			client.close();
		}
		// Clearing client makes the next getInstance or request start a fresh connect and
		// handshake.
		client = null;
		iofCommkey = null;
	}

	/** 在worker线程上：连接、握手，有保存的登录信息时自动登录。失败时通知等待的handler */
	private boolean ensureReady() {
		if (getPomeloClient() != null) {
			return true;
		}
		List<Handler> told;
		// Cleared first so getIofCommkey never returns a key from an earlier session during a
		// reconnect.
		iofCommkey = null;
		try {
			PomeloClient c = new PomeloClient(Util.getRealm("server.host"), Integer.parseInt(Util.getRealm("pomelo.port")));
			if (!c.connect(TIMEOUT)) {
				throw new IllegalStateException("connect timed out");
			}
			// Handshake: the server must answer code "200" with data.iofCommkey, which later
			// requests and the login use.
			JSONObject reply = call(c, ENTRY_ROUTE, new JSONObject().put("mobiIMEI", mobiIMEI));
			if (!"200".equals(reply.getString("code"))) {
				throw new IllegalStateException(reply.getString("msg"));
			}
			iofCommkey = reply.getJSONObject("data").getString("iofCommkey");
			// The client becomes visible to other threads only after the key is stored.
			told = takeWaiting(c);
		} catch (Exception e) {
			Util.iofLog(TAG, pomeloFrom + "===connect failed===" + e, "e");
			// On failure the old, dropped client stays in place, and getPomeloClient still reports
			// null for it.
			for (Handler h : takeWaiting(null)) {
				report(h, "-1", "无法连接服务器，请检查网络");
			}
			return false;
		}
		SharedPreferences p = preferences;
		// Auto login needs ISLOGIN true plus a saved USERID and PASSWORD. It starts before the
		// task that triggered the connect sends its own request, and only the handlers that were
		// waiting receive its result.
		if (p != null && p.getBoolean("ISLOGIN", false) && !"".equals(p.getString("USERID", ""))
				&& !"".equals(p.getString("PASSWORD", ""))) {
			Util.iofLog(TAG, "===auto login===" + p.getString("USERID", ""), "i");
			login(p.getString("USERID", ""), p.getString("PASSWORD", ""), told);
		}
		return true;
	}

	/** 连接结果已定时：成功则设好客户端，取出到此为止等待的handler(每个只通知一次) */
	private synchronized List<Handler> takeWaiting(PomeloClient ready) {
		if (ready != null) {
			client = ready;
		}
		// Synchronized with use. A handler is therefore either in this copy or finds the new
		// client connected and is never queued, so none is told twice.
		List<Handler> told = new ArrayList<Handler>(waiting);
		waiting.clear();
		return told;
	}

	/** LoginAsyncTask发送登录请求；它的结果转给targets */
	private void login(String userId, String password, final List<Handler> targets) {
		// Built on the main looper. Each result is forwarded to every target with its own copy of
		// the Bundle, so targets never share one.
		Handler reply = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Util.iofLog(TAG, "===login===" + msg.getData().getString("retCode") + "==" + msg.getData().getString("retMsg"), "i");
				for (Handler h : targets) {
					if (h != null) {
						Message m = Message.obtain();
						m.setData(new Bundle(msg.getData()));
						h.sendMessage(m);
					}
				}
			}
		};
		try {
			// Needs the key and client that ensureReady sets; every caller of login runs it first.
			new LoginAsyncTask(userId, password, iofCommkey, client, Util.appContext, reply).appLogin();
		} catch (RuntimeException e) {
			Util.iofLog(TAG, "===login failed===" + e, "e");
			for (Handler h : targets) {
				report(h, "-1", "登录失败，请稍后再试");
			}
		}
	}

	/** 同步请求，只用于握手 */
	private static JSONObject call(PomeloClient c, String route, JSONObject body) throws Exception {
		// The array and latch carry the reply out of the callback. The latch also makes the
		// callback's write visible here.
		final JSONObject[] reply = new JSONObject[1];
		final CountDownLatch done = new CountDownLatch(1);
		c.request(route, body, new OnDataHandler() {
			@Override
			public void onData(PomeloMessage.Message message) {
				reply[0] = message.getBodyJson();
				done.countDown();
			}
		});
		// If the server stays silent, this closes the socket, and the throw sends ensureReady into
		// its failure path.
		if (!done.await(TIMEOUT, TimeUnit.MILLISECONDS)) {
			c.close();
			throw new IllegalStateException("no reply to " + route);
		}
		return reply[0];
	}

	private static void report(Handler h, String retCode, String retMsg) {
		if (h == null) {
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("retCode", retCode);
		bundle.putString("retMsg", retMsg);
		// what stays 0; receivers tell messages apart by retCode in the data.
		Message m = Message.obtain();
		m.setData(bundle);
		h.sendMessage(m);
	}
}
