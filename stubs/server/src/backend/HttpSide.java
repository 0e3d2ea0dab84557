/*
 * Stands in for the backend's HTTP side (on http.port of the settings): portraits and app icons
 * for the image loaders, the links of the mails it "sends", and the app update:
 *   GET /update/check?version=<versionName>  ->  {"code":"200","msg","result":"1" newer | "0","version","loadUrl"}
 *   GET /update/VideoMobile<version>.apk     ->  the update package (newest version from data/update.properties)
 */
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import backend.Store.User;

class HttpSide {

	private final BackendServer b;
	private final HttpServer server;

	HttpSide(BackendServer b) throws IOException {
		this.b = b;
		server = HttpServer.create(new InetSocketAddress(b.settings.getProperty("server.host"),
				BackendServer.port(b.settings, "http.port")), 0);
		server.createContext("/portrait/", ex -> picture(ex, "/portrait/"));
		server.createContext("/icon/", ex -> picture(ex, "/icon/"));
		server.createContext("/mail/verify", this::verifyMail);
		server.createContext("/update/", this::update);
	}

	void start() {
		server.start();
	}

	void stop() {
		server.stop(0);
	}

	/** A square PNG in a colour drawn from the name in the path (".../<name>.png"). */
	private void picture(HttpExchange ex, String prefix) throws IOException {
		String name = ex.getRequestURI().getPath().substring(prefix.length()).replace(".png", "");
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
		g.fillRect(0, 0, 96, 96);
		g.setColor(Color.WHITE);
		g.fillOval(24, 12, 48, 48);
		g.fillOval(8, 64, 80, 64);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		answer(ex, 200, "image/png", png.toByteArray());
	}

	/** The link of a verification mail: marks the address verified. */
	private void verifyMail(HttpExchange ex) throws IOException {
		String query = ex.getRequestURI().getRawQuery();
		String token = query == null ? "" : URLDecoder.decode(query.replaceFirst("^token=", ""), "UTF-8");
		String text;
		synchronized (b.store) {
			User u = b.store.users.get(b.store.mailTokens.remove(token));
			if (u != null) {
				u.mailState = "2";
				u.changed = System.currentTimeMillis();
			}
			text = u == null ? "链接无效或已使用" : "邮箱" + u.mailAccount + "验证成功";
		}
		answer(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private void update(HttpExchange ex) throws IOException {
		Properties latest = new Properties();
		try (InputStream in = new FileInputStream(new File(b.base, "stubs/server/data/update.properties"))) {
			latest.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		String version = latest.getProperty("version");
		String file = "VideoMobile" + version + ".apk";
		String path = ex.getRequestURI().getPath();
		if (path.equals("/update/check")) {
			String query = ex.getRequestURI().getQuery();
			String asked = query == null ? "" : query.replaceAll("^(?:.*&)?version=([^&]*).*$|^.*$", "$1");
			boolean newer = compare(version, asked) > 0;
			JSONObject json = new JSONObject();
			try {
				json.put("code", "200").put("msg", newer ? latest.getProperty("note") : "已是最新版本")
						.put("result", newer ? "1" : "0").put("version", version)
						.put("loadUrl", newer ? b.httpBase() + "/update/" + file : "");
			} catch (JSONException e) {
				throw new IOException(e);
			}
			answer(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/update/" + file)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The package holds only assets/version.txt, so unlike a real APK it has no manifest
			// or signature and Android will not install it.
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zip.putNextEntry(new ZipEntry("assets/version.txt"));
				zip.write((version + "\n" + latest.getProperty("note") + "\n").getBytes(StandardCharsets.UTF_8));
			}
			answer(ex, 200, "application/vnd.android.package-archive", bytes.toByteArray());
		} else {
			answer(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** Compares dotted version numbers ("2.10" > "2.9"); missing or non-numeric parts count as 0. */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(number(x, i), number(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		return i < parts.length && parts[i].matches("\\d{1,9}") ? Integer.parseInt(parts[i]) : 0;
	}

	static void answer(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
