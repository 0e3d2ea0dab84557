/*
 * Stands in for the app's backend (the pomelo servers behind userApi, snsApi, cuzyApi,
 * appMarketApi and termApi): a websocket server on loopback that speaks the frames of
 * stubs/pomelo's PomeloClient ({"id", "route", "body"}; replies carry the request's id, pushes
 * id 0), does the work of every route on data kept in memory while it runs, and pushes to a
 * user's connections. Its HTTP side is in HttpSide. Ports come from the app's settings file
 * src/main/res/raw/realm_properties: run main, or startShared() from tests.
 */
package backend;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer extends WebSocketServer {

	/** The settings file, relative to the project directory. */
	static final String SETTINGS = "src/main/res/raw/realm_properties";

	interface Route {
		JSONObject handle(Session s, JSONObject body) throws Exception;
	}

	/** What the server knows about one connection. */
	static class Session {
		final WebSocket conn;
		final String commkey = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
		String mobiIMEI;
		String uid;

		Session(WebSocket conn) {
			this.conn = conn;
		}
	}

	/** Routes a connection may use before it logs in. */
	private static final Set<String> OPEN = Set.of("connector.entryHandler.entry", "userApi.auth.numericalSelection",
			"userApi.auth.registerAccount", "userApi.auth.passwordRecovered", "userApi.auth.login");

	private static BackendServer shared;
	private static boolean elsewhere;

	final Properties settings;
	final File base;
	final Store store;
	final Map<String, Route> routes = new HashMap<String, Route>();
	private final HttpSide http;
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception startError;

	BackendServer(File base, Properties settings) throws Exception {
		super(new InetSocketAddress(settings.getProperty("server.host"), port(settings, "pomelo.port")));
		this.base = base;
		this.settings = settings;
		setReuseAddr(true);
		store = new Store(new File(base, "src/main/java/com/brirato/videomobile/db/SMKSQLiteOpenHelper.java"));
		http = new HttpSide(this);
		AccountRoutes.register(this);
		SnsRoutes.register(this);
		OtherRoutes.register(this);
	}

	/** Runs the server: optional argument = the project directory (default: the current one). */
	public static void main(String[] args) throws Exception {
		File base = new File(args.length > 0 ? args[0] : ".");
		new BackendServer(base, loadSettings(base)).begin();
	}

	/**
	 * Starts the one server of this JVM on the settings' ports (the project directory is the
	 * current one). When another process already serves those ports, that one is used.
	 */
	public static synchronized void startShared() throws Exception {
		if (shared != null || elsewhere) {
			return;
		}
		File base = new File(".");
		Properties settings = loadSettings(base);
		try {
			BackendServer server = new BackendServer(base, settings);
			server.begin();
			shared = server;
		} catch (Exception e) {
			try (Socket probe = new Socket(settings.getProperty("server.host"), port(settings, "pomelo.port"))) {
				elsewhere = true;
				log("ports taken: the backend of another process serves this JVM");
			} catch (IOException notListening) {
				throw e;
			}
		}
	}

	/** The last text "sent" (no SMS or mail leaves the machine) to a phone number or mail address. */
	public static String sentTo(String address) {
		if (shared == null) {
			throw new IllegalStateException("no backend runs in this JVM");
		}
		synchronized (shared.store) {
			return shared.store.outbox.get(address);
		}
	}

	/** The feedback texts the server has stored from a user, oldest first. */
	public static List<String> feedbackOf(String uid) throws Exception {
		List<String> texts = new ArrayList<String>();
		synchronized (shared.store) {
			for (JSONObject f : shared.store.feedback) {
				if (uid.equals(f.getString("uid"))) {
					texts.add(f.getString("content"));
				}
			}
		}
		return texts;
	}

	static Properties loadSettings(File base) throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(new File(base, SETTINGS));
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	static int port(Properties settings, String key) {
		return Integer.parseInt(settings.getProperty(key).trim());
	}

	private void begin() throws Exception {
		http.start();
		start();
		if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
			http.stop();
			throw new IllegalStateException("backend: websocket port did not open", startError);
		}
		log("websocket on " + getAddress() + ", http on port " + settings.getProperty("http.port"));
	}

	static void log(String text) {
		System.out.println("backend: " + text);
	}

	/** Base of the URLs the HTTP side answers. */
	String httpBase() {
		return "http://" + settings.getProperty("server.host") + ":" + port(settings, "http.port");
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		conn.setAttachment(new Session(conn));
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception e) {
		if (conn == null) {
			startError = e;
			started.countDown();
		}
		log("error: " + e);
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		Session s = conn.getAttachment();
		JSONObject reply;
		int id = 0;
		String route = "";
		synchronized (store) {
			try {
				JSONObject frame = new JSONObject(text);
				id = frame.getInt("id");
				route = frame.getString("route");
				Route r = routes.get(route);
				if (r == null) {
					reply = fail("404", "没有这个接口：" + route);
				} else if (s.uid == null && !OPEN.contains(route)) {
					reply = fail("401", "请先登录");
				} else {
					reply = r.handle(s, frame.optJSONObject("body") == null ? new JSONObject() : frame.getJSONObject("body"));
				}
			} catch (JSONException e) {
				reply = fail("400", "请求参数错误");
			} catch (Exception e) {
				log(route + " failed: " + e);
				reply = fail("500", "服务器错误");
			}
		}
		send(conn, id, route, reply);
	}

	private static void send(WebSocket conn, int id, String route, JSONObject body) {
		try {
			if (conn.isOpen()) {
				conn.send(new JSONObject().put("id", id).put("route", route).put("body", body).toString());
			}
		} catch (JSONException e) {
			log("cannot send: " + e);
		}
	}

	/** Pushes to every connection where the user is logged in; title is sent as JSON text. */
	void push(String uid, String pushName, JSONObject title) throws JSONException {
		JSONObject body = new JSONObject().put("pushName", pushName).put("title", title.toString());
		for (WebSocket conn : getConnections()) {
			Session s = conn.getAttachment();
			if (s != null && uid.equals(s.uid)) {
				send(conn, 0, pushName, body);
			}
		}
	}

	static JSONObject ok(String msg) throws JSONException {
		return new JSONObject().put("code", "200").put("msg", msg);
	}

	static JSONObject ok(String msg, JSONObject data) throws JSONException {
		return ok(msg).put("data", data);
	}

	static JSONObject fail(String code, String msg) {
		try {
			return new JSONObject().put("code", code).put("msg", msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lower-case MD5 hex, the digest the app sends for passwords. */
	static String md5(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** Opens an encryptObj: AES-128-ECB, key = MD5 of the comm key, PKCS5 padding, hex text. */
	static JSONObject decrypt(Session s, JSONObject body) throws Exception {
		byte[] plain;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(md5(s.commkey)), "AES"));
			plain = cipher.doFinal(HexFormat.of().parseHex(body.getString("encryptObj")));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new JSONException("encryptObj cannot be opened with this connection's key");
		}
		return new JSONObject(new String(plain, StandardCharsets.UTF_8));
	}
}
