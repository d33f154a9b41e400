/*
 * Static geometry and drawing helpers shared by the state classes. Points are Jama column matrices
 * in homogeneous form (x, y, w), divided by w wherever a plain coordinate is needed. Transforms
 * are 3x3 or 4x4 matrices built here and composed with Matrix.times. The homography fit normalises
 * both point sets, solves, and then undoes the normalisation. Polygon routines flatten an Area
 * into vertex lists, tidy them and rebuild an Area, or trim narrow limbs in place. The OpenGL
 * routines need a current GL and send vertices through a GLU tessellator, and the property readers
 * trim values and name any missing key.
 */
package t3.hrd.state;

import Jama.Matrix;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.media.opengl.GL;
import javax.media.opengl.GLException;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUtessellator;
import javax.media.opengl.glu.GLUtessellatorCallbackAdapter;

/**
 * Static helpers: homogeneous matrices (2h: 3x1 points and 3x3 transforms, 3h: 4x1 and 4x4),
 * polygons and areas, OpenGL drawing and properties.
 */
public class JOGLHelper {
	/**
	 * Receives the tessellation errors that the GLU callback reports.
	 */
	private static final Logger logger = Logger.getLogger("t3.hrd.state");

	/** Used for the tessellator and error strings only, which need no GL context. */
	private static final GLU glu = new GLU();

	/////////////////////////////////
	// matrices

	/** @return the 3x1 column (a, b, c) */
	public static Matrix getMFromD(double a, double b, double c) {
		// The column-packed constructor with three rows lays the three values out as a single
		// column.
		return new Matrix(new double[] { a, b, c }, 3);
	}

	/** @return an nx1 column holding a copy of d */
	public static Matrix getMFromD(double[] d) {
		// A row count equal to the length makes Jama lay the whole array out as one column.
		return new Matrix(d, d.length);
	}

	/** @return the entries of a column matrix, not divided by w */
	public static double[] getDFromM(Matrix m) {
		// For a 3x1 point this gives {x, y, w}, so callers wanting plane coordinates must divide
		// by w themselves.
		return m.getColumnPackedCopy();
	}

	/**
	 * Diagonal scaling about the origin that leaves w alone; e.g. (2, 3) maps (1, 1, 1) to (2, 3,
	 * 1).
	 */
	public static Matrix get2hmScale(double sx, double sy) {
		return new Matrix(new double[][] { { sx, 0, 0 }, { 0, sy, 0 }, { 0, 0, 1 } });
	}

	/** Rotation clockwise (with y up) by thetaClockwise radians. */
	public static Matrix get2hmRotation(double thetaClockwise) {
		// With y up, theta = pi/2 gives c = 0 and s = 1, so (1, 0) maps to (0, -1): a quarter turn
		// clockwise.
		final double c = Math.cos(thetaClockwise);
		final double s = Math.sin(thetaClockwise);
		return new Matrix(new double[][] { { c, s, 0 }, { -s, c, 0 }, { 0, 0, 1 } });
	}

	/**
	 * The translation sits in the third column, so it is weighted by w; e.g. (1, 2, 1) goes to (1
	 * + tx, 2 + ty, 1).
	 */
	public static Matrix get2hmTranslation(double tx, double ty) {
		return new Matrix(new double[][] { { 1, 0, tx }, { 0, 1, ty }, { 0, 0, 1 } });
	}

	/** Translation . rotation . scale, the form ScaRotTraTransformImmutable takes apart. */
	public static Matrix get2hmScaRotTra(double sx, double sy, double thetaClockwise, double tx, double ty) {
		// Applied to a point, the scale acts first, then the rotation, then the translation; e.g.
		// sx = sy = 2, theta = 0 and tx = 5 take (1, 0) to (7, 0).
		return get2hmTranslation(tx, ty).times(get2hmRotation(thetaClockwise).times(get2hmScale(sx, sy)));
	}

	/** 3x4: (x, y, z, w) to (x, y, w). */
	public static Matrix getm3hTo2hDiscardZDoNotProject() {
		// z is dropped but w is kept, so the result stays homogeneous and no division by w happens
		// here.
		return new Matrix(new double[][] { { 1, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 0, 1 } });
	}

	/** 4x3: (x, y, w) to (x, y, z*w, w). */
	public static Matrix getm2hTo3hSettingZToConst(double z) {
		// getm3hTo2hDiscardZDoNotProject times this matrix is the 3x3 identity, so discarding z
		// afterwards gives back the input point.
		return new Matrix(new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, z }, { 0, 0, 1 } });
	}

	/** glViewport and glDepthRange as a 4x4 matrix on homogeneous clip coordinates. */
	public static Matrix getViewportMatrix(double width, double height, double centreX, double centreY, double depthRangeF, double depthRangeN) {
		// After division by w, device x in [-1, 1] maps to centreX - width/2 .. centreX + width/2,
		// and z in [-1, 1] maps to [depthRangeN, depthRangeF]. For example, width 800 with centreX
		// 400 takes x = -1 to 0 and x = 1 to 800.
		return new Matrix(new double[][] {
				{ width / 2, 0, 0, centreX },
				{ 0, height / 2, 0, centreY },
				{ 0, 0, (depthRangeF - depthRangeN) / 2, (depthRangeF + depthRangeN) / 2 },
				{ 0, 0, 0, 1 } });
	}

	/** The matrix glFrustum multiplies by. */
	public static Matrix getProjectionMatrixFromFrustum(double left, double right, double bottom, double top, double near, double far) {
		// After division by w = -z, eye-space points inside the frustum land in [-1, 1]. For
		// example, with left = -1, right = 1 and near = 1, the point (1, 0, -1, 1) gives x/w = 1,
		// and any point on the near plane gets depth -1.
		return new Matrix(new double[][] {
				{ 2 * near / (right - left), 0, (right + left) / (right - left), 0 },
				{ 0, 2 * near / (top - bottom), (top + bottom) / (top - bottom), 0 },
				{ 0, 0, -(far + near) / (far - near), -2 * far * near / (far - near) },
				{ 0, 0, -1, 0 } });
	}

	/**
	 * The 3x3 homography H with to[i] ~ H.from[i] for the first n pairs (n >= 4), by the
	 * normalised direct linear transform: least squares when n > 4. Scaled so that H(2,2) = 1
	 * where it is not zero.
	 */
	public static Matrix getPlaneToPlaneHomogMatrixFromN2hmPointCorrespondances(Matrix[] from, Matrix[] to, int n) {
		// Normalising both sets gives the entries a comparable size, which keeps the SVD well
		// conditioned compared with raw pixel coordinates; both transforms are undone after
		// solving.
		final Matrix tFrom = getNormalisingTransform(from, n);
		final Matrix tTo = getNormalisingTransform(to, n);
		// Jama's SVD needs at least as many rows as columns, so four pairs get a zero ninth row.
		final Matrix a = new Matrix(Math.max(2 * n, 9), 9);
		for (int i = 0; i < n; i++) {
			final double[] p = getDFromM(tFrom.times(from[i]));
			final double[] q = getDFromM(tTo.times(to[i]));
			// The nine unknowns are H read row by row. The two rows require q2*(row 0 of H).p =
			// q0*(row 2 of H).p and q2*(row 1 of H).p = q1*(row 2 of H).p. Together they say that
			// H.p has the same x/w and y/w as q.
			for (int j = 0; j < 3; j++) {
				a.set(2 * i, j, -q[2] * p[j]);
				a.set(2 * i, 6 + j, q[0] * p[j]);
				a.set(2 * i + 1, 3 + j, -q[2] * p[j]);
				a.set(2 * i + 1, 6 + j, q[1] * p[j]);
			}
		}
		// the right singular vector of the smallest singular value (Jama sorts them descending)
		final Matrix v = a.svd().getV();
		final Matrix hNormalised = new Matrix(3, 3);
		// Column 8 of V is the unit vector minimising |A.h|, so H is found only up to scale; entry
		// k goes to row k / 3, column k % 3.
		for (int k = 0; k < 9; k++) {
			hNormalised.set(k / 3, k % 3, v.get(k, 8));
		}
		// A point passes through tFrom, then the normalised homography, then back out of the
		// normalised target frame through tTo's inverse.
		final Matrix h = tTo.inverse().times(hNormalised).times(tFrom);
		final double h22 = h.get(2, 2);
		// Dividing by h22 fixes the free scale and sign. When h22 is tiny next to the Frobenius
		// norm, as for a map sending the origin to infinity, the norm is used instead, so the
		// result has unit norm and stays finite.
		return h.times(1.0 / (Math.abs(h22) > 1e-12 * h.normF() ? h22 : h.normF()));
	}

	/** Moves the points' centroid to the origin and scales their mean distance from it to sqrt(2). */
	private static Matrix getNormalisingTransform(Matrix[] ps, int n) {
		// Centroid of the plane points (x/w, y/w); e.g. (0,0) and (2,0) give cx = 1.
		double cx = 0, cy = 0;
		for (int i = 0; i < n; i++) {
			cx += ps[i].get(0, 0) / ps[i].get(2, 0) / n;
			cy += ps[i].get(1, 0) / ps[i].get(2, 0) / n;
		}
		double meanDist = 0;
		for (int i = 0; i < n; i++) {
			meanDist += Math.hypot(ps[i].get(0, 0) / ps[i].get(2, 0) - cx, ps[i].get(1, 0) / ps[i].get(2, 0) - cy) / n;
		}
		// Example: for (0,0), (2,0), (2,2), (0,2) the centroid is (1,1) and the mean distance is
		// sqrt(2), so s = 1 and only the shift remains. The points must not all coincide, or
		// meanDist is 0.
		final double s = Math.sqrt(2) / meanDist;
		// The rightmost factor acts first, so points are shifted to the centroid before being
		// scaled.
		return get2hmScale(s, s).times(get2hmTranslation(-cx, -cy));
	}

	/**
	 * Builds new matrices and leaves ms as it is; each entry is m times the point, not divided by
	 * w.
	 */
	public static Matrix[] applyMatrixToSetOfMatrices(Matrix m, Matrix[] ms) {
		final Matrix[] r = new Matrix[ms.length];
		for (int i = 0; i < ms.length; i++) {
			r[i] = m.times(ms[i]);
		}
		return r;
	}

	/**
	 * Same as the array form, keeping the list order.
	 */
	public static List<Matrix> applyMatrixToSetOfMatrices(Matrix m, List<Matrix> ms) {
		final List<Matrix> r = new ArrayList<Matrix>(ms.size());
		for (Matrix p : ms) {
			r.add(m.times(p));
		}
		return r;
	}

	public static Matrix[] getMatrixArrayFromMatrixList(List<Matrix> l) {
		return l.toArray(new Matrix[l.size()]);
	}

	/////////////////////////////////
	// polygons and areas

	/** The closed polygon through the points, each divided by its w. */
	public static GeneralPath getGeneralPathFrom2hmPoly(Matrix[] poly) {
		final GeneralPath gp = new GeneralPath();
		appendPoly(gp, poly);
		return gp;
	}

	public static GeneralPath getGeneralPathFrom2hmPoly(List<Matrix> poly) {
		return getGeneralPathFrom2hmPoly(getMatrixArrayFromMatrixList(poly));
	}

	/**
	 * Appends to the path rather than replacing it, so cleanUpPolygonalArea can gather many
	 * subpaths into one path.
	 */
	private static void appendPoly(Path2D path, Matrix[] poly) {
		for (int i = 0; i < poly.length; i++) {
			final double x = poly[i].get(0, 0) / poly[i].get(2, 0);
			final double y = poly[i].get(1, 0) / poly[i].get(2, 0);
			// The first vertex starts a new subpath and each later one extends it; closePath then
			// adds the edge back to the start.
			if (i == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		path.closePath();
	}

	public static Rectangle2D getBoundingRectFrom2hmPoly(Matrix[] poly, Rectangle2D resultOrNull) {
		// Each point narrows the bounds from infinity. An empty array leaves them infinite, which
		// gives x = +infinity and width = -infinity.
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for (Matrix p : poly) {
			final double x = p.get(0, 0) / p.get(2, 0);
			final double y = p.get(1, 0) / p.get(2, 0);
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
		}
		// When the caller passes a rectangle, that same object is filled and returned.
		final Rectangle2D r = resultOrNull == null ? new Rectangle2D.Double() : resultOrNull;
		r.setRect(minX, minY, maxX - minX, maxY - minY);
		return r;
	}

	/**
	 * One polygon (3x1 points, w = 1) per closed subpath of a polygonal area, largest area
	 * first, so that get(0) is the main part.
	 */
	public static List<List<Matrix>> get2hmPolysFromPolygonalArea(Area a) {
		// Each SEG_MOVETO opens a new list, so an area with separate pieces or holes yields
		// several polygons, with vertices in the iterator's order.
		final List<List<Matrix>> polys = new ArrayList<List<Matrix>>();
		List<Matrix> cur = null;
		// Holds the current segment's coordinates; moves and lines use only the first two.
		final double[] c = new double[6];
		// A null transform makes the iterator yield the area's own coordinates.
		for (PathIterator it = a.getPathIterator(null); !it.isDone(); it.next()) {
			switch (it.currentSegment(c)) {
			case PathIterator.SEG_MOVETO:
				cur = new ArrayList<Matrix>();
				polys.add(cur);
				cur.add(getMFromD(c[0], c[1], 1));
				break;
			case PathIterator.SEG_LINETO:
				cur.add(getMFromD(c[0], c[1], 1));
				break;
			case PathIterator.SEG_CLOSE:
				// Area may repeat the first point, rounded differently
				final Matrix first = cur.get(0);
				// The tolerance grows with the first point's coordinates, so large values are
				// compared relatively. The size check keeps a one-point subpath intact.
				if (cur.size() > 1 && isSamePoint(first, cur.get(cur.size() - 1), 1e-9 * (1 + Math.abs(first.get(0, 0)) + Math.abs(first.get(1, 0))))) {
					cur.remove(cur.size() - 1);
				}
				break;
			// Any quadratic or cubic segment means the area is curved, which this vertex-list form
			// cannot hold.
			default:
				throw new IllegalArgumentException("Area is not polygonal");
			}
		}
		// Sorts by absolute shoelace area, largest first, because contours may wind either way;
		// areas are recomputed on every comparison.
		Collections.sort(polys, new Comparator<List<Matrix>>() {
			public int compare(List<Matrix> p, List<Matrix> q) {
				return Double.compare(Math.abs(getSignedArea(q)), Math.abs(getSignedArea(p)));
			}
		});
		return polys;
	}

	public static Area getCopyOfArea(Area a) {
		// Area.clone gives an exact copy, so later add or subtract calls on one leave the other
		// unchanged.
		return (Area) a.clone();
	}

	/**
	 * Rebuilds a polygonal area without duplicate and collinear vertices and without parts
	 * thinner than a millionth of its size (slivers left by subtracting nearly equal edges).
	 */
	public static Area cleanUpPolygonalArea(Area a) {
		final Rectangle2D b = a.getBounds2D();
		// The tolerance scales with the area's size; e.g. a 1000 by 400 area gets tol = 0.001.
		final double tol = 1e-6 * Math.max(b.getWidth(), b.getHeight());
		final Path2D.Double path = new Path2D.Double();
		for (List<Matrix> poly : get2hmPolysFromPolygonalArea(a)) {
			removeDuplicateAndCollinearVertices(poly, tol);
			// A part is kept only if, after tidying, it still has three vertices and twice its
			// area exceeds tol times its perimeter. For a long strip of width t this reduces to t
			// > tol. For example, a 10 by 0.0001 strip gives 0.002 against about 0.02 with tol
			// 0.001, so it is dropped.
			if (poly.size() >= 3 && 2 * Math.abs(getSignedArea(poly)) > tol * getPerimeter(poly)) {
				appendPoly(path, getMatrixArrayFromMatrixList(poly));
			}
		}
		// The rebuilt path uses Path2D's default non-zero winding rule.
		return new Area(path);
	}

	/** Removes vertices (w = 1) within tol of their predecessor or of the line through their neighbours. */
	private static void removeDuplicateAndCollinearVertices(List<Matrix> poly, double tol) {
		// Repeats until a full pass removes nothing, because removing one vertex can leave its
		// neighbours in line. It stops once fewer than three remain, leaving that degenerate list
		// for the caller to discard.
		boolean removed = true;
		while (removed && poly.size() >= 3) {
			removed = false;
			for (int i = 0; i < poly.size() && poly.size() >= 3; i++) {
				// Neighbours wrap around: for i = 0 the predecessor is the last vertex.
				final Matrix p = poly.get((i + poly.size() - 1) % poly.size());
				final Matrix q = poly.get(i);
				final Matrix r = poly.get((i + 1) % poly.size());
				// ptLineDist measures to the infinite line through p and r, so a vertex that
				// doubles back along that line (a spike) is removed too. x and y are used
				// undivided, hence the w = 1 requirement.
				if (isSamePoint(p, q, tol) || Line2D.ptLineDist(p.get(0, 0), p.get(1, 0), r.get(0, 0), r.get(1, 0), q.get(0, 0), q.get(1, 0)) <= tol) {
					// The post-decrement makes the loop revisit the slot that the next vertex
					// slides into.
					poly.remove(i--);
					removed = true;
				}
			}
		}
	}

	/**
	 * Cuts limbs narrower than d off a simple polygon (w = 1), in place: wherever a vertex lies
	 * closer than d to a non-adjacent edge and the chord between them runs inside the polygon,
	 * the smaller of the two parts the chord makes is dropped if its width is less than d.
	 * Repeated until no such cut remains; vertices left in line by a cut are removed.
	 */
	public static void removeLimbsWidthLessThanD(List<Matrix> poly, double d) {
		// Every cut changes the vertex list, so the search restarts with a fresh count and path;
		// the inner loops end as soon as cut is set.
		boolean cut = true;
		while (cut) {
			cut = false;
			final int n = poly.size();
			final GeneralPath gp = getGeneralPathFrom2hmPoly(poly);
			for (int v = 0; v < n && !cut; v++) {
				for (int e = 0; e < n && !cut; e++) {
					// Skips the edge that starts at v and the edge that ends there, since both
					// touch v.
					if (e == v || (e + 1) % n == v) {
						continue;
					}
					final double[] pv = getDFromM(poly.get(v));
					final double[] p0 = getDFromM(poly.get(e));
					final double[] p1 = getDFromM(poly.get((e + 1) % n));
					final double ex = p1[0] - p0[0], ey = p1[1] - p0[1];
					// t is v's projection onto the edge, clamped to [0, 1], so (px, py) is the
					// nearest point of the segment. For example, edge (0,0)-(10,0) with v = (4, 3)
					// gives t = 0.4, foot (4, 0) and dist 3.
					final double t = Math.max(0, Math.min(1, ((pv[0] - p0[0]) * ex + (pv[1] - p0[1]) * ey) / (ex * ex + ey * ey)));
					final double px = p0[0] + t * ex, py = p0[1] + t * ey;
					final double dist = Math.hypot(px - pv[0], py - pv[1]);
					// A cut needs a gap below d that is not practically zero, and the chord's
					// midpoint must be inside, so the chord spans a neck rather than an outside
					// notch. The chord must also cross no other edge.
					if (dist >= d || dist < 1e-9 * d || !gp.contains((px + pv[0]) / 2, (py + pv[1]) / 2) || chordCrossesEdge(poly, v, e, px, py)) {
						continue;
					}
					// part a runs from v to the chord's end on edge e, part b from there back to v
					final List<Matrix> a = new ArrayList<Matrix>();
					final List<Matrix> b = new ArrayList<Matrix>();
					// Part a takes the vertices from v up to edge e's start; part b takes those
					// from e's end back round, closing at v.
					for (int i = v; i != (e + 1) % n; i = (i + 1) % n) {
						a.add(poly.get(i));
					}
					for (int i = (e + 1) % n; i != v; i = (i + 1) % n) {
						b.add(poly.get(i));
					}
					b.add(poly.get(v));
					// A foot strictly inside the edge becomes a new vertex shared by both parts.
					// At either end of the edge, the existing vertex there is added to the part
					// that lacks it.
					if (t > 0 && t < 1) {
						a.add(getMFromD(px, py, 1));
						b.add(0, getMFromD(px, py, 1));
					} else if (t == 1) {
						a.add(poly.get((e + 1) % n));
					} else {
						b.add(0, poly.get(e));
					}
					// The piece with the smaller absolute area is the candidate limb, and the
					// other is what remains.
					final boolean aSmaller = Math.abs(getSignedArea(a)) < Math.abs(getSignedArea(b));
					// a cut along an edge or of a mere speck would never end
					if (Math.abs(getSignedArea(aSmaller ? a : b)) > 1e-6 * d * d && getWidth(aSmaller ? a : b) < d) {
						// Replaces the contents in place, so the caller's list holds the trimmed
						// polygon. The chord's join points are then tidied with a tight tolerance.
						poly.clear();
						poly.addAll(aSmaller ? b : a);
						removeDuplicateAndCollinearVertices(poly, 1e-9 * d);
						cut = true;
					}
				}
			}
		}
	}

	/** Whether the chord from vertex v to (x, y) on edge e properly crosses another edge. */
	private static boolean chordCrossesEdge(List<Matrix> poly, int v, int e, double x, double y) {
		// Skips edge e, where the chord ends, and the two edges meeting at v, which the chord
		// touches at its start.
		final int n = poly.size();
		final Matrix pv = poly.get(v);
		for (int i = 0; i < n; i++) {
			if (i == e || i == v || (i + 1) % n == v) {
				continue;
			}
			final Matrix p = poly.get(i);
			final Matrix q = poly.get((i + 1) % n);
			final Line2D edge = new Line2D.Double(p.get(0, 0), p.get(1, 0), q.get(0, 0), q.get(1, 0));
			// An edge passing through the chord's far end (x, y) does not count, since its
			// distance from that end is zero.
			if (edge.intersectsLine(pv.get(0, 0), pv.get(1, 0), x, y) && edge.ptSegDist(x, y) > 0) {
				return true;
			}
		}
		return false;
	}

	/** Smallest extent of a polygon (w = 1) across any of its edges' directions. */
	private static double getWidth(List<Matrix> poly) {
		// For each edge direction, every vertex is projected onto the edge's normal and the spread
		// is taken. For a convex polygon the smallest spread is its width; e.g. a 4 by 1 rectangle
		// gives 1 across its long edges and 4 across its short ones, so 1.
		double width = Double.POSITIVE_INFINITY;
		for (int i = 0; i < poly.size(); i++) {
			final Matrix p = poly.get(i);
			final Matrix q = poly.get((i + 1) % poly.size());
			final double ex = q.get(0, 0) - p.get(0, 0), ey = q.get(1, 0) - p.get(1, 0);
			final double len = Math.hypot(ex, ey);
			// A zero-length edge has no direction and is skipped; if every edge has zero length,
			// the width stays infinite.
			if (len == 0) {
				continue;
			}
			// Starting from 0 is sound because p itself projects to 0.
			double min = 0, max = 0;
			for (Matrix r : poly) {
				// The cross product of (r - p) with the edge, divided by the edge's length, is r's
				// signed distance from the edge's line.
				final double s = ((r.get(0, 0) - p.get(0, 0)) * ey - (r.get(1, 0) - p.get(1, 0)) * ex) / len;
				min = Math.min(min, s);
				max = Math.max(max, s);
			}
			width = Math.min(width, max - min);
		}
		return width;
	}

	/** Shoelace area, positive for anticlockwise (y up). */
	private static double getSignedArea(List<Matrix> poly) {
		// Uses x and y undivided. For example, (0,0), (1,0), (1,1), (0,1) sum to 0 + 1 + 1 + 0 =
		// 2, giving area 1.
		double a = 0;
		for (int i = 0; i < poly.size(); i++) {
			final Matrix p = poly.get(i);
			final Matrix q = poly.get((i + 1) % poly.size());
			a += p.get(0, 0) * q.get(1, 0) - q.get(0, 0) * p.get(1, 0);
		}
		return a / 2;
	}

	private static double getPerimeter(List<Matrix> poly) {
		double l = 0;
		for (int i = 0; i < poly.size(); i++) {
			final Matrix p = poly.get(i);
			final Matrix q = poly.get((i + 1) % poly.size());
			l += Math.hypot(q.get(0, 0) - p.get(0, 0), q.get(1, 0) - p.get(1, 0));
		}
		return l;
	}

	/**
	 * Compares each axis separately, a box of half-width tol rather than a circle, and ignores w.
	 */
	private static boolean isSamePoint(Matrix p, Matrix q, double tol) {
		return Math.abs(p.get(0, 0) - q.get(0, 0)) <= tol && Math.abs(p.get(1, 0) - q.get(1, 0)) <= tol;
	}

	/** Distance from (x, y) to the nearest edge of the closed polygon. */
	public static double getDistOfPointFromPoly(double x, double y, Matrix[] poly) {
		// Divides by w, unlike the w = 1 helpers. Inside and outside points alike get their
		// unsigned distance to the outline, and an empty array gives positive infinity.
		double dist = Double.POSITIVE_INFINITY;
		for (int i = 0; i < poly.length; i++) {
			final Matrix p = poly[i];
			final Matrix q = poly[(i + 1) % poly.length];
			dist = Math.min(dist, Line2D.ptSegDist(p.get(0, 0) / p.get(2, 0), p.get(1, 0) / p.get(2, 0),
					q.get(0, 0) / q.get(2, 0), q.get(1, 0) / q.get(2, 0), x, y));
		}
		return dist;
	}

	/** @return the smallest power of two >= n (1 for n <= 1) */
	public static int getNearestPowerOfTwoGE(int n) {
		// e.g. 600 gives 1024, and 512 stays 512.
		int p = 1;
		while (p < n) {
			p <<= 1;
		}
		return p;
	}

	/** Outlines exactly the pixels of r (drawRect would cover one more column and row). */
	public static void drawRectangleCorrectSize(Graphics2D g, Rectangle r) {
		// drawRect strokes a (w+1) by (h+1) outline, hence the minus one; e.g. a 10-wide rectangle
		// at x is outlined from x to x + 9.
		g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
	}

	/////////////////////////////////
	// OpenGL

	public static void oglColor(GL gl, Color c) {
		// getRGBComponents(null) returns a new four-float array in [0, 1], alpha included.
		final float[] rgba = c.getRGBComponents(null);
		gl.glColor4f(rgba[0], rgba[1], rgba[2], rgba[3]);
	}

	public static void oglVertex4dFromM(GL gl, Matrix m) {
		// Passes w through, so OpenGL performs any perspective division; m needs at least four
		// rows.
		gl.glVertex4d(m.get(0, 0), m.get(1, 0), m.get(2, 0), m.get(3, 0));
	}

	/**
	 * Draws a possibly concave polygon: GLU tessellates the points (x/w, y/w) and each vertex
	 * is sent as m2hTo3hTOGL times the point.
	 */
	public static void oglTesselateAndDraw2hmPoly(final GL gl, List<Matrix> m2hPoints, final Matrix m2hTo3hTOGL) {
		// A new tessellator is made for each call and deleted at the end. GLU hands back each
		// vertex as the data object it was given, so the callback transforms the caller's own
		// homogeneous point.
		final GLUtessellator tess = glu.gluNewTess();
		final GLUtessellatorCallbackAdapter callback = new GLUtessellatorCallbackAdapter() {
			@Override
			public void begin(int type) {
				gl.glBegin(type);
			}

			@Override
			public void vertex(Object m2hPoint) {
				// m2hTo3hTOGL must have three columns and at least four rows for this product.
				oglVertex4dFromM(gl, m2hTo3hTOGL.times((Matrix) m2hPoint));
			}

			@Override
			public void end() {
				gl.glEnd();
			}

			@Override
			public void combine(double[] coords, Object[] data, float[] weight, Object[] outData) {
				// Where edges cross, GLU asks for a new vertex; it is built at the crossing with w
				// = 1, because the coordinates handed to GLU were already divided by w.
				outData[0] = getMFromD(coords[0], coords[1], 1);
			}

			@Override
			public void error(int errnum) {
				// Errors are only logged, and drawing goes on with whatever GLU emits.
				logger.warning("Tessellation error: " + glu.gluErrorString(errnum));
			}
		};
		glu.gluTessCallback(tess, GLU.GLU_TESS_BEGIN, callback);
		glu.gluTessCallback(tess, GLU.GLU_TESS_VERTEX, callback);
		glu.gluTessCallback(tess, GLU.GLU_TESS_END, callback);
		glu.gluTessCallback(tess, GLU.GLU_TESS_COMBINE, callback);
		glu.gluTessCallback(tess, GLU.GLU_TESS_ERROR, callback);
		// A single contour; no winding rule is set, so GLU's default applies.
		glu.gluTessBeginPolygon(tess, null);
		glu.gluTessBeginContour(tess);
		for (Matrix p : m2hPoints) {
			// GLU sees (x/w, y/w) with z = 0, while p itself is the data that comes back to the
			// vertex callback.
			glu.gluTessVertex(tess, new double[] { p.get(0, 0) / p.get(2, 0), p.get(1, 0) / p.get(2, 0), 0 }, 0, p);
		}
		glu.gluTessEndContour(tess);
		glu.gluTessEndPolygon(tess);
		glu.gluDeleteTess(tess);
	}

	public static void oglThrowExceptionIfError(GL gl, GLU glu) {
		// glGetError returns and clears one error flag, so each call reports at most one error.
		final int error = gl.glGetError();
		if (error != GL.GL_NO_ERROR) {
			throw new GLException("OpenGL error " + error + ": " + glu.gluErrorString(error));
		}
	}

	/////////////////////////////////
	// properties

	/** @return the trimmed value; IllegalArgumentException naming the key if it is missing */
	public static String props_getString(Properties p, String key) {
		final String value = p.getProperty(key);
		if (value == null) {
			throw new IllegalArgumentException("Missing property " + key);
		}
		return value.trim();
	}

	/** @return the value as an int; IllegalArgumentException naming the key if missing or not an int */
	public static int props_getInt(Properties p, String key) {
		final String value = props_getString(p, key);
		try {
			// The value is already trimmed, so surrounding spaces are accepted; e.g. " 42 " gives
			// 42.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Property " + key + " is not an integer: " + value, e);
		}
	}
}
