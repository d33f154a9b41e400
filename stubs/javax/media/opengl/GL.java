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
	public static final int GL_TRIANGLES = 4;
	public static final int GL_QUADS = 7;
	public static final int GL_MODELVIEW = 5888;
	public static final int GL_PROJECTION = 5889;
	public static final int GL_LINE_STIPPLE = 2852;
	public static final int GL_DEPTH_TEST = 2929;
	public static final int GL_FLAT = 7424;
	public static final int GL_BLEND = 3042;
	public static final int GL_SRC_ALPHA = 770;
	public static final int GL_ONE_MINUS_SRC_ALPHA = 771;
	public static final int GL_LINEAR = 9729;
	public static final int GL_REPLACE = 7681;
	public static final int GL_UNPACK_ROW_LENGTH = 3314;
	public static final int GL_UNPACK_SKIP_PIXELS = 3316;
	public static final int GL_UNPACK_SKIP_ROWS = 3315;
	public static final int GL_TEXTURE_ENV = 8960;
	public static final int GL_TEXTURE_ENV_MODE = 8704;
	public static final int GL_TEXTURE_2D = 3553;
	public static final int GL_TEXTURE_WRAP_S = 10242;
	public static final int GL_TEXTURE_WRAP_T = 10243;
	public static final int GL_TEXTURE_MAG_FILTER = 10240;
	public static final int GL_TEXTURE_MIN_FILTER = 10241;
	public static final int GL_NO_ERROR = 0;
	public static final int GL_COLOR_BUFFER_BIT = 16384;
	public static final int GL_RGBA8 = 32856;
	public static final int GL_UNSIGNED_INT_8_8_8_8_REV = 33639;
	public static final int GL_BGRA = 32993;
	public static final int GL_CLAMP_TO_EDGE = 33071;

	public void glBegin(int arg0);
	public void glBindTexture(int arg0, int arg1);
	public void glBlendFunc(int arg0, int arg1);
	public void glClear(int arg0);
	public void glClearColor(float arg0, float arg1, float arg2, float arg3);
	public void glColor3f(float arg0, float arg1, float arg2);
	public void glColor4f(float arg0, float arg1, float arg2, float arg3);
	public void glDeleteTextures(int arg0, int[] arg1, int arg2);
	public void glDisable(int arg0);
	public void glEnable(int arg0);
	public void glEnd();
	public void glFrustum(double arg0, double arg1, double arg2, double arg3, double arg4, double arg5);
	public void glGenTextures(int arg0, int[] arg1, int arg2);
	public int glGetError();
	public void glLineStipple(int arg0, short arg1);
	public void glLineWidth(float arg0);
	public void glLoadIdentity();
	public void glMatrixMode(int arg0);
	public void glPixelStorei(int arg0, int arg1);
	public void glShadeModel(int arg0);
	public void glTexCoord2d(double arg0, double arg1);
	public void glTexEnvi(int arg0, int arg1, int arg2);
	public void glTexImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, java.nio.Buffer arg8);
	public void glTexParameteri(int arg0, int arg1, int arg2);
	public void glTexSubImage2D(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, java.nio.Buffer arg8);
	public void glVertex4d(double arg0, double arg1, double arg2, double arg3);
	public void glViewport(int arg0, int arg1, int arg2, int arg3);
	public void setSwapInterval(int arg0);
}
