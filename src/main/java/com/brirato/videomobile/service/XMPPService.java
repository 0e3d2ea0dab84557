/*
 * Keeps a background service signed in to an XMPP chat server and a Pomelo push client for the
 * user stored in shared preferences, and turns what arrives into broadcasts, a ringing screen or
 * status-bar notifications. onCreate reads the login flag and user ID and derives the password as
 * the upper-cased MD5Encode result of the user ID. onStartCommand then reuses or rebuilds the XMPP
 * connection and starts or reuses the Pomelo client. Reconnects go through reConnectXMPP, which
 * starts a ServiceLogin task and is gated by connectTag until mHandler gets the result;
 * setConnection then attaches the chat, error and connection listeners. The static call fields and
 * locks are shared with other classes and are reset by clearCallInfo.
 */
package com.brirato.videomobile.service;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.asynctask.ServiceLogin;
import com.brirato.videomobile.common.MD5Pwd;
import com.brirato.videomobile.common.PomeloClientManager;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.common.XmppConnectionManager;
import com.brirato.videomobile.ui.ApplyFriendsListActivity;
import com.brirato.videomobile.ui.MainActivity;
import com.brirato.videomobile.ui.RingActivity;
import com.zvidia.pomelo.protocol.PomeloMessage;
import com.zvidia.pomelo.websocket.OnDataHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class XMPPService extends Service {

	private static String TAG = "XMPPService";
	//当前userID
	private String userID;
	//当前密码
	private String passWord;

	public static PowerManager.WakeLock wakeLock = null;// 屏幕控制锁  
	public static KeyguardManager.KeyguardLock keyLock = null;// 键盘控制锁
	private MyApplication application;
	private SharedPreferences preferences;
	private PacketListener errorPacketListener;
	//xmpp聊天监听
	private PacketListener myPacketListener;
	private ConnectionListener myConnectionListener;
	private org.jivesoftware.smack.packet.Message msg;
	/**
	 * One-element array used both as the lock object and as an in-flight flag: reConnectXMPP sets
	 * it to true before starting a login task, and mHandler clears it when the result arrives, so
	 * only one login runs at a time.
	 */
	private final Boolean[] connectTag = {false};
	public static String calleeUserID = null; // 呼叫的资源号  （用于点对点发送的）
	public static String callInUserID = null; // 呼入的资源号  （用于点对点发送的）
	public static String currentResource = null; // 当前正在对话的资源号  （用于点对点发送的）
	private XMPPConnection connection;
	
	private static PomeloClientManager pomeloClientManager;
	
	 
	//binder对象
	private MyBinder binder = new MyBinder();
	/**
	 * 向外提供方法调用
	 */
	public class MyBinder extends Binder {

		/**
		 * 发送消息
		 * 
		 * @param toUserName
		 * @param toMsg
		 */
		public void sendMessage(String toUserName, String toMsg) {
			// toUserName must contain "@", otherwise indexOf returns -1 and substring throws.
			String tempToUserID = toUserName.substring(0, toUserName.indexOf("@"));
			// The address is chosen in order: an active call resource wins ("1002" + "@host/res");
			// otherwise a message to one's own user ID goes to the TVBox resource of the chat
			// domain; otherwise to the bare address on the chat domain.
			String toUserID = (currentResource != null) ? tempToUserID+currentResource:((userID.equals(tempToUserID)) ? (tempToUserID + "@" + "chat.example/TVBox")
					: (tempToUserID + "@" + "chat.example")); // 资源号
			// Recorded so that refuse/bye replies can be matched against the callee in the chat
			// listener, and so sendNetBroadCast has a peer name.
			calleeUserID = toUserID;
			Util.iofLog(TAG, "=====calleeUserID===" + calleeUserID,"e");
			// Kept in a field rather than a local so that mHandler can resend this exact packet
			// once a type-1 reconnect succeeds.
			msg = new org.jivesoftware.smack.packet.Message(
					toUserID,
					org.jivesoftware.smack.packet.Message.Type.chat);
			msg.setBody(toMsg);
			// A null connection also lands in the catch below, since the NullPointerException is a
			// RuntimeException, and leads to a reconnect.
			try {
				connection.sendPacket(msg);
			} catch (RuntimeException e) {
				// The old connection is announced unavailable, closed and dropped, so
				// reConnectXMPP sees null and builds a new one instead of returning early.
				if(connection != null && connection.isConnected()){
					Util.iofLog(TAG, "====MyBinder===sendMessage===connection====unavailable=====","i");
					Presence presenceRuntime = new Presence(Presence.Type.unavailable);
					connection.sendPacket(presenceRuntime);
					connection.disconnect();
					connection = null;
				}else{
					connection = null;
				}
				e.printStackTrace();
				Util.iofLog(TAG, "=====MyBinder====sendMessage===setConnection(connection)===","i");
				// Type 1 makes mHandler resend msg after login; if a login is already running,
				// reConnectXMPP instead schedules a delayed no-network broadcast.
				reConnectXMPP(1);
			}
			Util.iofLog(TAG, "=======sendMessage====" + toMsg + "/to:" + toUserID,"i");
		}
		
	}
	
	/**
	 * Receives the Pomelo login result posted by PomeloClientManager; only a retCode of "200"
	 * registers the client with the application and installs the push listener.
	 */
	public Handler pomeloHandler = new Handler() {
	    @Override
        public void handleMessage(android.os.Message androidMessage) {
            Bundle bundle = androidMessage.getData();
            String retCode = bundle.getString("retCode");
            String retMsg = bundle.getString("retMsg");
            Util.iofLog(TAG, "pomeloHandler===retCode="+retCode+"=="+"retMsg="+retMsg,"e");
            if (retCode.equals("200")) {
                application.setPomeloClient(pomeloClientManager.getPomeloClient());
                setPomeloListener();
            }
        }
	};

	/**
	 * 先onCreate(),再onStartCommand()
	 */
	@Override
	public void onCreate() {
        Util.iofLog(TAG, "========Service onCreate=======","i");
		
        application = (MyApplication) getApplication();
		// The same preference file supplies the login flag, user ID and notification settings for
		// the rest of the service.
		preferences = getSharedPreferences("VIDEOMOBILELOGIN", MODE_PRIVATE);
		boolean isLogin = preferences.getBoolean("ISLOGIN", false);
		
		// Without a stored login the service stops itself and returns before super.onCreate, so no
		// password or client-start flag is set.
		if(!isLogin){
			/**
			 * destroy the service
			 */
			this.stopSelf();
			return;
		}		

		userID = preferences.getString("USERID", null);
		// An empty or missing user ID returns early too, leaving passWord null and the
		// client-start flag unset while the service keeps running.
		if(userID == null || "".equals(userID)){
            Util.iofLog(TAG, "=====null==userID=======","i");
			return;
		}
		MD5Pwd md5 = new MD5Pwd();
		// The password is never stored; it is the upper-cased MD5Encode result of the user ID, and
		// reConnectXMPP recomputes it the same way.
		application.setPassWord(md5.MD5Encode(userID).toUpperCase());
        Util.iofLog(TAG, "=======md5.MD5Encode(userID).toUpperCase()======" + md5.MD5Encode(userID).toUpperCase(),"i");
        passWord = application.getPassWord();
        application.setClientStart(true);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cleared first so the application stops treating the client as running while the
		// connections are torn down.
		application.setClientStart(false);
		if(connection != null && connection.isConnected()){
            Util.iofLog(TAG, "=====connection====unavailable=====","i");
			// The unavailable presence is sent before disconnecting so the server marks the user
			// offline.
			Presence offlinePresence = new Presence(Presence.Type.unavailable);
			connection.sendPacket(offlinePresence);
			connection.disconnect();
			connection = null;
		}
		if(pomeloClientManager != null && pomeloClientManager.getPomeloClient() != null){
		    pomeloClientManager.pomeloLogout();
            Util.iofLog(TAG, "====XMPPService.pomeloClientManager.pomeloLogout();===","i");
            // Nulling the static manager makes the next onStartCommand build a new Pomelo client
            // instead of reusing the logged-out one.
            pomeloClientManager = null;
        } 
		
		super.onDestroy();
        Util.iofLog(TAG, "========Service is Destroyed=======","i");
	}

	@Override
	public IBinder onBind(Intent intent) {
        Util.iofLog(TAG, "========Service is Binded=======","i");
		// Bound clients get MyBinder, whose sendMessage goes through this service's connection and
		// reconnect logic.
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
        Util.iofLog(TAG, "========Service is onUnbinded=======","i");
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Util.iofLog(TAG, "========onStartCommand=======", "i");
		
			// The login flag is read again on every start, so a logout between starts leaves the
			// service idle but sticky.
			boolean isLogin = preferences.getBoolean("ISLOGIN", false);
			
			if(!isLogin){
				return Service.START_STICKY;
			}else{
				// A live connection only gets its listeners reattached; setConnection removes the
				// previous ones, so repeated starts do not add duplicates.
				if (connection != null && connection.isConnected()) {
				    setConnection(connection);
				}else{
                    reConnectXMPP(2);
				}
				
				// The Pomelo manager is static, so it survives across starts; it is created only
				// when missing or when it has no client.
				if(pomeloClientManager != null && pomeloClientManager.getPomeloClient() != null){
				    setPomeloListener();
				}else{
				    String mobiIMEI = application.getMobiIMEI();
				    pomeloClientManager = PomeloClientManager.getInstance(mobiIMEI,preferences,pomeloHandler,TAG);
				    Util.iofLog(TAG, "======application.getPomeloClient() == null===","i");
				    //登录界面已连接时pomeloHandler收不到登录结果，直接设置监听
				    if(pomeloClientManager.getPomeloClient() != null){
				        setPomeloListener();
				    }
				}
				return super.onStartCommand(intent, Service.START_STICKY, startId);
			}
	}

	/**
	 *重新连接服务器
	 * @param type 重连标记 
	 * 1.=2时,用于onStartCommand中connection不可用时；
	 * 2.=1时，用于MyBinder的sendMessage方法；
	 * 3.=3时，用于connectionClosedOnError异常断开后的重连。
	 *  
	 */
    public synchronized void reConnectXMPP(int type){
        // The synchronized method and the block on connectTag serialize callers from the binder,
        // onStartCommand and the timer thread used after connectionClosedOnError.
        synchronized (connectTag) {
            if(connectTag[0]){
            	// Only a send attempt (type 1) is answered with a delayed no-network broadcast
            	// while a login is already running; types 2 and 3 just return.
            	if(type == 1){
               	    sendNetBroadCast();
            	}
        		Util.iofLog(TAG, "==reConnectXMPP====if (connectTag[0])====return==type="+type, "e");
        		return;
        	}
			Util.iofLog(TAG, "==reConnectXMPP====type=="+type, "e");
            // Nothing happens when a connected connection already exists, and connectTag is left
            // unchanged.
            if(connection == null || !connection.isConnected()){
	            connectTag[0] = true;
				Util.iofLog(TAG, "==reConnectXMPP====type=="+type+"===connection===null", "e");
				connection = XmppConnectionManager.getInstance()
							.xmppConnInit();
				// The user ID is re-read from preferences and the password derived again, so the
				// login uses whatever account is stored now.
				userID  = preferences.getString("USERID", null);
				MD5Pwd md5 = new MD5Pwd();
				passWord = md5.MD5Encode(userID).toUpperCase();
				application.setPassWord(passWord);
				Util.iofLog(TAG, "==reConnectXMPP====null == userID==" + userID, "e");
				// ServiceLogin reports back through mHandler, which reads the login outcome from
				// arg1 and this type from what.
				ServiceLogin serviceLoginTask = new ServiceLogin(connection,
							mHandler, type,userID,passWord);
				serviceLoginTask.execute();
	    }
	  }
		
	}
	
    /**
     * 发送消息
     * 
     * @param toUserName
     *            接收人
     * @param toMsg
     *            消息内容
     */
    public void sendMessage(String toUserName, String toMsg){
    	// Unlike MyBinder.sendMessage, the address is used as given, with no resource rewriting
    	// and no reconnect; the busy reply timer uses this to answer the exact sending resource.
    	org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(
    			toUserName, org.jivesoftware.smack.packet.Message.Type.chat);
        msg.setBody(toMsg);
        connection.sendPacket(msg);
    }
	
	/**
	 * 清空call的所有保持的信息
	 */
	public static void clearCallInfo(){

        // Resetting these three fields stops the chat listener from filtering new messages against
        // the previous call's peer.
        Util.iofLog(TAG, "========calleeUserID=======" + calleeUserID,"i");
        Util.iofLog(TAG, "========callInUserID=======" + callInUserID,"i");
        Util.iofLog(TAG, "========currentResource=======" + currentResource,"i");
        calleeUserID = null; // 呼叫的资源号  （用于点对点发送的）
        callInUserID = null; // 呼入的资源号  （用于点对点发送的）
        currentResource = null; // 当前正在对话的资源号  （用于点对点发送的）
        Util.iofLog(TAG, "*************************************************","e");
        Util.iofLog(TAG, "========calleeUserID=======" + calleeUserID,"i");
        Util.iofLog(TAG, "========callInUserID=======" + callInUserID,"i");
        Util.iofLog(TAG, "========currentResource=======" + currentResource,"i");
        
        // Releases the wake lock and re-enables the keyguard taken by unlockScreen; the null
        // checks and nulling make repeated calls harmless.
        if(null != wakeLock){
		    Util.iofLog(TAG, "========XMPPService.wakeLock != null=========","i");
			wakeLock.release();
			wakeLock = null;
		}
        if(null != keyLock){
		    Util.iofLog(TAG, "========XMPPService.keyLock != null=========","i");
			keyLock.reenableKeyguard();
			keyLock = null;
		}

    }
	
	/**
	 *当网络异常时，发送广播
	 */
    private void sendNetBroadCast() {

		// After a 2 s delay, broadcasts a "nonetwork" message under the callee's address, or the
		// caller's if there is no callee; each call creates its own Timer thread.
		TimerTask task=new TimerTask(){
			public void run(){
			   Intent broadIntent = new Intent();
			   broadIntent.setAction("com.brirato.action.NEW_XMPP_MESSAGE");
			   broadIntent.putExtra("gotMsg", "{\"type\": \"nonetwork\"}" );
			   broadIntent.putExtra("fromName", calleeUserID != null ? calleeUserID : callInUserID);
			   XMPPService.this.sendBroadcast(broadIntent);
		    }
	    };
	    Timer timer=new Timer();
	    timer.schedule(task, 2000);
	}
	
	public Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message androidMessage) {
			// arg1 carries the login outcome and what carries the reConnectXMPP type that started
			// the login.
			int loginResult = androidMessage.arg1;
			int type = androidMessage.what;
			// Cleared before looking at the outcome, so a failed login still allows the next
			// reconnect attempt.
			connectTag[0] = false;
            Util.iofLog(TAG, "==connectTag[0]====" + connectTag[0], "e");
			if(loginResult == 1){
			    // The connection comes from XmppConnectionManager again rather than from the
			    // field, and gets fresh listeners.
			    connection = XmppConnectionManager.getInstance().getConnection();
				setConnection(connection);
				Boolean isAvailable = false;
				if(null != connection){
				    isAvailable = connection.isConnected();
				}

				// After a successful type-1 login the message that failed in MyBinder.sendMessage
				// is sent again; a type-2 login needs nothing further.
				if(isAvailable && type == 1){
					connection.sendPacket(msg);
				}else if (type == 3) {
					Util.iofLog(TAG, "==connectionClosedOnError\u4e8b\u4ef6\u975e\u6b63\u5e38\u65ad\u5f00\u7684\u91cd\u8fde===\u8fd4\u56de==", "e");
					sendNetBroadCast();
				}
			}else if(loginResult == 3){
			    //不重连，扔广播
			    sendNetBroadCast();
			}else{
				Util.iofLog(TAG, "======\u91cd\u8fde\u767b\u5f55\u5931\u8d25==", "e");
				sendNetBroadCast();
			}
		}
	};

    /**
     * Builds the chat, error and connection listeners and registers them on the given connection;
     * chat-type messages reach myPacketListener and error-type messages reach errorPacketListener.
     */
    public synchronized void setConnection(XMPPConnection connection) {

        if (connection != null) {
        	MessageTypeFilter filter = new MessageTypeFilter(
					org.jivesoftware.smack.packet.Message.Type.chat);
			MessageTypeFilter errorFilter = new MessageTypeFilter(
					org.jivesoftware.smack.packet.Message.Type.error);
        	// The previous listeners are removed from the connection passed in, so calling this
        	// again for the same connection does not deliver each message twice.
        	if(myPacketListener != null){
        		connection.removePacketListener(myPacketListener);
				connection.removePacketListener(errorPacketListener);
				connection.removeConnectionListener(myConnectionListener);
        	}
            myPacketListener = new PacketListener() {
                @Override
                public void processPacket(Packet packet) {
                    // Get the message body
                	org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
                    Util.iofLog(TAG, "message.toXML======" + message.toXML(),"e");
                    Util.iofLog(TAG, "message.toString======" + message.toString(),"e");
                    // Messages with no body, such as chat-state packets, are only logged.
                    if (message.getBody() != null) {
                        String fromName = message.getFrom();
                        String gotMsg = message.getBody();
                        Util.iofLog(TAG,"Got text [" + gotMsg + "] from [" + fromName + "]", "i");
                        String data = null;
                    	try {
							// UTF-8 is always supported, so the catch is not reached in practice;
							// data is what gets broadcast, while the raw gotMsg is used for
							// matching below.
							data = URLDecoder.decode(gotMsg,"UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
                    	Util.iofLog(TAG,"Got text 2 [" + data+ "] from [" + fromName + "]", "i");
                        int status = application.getVideoStatus();
                        // Three routes: an exact "cmd:calling" is an incoming call; a body without
                        // "refuse" or "bye" is forwarded; a body with either is forwarded only
                        // when the sender matches the current call peer.
                        if (gotMsg.equals("cmd:calling")) {
                        	try {
                        	    // Video status 2 means a call is already in progress, so after 2 s
                        	    // the full sender address, resource included, gets a "busing"
                        	    // reply.
                        	    if (status == 2) { //正在通话---busing
                        	        String sendToUser = fromName;
        			    	    	TimerTask task = new TimerTask() {
        								@Override
        								public void run() {
        									sendMessage(sendToUser, "{\"type\": \"busing\"}");

        							        Util.iofLog(TAG, "=====sendMessage==busing===" + sendToUser,"e");
        								}
        							};
        							Timer timer = new Timer();
        							timer.schedule(task, 2 * 1000);
        							
        						}else{
	        						//Auto create a wake lock.  
									PowerManager pManager = (PowerManager)getSystemService(Context.POWER_SERVICE); 
									KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
									//Auto unlock the screen
									unlockScreen(pManager,km);
									
									// The caller's full address is kept and its resource becomes
									// currentResource, so binder replies go back to the same
									// device.
									callInUserID = fromName;
									currentResource = fromName.substring(fromName.indexOf("@"));
									Util.iofLog(TAG, "==currentResource====="+currentResource, "e");
		                            //Change the status
		                            application.setVideoStatus(2);
		                            Intent intent = new Intent(XMPPService.this, RingActivity.class);
									// FLAG_ACTIVITY_NEW_TASK is required to start an activity from
									// a service context; setFlags below sets the same flag again.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("fromName", fromName); 
									intent.putExtra("type", "Receive"); 
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
        						}
        					} catch (RuntimeException e) {
        						e.printStackTrace();
        						throw new RuntimeException(e);
        					}
						}else if (!gotMsg.contains("refuse") && !gotMsg.contains("bye")) {// 通话中、报文中
							// Any other in-call message marks its sender as the callee before the
							// decoded body is broadcast.
							calleeUserID = fromName;
                            sendMsgBroadCast(fromName, data);

						} else { // 通话中、报文中
							// Bare user parts before "@", or "" when null, so "1002@host" and
							// "1002@host/TVBox" both compare as "1002".
							String tempCallInUserID = callInUserID == null ? "":callInUserID.substring(0, callInUserID.indexOf("@"));
							String tempCalleeUserID = calleeUserID == null ? "":calleeUserID.substring(0, calleeUserID.indexOf("@"));
							String tempfromNameUserID = fromName == null ? "" : fromName.substring(0,fromName.indexOf("@"));
							Util.iofLog(TAG, "==tempCallInUserID=="+tempCallInUserID+"==tempCalleeUserID==="+tempCalleeUserID+"===tempfromNameUserID=="+tempfromNameUserID,"e");
                            // When both peers are set and equal, the message is forwarded. With
                            // only a callee set, a callee with a resource must equal fromName
                            // exactly, while a bare callee matches on the user part. With only a
                            // caller set, fromName must match exactly. Anything else is dropped.
                            if(calleeUserID != null && callInUserID != null && calleeUserID.equals(callInUserID)){
                                sendMsgBroadCast(fromName, data);
                                Util.iofLog(TAG, "==sendMsgBroadCast=1111111111=", "e");
                            }else if(calleeUserID != null && callInUserID == null){
                                if(calleeUserID.contains("/") && calleeUserID.equals(fromName)){
                                    sendMsgBroadCast(fromName, data);
                                }else if(!calleeUserID.contains("/") && tempCalleeUserID.equals(tempfromNameUserID)){
                                    sendMsgBroadCast(fromName, data);
                                }
                                Util.iofLog(TAG, "==sendMsgBroadCast=2222222222=", "e");
                            }else if(callInUserID != null && calleeUserID == null && callInUserID.equals(fromName)){
                                sendMsgBroadCast(fromName, data);
                                Util.iofLog(TAG, "==sendMsgBroadCast=3333333333=", "e");
                            }

						    Util.iofLog(TAG, "==callInUserID ===" + callInUserID + "==calleeUserID ===" + calleeUserID + "==fromName ===" + fromName,"i");

						}
                    }else{
                    	Util.iofLog(TAG, "==message======null=====","e");
                    }
                }
            };
			// An error-type echo of "cmd:calling" means the invite could not be delivered; after 2
			// s an "offline" message is broadcast under the bare sender address, with the resource
			// stripped.
			errorPacketListener = new PacketListener() {
				@Override
				public void processPacket(Packet packet) {
					org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;

					if (message.getBody() != null) {
						String fromName = StringUtils.parseBareAddress(message
								.getFrom());
						String gotMsg = message.getBody();
						Util.iofLog(TAG,"Got Error Text [" + gotMsg+ "] from [" + fromName + "]", "i");
						if (gotMsg.equals("cmd:calling")) {
                            // cmd:calling 发送失败：离线
							TimerTask task = new TimerTask() {
								@Override
								public void run() {
									Intent broadIntent = new Intent();
									broadIntent.setAction("com.brirato.action.NEW_XMPP_MESSAGE");
									broadIntent.putExtra("gotMsg","{\"type\": \"offline\"}");
									broadIntent.putExtra("fromName",fromName);
									XMPPService.this.sendBroadcast(broadIntent);
								}
							};
							Timer timer = new Timer();
							timer.schedule(task, 2 * 1000);
						}
					} else {
						Util.iofLog(TAG, "null","i");
					}
				}
			};
			// Only connectionClosedOnError acts; the other callbacks just log.
			myConnectionListener = new ConnectionListener() {
				@Override
				public void reconnectionSuccessful() {
					Util.iofLog(TAG, "===reconnectionSuccessful====","e");
				}

				@Override
				public void reconnectionFailed(Exception e) {
					Util.iofLog(TAG, "===reconnectionFailed===="+e.toString(),"e");
				}

				@Override
				public void reconnectingIn(int seconds) {
					Util.iofLog(TAG, "===reconnectingIn===="+seconds,"e");
				}

				@Override
				public void connectionClosedOnError(Exception e) {
					Util.iofLog(TAG, "===connectionClosedOnError===="+e.toString(),"e");
					// The manager's connection is dropped first so reConnectXMPP builds a new one.
					if(XmppConnectionManager.getInstance().getConnection() != null){
					    Util.iofLog(TAG, "===connectionClosedOnError====XmppConnectionManager.getInstance().disconnect()=="+e.toString(),"e");
					    XmppConnectionManager.getInstance().disconnect();
					}
					
					// When the error text contains "conflict" no reconnect is scheduled; otherwise
					// reConnectXMPP(3) runs after 5 s on a timer thread.
					if (e.toString().contains("conflict")) {
						Util.iofLog(TAG, "===arg0.toString().contains(conflict)===is====true===","e");
					} else {
						Util.iofLog(TAG, "===\u5f02\u5e38\u65ad\u5f00\u91cd\u8fde===","e");
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								reConnectXMPP(3);// 异常断开时，重新连接服务器
							}
						};
						Timer timer = new Timer();
						timer.schedule(task, 5000);// 异常断开时，重新连接服务器
					}
				}

				@Override
				public void connectionClosed() {
					Util.iofLog(TAG, "===connectionClosed====","e");

				}
			};
        	// Registration happens only after all three listeners are built, so the removal above
        	// always refers to the previous set.
        	connection.addPacketListener(myPacketListener, filter);
			connection.addPacketListener(errorPacketListener, errorFilter);
            connection.addConnectionListener(myConnectionListener);
        } else {
            Util.iofLog(TAG, "XMPPSservice Got connection is null ","i");
        }
    }
	
	/**
     * 设置pomelo监听
     */
    public synchronized void setPomeloListener(){
        // The handler is replaced rather than added to, so repeated calls from pomeloHandler and
        // onStartCommand leave a single listener.
        if(pomeloClientManager != null && pomeloClientManager.getPomeloClient() != null){
            Util.iofLog(TAG, "setPomeloListener==========","e");
            //移除之前所有监听器
            pomeloClientManager.getPomeloClient().on(null);
            
            pomeloClientManager.getPomeloClient().on(new OnDataHandler() {
                
                @Override
                public void onData(PomeloMessage.Message message) {
                    Util.iofLog(TAG, "\u76d1\u542c\u5668\u8fd4\u56de\u7684\u6570\u636e====" + message.getBodyJson().toString(),"e");
                    try {
                        // Every push carries a pushName selecting its handling; for the friend
                        // pushes, the title field is itself a JSON string that is parsed again.
                        String pushName = message.getBodyJson().getString("pushName");
                        Util.iofLog(TAG, "pushName==" + pushName,"e");
                        // Remote-login pushes are ignored here.
                        if(pushName.equals("onRemoteLogin")){
                            // 不处理

                        }else if(pushName.equals("onFriendAddApply")){
                            //添加好友申请
                            String title = message.getBodyJson().getString("title");
                            JSONObject tempMsgObject = new JSONObject(title);
                            String applyAccount = Util.takeOutNull(tempMsgObject.getString("applyAccount"));
                            String name = Util.takeOutNull(tempMsgObject.getString("name"));
                            String applyDesc = tempMsgObject.getString("applyDesc");
                            // The notification title combines the applicant's name and account;
                            // the description from the apply is shown as the message text.
                            String notificationTitle = name+"("+applyAccount+")"+"\u7533\u8bf7\u52a0\u4e3a\u597d\u53cb";
                            makeNotification(notificationTitle, applyDesc,"onFriendAddApply");
                        }else if(pushName.equals("onFriendAddApplyReply")){
                            //接受、拒绝申请消息
                            String title = message.getBodyJson().getString("title");
                            JSONObject tempMsgObject = new JSONObject(title);
                            String state = tempMsgObject.getString("state");
                            // Only state "1" is handled as an accepted request; any other state is
                            // only logged.
                            if(state.equals("1")){
                                String addAccount = tempMsgObject.getString("addAccount");
                                String applyAccount = tempMsgObject.getString("applyAccount");
                                // The other party is whichever account is not the current user,
                                // e.g. userID "1001", addAccount "1001", applyAccount "1002" gives
                                // "1002".
                                String tempAccount = userID.equals(addAccount) ?  applyAccount:addAccount;
                                Intent intent = new Intent();
                                // The ADD_FRIEND_REPLY broadcast carries the new friend's account
                                // for any registered receiver.
                                intent.setAction("com.brirato.action.ADD_FRIEND_REPLY");
                                intent.putExtra("addAccount", tempAccount);
                                sendBroadcast(intent);
                                
                                String addName = Util.takeOutNull(tempMsgObject.getString("addName"));
                                String notificationMsg = addName+"("+tempAccount+")"+"\u5df2\u6210\u529f\u6dfb\u52a0\u60a8\u4e3a\u597d\u53cb\uff01";
                                makeNotification("\u597d\u53cb\u6dfb\u52a0\u6210\u529f", notificationMsg,"onFriendAddApplyReply");
                            }else{
                                Util.iofLog(TAG, "onFriendAddApplyReply====state="+state,"e");
                            }
                            
                        }
                    } catch (JSONException e) {
                        // A malformed push or a missing field is logged and dropped without
                        // affecting later pushes.
                        e.printStackTrace();
                    }
                }
            });
        }else{
            Util.iofLog(TAG, "setPomeloListener===null========","e");
           
        }
    }  
    
    /**
     * 呼入XMPP消息，发送广播
     * 
     * @param fromName
     * @param gotMsg
     */
    private void sendMsgBroadCast(String fromName, String gotMsg){

        //当通话中，进行点对点发送时，要对所接收的消息进行筛选
        currentResource = fromName.substring(fromName.indexOf("@"));
        Util.iofLog(TAG, "==currentResource====="+currentResource, "e");
        // With currentResource now taken from the sender, later binder sends go to this resource;
        // the broadcast carries the URL-decoded body and the full sender address.
        Intent broadIntent = new Intent();
        broadIntent.setAction("com.brirato.action.NEW_XMPP_MESSAGE");
        broadIntent.putExtra("gotMsg", gotMsg);
        broadIntent.putExtra("fromName", fromName);
        XMPPService.this.sendBroadcast(broadIntent);
    }
	
    /**
     * 解锁并点亮屏幕
     * @param pm  
     * @param km 
     */  
    public static void unlockScreen(PowerManager pm,KeyguardManager km){
		 // Static so that clearCallInfo can undo it; the locks are kept in the static fields until
		 // then.
		 keyLock = km.newKeyguardLock("unlock"); 
		 
		// 解锁  
		 keyLock.disableKeyguard(); 

		// 获取电源管理器对象   
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK  | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");  
		// 点亮屏幕   

        wakeLock.acquire(); 
        Util.iofLog(TAG, "====unlockScreen====", "e");
	} 
    
    /**
	 * 制作消息提醒
	 * @param title 
	 * @param message 
	 * @param titleType 
	 * 
	 */
	private void makeNotification(String title, String message,String titleType) {
        Util.iofLog(TAG, "makeNotification","e");
		// With the REMINDINFO setting off no notification is shown at all; it defaults to on.
		if(!preferences.getBoolean("REMINDINFO", true)){
			return;
		}

		Notification notification = new Notification(R.drawable.ic_launcher,
				message, System.currentTimeMillis());// 在顶部状态栏中的提示信息
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// 夜间免打扰：22点到8点不响铃也不振动
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Quiet hours only drop sound and vibration: with REMINDDISTURB on, hour 23 gives a silent
		// notification, while hour 9 follows REMINDSOUND and REMINDSHAKE.
		if(!preferences.getBoolean("REMINDDISTURB", false) || (hour >= 8 && hour < 22)){
			if(preferences.getBoolean("REMINDSOUND", true)){
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if(preferences.getBoolean("REMINDSHAKE", true)){
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
		}

		// This default target is replaced below according to titleType: apply pushes open the
		// apply list and accepted replies open the main screen.
		Intent notificationIntent = new Intent(this, ApplyFriendsListActivity.class);
		 PendingIntent contentIntent =
		 PendingIntent.getActivity(this, 0,notificationIntent,
		 2);
		 if(titleType.equals("onFriendAddApply")){
			 contentIntent= PendingIntent.getActivity(this, 0,
						new Intent(this, ApplyFriendsListActivity.class), 2);
		 }else if(titleType.equals("onFriendAddApplyReply")){
			 contentIntent= PendingIntent.getActivity(this, 0,
						new Intent(this,MainActivity.class), 2);
		 }

		// 通知在Notification上显示单击后通知栏的标题和内容
		// 点击一下，则notification消失
		notification.setLatestEventInfo(this, title,
				message, contentIntent);
		// A fixed ID means each new notification replaces the one before it instead of stacking.
		int notificationID = 123443;
		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);

		// 标识了当前发出通知的身份，以便于再次更新它或取消它
		// 每次发送Notification，都必须附带一个ID
		notificationManager.notify(notificationID, notification);

	}
}
