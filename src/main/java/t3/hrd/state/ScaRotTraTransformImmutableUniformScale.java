/*
 * Passes one scale for both axes to ScaRotTraTransformImmutable, so x and y are always scaled
 * alike.
 */
package t3.hrd.state;

/**
 * A scale, rotate, translate transform with the same scale in x and y.
 */
public class ScaRotTraTransformImmutableUniformScale extends ScaRotTraTransformImmutable {

	public ScaRotTraTransformImmutableUniformScale(double scale, double thetaClockwise, double tx, double ty) {
		super(scale, scale, thetaClockwise, tx, ty);
	}
}
