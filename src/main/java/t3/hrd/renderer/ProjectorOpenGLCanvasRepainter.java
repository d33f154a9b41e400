package t3.hrd.renderer;

import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;

/**
 * SKELETON - to be filled in.
 */
class ProjectorOpenGLCanvasRepainter implements GLEventListener {

	final Projector projector;

	ProjectorOpenGLCanvasRepainter(Projector projector) {
		this.projector = projector;
	}

	public void init(GLAutoDrawable drawable) {}
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {}
	public void display(GLAutoDrawable drawable) {}
	public void displayChanged(GLAutoDrawable drawable, boolean modeChanged, boolean deviceChanged) {}
}
