// Stand-in for the org.webrtc library: VideoRenderer (hands a track's I420 frames to the app's callbacks).
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {
	public interface Callbacks {
		public void setSize(int width, int height);

		public void renderFrame(I420Frame frame);
	}

	/** One frame in I420: a Y plane and two quarter-size U and V planes with their row strides. */
	public static class I420Frame {
		public final int width;
		public final int height;
		public final int[] yuvStrides;
		public final ByteBuffer[] yuvPlanes;

		public I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
			this.width = width;
			this.height = height;
			this.yuvStrides = yuvStrides;
			this.yuvPlanes = yuvPlanes;
		}
	}

	final Callbacks callbacks;

	public VideoRenderer(Callbacks callbacks) {
		this.callbacks = callbacks;
	}
}
