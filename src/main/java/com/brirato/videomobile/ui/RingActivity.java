/*
 * Runs the ringing screen for one call, either placed by this side ("Calling") or arriving
 * ("Receive"), and hands off to VideoActivity once someone answers. Messages go to the peer
 * through the XMPPService binder, taken from the application or delivered later by conn. Peer
 * replies arrive as broadcasts that XmppReceiver parses as JSON and dispatches by their "type"
 * field. The end button, the back key and a 30-second timeout all leave through hangUpMessage.
 * onDestroy stops any ringtone not already stopped, cancels the timeout, unregisters the receiver
 * and unbinds.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.db.RecordDao;
import com.brirato.videomobile.media.MediaUtils;
import com.brirato.videomobile.service.XMPPService;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RingActivity extends Activity {
	private String uid;
	XMPPService.MyBinder binder;
	private Button ok;
	private Button okthree;
	private Button hangup;
	private TextView textRing;
	private String callingType;
	private LinearLayout ok_lin;
	private LinearLayout okthree_lin;
	private TextView hangupText;
	private MediaUtils mediaUtils;
	private RecordDao recordDao;
	/**
	 * Set when the activity object is built, so the call-log entry spans from ringing start to the
	 * moment record runs.
	 */
	private long beginTime = System.currentTimeMillis();
	private SharedPreferences preferences;
	private String number;
	private BroadcastReceiver receiver;
	private boolean isVoice;
	/**
	 * Becomes 1 once the outgoing ring (mediaPlayer) has been stopped, so onDestroy does not stop
	 * it a second time.
	 */
	private int mediaPlayerState = 0;
	/**
	 * Becomes 1 once the incoming ring (mMediaPlayer) has been stopped by an answer button, for
	 * the same check in onDestroy.
	 */
	private int mMediaPlayerState = 0;
	/**
	 * Counts VideoActivity launches so goCallingActivity starts at most one, even if an answer tap
	 * and an answer broadcast both arrive.
	 */
	private int videoActivityNumber = 0;
	private Intent intentService;
	/**
	 * True when the outgoing request could not be sent in onCreate, so onServiceConnected sends it
	 * once the binder arrives.
	 */
	private boolean isBinderSend = false;
	private MyApplication application;
	private String showName;
	private TextView nickName;
	private ImageView user_icon;
	private String TAG = "RingActivity";
	private Timer timer = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_ring);
		application = (MyApplication) getApplication();
		// Status 2 is held while ringing; each path that closes the screen without answering sets
		// it back to 1.
		application.setVideoStatus(2);
		
		intentService = new Intent(RingActivity.this, XMPPService.class);
		bindService(intentService, conn, Context.BIND_AUTO_CREATE);
		
		mediaUtils = new MediaUtils(RingActivity.this);
		preferences = getSharedPreferences("VIDEOMOBILELOGIN", MODE_PRIVATE);
		
		user_icon = (ImageView) findViewById(R.id.user_icon);
		nickName = (TextView) findViewById(R.id.name);
		textRing = (TextView) findViewById(R.id.text_ring);
		ok_lin = (LinearLayout) findViewById(R.id.ok_lin);
		okthree_lin = (LinearLayout) findViewById(R.id.okthree_lin);
		ok = (Button) findViewById(R.id.ok);
		okthree = (Button) findViewById(R.id.ok_three);
		hangup = (Button) findViewById(R.id.handup);
		hangupText = (TextView) findViewById(R.id.handuptext);
		
		Intent intent = getIntent();
		uid = intent.getStringExtra("fromName");
		// fromName must contain '@', or substring gets -1 and throws; "1234@host/res" gives number
		// "1234" and uid "1234@" plus the fixed domain.
		uid = uid.substring(0, uid.indexOf("@"));
		number = uid;
		uid = uid + "@" + "brirato.com";
		binder = application.getBinder();
		callingType = intent.getStringExtra("type");
		recordDao = new RecordDao(RingActivity.this);
		isVoice = intent.getBooleanExtra("ISVOICE", false);
		String tempIconPath = Environment.getExternalStorageDirectory().getPath()
				+ "/ij100/touxiang/"	+ number + ".png";
		// The avatar is read only if a PNG named after the peer number exists; otherwise the
		// layout's default image stays.
		if (Util.fileIsExists(tempIconPath, false)) {
			Bitmap userIconImageBitmap = BitmapFactory.decodeFile(tempIconPath);
			user_icon.setImageBitmap(userIconImageBitmap);
		}
		showName = recordDao.getNameByNumber(preferences.getString("USERID", ""), number);
		nickName.setText(showName);
		
		// callingType is read from the "type" extra and must not be null here, since equals is
		// called on it.
		if (callingType.equals("Calling")) {
			ok_lin.setVisibility(View.GONE);
			okthree_lin.setVisibility(View.GONE);
			hangupText.setText(R.string.common_end);
			mediaUtils.mediaPlayer_play();
			// No binder yet: the request is deferred to conn, which sends "cmd:calling" when
			// isBinderSend is set.
			if (binder == null) {
				Util.iofLog(TAG, "====binder=====null======", "e");
				isBinderSend = true;
				intentService = new Intent(RingActivity.this,
						com.brirato.videomobile.service.XMPPService.class);
				bindService(intentService, conn, Context.BIND_AUTO_CREATE);
			} else {
				binder.sendMessage(uid, "cmd:calling");
			}
			textRing.setText(R.string.ring_text_two);
		} else if (callingType.equals("Receive")) {
			mediaUtils.mMediaPlayer_play();
		}
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap before conn has delivered the binder is not taken.
				if (binder == null) {
					return;
				}
				binder.sendMessage(uid,
						"{\"type\": \"answerCalling\",\"answerType\": \"voice\"}");
				mediaUtils.mMediaPlayer_stop();
				mMediaPlayerState = 1;
				isVoice = true;
				goCallingActivity("ReceiveCall", uid);Util.iofLog(TAG,"==handleMessage===goCallingActivity="+uid, "e");
			}
		});

		okthree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (binder == null) {
					return;
				}
				binder.sendMessage(uid,
						"{\"type\": \"answerCalling\",\"answerType\": \"video\"}");
				mediaUtils.mMediaPlayer_stop();
				mMediaPlayerState = 1;
				isVoice = false;
				goCallingActivity("ReceiveCall", uid);Util.iofLog(TAG,"==handleMessage===goCallingActivity===okthree=="+uid, "e");

			}
		});
		hangup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The call type written is 1 when this side placed the call and 0 when it was
				// receiving, as the call log reads it.
				if (callingType.equals("Calling")) {
					record(preferences.getString("USERID", ""), number, 1);
				} else {
					record(preferences.getString("USERID", ""), number, 0);
				}
				Util.iofLog(TAG, "==cancelView===callingType="+uid, "i");
				hangUpMessage();
			}
		});
		// Unanswered after 30 seconds, the call ends as if hung up; the task runs on the Timer's
		// own thread, not the UI thread.
		TimerTask callTask = new TimerTask() {
			@Override
			public void run() {
				hangUpMessage();
				Util.iofLog(TAG, "==callTask==timeOut=="+uid, "i");
			}
		};
		timer=new Timer();
		timer.schedule(callTask, 30*1000);
	}

	/**
	 * The first parameter receives the local USERID and the second the peer number; nothing is
	 * written if either is null.
	 */
	private void record(String number, String caller, int callType) {
		Util.iofLog(TAG, "=caller=" + caller, "i");
		Util.iofLog(TAG, "==number="+number, "i");
		if (number != null && caller != null) {
			recordDao.addRecord(number, caller, callType, beginTime,
					System.currentTimeMillis(), 1);
		}
	}

	/**
	 * Each connection overwrites binder with the service's binder, replacing any taken from the
	 * application.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			Util.iofLog(TAG, "=========Service disconnected======", "i");
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			Util.iofLog(TAG, "========Service connected=======", "i");
			binder = (XMPPService.MyBinder) service;
			if (isBinderSend) {
				binder.sendMessage(uid, "cmd:calling");
			}
		}

	};
	/**
	 * Shared by the end button, the back key and the timeout. It tells the peer the call is
	 * refused (once conn has delivered the binder), resets the status and call info, then closes
	 * the screen.
	 */
	public void hangUpMessage(){
		application.setVideoStatus(1);
		if (binder != null) {
			binder.sendMessage(uid, "{\"type\": \"refuse\"}");
		}
		XMPPService.clearCallInfo();
		Util.iofLog(TAG, "==refuse.setOnClickListener====="+uid, "i");
		finish();
	}
	@Override
	protected void onResume() {
		Util.iofLog(TAG, "====onResume======"+uid, "i");
		// The receiver is registered only once, on the first resume, and stays registered until
		// onDestroy.
		IntentFilter filter = new IntentFilter("com.brirato.action.NEW_XMPP_MESSAGE");
		if (receiver == null) {
			receiver = new XmppReceiver();
			this.registerReceiver(receiver, filter);
		}
		Util.iofLog(TAG, "==registerReceiver====finish======"+uid, "i");
		application = (MyApplication) getApplication();
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		Util.iofLog(TAG, "====onDestroy======"+uid, "i");
		mediaUtils.stopSound();
		if (timer != null) {
			Util.iofLog(TAG, "==timer.cancel()==="+uid, "i");
			timer.cancel();
		}
		// Each ringtone is stopped here only if its state flag is not 1, meaning no earlier step
		// already stopped it.
		if(mMediaPlayerState!=1){
			mediaUtils.mMediaPlayer_stop();
		}
		if (mediaPlayerState != 1) {
			mediaUtils.mediaPlayer_stop();
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		// Releases the binding made in onCreate; the same conn object was used for both
		// bindService calls.
		unbindService(conn);
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		hangUpMessage();
	}
	@Override
	public void onPause() {
		Util.iofLog(TAG, "====onPause======"+uid, "i");
		super.onPause();
	}

	@Override
	public void onStop() {
		Util.iofLog(TAG, "====onStop======"+uid, "i");
		super.onStop();
	}
	/**
	 * Handles messages from the service for this call. A body without a string "type" field raises
	 * a JSONException, rethrown as RuntimeException.
	 */
	public class XmppReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
			if (intent.getAction().equals("com.brirato.action.NEW_XMPP_MESSAGE")) {
				String gotMsg = intent.getStringExtra("gotMsg");
				String fromName = intent.getStringExtra("fromName");
				// Local number shadows the field and is the sender's id before '@', used for the
				// call-log entry.
				String number = fromName.substring(0,
						fromName.indexOf("@"));
				Util.iofLog(TAG, "====gotMsg===="+gotMsg + "/" + number, "i");

					JSONObject json = new JSONObject(gotMsg);
					// get throws if "type" is missing, and the cast fails if it is not a string.
					String type = (String) json.get("type");
					if (type.equals("answerCalling")) {
						Util.iofLog(TAG, "====Receive==answerCalling======="+fromName, "i");
						mediaUtils.mediaPlayer_stop();
						mediaPlayerState = 1;
						// Without "answerType", isVoice keeps its value from the "ISVOICE" extra.
						if (json.has("answerType")) {
							String answerType = json.getString("answerType");
							Util.iofLog(TAG, "====Receive==answerType======="+answerType, "e");
							if ("voice".equals(answerType)) {
								isVoice = true;
							} else {
								isVoice = false;
							}
						}
						// Passes fromName exactly as received, whereas the answer buttons pass the
						// rebuilt uid.
						goCallingActivity("Calling", fromName);
					} else if (type.equals("refuse")) {
						record(preferences.getString("USERID", ""), number, 0);
						application.setVideoStatus(1);
						XMPPService.clearCallInfo();
						finish();
					} else if (type.equals("offline")) {
						record(preferences.getString("USERID", ""), number, 0);
						mediaUtils.mediaPlayer_stop();
						mediaPlayerState = 1;
						mediaUtils.playSound(5);
						// The offline, busy and no-network branches each play a tone, then close
						// after 6.5 seconds using a Timer of their own that the task cancels after
						// finishing.
						final Timer timer = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								application.setVideoStatus(1);
								XMPPService.clearCallInfo();
								finish();
								timer.cancel();
							}
						};
						timer.schedule(task, 6500);
					} else if (type.equals("busing")) {
						Util.iofLog(TAG, "======busing===========", "i");
						record(preferences.getString("USERID", ""), number, 0);
						mediaUtils.mediaPlayer_stop();
						mediaPlayerState = 1;
						mediaUtils.playSound(1);
						final Timer timer = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								application.setVideoStatus(1);
								XMPPService.clearCallInfo();
								finish();
								timer.cancel();
							}
						};
						timer.schedule(task, 6500);
					} else if (type.equals("nonetwork")) {
						record(preferences.getString("USERID", ""), number, 0);
						mediaUtils.mediaPlayer_stop();
						mediaPlayerState = 1;
						mediaUtils.playSound(4);
						final Timer timer = new Timer();
						TimerTask task = new TimerTask() {
							@Override
							public void run() {
								application.setVideoStatus(1);
								XMPPService.clearCallInfo();
								finish();
								timer.cancel();
							}
						};
						timer.schedule(task, 6500);
					}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		}
	}
	/**
	 * Starts VideoActivity with the call type, the peer and isVoice on the first call only; finish
	 * runs every time, so the ringing screen always closes.
	 */
	public void goCallingActivity(String type, String from) {
		if (videoActivityNumber < 1) {
			videoActivityNumber++;
			Intent intent = new Intent();
			intent.setClass(RingActivity.this, VideoActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("fromName", from);
			intent.putExtra("ISVOICE", isVoice);
			startActivity(intent);
		}
		Util.iofLog(TAG, "videoActivityNumber=="+videoActivityNumber, "e");
		
		finish();
	}
	public void setButtonDisable(Button button) {
		button.setEnabled(false);
	}
}
