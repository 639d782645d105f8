/*
 * The constructor sets up an EGL display, an RGBA8888 OpenGL ES 2 config, a context and a pbuffer
 * surface of the given size, then makes them current. setRenderer runs the renderer's
 * surface-created and surface-changed callbacks. outputBitmap draws one frame and copies it,
 * flipped, into a Bitmap, and destroy releases the EGL objects. If any setup step fails, ready
 * stays false and no rendering happens.
 */
package com.milelin.agao.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * 离屏渲染：在 width*height 的 pbuffer 上画一帧，把像素读进调用者的 buffer 和 bitmap。
 * EGL 上下文绑定在创建它的线程上，创建、setRenderer、outputBitmap、destroy 须在同一线程。
 */
public class WsPixelBuffer {

	/**
	 * These are EGL attribute values that the EGL10 interface does not declare. They request an ES
	 * 2 context and an ES 2-capable config.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private int width, height;
	private GLSurfaceView.Renderer renderer;

	private EGL10 egl10;
	private EGLDisplay eglDisplay;
	private EGLConfig eglConfig;
	private EGLContext eglContext;
	private EGLSurface eglSurface;
	private GL10 gl10;
	// EGL 初始化成功且上下文已绑定到当前线程
	private boolean ready = false;

	public WsPixelBuffer(int width, int height) {
		this.width = width;
		this.height = height;

		egl10 = (EGL10) EGLContext.getEGL();
		eglDisplay = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		// No depth or stencil buffer is requested. The config must support pbuffers and ES 2
		// rendering, otherwise eglChooseConfig matches nothing.
		int[] attribs = {
				EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE };
		EGLConfig[] configs = new EGLConfig[1];
		int[] num = new int[1];
		// The two-element array receives the EGL version and is not read. Only one config is
		// requested, and num[0] shows whether any matched.
		if (egl10.eglInitialize(eglDisplay, new int[2])
				&& egl10.eglChooseConfig(eglDisplay, attribs, configs, 1, num) && num[0] > 0) {
			eglConfig = configs[0];
			eglContext = egl10.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT,
					new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
			eglSurface = egl10.eglCreatePbufferSurface(eglDisplay, eglConfig,
					new int[] { EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE });
			// Because of short-circuit evaluation, eglMakeCurrent is only tried when both the
			// context and the surface were created.
			ready = eglContext != EGL10.EGL_NO_CONTEXT && eglSurface != EGL10.EGL_NO_SURFACE
					&& egl10.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
			gl10 = (GL10) eglContext.getGL();
		}
	}

	public void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		// When setup failed, the renderer is still stored, but its surface callbacks never run.
		if (ready) {
			renderer.onSurfaceCreated(gl10, eglConfig);
			renderer.onSurfaceChanged(gl10, width, height);
		}
	}

	/**
	 * 画一帧并读出像素。buf 至少 width*height 个 int，out 须是可写的 ARGB_8888、尺寸为 width*height。
	 * @return EGL 不可用时为 false，out 不变
	 */
	public boolean outputBitmap(IntBuffer buf, Bitmap out) {
		if (!ready || renderer == null) {
			return false;
		}
		renderer.onDrawFrame(gl10);

		// The rewind lets glReadPixels fill the buffer from index 0.
		buf.rewind();
		GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

		// GL 的第 0 行在底部，上下翻转成位图的行序
		int[] pixels = buf.array();
		int[] row = new int[width];
		// Rows are swapped from the outside in. For a height of 4, rows 0↔3 and 1↔2 swap; for an
		// odd height, the middle row stays where it is.
		for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
			System.arraycopy(pixels, top * width, row, 0, width);
			System.arraycopy(pixels, bottom * width, pixels, top * width, width);
			System.arraycopy(row, 0, pixels, bottom * width, width);
		}

		buf.rewind();
		// copyPixelsFromBuffer copies bytes without conversion. The GL_RGBA bytes already match
		// ARGB_8888's in-memory R, G, B, A order.
		out.copyPixelsFromBuffer(buf);
		// The buffer is left at position 0 so the caller can reuse it for the next frame.
		buf.rewind();
		return true;
	}

	public void destroy() {
		// eglContext is null when initialization or config selection failed, and then the unbind
		// and destroy steps are skipped. eglTerminate runs in every case.
		if (eglContext != null) {
			egl10.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			if (eglSurface != EGL10.EGL_NO_SURFACE) {
				egl10.eglDestroySurface(eglDisplay, eglSurface);
			}
			if (eglContext != EGL10.EGL_NO_CONTEXT) {
				egl10.eglDestroyContext(eglDisplay, eglContext);
			}
		}
		egl10.eglTerminate(eglDisplay);
	}
}
