/*
 * Wraps the audio used around calls: a SoundPool of five short prompt sounds, a looping player on
 * the device's default ringtone, and a looping player on the bundled callring resource. The
 * constructor prepares all three. Each play method has a matching stop method, and the stop
 * methods for the two players also release them. In silent ringer mode the ringtone path vibrates
 * instead of playing.
 */
package com.brirato.videomobile.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Vibrator;

import com.brirato.videomobile.R;

import java.util.HashMap;

public class MediaUtils {
	private SoundPool spool;
	private AudioManager am;
	private HashMap<Integer, Integer> soundMap;
	/**
	 * Stream ID returned by the last playSound call, which stopSound uses; it is 0 before any
	 * sound has played.
	 */
	private int currentSoundId = 0;

	private MediaPlayer mMediaPlayer;
	private MediaPlayer mediaPlayer;

	private Vibrator vibrator;
	private Context context;

	public MediaUtils(Context context) {
		this.context = context;
		initSound();
		initPlay();
	}

	@SuppressLint("UseSparseArrays")
	public void initSound() {
		// 初始化声音
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		spool = new SoundPool(5, AudioManager.STREAM_MUSIC, 6); // 允许5个声音同时播放
		soundMap = new HashMap<Integer, Integer>();
		// Keys 1 to 5 map to the IDs that SoundPool assigns as each resource loads; loading runs
		// in the background, so a sound played right after construction may not be ready yet.
		soundMap.put(1, spool.load(context, R.raw.busing, 0));
		soundMap.put(2, spool.load(context, R.raw.callring, 0));
		soundMap.put(3, spool.load(context, R.raw.ringing, 0));
		soundMap.put(4, spool.load(context, R.raw.nonetwork, 0));
		soundMap.put(5, spool.load(context, R.raw.offline, 0));
	}

	public void playSound(int soundId) {
		if (am == null) {
			initSound();
		}

		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC); // 获取最大音量值
		int current = am.getStreamVolume(AudioManager.STREAM_MUSIC); // 获取当前值
		// Scales the music stream's current level into 0 to 0.7; for example, max 15 and current 6
		// give 0.7 / 15 * 6 = 0.28, and a muted stream gives 0.
		float value = 0.7f / max * current; // 求得播放音量
		// A loop count of 16 plays the sound 17 times in all; priority 0 and rate 1 mean normal
		// playback.
		currentSoundId = spool.play(soundId, value, value, 0, 16, 1);

		spool.setVolume(currentSoundId, value, value);
	}

	public void stopSound() {
		if (spool != null) {
			spool.pause(currentSoundId);
			spool.stop(currentSoundId);
		}
	}

	public void initPlay() {

		Uri mediaUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		mMediaPlayer = MediaPlayer.create(context, mediaUri);
		// null when the device has no default ringtone or it cannot be opened
		if (mMediaPlayer != null)
			mMediaPlayer.setLooping(true);

		mediaPlayer = MediaPlayer.create(context, R.raw.callring);
		mediaPlayer.setLooping(true);
	}

	public void mMediaPlayer_play() {
		if (am == null) {
			initSound();
		}
		// 静音模式下改为振动
		if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// The pattern waits 1 s, vibrates 2 s, pauses 1 s and vibrates 2 s; repeat index 1
			// restarts from the first vibration, so it runs until vibrator.cancel().
			vibrator.vibrate(new long[] { 1000, 2000, 1000, 2000 }, 1);
		} else {
			if (mMediaPlayer != null)
				mMediaPlayer.start();
		}
	}

	public void mMediaPlayer_stop() {
		if (am != null) {
			// The ringer mode is read again here rather than remembered from play, so a mode
			// change between the two calls takes the other branch.
			if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				if (vibrator != null) {
					vibrator.cancel();
				}
			} else {
				if (mMediaPlayer != null) {
					mMediaPlayer.stop();
					// A released player cannot be started again; only initPlay creates new ones.
					mMediaPlayer.release();
				}
			}
		} else {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
			}
		}
	}

	public void mediaPlayer_play() {
		if (mediaPlayer != null)
			mediaPlayer.start();
	}

	public void mediaPlayer_stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
	}
}
