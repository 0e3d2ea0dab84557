// Stand-in for the org.webrtc library: PeerConnectionFactory (makes peer connections, streams, tracks and
// sources; runs their callbacks on one signalling thread of its own, as the library does).
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {
	private static Context appContext;
	private final ExecutorService signalingThread;

	/** Must be called once with the app's Context before a factory is made. */
	public static boolean initializeAndroidGlobals(Object context) {
		if (!(context instanceof Context)) {
			return false;
		}
		appContext = ((Context) context).getApplicationContext();
		return true;
	}

	public PeerConnectionFactory() {
		if (appContext == null) {
			throw new IllegalStateException("initializeAndroidGlobals was not called");
		}
		signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "webrtc-signaling");
				t.setDaemon(true);
				return t;
			}
		});
	}

	/** Runs task on the signalling thread; dropped once the factory is disposed. */
	void post(Runnable task) {
		try {
			signalingThread.execute(task);
		} catch (RejectedExecutionException e) {
			// disposed
		}
	}

	/** null when an ICE server's URI is neither stun: nor turn:. */
	public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
			MediaConstraints constraints, PeerConnection.Observer observer) {
		for (PeerConnection.IceServer server : iceServers) {
			if (!server.uri.startsWith("stun:") && !server.uri.startsWith("turn:")) {
				return null;
			}
		}
		return new PeerConnection(this, constraints, observer);
	}

	public MediaStream createLocalMediaStream(String label) {
		return new MediaStream(label);
	}

	public VideoSource createVideoSource(VideoCapturer capturer, MediaConstraints constraints) {
		if (capturer.isDisposed()) {
			throw new IllegalArgumentException("capturer " + capturer.deviceName + " is disposed");
		}
		return new VideoSource(capturer, constraints);
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		return new VideoTrack(id, source);
	}

	public AudioTrack createAudioTrack(String id) {
		return new AudioTrack(id);
	}

	public void dispose() {
		signalingThread.shutdown();
	}
}
