/*
 * A plain mutable event filled in by PortfolioServer. Its methods convert the event's DESK point
 * into a given portfolio's PORT and TILE coordinates, recomputing them on each call from that
 * portfolio's current transform.
 */
package t3.portfolios;

import t3.hrd.input.KeyboardInput;
import t3.hrd.state.ScaRotTraTransformImmutableUniformScale;

/**
 * An input event as offered to portfolios. PORT space: origin at the tile's centre, one unit a
 * tile pixel, y up; TILE space: the tile image's pixels, y down.
 */
public class PortfolioEvent {
	public static final int EVENTTYPE_POINTER_MOVED = 1;
	/** the pointer's position and buttons are no longer known */
	public static final int EVENTTYPE_POINTER_LOST = 2;
	public static final int EVENTTYPE_BUTTON_PRESSED = 4;
	public static final int EVENTTYPE_BUTTON_RELEASED = 5;
	public static final int EVENTTYPE_KEYBOARD = 6;

	public int eventType;
	/** the pointer of a pointer event, or of the person who typed for a keyboard event; may be null */
	public PointInputDevice pointInputDevice;
	public boolean positionAndButtonsKnown;
	public double DESKx, DESKy;
	/** the buttons held after the event (left 1, right 2, middle 4) */
	public int pidButtons;
	/** the button pressed or released, else 0 */
	public int pidButton;
	/** the key event of a keyboard event, else null */
	public KeyboardInput keyboardInput;

	/** false for a portfolio without a tile */
	public boolean isPointOnTile(Portfolio p) {
		if (!p.hasTile) return false;
		double[] port = getPORT(p);
		double x = getTILExD(p, port), y = getTILEyD(p, port);
		// The bounds are half-open: on a 100x50 tile, TILE x 99.9 is on the tile and 100 is not.
		return x >= 0 && y >= 0 && x < p.getTileWidthInTILE() && y < p.getTileHeightInTILE();
	}

	/**
	 * floor is used rather than a cast, so -0.5 becomes -1, not 0, and points just left of or
	 * above the tile stay outside it.
	 */
	public int getTILEx(Portfolio p) { return (int) Math.floor(getTILExD(p, getPORT(p))); }
	public int getTILEy(Portfolio p) { return (int) Math.floor(getTILEyD(p, getPORT(p))); }
	public double getPORTx(Portfolio p) { return getPORT(p)[0]; }
	public double getPORTy(Portfolio p) { return getPORT(p)[1]; }

	/**
	 * PORT x 0 is the tile centre, so on a 100-wide tile PORT x -50 is TILE x 0.
	 */
	private double getTILExD(Portfolio p, double[] port) { return port[0] + p.getTileWidthInTILE() / 2.0; }
	/**
	 * y flips: on a 50-high tile, PORT y 25 is TILE y 0 and PORT y -25 is TILE y 50.
	 */
	private double getTILEyD(Portfolio p, double[] port) { return p.getTileHeightInTILE() / 2.0 - port[1]; }

	/** the inverse of p's PORT to DESK transform (T R S) applied to the event's DESK point */
	private double[] getPORT(Portfolio p) {
		ScaRotTraTransformImmutableUniformScale t = p.getPORTtoDESK();
		double dx = DESKx - t.getTx(), dy = DESKy - t.getTy();
		double c = Math.cos(t.getThetaClockwise()), s = Math.sin(t.getThetaClockwise()), sc = t.getSx();
		// Undoes the translation, rotates by the opposite angle, then divides by the scale. For
		// example, at scale 2, no rotation and origin (10,0), DESK (14,6) gives PORT (2,3).
		return new double[] { (c * dx - s * dy) / sc, (s * dx + c * dy) / sc };
	}
}
