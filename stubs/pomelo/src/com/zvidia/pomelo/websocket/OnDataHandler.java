/*
 * Stands in for the outside pomelo client library (com.zvidia.pomelo.websocket.OnDataHandler):
 * receives a reply or a push.
 */
package com.zvidia.pomelo.websocket;

import com.zvidia.pomelo.protocol.PomeloMessage;

public interface OnDataHandler {
	void onData(PomeloMessage.Message message);
}
