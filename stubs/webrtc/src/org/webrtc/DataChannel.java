// Stand-in for the org.webrtc library: DataChannel (only its label is read; the stand-in opens none).
package org.webrtc;

public class DataChannel {
	private final String label;

	DataChannel(String label) {
		this.label = label;
	}

	public String label() {
		return label;
	}
}
