package t3.hrd.state;

import Jama.Matrix;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import javax.media.opengl.GL;

import t3.hrd.renderer.Projector;

/**
 * A remote cursor, as represented in a specific <code>StateManager</code>
 */
public class Cursor {
	private static final Logger logger = Logger.getLogger("t3.hrd.state");

	/**
	 * Ring buffer of the last NUM_TRAIL_POINTS positions. trailPosn indexes the newest entry, and
	 * a null slot has never been filled.
	 */
	private CursorTrailPoint[] trailPoints;
	private int trailPosn;
	private CursorShapePolygons polygonsForShapeCursor;
	private int displayType;
	private Color color;
	private final int cursorId;

	private static final int NUM_TRAIL_POINTS = 100;
	/**
	 * Trail age limit in milliseconds. Drawing stops at whichever comes first: 100 points or
	 * points older than this.
	 */
	public static final long TRAIL_PERIOD = 1000;

	public static final int DISPLAYTYPE_INVISIBLE = 0;
	public static final int DISPLAYTYPE_TRAIL = 1;
	public static final int DISPLAYTYPE_SHAPE = 2;

	private StateListener cursorsListener;
	boolean destroyed;

	/**
	 * Constructor
	 * 
	 * @param col
	 *            initial colour
	 */
	Cursor(StateListener stateListener, int cursorId, Color col, int displayType) {
		this.cursorsListener = stateListener;
		destroyed = false;
		trailPoints = new CursorTrailPoint[NUM_TRAIL_POINTS];
		this.color = col;
		trailPosn = 0; // incremented before each new trail point is stored
		this.displayType = displayType;
		this.cursorId = cursorId;
	}

	public int getCursorId() {
		return cursorId;
	}

	/**
	 * .
	 * 
	 * @return the most recent trail point for this cursor. returns null if no
	 *         trail points have yet been entered
	 */
	public CursorTrailPoint getMostRecentPosition() {
		// trailPosn starts at 0 and is advanced before each store, so slot 0 stays null until the
		// buffer wraps. That is why this returns null before any position arrives.
		return trailPoints[trailPosn];
	}

	/**
	 * .
	 * 
	 * @return this cursor's colour
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * .
	 * 
	 * @return this cursor's displayType
	 */
	public int getDisplayType() {
		return displayType;
	}

	/** @return the shape last given to opCursorShape, or null */
	public CursorShapePolygons getPolygonsForShapeCursor() {
		return polygonsForShapeCursor;
	}

	/**
	 * .
	 * 
	 * @return true if this cursor has been destroyed - if it hasn't, returns
	 *         false
	 */
	public boolean isDestroyed() {
		return destroyed;
	}

	public void opCursorPos(double DESKx, double DESKy, boolean visible) {
		checkNotDestroyed();
		CursorTrailPoint newctp = new CursorTrailPoint(JOGLHelper.getMFromD(DESKx, DESKy, 1.0), visible);
		// Advance, then wrap. From 99 this goes to 100 and then to 0, overwriting the oldest
		// point.
		trailPosn++;
		while (trailPosn >= trailPoints.length) {
			trailPosn -= trailPoints.length;
		}
		trailPoints[trailPosn] = newctp;
		// The point is stored before the callback, so the listener already sees it through
		// getMostRecentPosition.
		cursorsListener.callback_cursorPos(this, DESKx, DESKy, visible);
	}

	public void opCursorShape(CursorShapePolygons polygons) {
		checkNotDestroyed();
		this.polygonsForShapeCursor = polygons;
		cursorsListener.callback_cursorShape(this, polygons);
	}

	public void opSetCursorOptions(Color col, int displayType) {
		checkNotDestroyed();
		this.color = col;
		this.displayType = displayType;
		cursorsListener.callback_updatedCursorOptions(this);
	}

	// private methods

	void destroyed() {
		destroyed = true;
	}

	/**
	 * Ops on a destroyed cursor throw. Drawing does not check this flag.
	 */
	private void checkNotDestroyed() {
		if (destroyed) {
			throw new IllegalStateException("Cursor is destroyed");
		}
	}

	// //// drawing operations

	public void oglDrawCursor(final GL gl, final Projector projector) {
		if (displayType == DISPLAYTYPE_TRAIL) {
			final long currentTime = System.currentTimeMillis();
			int i = trailPosn;
			int count = 0;
			boolean first = true;
			float curLineWidth = 0;
			short curStippleStyle = 0;
			Matrix mTOGLlastPoint = null;
			boolean lastVisible = false;
			gl.glDisable(GL.GL_TEXTURE_2D);
			JOGLHelper.oglColor(gl, color);
			gl.glEnable(GL.GL_LINE_STIPPLE);
			// Walks backwards from the newest point. It stops at an unfilled slot, at the first
			// point older than TRAIL_PERIOD, or after one full lap so no point is drawn twice.
			while (count < trailPoints.length && trailPoints[i] != null && currentTime - trailPoints[i].time <= TRAIL_PERIOD) {
				// draw the line from trailPoints[i+1] to trailPoints[i]
				// in OpenGL

				// change the line width and stipple style to ones appropriate
				// for the current point's age
				// (but only if they differ from those of the last line)
				final double timeRemainingRatio = 1.0 - (currentTime - trailPoints[i].time) / (double) TRAIL_PERIOD;
				// Worked example: a point 300 ms old gives ratio 0.7, so width 3 and a solid line.
				// At 800 ms old the ratio is 0.2, so width 1 and the second stipple pattern.
				final float lineWidth = (float) (timeRemainingRatio > 0.6 ? 3 : (timeRemainingRatio > 0.45 ? 2 : 1));
				final short stippleStyle = timeRemainingRatio > 0.3 ? (short) 0xFFFF :
					timeRemainingRatio > 0.15 ? (short) 0x00FF : (short) 0x0101;
				// On the first point both settings are always sent, because GL state left by
				// earlier drawing is unknown.
				if (first || lineWidth != curLineWidth) {
					gl.glLineWidth(lineWidth);
					curLineWidth = lineWidth;
				}
				if (first || stippleStyle != curStippleStyle) {
					gl.glLineStipple(1, stippleStyle);
					curStippleStyle = stippleStyle;
				}

				// if this and previous point are visible, draw the line between
				// them; otherwise, skip to next one
				final boolean thisVisible = trailPoints[i].visible;
				Matrix mTOGLthisPoint;
				if (thisVisible) {
					// only need to do this if we'll want to draw the line
					mTOGLthisPoint = projector.transforms.mDESKtoTOGL.times(trailPoints[i].mDESKpoint);
				} else {
					mTOGLthisPoint = null;
				}
				// A segment needs both ends visible, so an invisible point breaks the trail. It is
				// drawn in the style of its older end, the point just set up.
				if (thisVisible && lastVisible && !first) {
					gl.glBegin(GL.GL_LINES);
					JOGLHelper.oglVertex4dFromM(gl, mTOGLlastPoint);
					JOGLHelper.oglVertex4dFromM(gl, mTOGLthisPoint);
					gl.glEnd();
				}

				//update lastXX
				mTOGLlastPoint = mTOGLthisPoint;
				lastVisible = thisVisible;

				//update stuff ready for next point
				first = false;
				count++;
				// Step back to the next older point, wrapping from 0 to the last slot.
				i--;
				if (i < 0) {
					i += trailPoints.length;
				}
			}
			// Turned off again so drawing after this is not stippled.
			gl.glDisable(GL.GL_LINE_STIPPLE);
		} else if (displayType == DISPLAYTYPE_SHAPE) {
			// A shape cursor with no polygons received yet draws nothing.
			if (polygonsForShapeCursor != null) {
				gl.glDisable(GL.GL_TEXTURE_2D);
				JOGLHelper.oglColor(gl, color);
				// Combined once so each shape point needs a single multiply per polygon.
				final Matrix mSHAPEDATAtoTOGL = projector.transforms.mDESKtoTOGL
						.times(polygonsForShapeCursor.mSHAPEDATAtoDESK);
				//for each polygon...
				final List<Matrix> mSHAPEDATApoints = new LinkedList<Matrix>();
				int startPosOfCurPolygon = 0;
				// Polygons sit back to back in byteBuffer at 4 bytes per point.
				// startPosOfCurPolygon tracks where each one begins.
				for (short numPointsInCurPolygon : polygonsForShapeCursor.nPointsForPolygons) {
					//turn its points into Points
					mSHAPEDATApoints.clear();
					for (int i = 0; i < numPointsInCurPolygon; i++) {
						final byte upperX = polygonsForShapeCursor.byteBuffer[startPosOfCurPolygon + 4*i + 0];
						final byte lowerX = polygonsForShapeCursor.byteBuffer[startPosOfCurPolygon + 4*i + 1];
						final byte upperY = polygonsForShapeCursor.byteBuffer[startPosOfCurPolygon + 4*i + 2];
						final byte lowerY = polygonsForShapeCursor.byteBuffer[startPosOfCurPolygon + 4*i + 3];
						// The upper byte keeps its sign and the lower is masked, giving signed
						// 16-bit coordinates. Upper 0xFF with lower 0xFE gives -256 | 254 = -2.
						final int pointX = (upperX << 8) | (lowerX & 0x00FF);
						final int pointY = (upperY << 8) | (lowerY & 0x00FF);
						mSHAPEDATApoints.add(JOGLHelper.getMFromD(pointX, pointY, 1));
					}
					startPosOfCurPolygon += 4*numPointsInCurPolygon;
					//do polygon...
					JOGLHelper.oglTesselateAndDraw2hmPoly(gl, mSHAPEDATApoints, mSHAPEDATAtoTOGL);
				}
				return;
			}
		} else {
			assert false;
		}
	}

	// //// classes

	/**
	 * An efficient representation for a point in a cursor's trail
	 */
	public static class CursorTrailPoint {
		/**
		 * Stamped at construction, so a point's age counts from when its position arrived.
		 */
		public final long time = System.currentTimeMillis();
		public final boolean visible;
		public final Matrix mDESKpoint; //3x1

		/**
		 * Constructor
		 * 
		 * @param mDESKpoint
		 *            3x1 homogeneous point
		 */
		public CursorTrailPoint(Matrix mDESKpoint, boolean visible) {
			this.visible = visible;
			this.mDESKpoint = mDESKpoint;
		}
	}

	/**
	 * A description of the polygons that should be drawn for this shape cursor
	 * 
	 */
	public static class CursorShapePolygons implements Serializable {
		static private final long serialVersionUID = 615968386876395000L;

		public final Matrix mSHAPEDATAtoDESK;
		// the shape data (each point is 4 bytes: 2 for x, 2 for y)
		public final byte[] byteBuffer;
		// bounding boxes of the shape
		public final Rectangle2D.Double[] rDESKboundingBoxes;
		// short[i] contains the number of points the ith polygon uses
		public final short[] nPointsForPolygons;

		/**
		 * Constructor
		 */
		public CursorShapePolygons(byte[] byteBuffer, Matrix mSHAPEDATAtoDESK, short[] nPointsForPolygons,
				Rectangle2D.Double[] rDESKboundingBoxes) {
			// Arrays and matrix are stored as given, not copied.
			this.byteBuffer = byteBuffer;
			this.mSHAPEDATAtoDESK = mSHAPEDATAtoDESK;
			this.nPointsForPolygons = nPointsForPolygons;
			this.rDESKboundingBoxes = rDESKboundingBoxes;
		}
	}

	@Override
	public String toString() {
		return super.toString() + " cursorId=" + cursorId;
	}
}
