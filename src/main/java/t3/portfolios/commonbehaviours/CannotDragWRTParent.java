/*
 * Hands only button presses up one level, to the parent's common behaviour, so whatever that
 * behaviour does with a press acts on the parent. This portfolio never enters or handles a drag
 * mode of its own.
 */
package t3.portfolios.commonbehaviours;

import t3.portfolios.Portfolio;
import t3.portfolios.PortfolioCommonBehaviour;
import t3.portfolios.PortfolioEvent;

/**
 * A press on the portfolio is handed to its parent's behaviour instead, so that a drag moves the
 * parent (with all its children).
 */
public class CannotDragWRTParent implements PortfolioCommonBehaviour {

	public CannotDragWRTParent() {
	}

	public boolean behaviourProcessEvent(Portfolio p, PortfolioEvent e, boolean weAreSecondaryTarget) {
		Portfolio parent = p.parent;
		// Any other event type, a missing parent or a parent without a behaviour gives false
		// without a further call. If the parent's behaviour is also this class, the press climbs
		// one more level.
		return e.eventType == PortfolioEvent.EVENTTYPE_BUTTON_PRESSED && parent != null && parent.commonBehaviour != null
				&& parent.commonBehaviour.behaviourProcessEvent(parent, e, weAreSecondaryTarget);
	}

	public boolean behaviourProcessFDOPevent(Portfolio p, PortfolioEvent e, int fdopButton,
			double PORTxWhenEnteredFDOPmode, double PORTyWhenEnteredFDOPmode) {
		return false;
	}
}
