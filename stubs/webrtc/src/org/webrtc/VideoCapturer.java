// Stand-in for the org.webrtc library: VideoCapturer (a camera of the device, named as the library names them).
package org.webrtc;

import android.hardware.Camera;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCapturer {
	private static final Pattern NAME = Pattern
			.compile("Camera (\\d+), Facing (front|back), Orientation (\\d+)");

	final String deviceName;
	private boolean disposed;

	private VideoCapturer(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * The camera called "Camera i, Facing front|back, Orientation deg", or null when the device
	 * has no camera i with that facing and orientation.
	 */
	public static VideoCapturer create(String deviceName) {
		Matcher m = NAME.matcher(deviceName);
		if (!m.matches()) {
			return null;
		}
		int index = Integer.parseInt(m.group(1));
		if (index >= Camera.getNumberOfCameras()) {
			return null;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(index, info);
		int facing = m.group(2).equals("front") ? Camera.CameraInfo.CAMERA_FACING_FRONT
				: Camera.CameraInfo.CAMERA_FACING_BACK;
		if (info.facing != facing || info.orientation != Integer.parseInt(m.group(3))) {
			return null;
		}
		return new VideoCapturer(deviceName);
	}

	synchronized boolean isDisposed() {
		return disposed;
	}

	public synchronized void dispose() {
		disposed = true;
	}
}
