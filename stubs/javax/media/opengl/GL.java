/*
 * STAND-IN for JOGL 1.1.1's javax.media.opengl.GL, whose implementation needs native libraries
 * that are served for no platform here. Only the members this project uses are declared (JOGL's
 * own interface has over 2,000 methods); names, signatures and constant values are those of the
 * JOGL jar, so the project's classes stay binary-compatible with it. The object behind it is made
 * by GLProxyStandIn. Build without the "stubs" profile to use the real JOGL (see README).
 */
package javax.media.opengl;

public interface GL {
	public static final int GL_LINES = 1;
	public static final int GL_MODELVIEW = 5888;
	public static final int GL_PROJECTION = 5889;
	public static final int GL_LINE_STIPPLE = 2852;
	public static final int GL_FLAT = 7424;
	public static final int GL_TEXTURE_2D = 3553;
	public static final int GL_COLOR_BUFFER_BIT = 16384;

	public void glBegin(int arg0);
	public void glClear(int arg0);
	public void glClearColor(float arg0, float arg1, float arg2, float arg3);
	public void glColor3f(float arg0, float arg1, float arg2);
	public void glDisable(int arg0);
	public void glEnable(int arg0);
	public void glEnd();
	public void glFrustum(double arg0, double arg1, double arg2, double arg3, double arg4, double arg5);
	public void glLineStipple(int arg0, short arg1);
	public void glLineWidth(float arg0);
	public void glLoadIdentity();
	public void glMatrixMode(int arg0);
	public void glShadeModel(int arg0);
	public void glVertex4d(double arg0, double arg1, double arg2, double arg3);
	public void setSwapInterval(int arg0);
}
