/*
 * Checks JOGLHelper's static helpers: matrix chains and decomposition, homography fitting, the
 * conversion of Areas to polygons and their limb removal, scalar helpers, and concave
 * tessellation. assertPoint compares a homogeneous 2D column after dividing by w, and poly builds
 * homogeneous points with w = 1 from x,y pairs.
 */
package t3.hrd.state;

import static org.junit.Assert.*;
import static t3.hrd.state.JOGLHelper.*;

import Jama.Matrix;
import java.awt.Rectangle;
import java.awt.geom.*;
import java.lang.reflect.Proxy;
import java.util.*;
import javax.media.opengl.GL;
import org.junit.Test;

public class JOGLHelperTest {
	static void assertPoint(double x, double y, Matrix p) {
		assertEquals(x, p.get(0, 0) / p.get(2, 0), 1e-9);
		assertEquals(y, p.get(1, 0) / p.get(2, 0), 1e-9);
	}

	static List<Matrix> poly(double... xy) {
		List<Matrix> l = new ArrayList<Matrix>();
		for (int i = 0; i < xy.length; i += 2) l.add(getMFromD(xy[i], xy[i + 1], 1));
		return l;
	}

	static Matrix[] arr(List<Matrix> l) {
		return getMatrixArrayFromMatrixList(l);
	}

	@Test
	public void transformChains() {
		// as ProjectorTransforms: WOGL -> TOGL -> clip -> framebuffer -> z dropped
		Matrix m = getm3hTo2hDiscardZDoNotProject().times(getViewportMatrix(800, 600, 400, 300, 1, 0))
				.times(getProjectionMatrixFromFrustum(-1, 1, -1, 1, 1, 60)).times(getm2hTo3hSettingZToConst(-1));
		// TOGL (-1,-1) at z = -1 lands on the near plane's corner, which the viewport sends to
		// pixel (0,0).
		assertPoint(0, 0, m.times(getMFromD(-1, -1, 1)));
		// (2,2,2) is TOGL (1,1) with w = 2; it must reach the opposite corner, (800,600).
		assertPoint(800, 600, m.times(getMFromD(2, 2, 2)));
		// Building a scale-rotate-translate matrix and decomposing it must give back sx, sy, the
		// clockwise angle and tx, ty.
		ScaRotTraTransformImmutable t = new ScaRotTraTransformImmutable(get2hmScaRotTra(2, 3, 0.4, 5, -6));
		assertArrayEquals(new double[] { 2, 3, 0.4, 5, -6 },
				new double[] { t.getSx(), t.getSy(), t.getThetaClockwise(), t.getTx(), t.getTy() }, 1e-12);
		// clockwise with y up: (1,0) goes to (0,-1)
		assertPoint(0, -1, get2hmRotation(Math.PI / 2).times(getMFromD(1, 0, 1)));
	}

	@Test
	public void homographyFromFourPoints() {
		// An arbitrary homography with a nonzero perspective row, normalised so its last entry is
		// 1, because the fitted result is compared with it entry by entry.
		Matrix h = new Matrix(new double[][] { { 300, 20, 500 }, { -10, 250, 400 }, { 0.05, -0.1, 1 } });
		Matrix[] from = new Matrix[4], to = new Matrix[4];
		for (int i = 0; i < 4; i++) {
			// The square's corners in the order (-1,-1), (1,-1), (1,1), (-1,1).
			from[i] = getMFromD(i == 1 || i == 2 ? 1 : -1, i < 2 ? -1 : 1, 1);
			// Scaling by i+1 changes only w, so the fit must not depend on the homogeneous scale
			// of its targets.
			to[i] = h.times(from[i]).times(i + 1); // any w
		}
		assertEquals(0, getPlaneToPlaneHomogMatrixFromN2hmPointCorrespondances(from, to, 4).minus(h).normF(), 1e-6);
	}

	@Test
	public void polygonsFromAreas() {
		// A 10x10 square with a 2x2 hole, plus a separate 3x3 square: three four-vertex polygons
		// in all.
		Area a = new Area(new Rectangle(0, 0, 10, 10));
		a.subtract(new Area(new Rectangle(2, 2, 2, 2)));
		a.add(new Area(new Rectangle(20, 0, 3, 3)));
		List<List<Matrix>> ps = get2hmPolysFromPolygonalArea(a);
		assertEquals(3, ps.size());
		for (List<Matrix> p : ps) assertEquals(4, p.size());
		assertEquals(new Rectangle2D.Double(0, 0, 10, 10), getBoundingRectFrom2hmPoly(arr(ps.get(0)), null));
		// largest first: the 3x3 part comes before the 2x2 hole
		assertEquals(new Rectangle2D.Double(20, 0, 3, 3), getBoundingRectFrom2hmPoly(arr(ps.get(1)), new Rectangle2D.Float()));
		// From (3,5) inside the square the nearest edge, x = 0, is 3 away; from (-1,5) outside it
		// is 1 away.
		assertEquals(3, getDistOfPointFromPoly(3, 5, arr(ps.get(0))), 0);
		assertEquals(1, getDistOfPointFromPoly(-1, 5, arr(ps.get(0))), 0);
	}

	@Test(timeout = 9000)
	public void overlappingProjectorLeavesOnePolygonWithoutLimbs() {
		// B minus A (top edge slightly rotated) leaves B's right part and a 4-5 unit strip along the top
		Area b = new Area(getGeneralPathFrom2hmPoly(poly(0, 0, 0, 800, 1000, 800, 1000, 0)));
		// A's top edge runs from y 805 at x -900 to 795 at x 100, so at x = 0 it is near 796 and
		// leaves a strip about 4 units high above it inside B.
		b.subtract(new Area(getGeneralPathFrom2hmPoly(poly(-900, -5, -900, 805, 100, 795, 100, -5))));
		// Before removal the polygon has 6 vertices, the right block plus the thin strip.
		List<Matrix> l = get2hmPolysFromPolygonalArea(cleanUpPolygonalArea(b)).get(0);
		assertEquals(6, l.size());
		// Limbs narrower than 21 are cut, leaving the 900x800 block from x = 100.
		removeLimbsWidthLessThanD(l, 21);
		assertEquals(4, l.size());
		assertEquals(new Rectangle2D.Double(100, 0, 900, 800), getBoundingRectFrom2hmPoly(arr(l), null));
		// from a 2x2 layout: limbs along the bottom and top, one cut nearly along an edge
		l = poly(1900.361450195312, -6.3503780364990225, 904.3311767578125, -4.480833530426025, 904.2414103223488, 5.4526131052982, 993.9317626953125,
				5.598609447479248, 1003.330810546875, 797.630615234375, 996.7357226344509, 797.6878333969419, 996.7857960006357, 805.1851539201202, 1893.6544189453125, 799.0595092773438);
		removeLimbsWidthLessThanD(l, 21);
		assertEquals(6, l.size());
		// a 30-wide protrusion stays
		l = poly(0, 0, 100, 0, 100, 100, 50, 100, 50, 130, 20, 130, 20, 100, 0, 100);
		removeLimbsWidthLessThanD(l, 21);
		assertEquals(8, l.size());
		// clean-up drops a separate sliver and a vertex in line with its neighbours
		Path2D.Double p = new Path2D.Double(getGeneralPathFrom2hmPoly(poly(0, 0, 0, 400, 0, 800, 1000, 800, 1000, 0)));
		p.append(new Rectangle2D.Double(0, 900, 1000, 1e-5), false);
		List<List<Matrix>> ps = get2hmPolysFromPolygonalArea(cleanUpPolygonalArea(new Area(p)));
		assertEquals(1, ps.size());
		assertEquals(4, ps.get(0).size());
	}

	@Test
	public void scalars() {
		// 0 and 1 both give 1, exact powers give themselves, and 1025 gives 2048.
		assertArrayEquals(new int[] { 1, 1, 2, 4, 1024, 2048 }, new int[] { getNearestPowerOfTwoGE(0), getNearestPowerOfTwoGE(1),
				getNearestPowerOfTwoGE(2), getNearestPowerOfTwoGE(3), getNearestPowerOfTwoGE(1024), getNearestPowerOfTwoGE(1025) });
		Properties p = new Properties();
		// Surrounding spaces are accepted.
		p.setProperty("serverPort", " 2000 ");
		p.setProperty("clientId", "one");
		assertEquals(2000, props_getInt(p, "serverPort"));
		// A missing key and a non-numeric value both throw IllegalArgumentException naming the
		// key.
		for (String key : new String[] { "serverName", "clientId" }) {
			try {
				props_getInt(p, key);
				fail();
			} catch (IllegalArgumentException e) {
				assertTrue(e.getMessage().contains(key));
			}
		}
	}

	@Test
	public void tessellatesConcavePolygon() {
		final List<Object> calls = new ArrayList<Object>();
		GL gl = (GL) Proxy.newProxyInstance(GL.class.getClassLoader(), new Class<?>[] { GL.class }, (o, m, a) -> {
			// For glVertex4d the proxy logs z/w, for a call with no arguments (glEnd) "end", and
			// otherwise the first argument, which is glBegin's primitive type.
			calls.add(m.getName().equals("glVertex4d") ? (Double) a[2] / (Double) a[3] : a == null ? "end" : a[0]);
			return null;
		});
		// an L of six vertices, given with w = 2, drawn at z = -1
		oglTesselateAndDraw2hmPoly(gl, applyMatrixToSetOfMatrices(Matrix.identity(3, 3).times(2), poly(0, 0, 2, 0, 2, 1, 1, 1, 1, 2, 0, 2)),
				getm2hTo3hSettingZToConst(-1));
		// Six vertices yield 4 triangles whichever primitives the tessellator picks.
		int triangles = 0;
		for (int i = 0; i < calls.size(); i++) {
			// n is the number of vertices between this begin and its end; GL_TRIANGLES holds n/3
			// triangles, and a strip or fan holds n - 2.
			int type = (Integer) calls.get(i), n = calls.subList(i, calls.size()).indexOf("end") - 1;
			triangles += type == GL.GL_TRIANGLES ? n / 3 : n - 2;
			for (Object z : calls.subList(i + 1, i + 1 + n)) assertEquals(-1.0, z);
			i += n + 1;
		}
		assertEquals(4, triangles);
	}
}
