package t3.hrd.state;

import Jama.Matrix;

import java.util.logging.Logger;

/**
 * Scale, rotate, translate transform
 */
public class ScaRotTraTransformImmutable {
	private static final Logger logger = Logger.getLogger("t3.hrd.state");

	// underlying matrix, and parameter representation values. the matrix is
	// always defined; the parameters are calculated from it when first asked
	// for, if not given to the constructor.

	private Matrix mh2;

	//these values will only be correct when paramsCalculatedFromMatrix is true
	private double tx;
	private double ty;
	private double sx;
	private double sy;
	private double thetaClockwise;

	/**
	 * Parameters are extracted from mh2 only on first use when built from a matrix.
	 */
	private boolean paramsCalculatedFromMatrix;

	//////////////////////////////////
	// constructors

	/**
	 * Constructor
	 * 
	 * @param sx
	 *            scale in x (must not be zero)
	 * @param sy
	 *            scale in y (must not be zero)
	 * @param thetaClockwise
	 *            clockwise rotation
	 * @param tx
	 *            translation in x
	 * @param ty
	 *            translation in y
	 */
	public ScaRotTraTransformImmutable(double sx, double sy, double thetaClockwise, double tx, double ty) {
		// A zero scale would make the matrix singular, with no recoverable parameters.
		if (sx == 0 || sy == 0) {
			throw new IllegalArgumentException("Cannot have zero scale factor");
		} else {
			this.sx = sx;
			this.sy = sy;
			this.thetaClockwise = thetaClockwise;
			this.tx = tx;
			this.ty = ty;
			// Both forms are set here, so no extraction happens later.
			mh2 = JOGLHelper.get2hmScaRotTra(sx, sy, thetaClockwise, tx, ty);
			paramsCalculatedFromMatrix = true;
		}
	}

	/**
	 * Constructor
	 * 
	 * @param mh2
	 *            3x3 scale, rotate and translate matrix
	 */
	public ScaRotTraTransformImmutable(Matrix mh2) {
		this.mh2 = mh2;
		paramsCalculatedFromMatrix = false;
	}

	//////////////////////////////////////
	// getters

	public Matrix getMatrix2dHomogReadOnly() {
		return mh2;
	}

	public double getTx() {
		calculateParamsIfNotAlready();
		return tx;
	}

	public double getTy() {
		calculateParamsIfNotAlready();
		return ty;
	}

	public double getSx() {
		calculateParamsIfNotAlready();
		return sx;
	}

	public double getSy() {
		calculateParamsIfNotAlready();
		return sy;
	}

	public double getThetaClockwise() {
		calculateParamsIfNotAlready();
		return thetaClockwise;
	}

	// if necessary, calculate parameter representation of transform
	// (s1*cos(theta) s2*sin(theta) t1)
	// (-s1*sin(theta) s2*cos(theta) t2)
	// (0 0 1)
	private void calculateParamsIfNotAlready() {
		if (!paramsCalculatedFromMatrix) {
			// Extraction assumes a bottom row of (0,0,1) within 1e-6, i.e. no projective part.
			assert inRange(mh2.get(2, 0), 0);
			assert inRange(mh2.get(2, 1), 0);
			assert inRange(mh2.get(2, 2), 1);

			final double sxCosTheta = mh2.get(0, 0);
			final double sySinTheta = mh2.get(0, 1);
			final double sxSinTheta = -mh2.get(1, 0);
			final double syCosTheta = mh2.get(1, 1);
			// Scales are the column lengths. With (0,0)=0 and (1,0)=-2, sx = 2 and thetaClockwise
			// = atan2(2,0) = pi/2.
			final double sxSquared = sxCosTheta * sxCosTheta + sxSinTheta * sxSinTheta;
			final double sySquared = syCosTheta * syCosTheta + sySinTheta * sySinTheta;
			// Results are never negative. A negative sx given earlier reappears as a rotation
			// offset by pi.
			sx = Math.sqrt(sxSquared);
			sy = Math.sqrt(sySquared);
			assert sx != 0;
			assert sy != 0;
			// The angle is taken from column 0 only.
			thetaClockwise = Math.atan2(sxSinTheta, sxCosTheta);
			tx = mh2.get(0, 2);
			ty = mh2.get(1, 2);

			paramsCalculatedFromMatrix = true;
		}
	}

	private static boolean inRange(double a, double b) {
		return inRange(a, b, 1e-6);
	}
	
	private static boolean inRange(double a, double b, double delta) {
		// a == b also covers equal infinities, which the range test alone would reject.
		return a == b || (a > b - delta && a < b + delta);
	}

	
	/////////////////////////////////
	// object methods

	@Override
	public String toString() {
		calculateParamsIfNotAlready();
		return super.toString() + " sx=" + sx + " sy=" + sy + " thetaClockwise=" + thetaClockwise
				+ " tx=" + tx + " ty=" + ty;
	}
}
