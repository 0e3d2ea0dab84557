// Stand-in for the org.webrtc library: VideoSource (a capturer with the frame size and rate its constraints ask for).
package org.webrtc;

public class VideoSource {
	private final VideoCapturer capturer;
	final int width;
	final int height;
	final int frameRate;

	VideoSource(VideoCapturer capturer, MediaConstraints constraints) {
		this.capturer = capturer;
		width = intValue(constraints, "maxWidth", 640);
		height = intValue(constraints, "maxHeight", 480);
		frameRate = intValue(constraints, "maxFrameRate", 30);
	}

	private static int intValue(MediaConstraints constraints, String key, int fallback) {
		String value = MediaConstraints.get(constraints, key);
		return value == null ? fallback : Integer.parseInt(value);
	}

	/** The bit rate, in kbit/s, this source's video needs at about 0.1 bit per pixel. */
	int bitRateKbps() {
		return Math.max(1, width * height * frameRate / 10000);
	}

	public void dispose() {
		capturer.dispose();
	}
}
