// Stand-in for the org.webrtc library: MediaStreamTrack (an audio or video track that can be switched off).
package org.webrtc;

public class MediaStreamTrack {
	final String id;
	private boolean enabled = true;

	/**
	 * Holds the id as a field, where the library's track keeps a native handle and reads the id
	 * from it.
	 */
	MediaStreamTrack(String id) {
		this.id = id;
	}

	/** Switches the track on or off; true when this changed its state. */
	public synchronized boolean setEnabled(boolean enable) {
		boolean changed = enabled != enable;
		enabled = enable;
		return changed;
	}
}
