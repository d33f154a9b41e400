package t3.hrd.state;

import Jama.Matrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.Properties;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Static helpers: homogeneous matrices (2h: 3x1 points and 3x3 transforms, 3h: 4x1 and 4x4),
 * polygons and areas, OpenGL drawing and properties.
 */
public class JOGLHelper {
	private static final String TODO = "skeleton";

	public static Matrix getMFromD(double a, double b, double c) { throw new UnsupportedOperationException(TODO); }
	public static Matrix getMFromD(double[] d) { throw new UnsupportedOperationException(TODO); }
	public static double[] getDFromM(Matrix m) { throw new UnsupportedOperationException(TODO); }
	public static Matrix get2hmScale(double sx, double sy) { throw new UnsupportedOperationException(TODO); }
	public static Matrix get2hmRotation(double thetaClockwise) { throw new UnsupportedOperationException(TODO); }
	public static Matrix get2hmTranslation(double tx, double ty) { throw new UnsupportedOperationException(TODO); }
	public static Matrix get2hmScaRotTra(double sx, double sy, double thetaClockwise, double tx, double ty) { throw new UnsupportedOperationException(TODO); }
	public static Matrix getm3hTo2hDiscardZDoNotProject() { throw new UnsupportedOperationException(TODO); }
	public static Matrix getm2hTo3hSettingZToConst(double z) { throw new UnsupportedOperationException(TODO); }
	public static Matrix getViewportMatrix(double width, double height, double centreX, double centreY, double depthRangeF, double depthRangeN) { throw new UnsupportedOperationException(TODO); }
	public static Matrix getProjectionMatrixFromFrustum(double left, double right, double bottom, double top, double near, double far) { throw new UnsupportedOperationException(TODO); }
	public static Matrix getPlaneToPlaneHomogMatrixFromN2hmPointCorrespondances(Matrix[] from, Matrix[] to, int n) { throw new UnsupportedOperationException(TODO); }
	public static Matrix[] applyMatrixToSetOfMatrices(Matrix m, Matrix[] ms) { throw new UnsupportedOperationException(TODO); }
	public static List<Matrix> applyMatrixToSetOfMatrices(Matrix m, List<Matrix> ms) { throw new UnsupportedOperationException(TODO); }
	public static GeneralPath getGeneralPathFrom2hmPoly(Matrix[] poly) { throw new UnsupportedOperationException(TODO); }
	public static GeneralPath getGeneralPathFrom2hmPoly(List<Matrix> poly) { throw new UnsupportedOperationException(TODO); }
	public static Rectangle2D getBoundingRectFrom2hmPoly(Matrix[] poly, Rectangle2D resultOrNull) { throw new UnsupportedOperationException(TODO); }
	public static List<List<Matrix>> get2hmPolysFromPolygonalArea(Area a) { throw new UnsupportedOperationException(TODO); }
	public static Matrix[] getMatrixArrayFromMatrixList(List<Matrix> l) { throw new UnsupportedOperationException(TODO); }
	public static Area getCopyOfArea(Area a) { throw new UnsupportedOperationException(TODO); }
	public static Area cleanUpPolygonalArea(Area a) { throw new UnsupportedOperationException(TODO); }
	public static void removeLimbsWidthLessThanD(List<Matrix> poly, double d) { throw new UnsupportedOperationException(TODO); }
	public static double getDistOfPointFromPoly(double x, double y, Matrix[] poly) { throw new UnsupportedOperationException(TODO); }
	public static int getNearestPowerOfTwoGE(int n) { throw new UnsupportedOperationException(TODO); }
	public static void drawRectangleCorrectSize(Graphics2D g, Rectangle r) { throw new UnsupportedOperationException(TODO); }
	public static void oglColor(GL gl, Color c) { throw new UnsupportedOperationException(TODO); }
	public static void oglVertex4dFromM(GL gl, Matrix m) { throw new UnsupportedOperationException(TODO); }
	public static void oglTesselateAndDraw2hmPoly(GL gl, List<Matrix> m2hPoints, Matrix m2hTo3hTOGL) { throw new UnsupportedOperationException(TODO); }
	public static void oglThrowExceptionIfError(GL gl, GLU glu) { throw new UnsupportedOperationException(TODO); }
	public static String props_getString(Properties p, String key) { throw new UnsupportedOperationException(TODO); }
	public static int props_getInt(Properties p, String key) { throw new UnsupportedOperationException(TODO); }
}
