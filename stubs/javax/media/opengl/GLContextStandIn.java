/*
 * STAND-IN for the native GL context behind JOGL 1.1.1's GLCanvas (see GLCanvas.java). Holds the
 * logging GL object made by GLProxyStandIn; contexts that share with each other share texture
 * names, as real shared contexts do.
 */
package javax.media.opengl;

import java.util.concurrent.atomic.AtomicInteger;

public class GLContextStandIn extends GLContext {

	private final GLDrawable drawable;
	private final AtomicInteger textureNames;
	private GL gl;
	private boolean madeCurrentBefore = false;
	private boolean synchronizedContext = true;

	public GLContextStandIn(GLDrawable drawable, GLContext shareWith) {
		this.drawable = drawable;
		this.textureNames = shareWith instanceof GLContextStandIn ? ((GLContextStandIn) shareWith).textureNames
				: new AtomicInteger(0);
		this.gl = GLProxyStandIn.create(textureNames);
	}

	public GLDrawable getGLDrawable() {
		return drawable;
	}

	/**
	 * Always succeeds on the calling thread without locking, while JOGL's makeCurrent can block on
	 * another thread or return CONTEXT_NOT_CURRENT.
	 */
	public int makeCurrent() throws GLException {
		setCurrent(this);
		if (madeCurrentBefore) {
			return CONTEXT_CURRENT;
		}
		madeCurrentBefore = true;
		return CONTEXT_CURRENT_NEW;
	}

	public void release() throws GLException {
		if (getCurrent() == this) {
			setCurrent(null);
		}
	}

	public void copy(GLContext source, int mask) throws GLException {
	}

	public void destroy() {
	}

	public boolean isSynchronized() {
		return synchronizedContext;
	}

	public void setSynchronized(boolean isSynchronized) {
		synchronizedContext = isSynchronized;
	}

	public GL getGL() {
		return gl;
	}

	public void setGL(GL gl) {
		this.gl = gl;
	}
}
