package t3.hrd.state;

import Jama.Matrix;

import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.logging.Logger;

/**
 * Scale, rotate, translate rectangle
 */
public class ScaRotTraRectangle {
	private static final Logger logger = Logger.getLogger("t3.hrd.state");

	/*
	 * Note: this class stores: - mapping from a standard unit rectangle to the
	 * rotated, scaled and translated rectangle (can be specified or inferred) -
	 * rectangle's 4 corner points in this physical space (can be calculated,
	 * cached) - rectangle's outline as a GeneralPath (can be calculated,
	 * cached) - rectangle's rectangular bounding box (can be calculated,
	 * cached) - point representing rectangle's centre (can be calculated,
	 * cached)
	 */

	// 2D homog. points which represent the corner points of
	// the standard rect. listed clockwise
	private static Matrix[] mh2StandardRectCornerPointsClockwise = new Matrix[] { JOGLHelper.getMFromD(0.0, 0.0, 1),
			JOGLHelper.getMFromD(0.0, 1.0, 1), JOGLHelper.getMFromD(1.0, 1.0, 1), JOGLHelper.getMFromD(1.0, 0.0, 1) };
	
	/**
	 * Centre of the unit square. Shared by all instances and never written here.
	 */
	private static Matrix mh2StandardCentrePoint = JOGLHelper.getMFromD(0.5, 0.5, 1); 
	
	

	// read-only
	// 2D homog. points which represent the corner points of
	// the scaled, rotated and translated rect. listed clockwise
	private Matrix[] mh2ScaRotTraRectCornerPointsClockwiseIfComputed;
	/**
	 * The only field that changes. Every change must clear or update the cached values below.
	 */
	private Matrix mh2ScaRotTra;
	private Matrix mh2ScaRotTraCentrePoint;

	// look-aside fields which will be non-null if already computed,
	// or null by default if must be re-computed when next requested
	// (can only be non-null if mutable field hasn't subsequently been changed)
	private Rectangle2D rScaRotTraRectBoundingBoxIfComputed;
	private GeneralPath gpScaRotTraRectOutlineIfComputed;

	/**
	 * Constructor
	 * 
	 * @param m2hScaRotTra
	 *            3x3 scale, rotate and translate matrix
	 */
	public ScaRotTraRectangle(Matrix m2hScaRotTra) {
		// The matrix is kept, not copied. All caches start empty and fill on first request.
		super();
		this.mh2ScaRotTra = m2hScaRotTra;
		gpScaRotTraRectOutlineIfComputed = null;
		rScaRotTraRectBoundingBoxIfComputed = null;
		mh2ScaRotTraCentrePoint = null;
	}

	// ///////////////////////////////
	// basic operations

	/**
	 * Translate the scarotra rectangle in the image plane.
	 * 
	 * @param dx
	 *            translation amount in x
	 * @param dy
	 *            translation amount in y
	 */
	public void translate(double dx, double dy) {
		// perform actual translation
		mh2ScaRotTra = JOGLHelper.get2hmTranslation(dx, dy).times(mh2ScaRotTra);
		// empty the centre point and corner points and update cached
		// rectangle and bounding rect appropriately
		mh2ScaRotTraCentrePoint = null;
		// Corners and centre are cleared and recomputed on demand. Outline and box are shifted in
		// place, since translation keeps their shape. Anyone holding the returned outline sees it
		// move.
		mh2ScaRotTraRectCornerPointsClockwiseIfComputed = null;
		if (gpScaRotTraRectOutlineIfComputed != null) {
			AffineTransform at = new AffineTransform();
			at.translate(dx, dy);
			gpScaRotTraRectOutlineIfComputed.transform(at);
		}
		if (rScaRotTraRectBoundingBoxIfComputed != null) {
			// Only the origin moves; width and height stay the same.
			rScaRotTraRectBoundingBoxIfComputed.setRect(rScaRotTraRectBoundingBoxIfComputed.getX() + dx,
					rScaRotTraRectBoundingBoxIfComputed.getY() + dy, rScaRotTraRectBoundingBoxIfComputed.getWidth(),
					rScaRotTraRectBoundingBoxIfComputed.getHeight());
		}
	}

	// //////////////////
	// make things convenient...

	/**
	 * This method is optimised.
	 * 
	 * @return the scarotra transform's centre point
	 */
	public Matrix get2hmScaRotTraCentrePoint() {
		if (mh2ScaRotTraCentrePoint == null) {
			// A matrix scaling by 2 and 4 and then translating by (10,20) maps (0.5,0.5,1) to
			// (11,22,1).
			mh2ScaRotTraCentrePoint = mh2ScaRotTra.times(mh2StandardCentrePoint);
		}
		return mh2ScaRotTraCentrePoint;
	}
	
	/**
	 * This method is optimised.
	 * 
	 * @return a GeneralPath representing the outline of the rect
	 *         - read-only
	 */
	public GeneralPath getGpScaRotTraOutlineReadOnly() {
		if (gpScaRotTraRectOutlineIfComputed == null) {
			// Built from the cached corners, so corners are computed once for outline and box
			// alike.
			gpScaRotTraRectOutlineIfComputed = JOGLHelper
					.getGeneralPathFrom2hmPoly(get2hmScaRotTraRectCornerPointsReadOnly());
		}
		return gpScaRotTraRectOutlineIfComputed;
	}

	/**
	 * This method is optimised.
	 * 
	 * @return the rect's bounding rectangle (the smallest rectangle containing
	 *         all points of the rect) - read-only
	 */
	public Rectangle2D getRScaRotTraBoundingBoxReadOnly() {
		if (rScaRotTraRectBoundingBoxIfComputed == null) {
			rScaRotTraRectBoundingBoxIfComputed = JOGLHelper.getBoundingRectFrom2hmPoly(
					get2hmScaRotTraRectCornerPointsReadOnly(), null);
		}
		return rScaRotTraRectBoundingBoxIfComputed;
	}

	// //////////////////////////////
	// more specific getters

	/**
	 * Returns the 4 corner points of the standard (1x1 unit) rectangle - i.e. rectangle points are (0,0), (0,1),
	 * (1,1), (1,0).
	 * 
	 * @return the corner points of the standard (1x1 unit) rectangle as (2D)homogeneous points - <b>NOTE: the returned
	 *         matrices should not be written to - read-only</b>
	 */
	public static Matrix[] get2hmStandardRectCornerPointsClockwiseReadOnly() {
		// Shared static array. Writing to it would change the corners of every rectangle.
		return mh2StandardRectCornerPointsClockwise;
	}

	/**
	 * This method is optimised.
	 * 
	 * @return the rect's corner points (2D homogeneous) - <b>NOTE:
	 *         the returned array is not immutable - do not change</b>. read-only
	 */
	public Matrix[] get2hmScaRotTraRectCornerPointsReadOnly() {
		if (mh2ScaRotTraRectCornerPointsClockwiseIfComputed == null) {
			mh2ScaRotTraRectCornerPointsClockwiseIfComputed = JOGLHelper.applyMatrixToSetOfMatrices(mh2ScaRotTra,
					mh2StandardRectCornerPointsClockwise);
		}
		return mh2ScaRotTraRectCornerPointsClockwiseIfComputed;
	}

}
