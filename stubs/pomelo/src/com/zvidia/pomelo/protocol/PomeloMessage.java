/*
 * Stands in for the outside pomelo client library (com.zvidia.pomelo.protocol.PomeloMessage):
 * only the nested Message that handlers receive.
 */
package com.zvidia.pomelo.protocol;

import org.json.JSONObject;

public class PomeloMessage {

	/** A reply to a request, or a push from the server. */
	public static class Message {
		private final String route;
		private final JSONObject body;

		public Message(String route, JSONObject body) {
			this.route = route;
			this.body = body;
		}

		public JSONObject getBodyJson() {
			return body;
		}

		@Override
		public String toString() {
			return "Message[route=" + route + ", body=" + body + "]";
		}
	}
}
