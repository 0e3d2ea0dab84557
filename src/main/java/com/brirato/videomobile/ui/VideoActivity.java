/*
 * Runs one side of a WebRTC audio/video call whose signalling travels as JSON strings through a
 * bound XMPPService. onCreate wires the controls and starts initAsyncTask, which binds the service
 * and builds an AppRTCClient; once both the binding and the task are done, mHandler builds the
 * render view, audio routing, PeerConnection and local camera/microphone stream. Outgoing calls
 * then send an offer through connectToRoom, while incoming ones wait for the offer that
 * XmppReceiver delivers; SDPObserver and PCObserver send local descriptions and ICE candidates
 * back through sendMessage. Remote candidates and an early SDP are held until the connection can
 * take them. disconnectAndExit tears everything down once, guarded by quit, writes the call record
 * and finishes.
 */
package com.brirato.videomobile.ui;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirato.videomobile.R;
import com.brirato.videomobile.application.MyApplication;
import com.brirato.videomobile.common.AppRTCClient;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.db.RecordDao;
import com.brirato.videomobile.service.XMPPService;
import com.brirato.videomobile.view.RemoteVideoStreamsView;
import com.brirato.videomobile.view.RoundImageView;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.videoengine.VideoCaptureAndroid;

public class VideoActivity extends Activity {

	private AppRTCClient appRtcClient;
	XMPPService.MyBinder binder;
	private PeerConnection pc;
	private final PCObserver pcObserver = new PCObserver();
	private final SDPObserver sdpObserver = new SDPObserver();
	/**
	 * Remote ICE candidates that arrive before negotiation is done collect here;
	 * drainRemoteCandidates applies them and sets the list to null, and from then on XmppReceiver
	 * adds new candidates straight to pc.
	 */
	private LinkedList<IceCandidate> queuedRemoteCandidates = new LinkedList<IceCandidate>();
	// an offer or answer that came before pc was made; onIceServers hands it to pc
	private SessionDescription queuedRemoteSdp;
	private MediaConstraints sdpMediaConstraints;
	private AudioManager mAudioManager;
	private PeerConnectionFactory factory;
	private VideoSource videoSource;
	private VideoCapturer capturer;
	/**
	 * One-element flag shared by the stats poller and disconnectAndExit; once true, the poller
	 * stops rescheduling itself and later disconnect calls return at once.
	 */
	private final Boolean[] quit = new Boolean[] { false };
	/**
	 * Set when the activity object is constructed and stored as the call's start time by record.
	 */
	private long beginTime = System.currentTimeMillis();
	private String user;
	private String number;
	private RemoteVideoStreamsView rvsv;
	/**
	 * Makes sure disconnectAndExit writes at most one call record.
	 */
	private boolean isRecord = false;
	/**
	 * Set from the "type" extra in onIceServers; picks the record type, 1 for an outgoing call and
	 * 0 for an incoming one.
	 */
	private boolean isCaller = true;

	private Chronometer chronometer_video;

	private Chronometer chronometer_voice;
	private TextView boxMessage;
	private RoundImageView imageView;
	private ImageView wave_one;
	private ImageView wave_two;
	private ImageView wave_three;
	private AnimationSet aniSet_one;
	private AnimationSet aniSet_two;
	private AnimationSet aniSet_three;

	/**
	 * Builds one pulse for the ringing waves: grows from 1x to 2.3x about the view's centre while
	 * fading from full to 0.1 alpha, repeating forever. The set's duration of 3 * 3500 = 10500 ms
	 * applies to both children.
	 */
	private AnimationSet getNewAnimationSet() {
		AnimationSet as = new AnimationSet(true);
		ScaleAnimation sa1 = new ScaleAnimation(1.0f, 2.3f, 1.0f, 2.3f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		sa1.setDuration(ANIMATIONEACHOFFSET * 3);
		sa1.setRepeatCount(Animation.INFINITE);
		AlphaAnimation aniAlp = new AlphaAnimation(1.0f, 0.1f);
		aniAlp.setRepeatCount(Animation.INFINITE);
		as.setDuration(ANIMATIONEACHOFFSET * 3);
		as.addAnimation(sa1);
		as.addAnimation(aniAlp);
		return as;
	}

	private ServiceConnection conn;
	private BroadcastReceiver receiver;
	/**
	 * The peer's address from the "fromName" extra; every outgoing signalling message is sent to
	 * it.
	 */
	private String toUserID = null;
	/**
	 * Becomes true only after mHandler has built the connection; before that, "bye" and "refuse"
	 * messages are ignored.
	 */
	private boolean isVideoInit = false;
	/**
	 * Non-null while a 30-second hang-up is pending because the stats reported zero receive
	 * bandwidth.
	 */
	private Timer googTimer = null;
	private RelativeLayout relVideo;
	private RelativeLayout relVoice;
	private Button closeOrOpenVoice;
	private Button closeOropenSpeaker;
	private Button closeOropenVideo;
	private Intent intent;

	private RecordDao recordDao;
	/**
	 * Tracks whether the control bar and camera-switch icon are showing, so a touch or the
	 * SHOW_LIN message knows whether to hide or show them.
	 */
	private boolean isLinOpen = true;
	/**
	 * Message code used to hide the controls after a delay.
	 */
	private int SHOW_LIN = 100;
	private AudioTrack audioTrack;
	private VideoTrack videoTrack;
	private MyApplication application;
	private boolean isVoice;
	private LinearLayout remotevideoLayout;
	private MediaStream lMS;
	private ImageView changeVideo;
	private BroadcastReceiver audioReceiver;
	private static final int ANIMATIONEACHOFFSET = 3500;
	private static final String TAG = "VideoActivity";
	/**
	 * Starts the second and third waves when their delayed messages (what 2 and 3) from
	 * showWaveAnimation arrive.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 2) {
				wave_two.startAnimation(aniSet_two);
			} else if (msg.what == 3) {
				wave_three.startAnimation(aniSet_three);
			}
		};
	};
	private LinearLayout lin_lin;
	private Button changeToVoice;
	private Button hangup;
	/**
	 * Runs the delayed auto-hide of the controls; it does nothing if they were already hidden by a
	 * touch.
	 */
	private Handler myHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == SHOW_LIN) {
				if (lin_lin != null && changeVideo != null && isLinOpen) {
					lin_lin.setVisibility(View.GONE);
					changeVideo.setVisibility(View.GONE);
					isLinOpen = false;
				}
			}
		};
	};
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Unlocks the screen through XMPPService when either of its static lock objects is
		// missing, so an incoming call can show over the keyguard.
		if (XMPPService.wakeLock == null || XMPPService.keyLock == null) {
			PowerManager pm = (PowerManager) this
					.getSystemService(Context.POWER_SERVICE);
			KeyguardManager km = (KeyguardManager) this
					.getSystemService(Context.KEYGUARD_SERVICE);
			XMPPService.unlockScreen(pm, km);
		}
		setContentView(R.layout.activity_video);

		relVideo = (RelativeLayout) findViewById(R.id.rel_video);
		relVoice = (RelativeLayout) findViewById(R.id.rel_voice);
		chronometer_video = (Chronometer) findViewById(R.id.callingtime);
		chronometer_voice = (Chronometer) findViewById(R.id.callingtime_voice);
		boxMessage = (TextView) findViewById(R.id.connont_ing);

		wave_one = (ImageView) findViewById(R.id.wave_one);
		wave_two = (ImageView) findViewById(R.id.wave_two);
		wave_three = (ImageView) findViewById(R.id.wave_three);

		aniSet_one = getNewAnimationSet();
		aniSet_two = getNewAnimationSet();
		aniSet_three = getNewAnimationSet();

		showWaveAnimation();

		// ISVOICE chooses a voice-only start: the video track is disabled later in onIceServers.
		isVoice = getIntent().getBooleanExtra("ISVOICE", false);

		preferences = getSharedPreferences("VIDEOMOBILELOGIN",
				Context.MODE_PRIVATE);

		user = preferences.getString("USERID", "");
		// fromName must contain "@": the part before it names the avatar file, so "1001@host"
		// loads ".../ij100/touxiang/1001.png" when that file exists; without "@" substring throws.
		String id = getIntent().getStringExtra("fromName");

		imageView = (RoundImageView) findViewById(R.id.user_icon);
		String tempIconPath = Environment.getExternalStorageDirectory()
				.getPath() + "/ij100/touxiang/";
		tempIconPath = tempIconPath + id.substring(0, id.indexOf("@")) + ".png";
		if (Util.fileIsExists(tempIconPath, false)) {
			Bitmap userIconImageBitmap = BitmapFactory
					.decodeFile(tempIconPath);
			imageView.setImageBitmap(userIconImageBitmap);
		}

		lin_lin = (LinearLayout) this.findViewById(R.id.lin_lin);
		remotevideoLayout = (LinearLayout) this.findViewById(R.id.bigvideo);

		recordDao = new RecordDao(this);

		changeVideo = (ImageView) this.findViewById(R.id.changevideo);
		// Camera switch: the button stays disabled until switchHandler re-enables it. A new local
		// stream is built with a new capturer, video source and video track that renders to the
		// LOCAL endpoint, and the existing audio track is added back; swichCameraAsyncTask then
		// removes the stream from pc and adds it again off the UI thread.
		changeVideo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Util.iofLog(TAG, "====VideoCaptureAndroid======onclick===begin======", "e");
				changeVideo.setEnabled(false);
				pc.removeStream(lMS);
				lMS = factory.createLocalMediaStream("ARDAMS");
				capturer.dispose();
				capturer = getVideoCapturer();
				videoSource.dispose();
				videoSource = factory.createVideoSource(capturer,
						appRtcClient.videoConstraints());
				videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
				videoTrack.addRenderer(new VideoRenderer(
						new RemoteVideoCallbacks(rvsv, RemoteVideoStreamsView.Endpoint.LOCAL)));
				lMS.addTrack(videoTrack);
				lMS.addTrack(audioTrack);

				swichCameraAsyncTask swichCameraTask = new swichCameraAsyncTask();
				swichCameraTask.execute();// 调用excute方法，执行该异步任务
				Util.iofLog(TAG, "====VideoCaptureAndroid===onclick===end======", "e");
			}
		});

		closeOropenVideo = (Button) this.findViewById(R.id.openOrCloseVideo);
		// Shows the video layout; the track is switched by calling setEnabled(false) and, only
		// when that call returns false, setEnabled(true).
		closeOropenVideo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (videoTrack.setEnabled(false)) {
					Util.iofLog(TAG, "====lms==videoTrack====set==to==false=======", "e");
				} else {
					videoTrack.setEnabled(true);
				}
				closeOropenVideo.setVisibility(View.GONE);
				changeToVoice.setVisibility(View.VISIBLE);
				relVoice.setVisibility(View.GONE);
				relVideo.setVisibility(View.VISIBLE);
			}
		});

		changeToVoice = (Button) this.findViewById(R.id.changeVoice);
		// Same track toggle as the video button, but shows the voice layout and hides the video
		// one.
		changeToVoice.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (videoTrack.setEnabled(false)) {
					Util.iofLog(TAG, "====lms==videoTrack====set==to==false=====", "e");
				} else {
					videoTrack.setEnabled(true);
				}
				closeOropenVideo.setVisibility(View.VISIBLE);
				changeToVoice.setVisibility(View.GONE);
				relVoice.setVisibility(View.VISIBLE);
				relVideo.setVisibility(View.GONE);
			}
		});

		closeOrOpenVoice = (Button) this.findViewById(R.id.openOrCloseSound);
		// Toggles the microphone track: when setEnabled(false) returns true the button shows the
		// "open sound" image, otherwise the track is enabled again and the "close sound" image is
		// shown.
		closeOrOpenVoice.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (audioTrack.setEnabled(false)) {
					closeOrOpenVoice
							.setBackgroundResource(R.drawable.video_opensound);
					Util.iofLog(TAG, "====lms==audioTrack====set==to==false===", "e");
				} else {
					audioTrack.setEnabled(true);
					closeOrOpenVoice
							.setBackgroundResource(R.drawable.video_closesound);
				}
			}
		});

		closeOropenSpeaker = (Button) this
				.findViewById(R.id.openOrCloseSpeaker);
		// Flips speakerphone routing and swaps the button image to offer the opposite action.
		closeOropenSpeaker.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mAudioManager.isSpeakerphoneOn()) {
					Util.iofLog(TAG, "====lms==isSpeakerphoneOn===false==", "e");
					closeOropenSpeaker
							.setBackgroundResource(R.drawable.video_openspeaker);
					mAudioManager.setSpeakerphoneOn(false);
				} else {
					Util.iofLog(TAG, "====lms==isSpeakerphoneOn======set==to==true====", "e");
					closeOropenSpeaker
							.setBackgroundResource(R.drawable.video_closespeaker);
					mAudioManager.setSpeakerphoneOn(true);
				}
			}
		});

		hangup = (Button) this.findViewById(R.id.handup);
		// Stops both timers before disconnectAndExit finishes the activity.
		hangup.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				chronometer_video.stop();
				chronometer_voice.stop();
				disconnectAndExit();
			}
		});

		// Both call timers count from the moment the screen opens, not from when the media
		// connection is made.
		chronometer_video.setBase(SystemClock.elapsedRealtime());// 清除计时器
		chronometer_video.start();

		chronometer_voice.setBase(SystemClock.elapsedRealtime());// 清除计时器
		chronometer_voice.start();

		// Binding the service and creating the connection happen through this task and mHandler;
		// pc, factory, tracks and appRtcClient stay null until then, so the buttons above assume
		// that setup is done.
		initAsyncTask initTask = new initAsyncTask();
		initTask.execute();// 调用excute方法，执行该异步任务

		// When ISVOICE is false the voice layout is hidden and the video layout shown; otherwise
		// visibility is left as inflated.
		if (!isVoice) {
			relVoice.setVisibility(View.GONE);
			relVideo.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each touch down cancels any pending auto-hide and flips the controls; showing them
		// schedules a hide after 5000 ms.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (myHandler != null) {
				myHandler.removeMessages(SHOW_LIN);
				if (isLinOpen) {
					lin_lin.setVisibility(View.GONE);
					changeVideo.setVisibility(View.GONE);
					isLinOpen = false;
				} else {
					lin_lin.setVisibility(View.VISIBLE);
					changeVideo.setVisibility(View.VISIBLE);
					isLinOpen = true;
					Message msg = myHandler.obtainMessage(SHOW_LIN);
					myHandler.sendMessageDelayed(msg, 5000);
				}
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Caller path: marks the client as caller, sets video status 2 and sends an offer; the
	 * SDPObserver then sends it to the peer and sets it as local description. If pc is still null,
	 * the one stored in the application is used.
	 */
	private void connectToRoom(String roomUrl) {
		appRtcClient.setToUser(roomUrl);
		appRtcClient.setCaller(true);
		application.setVideoStatus(2);
		if (pc == null) {
			Util.iofLog(TAG, "====connectToRoom====pc==", "e");
			pc = application.getPc();
		}
		pc.createOffer(sdpObserver, sdpMediaConstraints);
	}

	/**
	 * Reached exactly once per setup, from whichever of onServiceConnected and onPostExecute runs
	 * second; initVariable must run first because onIceServers needs rvsv, mAudioManager and
	 * sdpMediaConstraints.
	 */
	public Handler mHandler = new Handler() {
		// 该方法为该类继承Handler后要重写的方法,用来接收另外线程传过来的数据，然后更新UI
		public void handleMessage(Message androidMessage) {
			initVariable();
			onIceServers(appRtcClient.getIceServers());
			isVideoInit = true;
		}
	};

	public void initVariable() {
		Display display = getWindowManager().getDefaultDisplay();
		Point displaySize = new Point();
		// Display.getSize needs API 13; older devices fall back to getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(displaySize);
		} else {
			int width = display.getWidth();
			int height = display.getHeight();
			Util.iofLog(TAG, "====displayInfo======" +height +"------"+width, "e");
			displaySize = new Point(width, height);
		}
		rvsv = new RemoteVideoStreamsView(this, displaySize);
		abortUnless(PeerConnectionFactory.initializeAndroidGlobals(this),
				"Failed to initializeAndroidGlobals");
		mAudioManager = ((AudioManager) this
				.getSystemService(Context.AUDIO_SERVICE));
		// With a wired headset the call uses MODE_IN_CALL and the earpiece path; without one it
		// uses MODE_IN_COMMUNICATION and turns on the speakerphone. AudioReceiver repeats this
		// rule when a headset is plugged or unplugged.
		mAudioManager
				.setMode(mAudioManager.isWiredHeadsetOn() ? AudioManager.MODE_IN_CALL
						: AudioManager.MODE_IN_COMMUNICATION);
		mAudioManager
				.setSpeakerphoneOn(!mAudioManager.isWiredHeadsetOn());
		sdpMediaConstraints = new MediaConstraints();
		// Offers and answers ask to receive audio but not video.
		sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
				"OfferToReceiveAudio", "true"));
		sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
				"OfferToReceiveVideo", "false"));
		remotevideoLayout.addView(rvsv);
	}

	/**
	 * Builds the PeerConnection for the given ICE servers, stores it in the application, starts
	 * the stats poller, attaches the local camera and microphone stream, then either sends an
	 * offer (caller) or waits for one (callee), and finally applies an SDP that arrived early.
	 */
	public void onIceServers(List<PeerConnection.IceServer> iceServers) {
		factory = new PeerConnectionFactory();
		pc = factory.createPeerConnection(iceServers,
				appRtcClient.pcConstraints(), pcObserver);
		application.setPc(pc);
		final PeerConnection finalPC = pc;
		// Polls stats every 10 seconds. The next poll is posted from onComplete, so polls never
		// overlap, and a poll that finds quit set stops the chain.
		final Runnable repeatedStatsLogger = new Runnable() {
			public void run() {
				synchronized (quit[0]) {
					if (quit[0]) {
						return;
					}
					final Runnable statsLogger = this;
					boolean success = finalPC.getStats(new StatsObserver() {
						public void onComplete(final StatsReport[] reports) {

								for (StatsReport report : reports) {
									Util.iofLog(TAG, "Stats: "
											+ report.toString(),"i");
									String tempGoogReceiveBandWidth = report.toGoogAvailableReceiveBandwidth();

									// A receive bandwidth of "0" with no pending timer schedules a
									// hang-up in 30000 ms; a later non-empty, non-zero value
									// cancels it. With polls 10 s apart, about three
									// zero-bandwidth polls in a row end the call. An empty value
									// neither starts nor cancels the timer.
									if( tempGoogReceiveBandWidth.equals("0")&&googTimer==null){

										TimerTask handUpTask = new TimerTask() {
											@Override
											public void run() {
												disconnectAndExit();
												Util.iofLog(TAG,
														"======handUpTask===disconnectAndExit()=====",
														"e");
											}
										};
										googTimer = new Timer();
										googTimer.schedule(handUpTask, 30000);
										Util.iofLog(TAG,
												"======tempGoogReceiveBandWidth.equals(0)========",
												"e");
									}else if(!tempGoogReceiveBandWidth.equals("")&&!tempGoogReceiveBandWidth.equals("0")&&googTimer!=null){
										Util.iofLog(TAG,
												"======googTimer != null======googTimer.cancel()==",
												"e");
										googTimer.cancel();
										googTimer = null;
									}
								}

							rvsv.postDelayed(statsLogger, 10000);

						}

					}, null);
					// getStats returning false ends the app with a RuntimeException instead of
					// silently stopping the poller.
					if (!success) {
						throw new RuntimeException("getStats() return false!");
					}
				}
			}
		};
		// The first poll starts 10 seconds after the connection is made.
		rvsv.postDelayed(repeatedStatsLogger, 10000);
		logAndToast("Creating local video source...");
		lMS = factory.createLocalMediaStream("ARDAMS");
		capturer = getVideoCapturer();
		videoSource = factory.createVideoSource(capturer,
				appRtcClient.videoConstraints());
		videoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
		// The local camera feed is drawn into the same view as the remote video, under the LOCAL
		// endpoint.
		videoTrack.addRenderer(new VideoRenderer(new RemoteVideoCallbacks(rvsv,
				RemoteVideoStreamsView.Endpoint.LOCAL)));
		lMS.addTrack(videoTrack);
		try {
			audioTrack = factory.createAudioTrack("ARDAMSa0");
		} catch (Exception e) {
			e.printStackTrace();
		}
		lMS.addTrack(audioTrack);
		pc.addStream(lMS, new MediaConstraints());
		// The switch-camera icon appears only when at least two cameras are reported.
		if(VideoCaptureAndroid.VideoCameraNums()>=2){
			changeVideo.setVisibility(View.VISIBLE);
		}
		boxMessage.setVisibility(View.GONE);
		// Voice calls start with the video button offered and the video track disabled.
		if (isVoice) {
			closeOropenVideo.setVisibility(View.VISIBLE);
			changeToVoice.setVisibility(View.GONE);
			if (videoTrack.setEnabled(false)) {
				Util.iofLog(TAG, "====lms==videoTrack====set==to==false=====", "e");
			} else {
				videoTrack.setEnabled(true);
			}
		}
		lin_lin.setVisibility(View.VISIBLE);
		hangup.requestFocus();
		// Controls start visible and hide themselves after 5000 ms.
		Message msg = myHandler.obtainMessage(SHOW_LIN);
		myHandler.sendMessageDelayed(msg, 5000);
		intent = getIntent();
		toUserID = intent.getStringExtra("fromName");
		// Same "@" rule as in onCreate: number is the part of fromName before "@" and is stored in
		// the call record.
		number = toUserID.substring(0, toUserID.indexOf("@"));
		// The "type" extra must be present; "ReceiveCall" means this side answers, any other value
		// makes it the caller.
		if (intent.getStringExtra("type").equals("ReceiveCall")) {
			isCaller = false;
		} else {
			isCaller = true;
			connectToRoom(toUserID);
		}
		// Applying the queued SDP now lets an offer that reached XmppReceiver before pc existed
		// still start the answer through onSetSuccess.
		if (queuedRemoteSdp != null) {
			pc.setRemoteDescription(sdpObserver, queuedRemoteSdp);
		}
	}

	/**
	 * Tries capturer names in a fixed order: front camera, index 0 then 1, orientations 0, 90,
	 * 180, 270, then the same for back; the first name VideoCapturer.create accepts is used, so
	 * "Camera 0, Facing front, Orientation 0" is tried first. If none opens it throws.
	 */
	private VideoCapturer getVideoCapturer() {
		String[] cameraFacing = { "front", "back" };
		int[] cameraIndex = { 0, 1 };
		int[] cameraOrientation = { 0, 90, 180, 270 };
		for (String facing : cameraFacing) {
			for (int index : cameraIndex) {
				for (int orientation : cameraOrientation) {
					String name = "Camera " + index + ", Facing " + facing
							+ ", Orientation " + orientation;
					VideoCapturer capturer = VideoCapturer.create(name);
					if (capturer != null) {
						logAndToast("Using camera: " + name);
						return capturer;
					}
				}
			}
		}
		throw new RuntimeException("Failed to open capturer");
	}

	/**
	 * Callbacks may come from the WebRTC threads, so each one moves its work onto the UI thread
	 * with runOnUiThread.
	 */
	private class PCObserver implements PeerConnection.Observer {
		@Override
		public void onIceCandidate(final IceCandidate candidate) {
			runOnUiThread(new Runnable() {
				public void run() {
					JSONObject json = new JSONObject();
					jsonPut(json, "type", "candidate");
					jsonPut(json, "label", candidate.sdpMLineIndex);
					jsonPut(json, "id", candidate.sdpMid);
					jsonPut(json, "candidate", candidate.sdp);
					sendMessage(json);
				}
			});
		}

		@Override
		public void onError() {
			runOnUiThread(new Runnable() {
				public void run() {
					throw new RuntimeException("PeerConnection error!");
				}
			});
		}

		@Override
		public void onSignalingChange(
				PeerConnection.SignalingState newState) {
		}

		@Override
		public void onIceConnectionChange(
				PeerConnection.IceConnectionState newState) {
		}

		@Override
		public void onIceGatheringChange(
				PeerConnection.IceGatheringState newState) {
		}

		@Override
		public void onAddStream(final MediaStream stream) {
			runOnUiThread(new Runnable() {
				public void run() {
					abortUnless(stream.audioTracks.size() <= 1
							&& stream.videoTracks.size() <= 1,
							"Weird-looking stream: " + stream);
					if (stream.videoTracks.size() == 1) {
						stream.videoTracks.get(0).addRenderer(
								new VideoRenderer(new RemoteVideoCallbacks(rvsv,
										RemoteVideoStreamsView.Endpoint.REMOTE)));
					}
				}
			});
		}

		@Override
		public void onRemoveStream(final MediaStream stream) {
			// Disposes the first video track of a removed stream; a stream with no video tracks
			// makes get(0) throw.
			runOnUiThread(new Runnable() {
				public void run() {
					stream.videoTracks.get(0).dispose();
				}
			});
		}

		@Override
		public void onDataChannel(final DataChannel dc) {
			runOnUiThread(new Runnable() {
				public void run() {
					throw new RuntimeException(
							"AppRTC doesn't use data channels, but got: "
									+ dc.label() + " anyway!");
				}
			});
		}
	}

	/**
	 * Connects a WebRTC video track to one endpoint of the RemoteVideoStreamsView; the same class
	 * serves both the local preview and the remote video.
	 */
	private class RemoteVideoCallbacks implements VideoRenderer.Callbacks {

		private final RemoteVideoStreamsView view;
		private final RemoteVideoStreamsView.Endpoint stream;

		public RemoteVideoCallbacks(
				RemoteVideoStreamsView view,
				RemoteVideoStreamsView.Endpoint stream) {
			this.view = view;
			this.stream = stream;
		}

		@Override
		public void setSize(final int width, final int height) {
			// Size changes are queued onto the view's own event queue rather than applied on the
			// renderer's thread.
			view.queueEvent(new Runnable() {
				public void run() {
					view.setSize(stream, width, height);
				}
			});
		}

		@Override
		public void renderFrame(VideoRenderer.I420Frame frame) {
			view.queueFrame(stream, frame);
		}
	}

	private class SDPObserver implements SdpObserver {
		@Override
		public void onCreateSuccess(final SessionDescription origSdp) {
			runOnUiThread(new Runnable() {
				public void run() {
					logAndToast("Sending " + origSdp.type);
					SessionDescription sdp = new SessionDescription(origSdp.type,
							origSdp.description);
					JSONObject json = new JSONObject();
					jsonPut(json, "type", sdp.type.canonicalForm());
					jsonPut(json, "sdp", sdp.description);
					sendMessage(json);
					pc.setLocalDescription(sdpObserver, sdp);
				}
			});
		}

		@Override
		public void onSetSuccess() {
			// On the initiator, candidates are drained once a remote description (the answer) is
			// set. Otherwise, a success with no local description means the remote offer was just
			// applied, so an answer is created; a later success after the answer is set drains the
			// candidates.
			runOnUiThread(new Runnable() {
				public void run() {
					if (appRtcClient.isInitiator()) {
						if (pc.getRemoteDescription() != null) {
							Util.iofLog(TAG,
									"=============onSetSuccess=======getRemoteDescription======",
									"e");
							drainRemoteCandidates();
						}
					} else {
						if (pc.getLocalDescription() == null) {
							logAndToast("Creating answer");
							pc.createAnswer(SDPObserver.this,
									sdpMediaConstraints);
						} else {
							Util.iofLog(TAG,
									"===========onSetSuccess=========drainRemoteCandidates===",
									"e");
							drainRemoteCandidates();
						}
					}
				}
			});
		}

		@Override
		public void onCreateFailure(final String error) {
			runOnUiThread(new Runnable() {
				public void run() {
					throw new RuntimeException("createSDP error: " + error);
				}
			});
		}

		@Override
		public void onSetFailure(final String error) {
			runOnUiThread(new Runnable() {
				public void run() {
					throw new RuntimeException("setSDP error: " + error);
				}
			});
		}

		/**
		 * Applies every queued candidate once, then nulls the list so later candidates go straight
		 * to pc; a second call only logs.
		 */
		private void drainRemoteCandidates() {
			if (queuedRemoteCandidates != null) {
				for (IceCandidate candidate : queuedRemoteCandidates) {
					pc.addIceCandidate(candidate);
				}
				queuedRemoteCandidates = null;
			} else {
				Util.iofLog(TAG, "===========queuedRemoteCandidates=========null", "e");
			}
		}
	}

	/**
	 * Starts the three waves 3500 ms apart; with a 10500 ms cycle, the pulses stay a third of a
	 * cycle out of step.
	 */
	private void showWaveAnimation() {

		wave_one.startAnimation(aniSet_one);
		handler.sendEmptyMessageDelayed(2, ANIMATIONEACHOFFSET);
		handler.sendEmptyMessageDelayed(3, ANIMATIONEACHOFFSET * 2);
	}

	private void cancelWaveAnimation() {
		wave_one.clearAnimation();
		wave_two.clearAnimation();
		wave_three.clearAnimation();
	}

	/**
	 * Back only stops the waves and finishes; teardown then runs through onDestroy.
	 */
	public void onBackPressed() {
		cancelWaveAnimation();
		finish();
	}

	@Override
	public void onResume() {
		// Both receivers are registered only once; disconnectAndExit unregisters them.
		IntentFilter filter = new IntentFilter("com.brirato.action.NEW_XMPP_MESSAGE");
		IntentFilter audioFilter = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);
		if (receiver == null) {
			receiver = new XmppReceiver();
			registerReceiver(receiver, filter);
		}
		if (audioReceiver == null) {
			audioReceiver = new AudioReceiver();
			registerReceiver(audioReceiver, audioFilter);
		}
		// application is assigned here, before mHandler can run onIceServers or connectToRoom,
		// which use it.
		application = (MyApplication) getApplication();
		super.onResume();
	}

	public class XmppReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Signalling messages arrive as a JSON string in the "gotMsg" extra, with the sender
			// in "fromName"; "type" chooses candidate, offer/answer or bye/refuse handling.
			// Malformed JSON ends in a RuntimeException.
			if (intent.getAction().equals("com.brirato.action.NEW_XMPP_MESSAGE")) {

				String gotMsg = intent.getStringExtra("gotMsg");
				String fromName = intent.getStringExtra("fromName");
				try {
					JSONObject json = new JSONObject(gotMsg);
					String type = (String) json.get("type");
					if (type.equals("candidate")) {
						IceCandidate candidate = new IceCandidate(
								(String) json.get("id"), json.getInt("label"),
								(String) json.get("candidate"));
						if (queuedRemoteCandidates != null) {
							queuedRemoteCandidates.add(candidate);
						} else {
							pc.addIceCandidate(candidate);
						}
					} else if (type.equals("answer") || type.equals("offer")) {
						SessionDescription sdp = new SessionDescription(
								SessionDescription.Type.fromCanonicalForm(type),
								(String) json.get("sdp"));
						try {
							if (appRtcClient != null) {
								appRtcClient.setToUser(fromName);
							}
							Util.iofLog(TAG,
									"=====appRtcClient.setToUser(fromName)==" + fromName,
									"e");
							// An SDP that arrives before onIceServers has made pc is kept in
							// queuedRemoteSdp; only the latest one is kept.
							if (pc == null) {
								Util.iofLog(TAG, "======pc == null======"+fromName+"/"+type, "e");
								queuedRemoteSdp = sdp;
							} else {
								pc.setRemoteDescription(sdpObserver, sdp);
							}
						} catch (RuntimeException e) {
							Util.iofLog(TAG,
									"====RuntimeException=======" + e.toString(), "e");
							e.printStackTrace();
							throw new RuntimeException(e);
						}
					} else if (type.equals("bye") || type.equals("refuse")) {
						if (isVideoInit) {
							disconnectAndExit();
						}
					}
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}

	}

	@Override
	public void onDestroy() {
		// unbindService runs first; disconnectAndExit then does nothing more if the call was
		// already ended, since the quit check returns before finish.
		super.onDestroy();
		unbindService(conn);
		disconnectAndExit();
	}

	private static void abortUnless(boolean condition, String msg) {
		if (!condition) {
			throw new RuntimeException(msg);
		}
	}

	// Send a JSON message to the peer |toUserID|.
	private void sendMessage(JSONObject json) {
		appRtcClient.sendMessage(json.toString(), toUserID);
	}

	private void logAndToast(String msg) {
		Util.iofLog(TAG, "=====logAndToast======"+msg, "i");
	}

	private static void jsonPut(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Idempotent teardown: the first call disposes pc, cancels the hang-up timer, sends "bye",
	 * disconnects and drops the client, disposes the video source and factory, restarts
	 * XMPPService, writes one record and clears call info. Setting quit also stops the stats
	 * poller. Any later call returns from inside the lock, so the receivers are unregistered only
	 * once.
	 */
	private void disconnectAndExit() {
		synchronized (quit[0]) {
			if (quit[0]) {
				return;
			}
			quit[0] = true;
			if (pc != null) {
				pc.dispose();
				pc = null;
			}
			if (googTimer != null) {
				googTimer.cancel();
			}
			if (appRtcClient != null) {
				appRtcClient.sendMessage("{\"type\": \"bye\"}", toUserID);
				appRtcClient.disconnect();
				appRtcClient = null;
			}
			if (videoSource != null) {
				videoSource.dispose();
				videoSource = null;
			}
			if (factory != null) {
				factory.dispose();
				factory = null;
			}
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(this, XMPPService.class);
			startService(serviceIntent);
			Util.iofLog(TAG, "=======disconnectAndExit====startService=========XMPPService=======", "i");
			if (!isRecord) {
				isRecord = true;
				if (isCaller) {
					record(user, number, 1);
				} else {
					record(user, number, 0);
				}
			}
			XMPPService.clearCallInfo();

		}
		// After the lock: sets video status 1, unregisters both receivers, restores normal audio
		// mode and finishes the activity.
		application.setVideoStatus(1);
		Util.iofLog(TAG, "=======application.setVideoPhoneStatus(1);=====", "i");
		unregisterReceiver(receiver);
		unregisterReceiver(audioReceiver);
		if (mAudioManager != null) {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
		this.finish();
	}

	/**
	 * Called as record(user, number, ...), so the parameter named number receives the local USERID
	 * and caller receives the peer number. Nothing is written if either is null, which happens
	 * when the call ends before onIceServers sets number.
	 */
	private void record(String number, String caller, Integer type) {
		if (number != null) {
			if (caller != null) {
				recordDao.addRecord(number, caller, type, beginTime,
						System.currentTimeMillis(), 0);
			}
		}
	}

	/**
	 * Clamps the voice-call volume to 0 through max: with max 5, old 5 and step +1 the result
	 * stays 5; with old 0 and step -1 it stays 0.
	 */
	public void adjustVolume(int step) {
		int oldVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		int maxVolume = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		int nextVolume = oldVolume + step > maxVolume ? maxVolume : oldVolume + step;
		nextVolume = nextVolume < 0 ? 0 : nextVolume;
		mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, nextVolume, 0);
	}

	/**
	 * Volume keys change the voice-call stream here, and the key event is still passed on to the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			adjustVolume(1);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			adjustVolume(-1);
		}
		return super.onKeyDown(keyCode, event);

	}

	public class AudioReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// Only broadcasts with a "state" extra re-route audio, using the same headset rule
				// as initVariable.
				if (intent.hasExtra("state")) {
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager
							.setMode(audioManager.isWiredHeadsetOn() ? AudioManager.MODE_IN_CALL
									: AudioManager.MODE_IN_COMMUNICATION);
					audioManager.setSpeakerphoneOn(!audioManager
							.isWiredHeadsetOn());
				}
			}
		}
	}
	public class initAsyncTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			// The binding callback and onPostExecute both run on the main thread, so they never
			// run at the same time.
			conn = new ServiceConnection() {
				public void onServiceConnected(ComponentName className,
											   IBinder iBinder) {
					binder = (XMPPService.MyBinder) iBinder;
					try {
						// A RuntimeException while creating or connecting the client is logged and
						// thrown again.
						appRtcClient = new AppRTCClient(binder);
						appRtcClient.connectToRoom(false);
					} catch (RuntimeException e) {
						Util.iofLog(TAG,
								"=====e.toString()======" + e.toString(), "e");
						e.printStackTrace();
						throw new RuntimeException(e);
					}
					// the call is set up once both this and onPostExecute have run
					if (getStatus() == Status.FINISHED) {
						mHandler.sendEmptyMessage(1);
					}
				}

				public void onServiceDisconnected(ComponentName className) {
					Util.iofLog(TAG, "=====Service disconnected======", "i");
				}
			};
			Intent bindIntent = new Intent(VideoActivity.this,
					XMPPService.class);

			// bindService only requests the binding; onServiceConnected runs later on the main
			// thread.
			bindService(bindIntent, conn, Context.BIND_AUTO_CREATE);

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			Message androidMessage = new Message();
			androidMessage.what = 1;
			// Starts the setup only if the service already connected; otherwise onServiceConnected
			// starts it, because by then this task reports FINISHED.
			if (appRtcClient != null) {
				mHandler.sendMessage(androidMessage);
			}
		}

	}



	public Handler switchHandler = new Handler() {//切换摄像头
		// 该方法为该类继承Handler后要重写的方法,用来接收另外线程传过来的数据，然后更新UI
		public void handleMessage(Message androidMessage) {
			// Re-enables the switch button whatever the task returned.
			changeVideo.setEnabled(true);
			Util.iofLog(TAG, "====switchHandler===changeVideo.setEnabled(true)====", "e");
		}
	};

	public class swichCameraAsyncTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			Util.iofLog(TAG, "====swichCameraAsyncTask=====doInBackground===begin=====", "e");
			// Removes and re-adds the rebuilt stream so pc uses the new video track; the result is
			// 1 when addStream returns true and 0 otherwise.
			pc.removeStream(lMS);
			boolean addStreamRet = pc.addStream(lMS, new MediaConstraints());
			int retInt = 0;
			if(addStreamRet)
				retInt = 1;
			Util.iofLog(TAG, "=====swichCameraAsyncTask===doInBackground===end==", "e");
			return retInt;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			Message androidMessage = new Message();
			androidMessage.what = result;
			switchHandler.sendMessage(androidMessage);
		}

	}

}
