/*
 * Draws two video streams with OpenGL ES 2: REMOTE over the whole view and LOCAL as an inset.
 * queueFrame can run on any thread. It copies each I420 frame into tightly packed buffers, keeps
 * only the newest one per endpoint under the frames lock, and requests a render. On the GL thread
 * onDrawFrame takes those frames, reallocates an endpoint's three textures when setSize has
 * changed its size, uploads the Y, U and V planes to texture units 0 to 2, and draws a quad. An
 * endpoint draws nothing until setSize has been called for it.
 */
package com.brirato.videomobile.view;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.brirato.videomobile.common.Util;

import org.webrtc.VideoRenderer.I420Frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.EnumMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 视频画面: the REMOTE stream full size and the LOCAL stream as an inset at the bottom right, each
 * drawn from the latest I420 frame given to queueFrame (three luminance textures and a YUV to
 * RGB shader).
 */
public class RemoteVideoStreamsView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static final String TAG = "RemoteVideoStreamsView";

	public static enum Endpoint {
		LOCAL, REMOTE
	}

	private static final String VERTEX_SHADER = "attribute vec2 in_pos;\n"
			+ "attribute vec2 in_tc;\n"
			+ "varying vec2 tc;\n"
			+ "void main() { gl_Position = vec4(in_pos, 0.0, 1.0); tc = in_tc; }\n";
	/**
	 * Each plane is read as luminance from .r. The chroma values are centred by subtracting 0.5,
	 * then combined with Y into RGB.
	 */
	private static final String FRAGMENT_SHADER = "precision mediump float;\n"
			+ "varying vec2 tc;\n"
			+ "uniform sampler2D y_tex, u_tex, v_tex;\n"
			+ "void main() {\n"
			+ "  float y = texture2D(y_tex, tc).r;\n"
			+ "  float u = texture2D(u_tex, tc).r - 0.5;\n"
			+ "  float v = texture2D(v_tex, tc).r - 0.5;\n"
			+ "  gl_FragColor = vec4(y + 1.403 * v, y - 0.344 * u - 0.714 * v, y + 1.77 * u, 1.0);\n"
			+ "}\n";
	/** triangle strip x, y per endpoint: REMOTE the whole view, LOCAL a quarter-size inset */
	private static final FloatBuffer REMOTE_QUAD = floats(-1, 1, -1, -1, 1, 1, 1, -1);
	/**
	 * Spans 0.45 to 0.95 on both axes, a quarter of the 2.0 clip width and height, near the bottom
	 * right.
	 */
	private static final FloatBuffer LOCAL_QUAD = floats(0.45f, -0.45f, 0.45f, -0.95f, 0.95f, -0.45f, 0.95f, -0.95f);
	/**
	 * Pairs (0,0) with the quads' top-left vertex, so rows uploaded first appear at the top.
	 */
	private static final FloatBuffer TEXTURE_COORDS = floats(0, 0, 0, 1, 1, 0, 1, 1);

	/**
	 * Preferred size reported by onMeasure.
	 */
	private final Point screenSize;
	/** latest frame per endpoint, copied with tight planes; taken by the GL thread */
	private final EnumMap<Endpoint, I420Frame> frames = new EnumMap<Endpoint, I420Frame>(Endpoint.class);
	/** size per endpoint given by setSize; textures follow it on the GL thread */
	private final EnumMap<Endpoint, int[]> sizes = new EnumMap<Endpoint, int[]>(Endpoint.class);
	/**
	 * Touched only on the GL thread; textureSizes keeps the size each endpoint's textures were
	 * allocated for.
	 */
	private final EnumMap<Endpoint, int[]> textures = new EnumMap<Endpoint, int[]>(Endpoint.class);
	private final EnumMap<Endpoint, int[]> textureSizes = new EnumMap<Endpoint, int[]>(Endpoint.class);
	private int program;

	public RemoteVideoStreamsView(Context context, Point screenSize) {
		super(context);
		this.screenSize = screenSize;
		// Has to be set before setRenderer.
		setEGLContextClientVersion(2);
		setRenderer(this);
		// Redraws happen only on requestRender, which queueFrame calls.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/** The endpoint's frames are width x height from now on. */
	public void setSize(Endpoint stream, int width, int height) {
		synchronized (frames) {
			sizes.put(stream, new int[] { width, height });
			// Drops a pending frame of the old size.
			frames.remove(stream);
		}
	}

	/** Keeps a copy of the frame (the sender may reuse its buffers) and asks for a redraw. */
	public void queueFrame(Endpoint stream, I420Frame frame) {
		// The copy is made outside the lock, so the lock is held only for the map update.
		I420Frame copy = copyOf(frame);
		synchronized (frames) {
			// Replaces any frame not yet drawn, so only the newest frame per endpoint reaches the
			// GPU.
			frames.put(stream, copy);
		}
		requestRender();
	}

	private static I420Frame copyOf(I420Frame frame) {
		int[] strides = new int[3];
		ByteBuffer[] planes = new ByteBuffer[3];
		for (int p = 0; p < 3; p++) {
			// Chroma planes are half size rounded up: a 641x481 frame gives Y 641x481 and U and V
			// 321x241.
			int w = p == 0 ? frame.width : (frame.width + 1) / 2;
			int h = p == 0 ? frame.height : (frame.height + 1) / 2;
			// The duplicate has its own position, so the sender's buffer position is left as it
			// was.
			ByteBuffer src = frame.yuvPlanes[p].duplicate();
			byte[] dst = new byte[w * h];
			for (int row = 0; row < h; row++) {
				// Each row starts at row times stride, and only w bytes are taken, which drops the
				// row padding: stride 704 at width 640 drops 64 bytes per row.
				src.position(row * frame.yuvStrides[p]);
				src.get(dst, row * w, w);
			}
			// Stride now equals the plane width, which is what draw passes as the upload width.
			strides[p] = w;
			planes[p] = ByteBuffer.allocateDirect(dst.length);
			planes[p].put(dst).position(0);
		}
		return new I420Frame(frame.width, frame.height, strides, planes);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(resolveSize(screenSize.x, widthSpec), resolveSize(screenSize.y, heightSpec));
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(program);
		GLES20.glUseProgram(program);
		// Binds the samplers to units 0, 1 and 2, matching GL_TEXTURE0 + p in draw.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "y_tex"), 0);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_tex"), 1);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "v_tex"), 2);
		int tc = GLES20.glGetAttribLocation(program, "in_tc");
		GLES20.glEnableVertexAttribArray(tc);
		// Set once, because both quads share the same texture coordinates.
		GLES20.glVertexAttribPointer(tc, 2, GLES20.GL_FLOAT, false, 0, TEXTURE_COORDS);
		// a new context has none of the old textures
		textures.clear();
		textureSizes.clear();
		GLES20.glClearColor(0, 0, 0, 1);
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// REMOTE first, so LOCAL is drawn over it
		draw(Endpoint.REMOTE, REMOTE_QUAD);
		draw(Endpoint.LOCAL, LOCAL_QUAD);
	}

	private void draw(Endpoint stream, FloatBuffer quad) {
		I420Frame frame;
		int[] size;
		synchronized (frames) {
			// Taking the frame out means each one is uploaded once; with no new frame the textures
			// keep the last picture and the quad is simply redrawn.
			frame = frames.remove(stream);
			size = sizes.get(stream);
		}
		// Endpoints without setSize are skipped.
		if (size == null) {
			return;
		}
		int[] ids = textures.get(stream);
		// Also runs after onSurfaceCreated cleared the maps, so every new context gets fresh
		// textures.
		if (ids == null || !Arrays.equals(size, textureSizes.get(stream))) {
			ids = allocate(ids, size[0], size[1]);
			textures.put(stream, ids);
			textureSizes.put(stream, size);
		}
		for (int p = 0; p < 3; p++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + p);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[p]);
			// A frame whose size differs from the current setSize is not uploaded, and the
			// previous picture stays.
			if (frame != null && frame.width == size[0] && frame.height == size[1]) {
				int h = p == 0 ? frame.height : (frame.height + 1) / 2;
				// Odd widths such as 321 upload correctly because allocate set an unpack alignment
				// of 1, and allocate always runs in a context before its first upload.
				GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, frame.yuvStrides[p], h, GLES20.GL_LUMINANCE,
						GLES20.GL_UNSIGNED_BYTE, frame.yuvPlanes[p]);
			}
		}
		int pos = GLES20.glGetAttribLocation(program, "in_pos");
		GLES20.glEnableVertexAttribArray(pos);
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, quad);
		// Four vertices in a strip make the two triangles of the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/** Three luminance textures: Y at full size, U and V at half size (black until a frame comes). */
	private int[] allocate(int[] old, int width, int height) {
		if (old != null) {
			GLES20.glDeleteTextures(3, old, 0);
		}
		int[] ids = new int[3];
		GLES20.glGenTextures(3, ids, 0);
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		for (int p = 0; p < 3; p++) {
			int w = p == 0 ? width : (width + 1) / 2;
			int h = p == 0 ? height : (height + 1) / 2;
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + p);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[p]);
			// Null data only reserves storage of w by h bytes.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
					GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, null);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			// Clamp to edge, with no mipmaps, is what ES 2.0 requires for non-power-of-two
			// textures.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
		return ids;
	}

	private static int shader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A failed compile is only logged, and the shader is returned and attached anyway.
		if (compiled[0] != GLES20.GL_TRUE) {
			Util.iofLog(TAG, "shader====" + GLES20.glGetShaderInfoLog(shader), "e");
		}
		return shader;
	}

	private static FloatBuffer floats(float... values) {
		// Direct, native-order memory is needed for glVertexAttribPointer.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
