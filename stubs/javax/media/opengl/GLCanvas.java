/*
 * STAND-IN for JOGL 1.1.1's javax.media.opengl.GLCanvas, whose real drawing needs native
 * libraries that are served for no platform here. A plain AWT Canvas with JOGL's full constructor:
 * display() makes its context current, calls the listeners' init once, reshape on a size change,
 * then display, and swaps when auto swap is on. Nothing is drawn; the GL calls are logged by
 * GLProxyStandIn. Build without the "stubs" profile to use the real JOGL (see README).
 */
package javax.media.opengl;

import java.awt.Canvas;
import java.awt.GraphicsDevice;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class GLCanvas extends Canvas implements GLAutoDrawable {

	private final GLCapabilities capabilities;
	private final GLContextStandIn context;
	private final List<GLEventListener> listeners = new ArrayList<GLEventListener>();
	private boolean autoSwapBufferMode = true;
	private boolean initialised = false;
	private int lastWidth = -1, lastHeight = -1;

	/**
	 * chooser is ignored and capabilities are kept as given, while JOGL picks a native pixel
	 * format with the chooser.
	 */
	public GLCanvas(GLCapabilities capabilities, GLCapabilitiesChooser chooser, GLContext shareWith, GraphicsDevice device) {
		super(device == null ? null : device.getDefaultConfiguration());
		this.capabilities = capabilities == null ? new GLCapabilities() : capabilities;
		this.context = new GLContextStandIn(this, shareWith);
	}

	public GLContext createContext(GLContext shareWith) {
		return new GLContextStandIn(this, shareWith);
	}

	public void setRealized(boolean realized) {
	}

	/**
	 * Runs the listeners at once on the calling thread, even when the canvas is not shown, while
	 * JOGL draws only on a realized canvas.
	 */
	public synchronized void display() {
		context.makeCurrent();
		try {
			List<GLEventListener> ls;
			synchronized (listeners) {
				ls = new ArrayList<GLEventListener>(listeners);
			}
			if (!initialised) {
				initialised = true;
				for (GLEventListener l : ls) {
					l.init(this);
				}
			}
			if (getWidth() != lastWidth || getHeight() != lastHeight) {
				lastWidth = getWidth();
				lastHeight = getHeight();
				for (GLEventListener l : ls) {
					l.reshape(this, 0, 0, lastWidth, lastHeight);
				}
			}
			for (GLEventListener l : ls) {
				l.display(this);
			}
			if (autoSwapBufferMode) {
				swapBuffers();
			}
		} finally {
			context.release();
		}
	}

	public void addGLEventListener(GLEventListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeGLEventListener(GLEventListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public GLContext getContext() {
		return context;
	}

	public GL getGL() {
		return context.getGL();
	}

	public void setGL(GL gl) {
		context.setGL(gl);
	}

	public void setAutoSwapBufferMode(boolean onOrOff) {
		autoSwapBufferMode = onOrOff;
	}

	public boolean getAutoSwapBufferMode() {
		return autoSwapBufferMode;
	}

	/** Nothing is drawn, so there is nothing to swap. */
	public void swapBuffers() {
	}

	/**
	 * Returns the requested capabilities, or defaults when null was passed, while JOGL returns
	 * those of the format it actually chose.
	 */
	public GLCapabilities getChosenGLCapabilities() {
		return capabilities;
	}
}
