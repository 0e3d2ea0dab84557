// Stand-in for the org.webrtc library: videoengine.VideoCaptureAndroid (the device's cameras).
package org.webrtc.videoengine;

import android.hardware.Camera;

public class VideoCaptureAndroid {
	/** How many cameras the device has. */
	public static int VideoCameraNums() {
		return Camera.getNumberOfCameras();
	}
}
