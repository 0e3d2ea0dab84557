/*
 * Keeps the app's one XMPP connection object behind a lazily created singleton, with every access
 * synchronized on that singleton. xmppConnInit builds a new unconnected connection from the realm
 * settings (host, port, domain) and stores it as the current one. getConnection and setConnection
 * read and swap it, and disconnect closes it and clears it. Callers must run xmppConnInit, or pass
 * one in with setConnection, before getConnection returns anything but null.
 */
package com.brirato.videomobile.common;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;

/**
 * XMPP连接（全应用共用一个）。服务器地址、端口、域名取自realm_properties；不加密，按服务器提供的SASL方式登录。
 * 断线重连由XMPPService自己做，所以关掉Smack的自动重连（否则同一资源会登录两次）。
 */
public class XmppConnectionManager {

	private static final String TAG = "XmppConnectionManager";

	/**
	 * Created on the first getInstance call and never replaced afterwards.
	 */
	private static XmppConnectionManager instance;

	private XMPPConnection connection;

	private XmppConnectionManager() {
	}

	/**
	 * Synchronized so that two threads calling this at the same moment cannot each create an
	 * instance.
	 */
	public static synchronized XmppConnectionManager getInstance() {
		if (instance == null) {
			instance = new XmppConnectionManager();
		}
		return instance;
	}

	/**
	 * 新建一个(未连接的)连接并保存为当前连接
	 */
	public synchronized XMPPConnection xmppConnInit() {
		// If the realm's port value is not a whole number, Integer.parseInt throws
		// NumberFormatException and the stored connection is left unchanged.
		ConnectionConfiguration config = new ConnectionConfiguration(Util.getRealm("server.host"),
				Integer.parseInt(Util.getRealm("xmpp.port")), Util.getRealm("xmpp.domain"));
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		// Replaces any earlier connection without disconnecting it, so call disconnect first if
		// the old one may still be open.
		connection = new XMPPConnection(config);
		Util.iofLog(TAG, "xmppConnInit====" + config.getHost() + ":" + config.getPort(), "i");
		return connection;
	}

	public synchronized XMPPConnection getConnection() {
		return connection;
	}

	public synchronized void setConnection(XMPPConnection connection) {
		this.connection = connection;
	}

	/**
	 * 断开并清除当前连接
	 */
	public synchronized void disconnect() {
		// Calling this twice is harmless because the second call finds null; getConnection then
		// returns null until xmppConnInit runs again.
		if (connection != null) {
			connection.disconnect();
			connection = null;
		}
	}
}
