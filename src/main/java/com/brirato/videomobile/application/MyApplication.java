/*
 * Holds process-wide state for the app: the signed-in user's profile strings, login flag, XMPP,
 * Pomelo and WebRTC connection handles, and the service binder, all exposed through plain getters
 * and setters that any screen may read or replace. On start it resolves a device identifier and
 * hands it to CrashHandler. It also owns a SoundPool for call tones. initSound must run before
 * sounds play; playSound runs it lazily when the AudioManager is still null.
 */
package com.brirato.videomobile.application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.brirato.videomobile.R;
import com.brirato.videomobile.common.DateUtils;
import com.brirato.videomobile.common.Util;
import com.brirato.videomobile.handler.CrashHandler;
import com.brirato.videomobile.service.XMPPService;
import com.zvidia.pomelo.websocket.PomeloClient;

import java.util.HashMap;

import org.jivesoftware.smack.XMPPConnection;
import org.webrtc.PeerConnection;

public class MyApplication extends Application {
	public static final String TAG = "MyApplication";
	
	public static long deltaTime = 1000000l;
	public String portrait = "";
	public String nickName = "";
	public String personSign = "";
	public String gender = "";
	public String birthday = "";
	public String email = "";
	public String phone = "";
	public String smsTime = "";
	public String userId = "";
	public String name = "";
	private int videoStatus = 1;//0:视频可用  1：视频不可用（默认视频不可用）
  
	private boolean isLogin = false;  
	
	private AudioManager am;
	private SoundPool spool;
	
	private PeerConnection pc;
	private XMPPConnection connection;
	public XMPPService.MyBinder binder;
	public PomeloClient pomeloClient = null;
	private boolean isClientStart;
	
	private String passWord;
    public String iofCommkey = ""; 
  	/**
  	 * Maps the fixed keys 1 to 5 to the sample ids returned by SoundPool.load; playSound does not
  	 * read this map.
  	 */
  	private HashMap<Integer, Integer> soundMap;
  	/**
  	 * Stream id from the most recent play call, which is the one stopSound pauses and stops.
  	 */
  	private int currentSoundId=0;
  	
    private int newsCount = 0;// 系统用户新闻条数
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Stored in Util so other classes can reach a Context without holding an Activity.
		Util.appContext = getApplicationContext();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId may return null, in which case the value falls back to "Android-" followed
		// by the current date from DateUtils.
		mobiIMEI = tm.getDeviceId();
		if (mobiIMEI == null) {
			mobiIMEI = "Android" + "-" + DateUtils.getCurrentDate(); // 即如果IMEI为空，则生成一个默认值，防止崩溃
		}
		Util.iofLog(TAG, "onCreate====mobiIMEI==" + mobiIMEI,"e");
		CrashHandler crashHandler = CrashHandler.getInstance();
		// The crash handler is set up after the identifier is resolved so that it receives the
		// final value, never null.
		crashHandler.init(getApplicationContext(), mobiIMEI);
	}
	
	/**
	 * Repeats the onCreate lookup if the identifier is still null, so callers always get a
	 * non-null string.
	 */
	public String getMobiIMEI() {
		if (mobiIMEI == null) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			mobiIMEI = tm.getDeviceId();
			if (mobiIMEI == null) {
				mobiIMEI = "Android" + "-" + DateUtils.getCurrentDate(); // 即如果IMEI为空，则生成一个默认值，防止崩溃
			}
			Util.iofLog(TAG, "getMobiIMEI==null == mobiIMEI====" + mobiIMEI,
					"e");
		} else {
			Util.iofLog(TAG, "getMobiIMEI=====" + mobiIMEI,"e");
		}
		return mobiIMEI;
	}
	/**
	 * Package-private and declared after its getter; onCreate and getMobiIMEI are the only code
	 * shown that writes it.
	 */
	String mobiIMEI = null;
	
	public int getNewsCount() {
		return newsCount;
	}

	public void setNewsCount(int newsCount) {
		this.newsCount = newsCount;
	}
	
	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	
  
	public PeerConnection getPc() {
		return pc;
	}

	public void setPc(PeerConnection pc) {
		this.pc = pc;
	}

	public XMPPConnection getConnection() {
		return connection;
	}

	public void setConnection(XMPPConnection connection) {
		this.connection = connection;
	}
	
	public PomeloClient getPomeloClient() {
		return pomeloClient;
	}

	public void setPomeloClient(PomeloClient pomeloClient) {
		this.pomeloClient = pomeloClient;
	}

	public boolean isClientStart() {
	  return isClientStart;
	}

	public void setClientStart(boolean isClientStart) {
		this.isClientStart = isClientStart;
	}

	public String getUserId_2() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassWord() {
		return passWord;
	}

	public void setPassWord(String password) {
		this.passWord = password;
	}

	public int getVideoStatus() {
		return videoStatus;
	}

	public void setVideoStatus(int videoStatus) {
		this.videoStatus = videoStatus;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

  public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}
	
	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	
	public String getPersonSign() {
		return personSign;
	}

	public void setPersonSign(String personSign) {
		this.personSign = personSign;
	}
	
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	public String getSMSTime() {
		return smsTime;
	}

	public void setSMSTime(String sendSmsTime) {
		this.smsTime = sendSmsTime;
	}
	public String getIofCommkey() {
		return iofCommkey;
	}

	public void setIofCommkey(String iofCommkey) {
		this.iofCommkey = iofCommkey;
	}
	
	public XMPPService.MyBinder getBinder() {
		return binder;
	}

	public void setBinder(XMPPService.MyBinder binder) {
		this.binder = binder;
	}
	
	@SuppressLint("UseSparseArrays")
	public void initSound() {
		
		am = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Allows up to five streams at once on the music stream.
		spool = new SoundPool(5, AudioManager.STREAM_MUSIC, 6);
		soundMap = new HashMap<Integer, Integer>();
  	    // load runs asynchronously; each returned id can be played only once SoundPool has
  	    // finished decoding it.
  	    soundMap.put(1, this.spool.load(this, R.raw.busing, 0));
	    soundMap.put(2, this.spool.load(this, R.raw.callring, 0));
	    soundMap.put(3, this.spool.load(this, R.raw.ringing, 0));
	    soundMap.put(4, this.spool.load(this, R.raw.nonetwork, 0));
	    soundMap.put(5, this.spool.load(this, R.raw.offline, 0));
	    
	}
	
    /**
     * soundId is passed straight to SoundPool.play, so it must be a sample id returned by load,
     * not a key of soundMap.
     */
    public void playSound(int soundId) {
  
  	    // Lazily builds the pool and AudioManager the first time a sound is requested without a
  	    // prior initSound.
  	    if(am==null) {
  	    	Log.e("===MyApplication====", "====am====null====");
  	    	initSound();
  	    }
  	  
  	    int streamVolumeMaxNum = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  	    // Get Current sound volume
  	    int streamVolumeCurrent = am.getStreamVolume(AudioManager.STREAM_MUSIC);
  	    // Scales the current music volume into the range 0 to 0.7; for example, a maximum of 15
  	    // and a current level of 15 gives 0.7, a current level of 5 gives about 0.23, and a muted
  	    // stream gives 0.
  	    float volume = 0.7f / streamVolumeMaxNum * streamVolumeCurrent;
  
  	    // A loop value of 16 makes SoundPool repeat the sample 16 more times after the first play;
  	    // priority is 0 and rate 1 is normal speed.
  	    currentSoundId = this.spool.play(soundId, volume, volume, 0, 16, 1);
  	    this.spool.setVolume(currentSoundId, volume, volume);
    }
    
  /**
   * Acts only on the last stream started by playSound, and needs the pool that initSound creates.
   */
  public void stopSound() {
  	
  	spool.pause(currentSoundId);
  	spool.stop(currentSoundId);
  }
  
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
