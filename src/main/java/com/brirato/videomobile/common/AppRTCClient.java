/*
 * Holds what a WebRTC call needs: ICE servers, peer-connection and video constraints, and the
 * caller role. It also sends signalling JSON to the peer over XMPP. The constructor prepares
 * everything once as callee, connectToRoom rebuilds the settings with a given role, and disconnect
 * stops further sending.
 */
package com.brirato.videomobile.common;

import com.brirato.videomobile.service.XMPPService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;

/**
 * 视频通话的信令：offer/answer/candidate/bye 经 XMPPService 的 binder 发给对方
 */
public class AppRTCClient {

	private static final String TAG = "AppRTCClient";
	/** STUN 的默认端口 */
	private static final int STUN_PORT = 3478;

	private XMPPService.MyBinder binder;
	private String toUser;
	private boolean initiator = false;
	private List<PeerConnection.IceServer> iceServers;
	private MediaConstraints pcConstraints;
	private MediaConstraints videoConstraints;

	public AppRTCClient(XMPPService.MyBinder binder) {
		this.binder = binder;
		// Called here so the getters never return null, even before a call starts.
		connectToRoom(false);
	}

	/**
	 * 准备ICE服务器和约束；initiator为true表示主叫
	 */
	public void connectToRoom(boolean initiator) {
		this.initiator = initiator;
		iceServers = new LinkedList<PeerConnection.IceServer>();
		// One STUN server on the host from realm_properties, with empty credentials. For example,
		// host h gives stun:h:3478.
		iceServers.add(new PeerConnection.IceServer("stun:" + Util.getRealm("server.host") + ":" + STUN_PORT, "", ""));
		pcConstraints = new MediaConstraints();
		pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
		videoConstraints = new MediaConstraints();
		// Video is capped at 640x480 and 15 frames per second.
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "640"));
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "480"));
		videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxFrameRate", "15"));
		Util.iofLog(TAG, "====connectToRoom====iceServers=" + iceServers, "i");
	}

	public void setToUser(String toUser) {
		this.toUser = toUser;
	}

	public void setCaller(boolean isCaller) {
		// Changes the role only; unlike connectToRoom, this keeps the ICE servers and constraints.
		initiator = isCaller;
	}

	public boolean isInitiator() {
		return initiator;
	}

	public List<PeerConnection.IceServer> getIceServers() {
		return iceServers;
	}

	public MediaConstraints pcConstraints() {
		return pcConstraints;
	}

	public MediaConstraints videoConstraints() {
		return videoConstraints;
	}

	/**
	 * 发送信令给toUser（为null时发给setToUser设置的对方）；对方的XMPPService会URL解码消息体
	 */
	public void sendMessage(String json, String toUser) {
		// An explicit peer wins; passing null falls back to the stored one.
		String to = toUser != null ? toUser : this.toUser;
		if (binder == null || to == null) {
			Util.iofLog(TAG, "====sendMessage===no binder or peer====" + json, "e");
			return;
		}
		try {
			// URL-encoded so the JSON travels as plain text. For example, {"type":"bye"} becomes
			// %7B%22type%22%3A%22bye%22%7D.
			binder.sendMessage(to, URLEncoder.encode(json, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this only wraps a checked exception.
			throw new RuntimeException(e);
		}
	}

	public void disconnect() {
		// Dropping the binder makes later sendMessage calls log and return. The peer name is kept.
		binder = null;
		Util.iofLog(TAG, "====disconnect====" + toUser, "i");
	}
}
