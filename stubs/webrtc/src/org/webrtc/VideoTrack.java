// Stand-in for the org.webrtc library: VideoTrack (a camera source or a remote peer's video, with its renderers).
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
	/** The local camera source; null for a track received from the peer. */
	final VideoSource source;
	private final List<VideoRenderer> renderers = new LinkedList<VideoRenderer>();

	VideoTrack(String id, VideoSource source) {
		super(id);
		this.source = source;
	}

	public synchronized void addRenderer(VideoRenderer renderer) {
		renderers.add(renderer);
	}

	public synchronized void dispose() {
		// Only drops renderers; the library also disposes them and the track.
		renderers.clear();
	}
}
