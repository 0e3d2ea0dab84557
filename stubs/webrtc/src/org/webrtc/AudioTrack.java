// Stand-in for the org.webrtc library: AudioTrack (the microphone; no sound is carried).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
	/**
	 * Takes an id here, where the library's constructor takes a native track handle.
	 */
	AudioTrack(String id) {
		super(id);
	}
}
