package com.brirato.videomobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.common.XmppConnectionManager;
import com.brirato.videomobile.service.XMPPService;

/**
 * On a connectivity change, sends com.brirato.action.NEW_NO_NETWORK with netState "0" when offline, or
 * restarts XMPPService and sends "1".
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {
	
	private static String TAG = "ConnectionChangeReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
	             .getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		Util.iofLog(TAG, "======NetworkInfo=====", "i");
		
		// A device that reports neither a mobile nor a wifi network type is offline; one that lacks
		// a type (e.g. wifi only) is online when the other type is connected.
		if(null == mobNetInfo && null == wifiNetInfo){//断网
			Util.iofLog(TAG, "==netState ==3333===", "e"); 
			sendNetBroad(context, "0");
			return;
		}
		
		if((null == mobNetInfo || !mobNetInfo.isConnected()) && (null == wifiNetInfo || !wifiNetInfo.isConnected()) ){//断网
			Util.iofLog(TAG, "==netState ===2222==", "e");
			sendNetBroad(context, "0");
		}else{
			// The held connection is dropped before the service starts, and this runs on every
			// change that leaves a network connected.
			XmppConnectionManager.getInstance().setConnection(null);
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(context, XMPPService.class);
			context.startService(serviceIntent);
			Util.iofLog(TAG, "======startService=====", "i");
			sendNetBroad(context, "1");
			Util.iofLog(TAG, "==netState ===111==", "e"); 
		}
	}
	
	
	/**
	 * netState is the string "0" or "1", not a boolean.
	 */
	public void sendNetBroad(Context context,String netState){
		// --------发送网络广播
		Intent netIntent = new Intent();
		netIntent.setAction("com.brirato.action.NEW_NO_NETWORK");
		netIntent.putExtra("netState", netState);
		context.sendBroadcast(netIntent);
		
	}

}
