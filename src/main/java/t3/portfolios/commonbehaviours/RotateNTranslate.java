/*
 * Turns a matching press into the portfolio's drag mode. Then, on each pointer move in that mode,
 * it rebuilds the portfolio's PORT-to-DESK transform from the current one and from the grab point
 * in PORT coordinates that each drag-mode event brings. The press handler and the drag handler
 * share only the configured pointer type and button.
 */
package t3.portfolios.commonbehaviours;

import t3.hrd.state.ScaRotTraTransformImmutableUniformScale;
import t3.portfolios.PointInputDeviceTypeAndButton;
import t3.portfolios.Portfolio;
import t3.portfolios.PortfolioCommonBehaviour;
import t3.portfolios.PortfolioEvent;

/**
 * Drags the portfolio with one pointer type and button ("rotate 'n translate"): the point grabbed
 * stays under the pointer, and the portfolio turns by the change in direction of the vector from
 * its centre (PORT origin) to the pointer. A press on the portfolio, whether it is the topmost one
 * under the pointer or not, starts the drag.
 */
public class RotateNTranslate implements PortfolioCommonBehaviour {

	private final PointInputDeviceTypeAndButton typeAndButton;

	public RotateNTranslate(PointInputDeviceTypeAndButton typeAndButton) {
		this.typeAndButton = typeAndButton;
	}

	public boolean behaviourProcessEvent(Portfolio p, PortfolioEvent e, boolean weAreSecondaryTarget) {
		if (e.eventType == PortfolioEvent.EVENTTYPE_BUTTON_PRESSED && typeAndButton.matches(e, e.pidButton)) {
			p.enterFDOPmode(e, e.pidButton);
			return true;
		}
		return false;
	}

	public boolean behaviourProcessFDOPevent(Portfolio p, PortfolioEvent e, int fdopButton,
			double PORTxWhenEnteredFDOPmode, double PORTyWhenEnteredFDOPmode) {
		// Events from other pointer types or buttons are refused. Every matching drag-mode event
		// is reported as handled, even when it changes nothing.
		if (!typeAndButton.matches(e, fdopButton)) return false;
		if (e.eventType == PortfolioEvent.EVENTTYPE_POINTER_MOVED && e.positionAndButtonsKnown) {
			ScaRotTraTransformImmutableUniformScale t = p.getPORTtoDESK();
			// The scale is carried over unchanged; only the angle and the centre are recomputed.
			double s = t.getSx(), theta = t.getThetaClockwise(), cx = t.getTx(), cy = t.getTy();
			// where the grab point is now (DESK), and the turn from it to the pointer about the centre
			double gx = cx + s * (Math.cos(theta) * PORTxWhenEnteredFDOPmode + Math.sin(theta) * PORTyWhenEnteredFDOPmode);
			double gy = cy + s * (-Math.sin(theta) * PORTxWhenEnteredFDOPmode + Math.cos(theta) * PORTyWhenEnteredFDOPmode);
			// Both vectors must be longer than zero for atan2 to give a direction. If the grab
			// point is the centre, or the pointer is on the centre, the angle is kept and only the
			// translation changes.
			if (Math.hypot(gx - cx, gy - cy) > 1e-9 && Math.hypot(e.DESKx - cx, e.DESKy - cy) > 1e-9) {
				// The mapping moves a point at increasing theta towards negative y, the opposite
				// sense to atan2, hence the subtraction. For example, grab at atan2 angle 0 and
				// pointer at 0.1 lower theta by 0.1.
				theta -= Math.atan2(e.DESKy - cy, e.DESKx - cx) - Math.atan2(gy - cy, gx - cx);
			}
			// the centre that puts the grab point under the pointer
			cx = e.DESKx - s * (Math.cos(theta) * PORTxWhenEnteredFDOPmode + Math.sin(theta) * PORTyWhenEnteredFDOPmode);
			cy = e.DESKy - s * (-Math.sin(theta) * PORTxWhenEnteredFDOPmode + Math.cos(theta) * PORTyWhenEnteredFDOPmode);
			p.setPORTtoDESK(new ScaRotTraTransformImmutableUniformScale(s, theta, cx, cy));
		}
		return true;
	}
}
