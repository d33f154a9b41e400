/*
 * A mutable record per pointer, created and updated by PortfolioServer on its state thread. The
 * package-private fdop fields are set by Portfolio.enterFDOPmode and cleared by endFDOPmode, or by
 * dispatch once the dragged portfolio is destroyed.
 */
package t3.portfolios;

import t3.hrd.state.Cursor;

/**
 * The portfolio server's record of one pointer (one clientId, pen type and personId of
 * PointInputDeviceState): its last state, its cursor on the desk and its drag ("FDOP") mode.
 */
public class PointInputDevice {
	public int clientId;
	public int personId;
	/** the pen type of the pointer's states */
	public int pointInputDeviceType;
	public Cursor cursor;

	/** last state */
	public boolean positionAndButtonsKnown;
	public double DESKx, DESKy;
	public int buttons;

	/** the portfolio the pointer drags, or null; the button that entered the mode; the PORT point */
	Portfolio fdopPortfolio;
	int fdopButton;
	/**
	 * fdopButton is compared by dispatch with each release's pidButton bit; fdopPORTx and
	 * fdopPORTy are fixed when the drag begins.
	 */
	double fdopPORTx, fdopPORTy;

	@Override
	public String toString() {
		return super.toString() + " clientId=" + clientId + " personId=" + personId + " type=" + pointInputDeviceType;
	}
}
