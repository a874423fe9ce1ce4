// Stands in for the native WebRTC media engine (libjingle org.webrtc), which cannot load on this JVM:
// the renderer that draws the video tracks on a GLSurfaceView. Without media there are no frames,
// so the stand-in draws nothing and has no EGL context.
package org.webrtc;

import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;

public class VideoRendererGui {

	/**
	 * onSurfaceReady runs on a thread of its own, as the engine runs it on its GL thread once the
	 * view can be drawn on.
	 */
	public static void setView(GLSurfaceView view, Runnable onSurfaceReady) {
		new Thread(onSurfaceReady, "VideoRendererGui").start();
	}

	/**
	 * A sink drawn in the given part of the view (in percent).
	 */
	public static VideoRenderer.Callbacks create(int x, int y, int width, int height,
			RendererCommon.ScalingType scalingType, boolean mirror) {
		return new VideoRenderer.Callbacks() {
		};
	}

	/**
	 * Moves a sink; with no frames to draw there is nothing to redraw.
	 */
	public static void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
			RendererCommon.ScalingType scalingType, boolean mirror) {
	}

	public static EGLContext getEGLContext() {
		return null;
	}
}
