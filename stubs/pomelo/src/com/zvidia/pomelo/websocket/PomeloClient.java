/*
 * Stands in for the outside pomelo client library (com.zvidia.pomelo.websocket.PomeloClient):
 * the members the project calls (on) and what PomeloClientManager needs (connect, request,
 * close), carried over Java-WebSocket. On the wire every frame is JSON text
 * {"id": n, "route": "...", "body": {...}}: a reply carries the id of its request, a push has
 * id 0 and its push name as route.
 */
package com.zvidia.pomelo.websocket;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import com.zvidia.pomelo.protocol.PomeloMessage;

public class PomeloClient {

	private final WebSocketClient socket;
	private final AtomicInteger lastId = new AtomicInteger();
	private final Map<Integer, OnDataHandler> pending = new ConcurrentHashMap<Integer, OnDataHandler>();
	private volatile OnDataHandler pushHandler;

	public PomeloClient(String host, int port) {
		socket = new WebSocketClient(URI.create("ws://" + host + ":" + port + "/")) {
			@Override
			public void onOpen(ServerHandshake handshake) {
			}

			@Override
			public void onMessage(String text) {
				dispatch(text);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				pending.clear();
			}

			@Override
			public void onError(Exception e) {
			}
		};
	}

	/** Opens the connection; false when it did not open within the time. */
	public boolean connect(long timeoutMillis) throws InterruptedException {
		return socket.connectBlocking(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	public boolean isConnected() {
		return socket.isOpen();
	}

	/** Sends a request; the reply goes to cb. */
	public void request(String route, JSONObject body, OnDataHandler cb) throws JSONException {
		int id = lastId.incrementAndGet();
		pending.put(id, cb);
		socket.send(new JSONObject().put("id", id).put("route", route).put("body", body).toString());
	}

	/** The one listener of pushes; null removes it. */
	public void on(OnDataHandler handler) {
		pushHandler = handler;
	}

	public void close() {
		socket.close();
	}

	private void dispatch(String text) {
		try {
			JSONObject frame = new JSONObject(text);
			int id = frame.optInt("id");
			OnDataHandler handler = id == 0 ? pushHandler : pending.remove(id);
			if (handler != null) {
				handler.onData(new PomeloMessage.Message(frame.optString("route"), frame.getJSONObject("body")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
