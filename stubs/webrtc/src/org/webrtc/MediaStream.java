// Stand-in for the org.webrtc library: MediaStream (a labelled set of audio and video tracks).
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
	final String label;
	public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
	public final LinkedList<VideoTrack> videoTracks = new LinkedList<VideoTrack>();

	MediaStream(String label) {
		this.label = label;
	}

	public boolean addTrack(AudioTrack track) {
		// A null track gives false here, while the library's addTrack throws on null.
		return track != null && !audioTracks.contains(track) && audioTracks.add(track);
	}

	public boolean addTrack(VideoTrack track) {
		return track != null && !videoTracks.contains(track) && videoTracks.add(track);
	}

	@Override
	public String toString() {
		return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
	}
}
