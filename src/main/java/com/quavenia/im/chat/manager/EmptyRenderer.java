/*
 * Supplies a GLSurfaceView renderer that draws nothing: each frame only clears the color and depth
 * buffers to their clear values.
 */
package com.quavenia.im.chat.manager;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class EmptyRenderer implements GLSurfaceView.Renderer {

	// -----------------------------------------------------------------//
	// CONSTRUCTORS
	// -----------------------------------------------------------------//

	EmptyRenderer() {
	}

	// -----------------------------------------------------------------//
	// PUBLIC METHODS
	// -----------------------------------------------------------------//

	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		// Covers the whole resized surface; for example, a 1080x1920 surface gets a viewport at
		// (0,0) that is 1080 by 1920.
		gl.glViewport(0, 0, w, h);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}
}
