/*
 * Stands in for the backend's HTTP side (on http.port of the settings): portraits for the image
 * loaders and the links of the mails it "sends".
 */
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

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
		server.createContext("/mail/verify", this::verifyMail);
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

	static void answer(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
