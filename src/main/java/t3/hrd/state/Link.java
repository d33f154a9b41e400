package t3.hrd.state;

import Jama.Matrix;

import java.awt.Color;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.logging.Logger;

/**
 * A representation of a connection established between two rectangles, as represented in a specific
 * <code>StateManager</code>.
 */
public class Link extends OrderedElement {
	private static final Logger logger = Logger.getLogger("t3.hrd.state");

	private boolean destroyed;
	public final Color color;
	public final int displayType;

	public static final int DISPLAYTYPE_NORMAL = 0;
	/**
	 * The two end rectangles, as standard-rect-to-DESK transforms. Changing them clears
	 * calculated.
	 */
	private ScaRotTraTransformImmutable tStandardRectToDESKrectA;
	private ScaRotTraTransformImmutable tStandardRectToDESKrectB;
	/**
	 * When false, the bounding box and polygons are stale and are rebuilt on the next get.
	 */
	private boolean calculated;
	private Rectangle2D rDESKboundingBox;
	private List<List<Matrix>> mDESKpolyPoints;

	/**
	 * Constructor
	 * 
	 * @param elId
	 *            the link's ID
	 * @param displayType
	 *            can be <code>Link.DISPLAYTYPE_NORMAL</code>
	 * @param col
	 *            this link's colour
	 */
	Link(StateManager stateManager, int elId, int displayType, Color col,
			ScaRotTraTransformImmutable tStandardRectToDESKrectA, ScaRotTraTransformImmutable tStandardRectToDESKrectB) {
		super(stateManager, elId);
		this.displayType = displayType;
		this.color = col;
		setAff(tStandardRectToDESKrectA, tStandardRectToDESKrectB);
	}

	public void opSetAff(ScaRotTraTransformImmutable tStandardRectToDESKrectA,
			ScaRotTraTransformImmutable tStandardRectToDESKrectB) {
		// State is set before the callback, so listener getters return the new transforms.
		setAff(tStandardRectToDESKrectA, tStandardRectToDESKrectB);
		stateManager.stateListener.callback_updatedLinkAff(this, tStandardRectToDESKrectA, tStandardRectToDESKrectB);
	}

	private void setAff(ScaRotTraTransformImmutable tStandardRectToDESKrectA,
			ScaRotTraTransformImmutable tStandardRectToDESKrectB) {
		this.tStandardRectToDESKrectA = tStandardRectToDESKrectA;
		this.tStandardRectToDESKrectB = tStandardRectToDESKrectB;
		calculated = false;

	}

	// private methods

	void destroyed() {
		destroyed = true;
	}

	private void checkNotDestroyed() {
		if (destroyed) {
			throw new IllegalArgumentException("Link is destroyed");
		}
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	public ScaRotTraTransformImmutable getTstandardRectToDESKrectA() {
		return tStandardRectToDESKrectA;
	}
	
	public ScaRotTraTransformImmutable getTstandardRectToDESKrectB() {
		return tStandardRectToDESKrectB;
	}
	
	public Rectangle2D getrDESKboundingBox() {
		// Recomputes only after construction or opSetAff.
		calculate();
		return rDESKboundingBox;
	}
	
	public List<List<Matrix>> getmDESKpolyPoints() {
		calculate();
		return mDESKpolyPoints;
	}

	// computes the bounding box and polygons of the area that lies in the
	// gap between the source and dest rectangles of the link
	private void calculate() {
		if (!calculated) {
			// the area is the link's rectangle (running between the centres
			// of A and B) with rectangles A and B removed from it.
			final ScaRotTraRectangle DESKrectA = new ScaRotTraRectangle(tStandardRectToDESKrectA.getMatrix2dHomogReadOnly());
			final ScaRotTraRectangle DESKrectB = new ScaRotTraRectangle(tStandardRectToDESKrectB.getMatrix2dHomogReadOnly());
			// Centres are 3x1 homogeneous, so below each coordinate is divided by row 2 before
			// differencing.
			final Matrix m2hDESKcentreRectA = DESKrectA.get2hmScaRotTraCentrePoint();
			final Matrix m2hDESKcentreRectB = DESKrectB.get2hmScaRotTraCentrePoint();

			// first work out a translate, scale and rotate matrix that would
			// turn the unit square into a rectangle with the centres of A and B
			// on two of its sides, having width of the distance between A and B,
			// and the height equal to the link's height
			final double dxAtoB = m2hDESKcentreRectB.get(0, 0) / m2hDESKcentreRectB.get(2, 0)
					- m2hDESKcentreRectA.get(0, 0) / m2hDESKcentreRectA.get(2, 0);
			final double dyAtoB = m2hDESKcentreRectB.get(1, 0) / m2hDESKcentreRectB.get(2, 0)
					- m2hDESKcentreRectA.get(1, 0) / m2hDESKcentreRectA.get(2, 0);

			// The link rectangle is 2 DESK units tall.
			double h = 2.0;
			// Centres (0,0) and (3,4) give w = 5 and thetaClockwise = -atan2(4,3).
			final double w = Math.sqrt(dxAtoB * dxAtoB + dyAtoB * dyAtoB);
			final double thetaClockwise = -Math.atan2(dyAtoB, dxAtoB);
			// Read right to left: shift the unit square down by 0.5, scale to w by h, rotate, then
			// move to centre A. Centre A lands mid-left and centre B mid-right.
			final Matrix m2hStandardRectToDESKlinkRect = JOGLHelper.get2hmTranslation(m2hDESKcentreRectA.get(0, 0)
					/ m2hDESKcentreRectA.get(2, 0), m2hDESKcentreRectA.get(1, 0) / m2hDESKcentreRectA.get(2, 0))
					.times(JOGLHelper.get2hmRotation(thetaClockwise)
							.times(JOGLHelper.get2hmScale(w, h)
									.times(JOGLHelper.get2hmTranslation(0, -0.5))));
			ScaRotTraRectangle DESKrectLink = new ScaRotTraRectangle(m2hStandardRectToDESKlinkRect);

			// now use java.awt.geom.Area to find the area within the link's
			// rectangle and not inside the two end rectangles
			Area a = new Area(DESKrectLink.getGpScaRotTraOutlineReadOnly());
			// Removing both end rectangles leaves only the gap between them.
			a.subtract(new Area(DESKrectA.getGpScaRotTraOutlineReadOnly()));
			a.subtract(new Area(DESKrectB.getGpScaRotTraOutlineReadOnly()));
			// and get the area's poly points and box.
			rDESKboundingBox = a.getBounds2D();
			mDESKpolyPoints = JOGLHelper.get2hmPolysFromPolygonalArea(a);

			calculated = true;
		}
	}

	@Override
	public String toString() {
		return super.toString() + " elId=" + elementId;
	}
}
